package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * A page of entities with the paging attributes of its List element.
 */
public class EntityListBase<T> extends ArrayList<T> {
	private static final String TOTAL = "total";
	private static final String START_INDEX = "startIndex";
	private static final String PAGE_SIZE = "pageSize";

	private int total;
	private int startIndex;
	private int pageSize;

	public int getTotal() {
		return total;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Reads the total, startIndex and pageSize attributes of the List element the parser is on.
	 */
	public void readAttributesFieldsFromXElement(XmlPullParser xpp) {
		// Paging attributes that are missing or not numbers read as 0.
		total = BaseClass.getIntAttribute(xpp, TOTAL, 0);
		startIndex = BaseClass.getIntAttribute(xpp, START_INDEX, 0);
		pageSize = BaseClass.getIntAttribute(xpp, PAGE_SIZE, 0);
	}

	interface ElementReader<T> {
		T read(XmlPullParser xpp) throws IOException;
	}

	/**
	 * Fills this list from a List document whose items are the given elements.
	 */
	<L extends EntityListBase<T>> L read(InputStream xmlData, String element, ElementReader<T> reader) throws IOException {
		XmlPullParser xpp = BaseClass.newParser(xmlData);
		// Without a List element, this scan reaches the end of the document, so the item loop
		// finds nothing. A file of bare items therefore gives an empty list with zero paging.
		if (BaseClass.moveTo(xpp, "List")) {
			readAttributesFieldsFromXElement(xpp);
		}
		// Each reader must move the parser past the item's start tag. Otherwise moveTo matches the
		// same tag again and the loop never ends.
		while (BaseClass.moveTo(xpp, element)) {
			add(reader.read(xpp));
		}
		// The cast holds because each subclass calls read on a new instance of its own type.
		@SuppressWarnings("unchecked")
		L list = (L) this;
		return list;
	}
}
