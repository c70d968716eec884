/*
 * Converts a company user record to and from XML: toXmlElement writes a CompanyUser element with
 * an optional id attribute and five text children, and the fromXmlElement methods read that shape
 * back. The String overload builds its own pull parser, while the XmlPullParser overload consumes
 * events from a parser the caller holds, which lets CompanyUserList hand each CompanyUser element
 * of a List document to it. Errors are printed rather than thrown, so callers get partial, empty
 * or null results instead of exceptions.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class CompanyUser extends BaseClass implements IEntity {

	private static final String COMPANYUSER = "CompanyUser";
	private static final String ID = "id";
	/**
	 * Name of the wrapper element whose attributes CompanyUserList reads; CompanyUser elements
	 * inside it become list entries.
	 */
	private static final String LIST = "List";

	private static final String EMAIL = "Email";
	private static final String FIRSTNAME = "FirstName";
	private static final String LASTNAME = "LastName";
	private static final String PHONE = "Phone";
	private static final String PINCODE = "PinCode";

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPinCode() {
		return pinCode;
	}

	public void setPinCode(String pinCode) {
		this.pinCode = pinCode;
	}

	/**
	 * toXmlElement treats zero as unset and then omits the id attribute; parsing passes -1 as the
	 * fallback for a missing attribute.
	 */
	private int id;

	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String pinCode;

	public CompanyUser() {

	}

	@Override
	public String toXmlElement() {
		// If an exception stops serialization midway, the returned string holds only what was
		// written before it, possibly nothing.
		StringWriter writer = new StringWriter();
		try {
			XmlPullParserFactory factory;

			factory = XmlPullParserFactory.newInstance();

			factory.setNamespaceAware(true);
			XmlSerializer xmlSerializer = factory.newSerializer();

			xmlSerializer.setOutput(writer);

			// Emits an XML declaration with UTF-8 encoding and standalone=yes ahead of the
			// element.
			xmlSerializer.startDocument("UTF-8", true);

			xmlSerializer.startTag("", COMPANYUSER);

			if (this.id != 0)
				xmlSerializer.attribute("", ID, String.valueOf(this.id));

			// Each child is written even when its field is null, as an empty element, so the
			// output always has all five children in this order.
			xmlSerializer.startTag("", EMAIL);
			if (this.email != null)
				xmlSerializer.text(this.email);
			xmlSerializer.endTag("", EMAIL);

			xmlSerializer.startTag("", FIRSTNAME);
			if (this.firstName != null)
				xmlSerializer.text(this.firstName);
			xmlSerializer.endTag("", FIRSTNAME);

			xmlSerializer.startTag("", LASTNAME);
			if (this.lastName != null)
				xmlSerializer.text(this.lastName);
			xmlSerializer.endTag("", LASTNAME);

			xmlSerializer.startTag("", PHONE);
			if (this.phone != null)
				xmlSerializer.text(this.phone);
			xmlSerializer.endTag("", PHONE);

			xmlSerializer.startTag("", PINCODE);
			if (this.pinCode != null)
				xmlSerializer.text(this.pinCode);
			xmlSerializer.endTag("", PINCODE);

			xmlSerializer.endTag("", COMPANYUSER);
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

	public static CompanyUser fromXmlElement(String xmlElement) {
		CompanyUser newCompanyUser = null;

		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(new StringReader(xmlElement));
			String currentName = null;
			int eventType = xpp.getEventType();
			while (!(eventType == XmlPullParser.END_TAG
					&& COMPANYUSER.equals(xpp.getName()))) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.END_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// The root tag creates the object and reads its id; any other start tag only
					// records its name for the text that follows.
					if (COMPANYUSER.equals(xpp.getName())) {
						newCompanyUser = new CompanyUser();
						newCompanyUser.setId(BaseClass.getIntAttribute(xpp,
								ID, -1));
					} else
						currentName = xpp.getName();
					break;
				// Text goes to the field named by the last child start tag, and currentName is
				// then cleared so later text is not assigned again. A child with no text produces
				// no TEXT event, so its name stays in currentName until the next start tag
				// replaces it or the next text consumes it.
				case XmlPullParser.TEXT:
					if (EMAIL.equals(currentName))
						newCompanyUser.setEmail(xpp.getText());
					else if (FIRSTNAME.equals(currentName))
						newCompanyUser.setFirstName(xpp.getText());
					else if (LASTNAME.equals(currentName))
						newCompanyUser.setLastName(xpp.getText());
					else if (PHONE.equals(currentName))
						newCompanyUser.setPhone(xpp.getText());
					else if (PINCODE.equals(currentName))
						newCompanyUser.setPinCode(xpp.getText());

					currentName = null;
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			// A parse error returns whatever object was built so far, while an I/O error returns
			// null.
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		return newCompanyUser;

	}

	/**
	 * The parser should be positioned at or before the CompanyUser start tag. The loop stops once
	 * the closing CompanyUser tag is the current event and does not advance past it, so the
	 * caller's next call to next() continues after the element.
	 */
	public static CompanyUser fromXmlElement(XmlPullParser xpp) {
		CompanyUser newCompanyUser = null;
		boolean stop = false;

		try {
			String currentName = null;
			int eventType = xpp.getEventType();
			while (!stop) {
				// The stop test comes before the event is handled so that next() is never called
				// on the end tag.
				stop = eventType == XmlPullParser.END_TAG
						&& COMPANYUSER.equals(xpp.getName());
				if (!stop) {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						if (COMPANYUSER.equals(xpp.getName())) {
							newCompanyUser = new CompanyUser();
							newCompanyUser.setId(BaseClass.getIntAttribute(xpp,
									ID, -1));
						} else
							currentName = xpp.getName();
						break;
					case XmlPullParser.TEXT:
						if (EMAIL.equals(currentName))
							newCompanyUser.setEmail(xpp.getText());
						else if (FIRSTNAME.equals(currentName))
							newCompanyUser.setFirstName(xpp.getText());
						else if (LASTNAME.equals(currentName))
							newCompanyUser.setLastName(xpp.getText());
						else if (PHONE.equals(currentName))
							newCompanyUser.setPhone(xpp.getText());
						else if (PINCODE.equals(currentName))
							newCompanyUser.setPinCode(xpp.getText());

						currentName = null;
						break;
					}
					eventType = xpp.next();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}

		return newCompanyUser;

	}

	/**
	 * List of CompanyUsers.
	 */
	public static class CompanyUserList extends EntityListBase<CompanyUser> {

		/**
		 * Read a CompanyUserList xml item.
		 * 
		 * @param xmlElement
		 *            Xml stream to parse.
		 * @return Parsed CompanyUserList object.
		 */
		public static CompanyUserList fromXmlElement(InputStream xmlElement) {
			// Returned even after an error, holding the entries added before the failure.
			CompanyUserList newUserList = new CompanyUserList();

			try {
				final XmlPullParserFactory factory;
				factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				final XmlPullParser xpp = factory.newPullParser();
				// The stream is decoded as UTF-8 and is not closed here, so the caller keeps
				// ownership of it.
				xpp.setInput(new InputStreamReader(xmlElement, "UTF-8"));

				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (LIST.equals(xpp.getName())) {
							newUserList.readAttributesFieldsFromXElement(xpp);
						} else if (COMPANYUSER.equals(xpp.getName())) {
							// The nested call leaves xpp on the CompanyUser end tag, so the next()
							// below moves past the element; its result, possibly null, is added as
							// returned.
							newUserList.add(CompanyUser.fromXmlElement(xpp));
						}
						break;
					}
					eventType = xpp.next();
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return newUserList;
		}

	}

}
