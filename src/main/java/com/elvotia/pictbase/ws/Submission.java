/*
 * Models one form submission as fixed metadata plus a variable set of named Item values, each
 * indexed both by element name and by structure field id. Static readers build submissions from
 * UTF-8 XML, either from a stream or from a pull parser already sitting on a Submission start tag.
 * When given a parser, the reader returns on the matching end tag so the caller's next() continues
 * after it. toXmlElement writes the metadata as attributes and each field's raw value as a child
 * element. SubmissionList reuses the same per-submission reader inside a List or Submissions
 * wrapper to gather one page of results.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Describes a submission for structure 
 * The content of a submission varies, as the content of a structure does, and is stored in the generic <code>Submission.Item</code>'s generic.
 * @see Item 
 * @see SubmissionList       
 */
public class Submission  extends BaseClass implements IEntity {

	public static final String BOOLEAN_FALSE = "false";
	public static final String BOOLEAN_TRUE = "true";
	
	/**
	 * Indicates the latitude is not defined on the application.
	 */
	public static final double NO_COORDINATE = 1000d;

	/**
	 * Matches strings such as 2012-07-17 12:06:24 +0200, where Z reads the numeric zone offset;
	 * the US locale fixes the formatting symbols whatever the default locale is.
	 */
	public final static SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
	/**
	 * Date only, with the default locale and no zone, e.g. 2012-07-17.
	 */
	public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	private static final String CREATED_AT = "createdAt";
	private static final String SUBMISSION_CREATED_AT = "submissionCreatedAt";
	private static final String UPDATED_AT = "updatedAt";
	private static final String UID = "uid";
	private static final String ID = "id";

	/**
	 * Container element names that the reader treats specially instead of turning them into
	 * fields.
	 */
	private static final String FIELDS = "Fields";
	private static final String LIST = "List";
	private static final String SUBMISSION = "Submission";	
	private static final String SUBMISSIONS = "Submissions";
	private static final String COMPANY_USER_ID = "companyUserId";
	private static final String STRUCTURE_ID = "structureId";
	private static final String TASK_ID = "taskId";
	private static final String HAS_RELATION = "hasRelation";
	
	private static final String STRUCTURE_FIELD_ID = "structureFieldId";
	private static final String LIST_ID = "listId";
	private static final String LIST_IDS = "listIds";
	private static final String STREET_NUMBER = "streetNumber";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";

	private long id;
	private String uid;
	private long structureId;
	private String structureName;
	private int companyUserId;
	private Date createdAt;
	private Date submissionCreatedAt;
	private Date updatedAt;
	private int taskId;

	private boolean hasRelation;

	/**
	 * Both maps are filled together when a field element closes. A later field with the same name,
	 * or the same id, replaces the earlier one in that map only, so the two maps can differ in
	 * size.
	 */
	private final Map<String, Item> fieldsByName = new HashMap<String, Item>();
	private final Map<Long, Item> fieldsById = new HashMap<Long, Item>();

	/**
	 * Start at NO_COORDINATE, which lies outside the ±90 latitude and ±180 longitude ranges, and
	 * keep it unless a coordinate attribute is parsed.
	 */
	private double latitude = NO_COORDINATE;	
	private double longitude = NO_COORDINATE;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}	

	public long getStructureId() {
		return structureId;
	}

	public void setStructureId(long structureId) {
		this.structureId = structureId;
	}
	
	public int getCompanyUserId() {
		return companyUserId;
	}

	public void setCompanyUserId(int companyUserId) {
		this.companyUserId = companyUserId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	
	public Date getSubmissionCreatedAt() {
		return submissionCreatedAt;
	}

	public void setSubmissionCreatedAt(Date submissionCreatedAt) {
		this.submissionCreatedAt = submissionCreatedAt;
	}	

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getTaskId() {
		return taskId;
	}
	
	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}
	
	public String getStructureName() {
		return structureName;
	}

	public void setStructureName(String structureName) {
		this.structureName = structureName;
	}

	public Collection<Item> getFields() {
		// Returns the values view of fieldsByName, in hash order rather than document order.
		return fieldsByName.values();
	}

	public Item getField(String fieldName) {
		return fieldsByName.get(fieldName);
	}

	public Item getField(long structureFieldId) {
		// When several fields share a structure field id, only the last one read is found here.
		return fieldsById.get(structureFieldId);
	}
	
	public boolean hasRelation() {
		return hasRelation;
	}

	public void setHasRelation(boolean hasRelation) {
		this.hasRelation = hasRelation;
	}	
	
	/**
	 * Builds a standalone UTF-8 document whose root Submission element carries the scalar
	 * properties as attributes, with dates formatted by DateUtils.toString. uid and structureName
	 * are not written. Each field becomes a child element named after its map key and holding only
	 * its raw value, so item list ids, coordinates and street numbers are not written either.
	 */
	@Override
	public String toXmlElement() {
		StringWriter writer = new StringWriter();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlSerializer xmlSerializer = factory.newSerializer();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);

			xmlSerializer.startTag("", SUBMISSION);

			xmlSerializer.attribute("", ID, String.valueOf(id));
			xmlSerializer.attribute("", STRUCTURE_ID, String.valueOf(structureId));
			xmlSerializer.attribute("", COMPANY_USER_ID, String.valueOf(companyUserId));
			xmlSerializer.attribute("", CREATED_AT, DateUtils.toString(createdAt));
			xmlSerializer.attribute("", SUBMISSION_CREATED_AT, DateUtils.toString(submissionCreatedAt));
			xmlSerializer.attribute("", UPDATED_AT, DateUtils.toString(updatedAt));
			xmlSerializer.attribute("", LATITUDE, String.valueOf(latitude));
			xmlSerializer.attribute("", LONGITUDE, String.valueOf(longitude));
			xmlSerializer.attribute("", TASK_ID, String.valueOf(taskId));
			xmlSerializer.attribute("", HAS_RELATION, String.valueOf(hasRelation));
			
			Iterator<Map.Entry<String, Item>> iter = fieldsByName.entrySet().iterator();
			// Child elements follow HashMap iteration order, not the order in which fields were
			// read.
			while(iter.hasNext()) {
				Map.Entry<String, Item> entry = iter.next();
				xmlSerializer.startTag("", entry.getKey());
				xmlSerializer.text(entry.getValue().getRawValue());
				xmlSerializer.endTag("", entry.getKey());
			} 
			
			xmlSerializer.endTag("", SUBMISSION);
			xmlSerializer.endDocument();

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (java.lang.IllegalArgumentException e) {
			e.printStackTrace();
		} catch (java.lang.IllegalStateException e) {
			e.printStackTrace();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

		return writer.toString();
	}

	/**
	 * A submission item, containing a field of different type
	 */
	public static class Item {

		/**
		 * Structure field id, read from the structureFieldId attribute and used as the key in
		 * fieldsById.
		 */
		private long id;
		private String name;
		private String value;
		/**
		 * setListId stores a one-element array; setListIds stores the given array itself without
		 * copying it.
		 */
		private long[] listIds;

		private int streetNumber;

		/**
		 * Boxed so that null can mean the field has no coordinate, whereas Submission uses
		 * NO_COORDINATE for the same purpose.
		 */
		private Double latitude;
		private Double longitude;

		public long getId() {
			return id;
		}

		protected void setId(long id) {
			this.id = id;
		}

		/**
		 * Gets the field name
		 * @return The field name
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the field name
		 * @param name The name
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Gets the raw field value
		 * @return The field raw value
		 */
		public String getRawValue() {
			return value;
		}

		protected void setRawValue(String value) {
			this.value = value;
		}

		public long[] getListIds() {
			return listIds;
		}

		public long getListId() {
			// Precondition: exactly one id must be set. A null array or an empty one fails on the
			// access below, and more than one id throws here.
			if (listIds.length > 1) {
				throw new RuntimeException("Attempt to get the list Id, whereas there are several ones");
			}
			return listIds[0];
		}

		public void setListId(long listId) {
			this.listIds = new long[] { listId };
		}

		public void setListIds(long[] listIds) {
			this.listIds = listIds;
		}

		public int getStreetNumber() {
			return streetNumber;
		}

		protected void setStreetNumber(int streetNumber) {
			this.streetNumber = streetNumber;
		}

		public Double getLatitude() {
			return latitude;
		}
		public void setLatitude(Double  latitude) {
			this.latitude = latitude;
		}
		public Double getLongitude() {
			return longitude;
		}
		public void setLongitude(Double  longitude) {
			this.longitude = longitude;
		}
	}

	/**
	 * Retrieves a submission from a <code>SUBMISSION</code> XML tag
	 * @see Submission
	 * @param xmlData
	 * @return Submission or null
	 * @throws XmlPullParserException
	 * @throws ParseException
	 * @throws IOException
	 */
	public static Submission fromXmlElement(InputStream xmlData) 
			throws XmlPullParserException, ParseException, IOException {
		Submission submission = null;
		InputStreamReader inputStreamReader = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			// Decoding is fixed to UTF-8 whatever the document's XML declaration says.
			inputStreamReader = new InputStreamReader(xmlData, "UTF-8");
			xpp.setInput(inputStreamReader);
			int eventType = xpp.getEventType();
			// Every Submission start tag is read in turn, so with several of them the last one
			// wins; null is returned when there is none.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && SUBMISSION.equals(xpp.getName())) {
					submission = fromXmlElement(xpp);
				}
				eventType = xpp.next();
			}
		} finally {
			// closeQuietly ignores a null reader and any close error; closing the reader also
			// closes the caller's stream.
			IOUtils.closeQuietly(inputStreamReader);
		}
		return submission;
	}
	
	/**
	 * Retrieves all the submissions from a the input stream.
	 * @param xmlData The xml data containing submissions
	 * @return A submission list
	 * @throws XmlPullParserException
	 * @throws ParseException
	 * @throws IOException
	 */
	public static List<Submission> getSubmissions(InputStream xmlData) throws XmlPullParserException, ParseException, IOException {
		List<Submission> submissions = new ArrayList<Submission>();
		InputStreamReader inputStreamReader = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			inputStreamReader = new InputStreamReader(xmlData, "UTF-8");
			xpp.setInput(inputStreamReader);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && SUBMISSION.equals(xpp.getName())) {
					Submission submission = fromXmlElement(xpp);
					// A reader started on a Submission start tag always creates one, but null
					// results are skipped anyway.
					if (submission != null) {
						submissions.add(submission);
					}
				}
				eventType = xpp.next();
			}
		} finally {
			IOUtils.closeQuietly(inputStreamReader);
		}
		return submissions;		
	}

	public static Submission fromXmlElement(XmlPullParser xpp) throws XmlPullParserException, IOException, ParseException {

		Submission submission = null;
		Item item = null;
		String value = null;
		int eventType = xpp.getEventType();
		String xppName = xpp.getName();
		// The parser must start on the Submission start tag, because field items are stored into
		// the submission created there.
		while (! (eventType == XmlPullParser.END_TAG && SUBMISSION.equals(xppName))) {
			if (eventType == XmlPullParser.START_TAG && SUBMISSION.equals(xppName)) {
				submission = new Submission();
				// -1 is the fallback passed for a missing or unusable number, so id, structureId,
				// companyUserId and taskId can all end up as -1.
				submission.setId(getLongAttribute(xpp, ID, -1l));
				submission.setUID(getAttribute(xpp, UID));	
				submission.setStructureId(getLongAttribute(xpp, STRUCTURE_ID, -1l));
				submission.setCompanyUserId(getIntAttribute(xpp, COMPANY_USER_ID, -1));
				submission.setCreatedAt(getDateAttribute(xpp, CREATED_AT));
				submission.setSubmissionCreatedAt(getDateAttribute(xpp, SUBMISSION_CREATED_AT));
				submission.setUpdatedAt(getDateAttribute(xpp, UPDATED_AT));

				// Only a parsed latitude replaces NO_COORDINATE; a null result, for an absent or
				// empty attribute, keeps it.
				Double latitude = getDoubleAttribute(xpp, LATITUDE);
				if (latitude != null) {
					submission.setLatitude(latitude);
				}
				Double longitude = getDoubleAttribute(xpp, LONGITUDE);
				if (longitude != null) {
					submission.setLongitude(longitude);
				}
				
				submission.setTaskId(getIntAttribute(xpp, TASK_ID, -1));
				submission.setHasRelation(getBooleanAttribute(xpp, HAS_RELATION, false));

			} else if (eventType == XmlPullParser.START_TAG && !SUBMISSION.equals(xppName) && ! FIELDS.equals(xppName)) {

				item = new Item();
				item.setName(xppName);
				item.setId(getLongAttribute(xpp, STRUCTURE_FIELD_ID, -1l));
				long listId = getLongAttribute(xpp, LIST_ID, -1l);
				// Negative values are ignored, which keeps the -1 fallback from becoming a list
				// id.
				if (listId >= 0) {
					item.setListId(listId);
				}
				String listIds = getAttribute(xpp, LIST_IDS);
				// Spaces around each id, as in "1, 2", are left out.
				if (listIds != null && ! listIds.equals("") && ! listIds.equals(" ")) {
					// Example: "12, 40" splits into "12" and " 40", which trim and parse to 12 and
					// 40. These replace any single listId set above, and a non-numeric piece
					// throws NumberFormatException out of the reader.
					String[] list = listIds.split(",");
					long[] result = new long[list.length];
					for (int i = 0; i < list.length; i++) {
						result[i] = Long.parseLong(list[i].trim()); 
					}
					item.setListIds(result);
				}
				
				item.setLatitude(getDoubleAttribute(xpp, LATITUDE));
				item.setLongitude(getDoubleAttribute(xpp, LONGITUDE));
				// Passing Integer.MIN_VALUE as the fallback lets any real value, including 0 or
				// -1, be stored; otherwise streetNumber stays 0.
				int streetNumber = getIntAttribute(xpp, STREET_NUMBER, Integer.MIN_VALUE);
				if (streetNumber > Integer.MIN_VALUE) {
					item.setStreetNumber(streetNumber);
				}

			} else if (eventType == XmlPullParser.TEXT) {
				// value is not reset at a start tag, so whitespace before a field element joins
				// its text and the trim below removes it. Several text events for one element are
				// concatenated.
				if (value == null) {
					value = "";
				}
				value += xpp.getText();

			} else if (eventType == XmlPullParser.END_TAG) {
				// An element with no text, such as an empty tag, is dropped when value is still
				// null, but stored with an empty value when whitespace text came before it. Each
				// end tag clears both variables so later text is not attached to this item.
				if (item != null && value != null) {
					item.setRawValue(value.trim());
					submission.fieldsById.put(item.getId(), item);
					submission.fieldsByName.put(item.getName(), item);
				}
				item = null;
				value = null;
			}
			// The loop test sees the name read after next(), so the closing Submission tag ends
			// the loop unhandled and the parser is left on it.
			eventType = xpp.next();
			xppName = xpp.getName();
		}
		return submission;
	}

	/**
	 * Describes a submission list
	 */
	public static class SubmissionList extends EntityListBase<Submission>{

		/**
		 * The placeholder list is replaced by the one read from the parser; the reader and the
		 * underlying stream are closed in every case.
		 */
		public static SubmissionList fromXmlElement(InputStream xmlData) throws XmlPullParserException, IOException, ParseException {
			SubmissionList submissions = new SubmissionList();
			InputStreamReader inputStreamReader = null;
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				inputStreamReader = new InputStreamReader(xmlData, "UTF-8");
				xpp.setInput(inputStreamReader);
				submissions = fromXmlElement(xpp);
			} finally {
				IOUtils.closeQuietly(inputStreamReader);
			}
			return submissions;
		}

		public static SubmissionList fromXmlElement(XmlPullParser xpp) throws XmlPullParserException, IOException, ParseException {
			SubmissionList submissions = new SubmissionList();
			int eventType = xpp.getEventType();
			// Stops on the closing List or Submissions tag and leaves the parser on it.
			while (! (eventType == XmlPullParser.END_TAG && (LIST.equals(xpp.getName()) || SUBMISSIONS.equals(xpp.getName())))) {
				// A fresh parser starts on START_DOCUMENT, which needs no work here but must not
				// reach the branches below.
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG && LIST.equals(xpp.getName())) {
					// Paging attributes of the List element, such as total, startIndex and
					// pageSize, are read onto the list itself.
					submissions.readAttributesFieldsFromXElement(xpp);					
				} else if (eventType == XmlPullParser.START_TAG && SUBMISSION.equals(xpp.getName())) {
					// Each submission consumes events up to its own end tag, so the next() below
					// resumes after it.
					submissions.add(Submission.fromXmlElement(xpp));
				}
				eventType = xpp.next();
			}
			return submissions;
		}
	}  
}
