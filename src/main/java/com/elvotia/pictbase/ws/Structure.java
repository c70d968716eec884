/*
 * Reads a form structure from XML: the id, type and name attributes of a Structure element, then
 * the systemName of each Field start tag inside it, in document order. Unlike Client and Site it
 * has no writer, and it walks the parser events itself rather than using readChildTexts.
 * StructureList collects every Structure element of a List document.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A form structure: <Structure id type name> holding one <Field systemName .../> per field.
 */
public class Structure extends BaseClass {
	private static final String STRUCTURE = "Structure";
	private static final String FIELD = "Field";
	private static final String ID = "id";
	private static final String TYPE = "type";
	private static final String NAME = "name";
	private static final String SYSTEM_NAME = "systemName";

	/**
	 * The reader sets -1 here when the id attribute is absent or not an integer.
	 */
	private int id;
	private String type;
	private String name;
	private final List<String> fieldSystemNames = new ArrayList<String>();

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public List<String> getFieldSystemNames() {
		return fieldSystemNames;
	}

	public static Structure fromXmlElement(InputStream xmlData) throws IOException {
		XmlPullParser xpp = newParser(xmlData);
		return moveTo(xpp, STRUCTURE) ? fromXmlElement(xpp) : null;
	}

	static Structure fromXmlElement(XmlPullParser xpp) throws IOException {
		Structure structure = new Structure();
		structure.id = getIntAttribute(xpp, ID, -1);
		structure.type = getAttribute(xpp, TYPE);
		structure.name = getAttribute(xpp, NAME);
		try {
			int eventType = xpp.next();
			// The walk stops at the first Structure end tag or at the end of the document,
			// whichever comes first. A Field start tag at any depth below the Structure is
			// counted, and a Field without systemName adds null to the list.
			while (!(eventType == XmlPullParser.END_TAG && STRUCTURE.equals(xpp.getName()))
					&& eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && FIELD.equals(xpp.getName())) {
					structure.fieldSystemNames.add(getAttribute(xpp, SYSTEM_NAME));
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		return structure;
	}

	public static class StructureList extends EntityListBase<Structure> {

		public static StructureList fromXmlElement(InputStream xmlData) throws IOException {
			return new StructureList().read(xmlData, STRUCTURE, new ElementReader<Structure>() {
				@Override
				public Structure read(XmlPullParser xpp) throws IOException {
					return Structure.fromXmlElement(xpp);
				}
			});
		}
	}
}
