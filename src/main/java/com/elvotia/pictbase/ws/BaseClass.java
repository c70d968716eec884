package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Base of the entities read from XML: attribute readers that fall back to a default value.
 */
public class BaseClass {

	/**
	 * @return the attribute's value, or null if the element has no such attribute
	 */
	public static String getAttribute(XmlPullParser xpp, String name) {
		// A null namespace matches the attribute by name whatever namespace it is in.
		return xpp.getAttributeValue(null, name);
	}

	/**
	 * An absent value, an empty value or a value that is not an integer gives defaultValue.
	 * Surrounding spaces are ignored, so " 42 " reads as 42.
	 */
	public static int getIntAttribute(XmlPullParser xpp, String name, int defaultValue) {
		return intValue(getAttribute(xpp, name), defaultValue);
	}

	public static long getLongAttribute(XmlPullParser xpp, String name, long defaultValue) {
		String value = getAttribute(xpp, name);
		try {
			// "" and "4x" both throw NumberFormatException here and fall back to defaultValue.
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the attribute as a Double, or null if it is absent, empty or not a number
	 */
	public static Double getDoubleAttribute(XmlPullParser xpp, String name) {
		String value = getAttribute(xpp, name);
		try {
			// Double.valueOf also accepts "NaN" and "Infinity", so those come back as values, not
			// null.
			return value == null || value.trim().length() == 0 ? null : Double.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static boolean getBooleanAttribute(XmlPullParser xpp, String name, boolean defaultValue) {
		String value = getAttribute(xpp, name);
		// Only "true", in any case, gives true. Any other non-empty text gives false, not
		// defaultValue.
		return value == null || value.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * @return the attribute read with DateUtils' format, or null if it is absent or empty
	 */
	public static Date getDateAttribute(XmlPullParser xpp, String name) throws ParseException {
		String value = getAttribute(xpp, name);
		// A malformed non-empty value throws ParseException instead of returning null.
		return value == null || value.trim().length() == 0 ? null : DateUtils.parseDate(value.trim());
	}

	public static int intValue(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Moves the parser to the next start tag of the given element.
	 * 
	 * @return false if the document ends first
	 */
	static boolean moveTo(XmlPullParser xpp, String element) throws IOException {
		try {
			// The search starts at the current event. If the parser is already on a matching start
			// tag, this returns true without moving, so a caller that loops must advance the
			// parser first.
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && element.equals(xpp.getName())) {
					return true;
				}
				eventType = xpp.next();
			}
			return false;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	static XmlPullParser newParser(InputStream xmlData) throws IOException {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName() returns the local name, so a prefixed tag still
			// matches by its plain name.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// The stream is always decoded as UTF-8, whatever encoding the XML declaration names.
			xpp.setInput(new InputStreamReader(xmlData, "UTF-8"));
			return xpp;
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads the text of each child element, from the start tag the parser is on to its end tag.
	 */
	static Map<String, String> readChildTexts(XmlPullParser xpp) throws IOException {
		Map<String, String> texts = new LinkedHashMap<String, String>();
		try {
			// This is the depth of the parent's start tag. The loop ends on its matching end tag
			// and leaves the parser there.
			int depth = xpp.getDepth();
			int eventType = xpp.next();
			while (!(eventType == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
				if (eventType == XmlPullParser.START_TAG && xpp.getDepth() == depth + 1) {
					// nextText() leaves the parser on the child's end tag, and a child that holds
					// elements makes it throw, which surfaces as IOException. A repeated child
					// name keeps the last text, and a missing child has no key.
					texts.put(xpp.getName(), xpp.nextText().trim());
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		return texts;
	}

	/**
	 * Writes one element with its attributes (null values left out) and text children.
	 */
	static String toXml(String element, Map<String, String> attributes, Map<String, String> children) {
		StringWriter writer = new StringWriter();
		try {
			// Attributes and children are written in the maps' iteration order. A child with a
			// null value is still written as an empty element.
			XmlSerializer xmlSerializer = XmlPullParserFactory.newInstance().newSerializer();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", element);
			for (Map.Entry<String, String> attribute : attributes.entrySet()) {
				if (attribute.getValue() != null) {
					xmlSerializer.attribute("", attribute.getKey(), attribute.getValue());
				}
			}
			for (Map.Entry<String, String> child : children.entrySet()) {
				xmlSerializer.startTag("", child.getKey());
				if (child.getValue() != null) {
					xmlSerializer.text(child.getValue());
				}
				xmlSerializer.endTag("", child.getKey());
			}
			xmlSerializer.endTag("", element);
			xmlSerializer.endDocument();
		} catch (XmlPullParserException e) {
			// The XML is written to a StringWriter, so failures are rethrown unchecked instead of
			// being declared.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return writer.toString();
	}
}
