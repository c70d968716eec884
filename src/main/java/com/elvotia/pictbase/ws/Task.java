/*
 * Maps a task record to and from XML, with its ids as attributes of a Task element and its
 * description, priority, status, duration and start date as child elements. The two static readers
 * walk pull-parser events. They build a Task on the Task start tag, route each child's text by the
 * last element name seen, and stop at the Task end tag. The stream version makes its own UTF-8
 * parser, while the parser version continues from wherever the caller's parser stands.
 * toXmlElement writes the same layout back, and TaskList reads a document of many Task elements by
 * handing each one to the parser version.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Task extends BaseClass implements IEntity {
	private static final String TASK = "Task";
	private static final String LIST = "List";
	private static final String ID = "id";
	private static final String COMPANYUSER_ID = "companyUserId";
	private static final String STRUCTURE_ID = "structureId";
	private static final String SITE_ID = "siteId";
	private static final String DESCRIPTION = "Description";
	private static final String PRIORITY = "Priority";
	private static final String STATUS = "Status";
	private static final String DURATION = "Duration";
	private static final String STARTDATE = "StartDate";
	
	/**
	 * Passed to intValue as its default whenever Duration text is read.
	 */
	private static final int DEFAULT_DURATION = 30;

	/**
	 * The readers pass -1 as getIntAttribute's default for each of the four ids. toXmlElement
	 * writes id only when it is positive, but the other three whenever they are non-zero.
	 */
	private int id;
	private int companyUserId;
	private int structureId;
	private int siteId;
	private String description;
	private String priority;
	private String status;
	private int duration;
	private Date startDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCompanyUserId() {
		return companyUserId;
	}

	public void setCompanyUserId(int companyUserId) {
		this.companyUserId = companyUserId;
	}

	public int getStructureId() {
		return structureId;
	}

	public void setStructureId(int structureId) {
		this.structureId = structureId;
	}

	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	/**
	 * Parses one Task element from a UTF-8 stream and returns null if no Task start tag comes
	 * before the document ends. Parse, I/O and date errors are printed and the Task built so far
	 * is returned, so a caller can receive a partly filled object.
	 */
	public static Task fromXmlElement(InputStream xmlData) {
		Task task = null;
		String elementName = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace processing on, getName() returns the local name, so "Task" matches
			// even when the tag carries a prefix.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new InputStreamReader(xmlData, "UTF-8"));
			int eventType = xpp.getEventType();

			// The loop exits on the Task end tag before handling that event. It also breaks at
			// END_DOCUMENT, so input without a closing Task tag ends the loop instead of reading
			// past the end.
			while (!(eventType == XmlPullParser.END_TAG && TASK.equals(xpp.getName()))) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// ignoring this type of event
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.START_TAG
						&& TASK.equals(xpp.getName())) {
					task = new Task();
					task.setId(getIntAttribute(xpp, ID, -1));
					task.setCompanyUserId(getIntAttribute(xpp, COMPANYUSER_ID, -1));
					task.setStructureId(getIntAttribute(xpp, STRUCTURE_ID, -1));
					task.setSiteId(getIntAttribute(xpp, SITE_ID, -1));
				} else if (eventType == XmlPullParser.START_TAG) {
					// Remembers which child element is open, so that its following TEXT event is
					// routed by this name.
					elementName = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (DESCRIPTION.equals(elementName)) {
						task.setDescription(xpp.getText());
					} else if (PRIORITY.equals(elementName)) {
						task.setPriority(xpp.getText());
					} else if (STATUS.equals(elementName)) {
						task.setStatus(xpp.getText());
					} else if (DURATION.equals(elementName)) {
						// An empty <Duration></Duration> produces no TEXT event at all, so
						// duration keeps the field default 0 rather than DEFAULT_DURATION.
						task.setDuration(intValue(xpp.getText(), DEFAULT_DURATION));
					} else if (STARTDATE.equals(elementName)) {
						// A ParseException here leaves the loop through the catch below, so fields
						// that come later in the element stay unset.
						task.setStartDate(DateUtils.parseDate(xpp.getText()));
					}
					// Clearing the name after each text keeps whitespace between elements from
					// being taken as a value. For example, in "<Status>open</Status>\n<Duration>",
					// the newline arrives with elementName null and is ignored.
					elementName = null;
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return task;
	}
	
	/**
	 * Reads one Task from a parser the caller owns, starting at its current event. It leaves the
	 * parser on the Task end tag without moving past it, and TaskList relies on this by calling
	 * next() itself. Errors are printed and the partial Task is returned, as in the stream
	 * version.
	 */
	public static Task fromXmlElement(XmlPullParser xpp) {
		Task task = null;
		String elementName = null;
		boolean atTaskEnd = false;

		try {			
			// The first event is wherever the caller left the parser, normally the Task START_TAG,
			// so the first iteration creates the Task.
			int eventType = xpp.getEventType();
			while (!atTaskEnd) {
				// stop once the closing Task tag is reached
				if (eventType == XmlPullParser.END_TAG) {
					atTaskEnd = TASK.equals(xpp.getName());
				} else {
					atTaskEnd = false;
				}
				if (atTaskEnd) {
					break;
				}
				
				if (eventType == XmlPullParser.START_DOCUMENT) {
					// ignoring this type of event
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// Leaves the parser at END_DOCUMENT, where TaskList's loop also stops.
					break;
				} else if (eventType == XmlPullParser.START_TAG
						&& TASK.equals(xpp.getName())) {
					task = new Task();
					task.setId(getIntAttribute(xpp, ID, -1));
					task.setCompanyUserId(getIntAttribute(xpp, COMPANYUSER_ID, -1));
					task.setStructureId(getIntAttribute(xpp, STRUCTURE_ID, -1));
					task.setSiteId(getIntAttribute(xpp, SITE_ID, -1));
				} else if (eventType == XmlPullParser.START_TAG) {
					elementName = xpp.getName();
				} else if (eventType == XmlPullParser.TEXT) {
					if (DESCRIPTION.equals(elementName)) {
						task.setDescription(xpp.getText());
					} else if (PRIORITY.equals(elementName)) {
						task.setPriority(xpp.getText());
					} else if (STATUS.equals(elementName)) {
						task.setStatus(xpp.getText());
					} else if (DURATION.equals(elementName)) {
						task.setDuration(intValue(xpp.getText(), DEFAULT_DURATION));
					} else if (STARTDATE.equals(elementName)) {
						task.setStartDate(DateUtils.parseDate(xpp.getText()));
					}
					elementName = null;
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return task;
	}

	/**
	 * Serializes this task as a UTF-8 document rooted at Task and returns it as a string. Every
	 * child element is always written, and it is left empty when its value is null or, for
	 * Duration, 0. If the serializer throws, the error is printed and whatever text was written so
	 * far is returned, which may be an unfinished document.
	 */
	@Override
	public String toXmlElement() {
		StringWriter writer = new StringWriter();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(writer);
			// Writes the XML declaration, so the result is a whole document rather than a
			// fragment.
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", TASK);
			// 0 is unset and -1 is no id (as read without one, or hidden by an update).
			if (id > 0) {
				xmlSerializer.attribute("", ID, String.valueOf(id));
			}
			// Example: companyUserId -1 is written as companyUserId="-1", while 0 is left out.
			if (companyUserId != 0) {
				xmlSerializer.attribute("", COMPANYUSER_ID, String.valueOf(companyUserId));
			}
			if (structureId != 0) {
				xmlSerializer.attribute("", STRUCTURE_ID, String.valueOf(structureId));
			}
			if (siteId != 0) {
				xmlSerializer.attribute("", SITE_ID, String.valueOf(siteId));
			}
			xmlSerializer.startTag("", DESCRIPTION);
			if (description != null) {
				xmlSerializer.text(description);
			}
			xmlSerializer.endTag("", DESCRIPTION);
			xmlSerializer.startTag("", PRIORITY);
			if (priority != null) {
				xmlSerializer.text(priority);
			}
			xmlSerializer.endTag("", PRIORITY);
			xmlSerializer.startTag("", STATUS);
			if (status != null) {
				xmlSerializer.text(status);
			}
			xmlSerializer.endTag("", STATUS);
			xmlSerializer.startTag("", DURATION);
			// A duration of 0 leaves Duration empty. Reading that back produces no TEXT event, so
			// the value returns as 0 again.
			if (duration != 0) {
				xmlSerializer.text(String.valueOf(duration));
			}
			xmlSerializer.endTag("", DURATION);
			xmlSerializer.startTag("", STARTDATE);
			if (startDate != null) {
				// The readers turn this text back into a Date with DateUtils.parseDate.
				xmlSerializer.text(DateUtils.toString(startDate));
			}
			xmlSerializer.endTag("", STARTDATE);
			xmlSerializer.endTag("", TASK);
			xmlSerializer.endDocument();

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}
	
	/**
	 * Holds the tasks read from one document whose List element carries list-level attributes and
	 * whose Task elements are parsed one at a time.
	 */
	public static class TaskList extends EntityListBase<Task> {
		
		/**
		 * Scans to END_DOCUMENT, so Task elements are collected wherever they appear. On a parse
		 * or I/O error, the returned list holds the tasks added before it.
		 */
		public static TaskList fromXmlElement(InputStream xmlData) {
			TaskList taskList = new TaskList();
			
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new InputStreamReader(xmlData, "UTF-8"));
				int eventType = xpp.getEventType();
	
				while (!(eventType == XmlPullParser.END_DOCUMENT)) {
					if (eventType == XmlPullParser.START_DOCUMENT) {
						// ignoring this type of event
					} else if (eventType == XmlPullParser.START_TAG && LIST.equals(xpp.getName())) {
						taskList.readAttributesFieldsFromXElement(xpp);
					} else if (eventType == XmlPullParser.START_TAG && TASK.equals(xpp.getName())) {
						// Task.fromXmlElement(xpp) advances this same parser to the Task's end
						// tag, so the next() below resumes after it and the child elements are not
						// scanned again here.
						taskList.add(Task.fromXmlElement(xpp));
					}
					
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return taskList;
		}
	}
}
