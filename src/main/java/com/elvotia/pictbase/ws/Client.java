/*
 * Maps a client between XML and an object. The stream reader moves a pull parser to the first
 * Client start tag and reads the id attribute, then the Name child text. toXmlElement writes the
 * fields back through toXml. ClientList hands every Client element of a List document to the same
 * parser-based reader.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A client of the company, written as <Client id><Name/></Client>; an id of -1 is left out.
 */
public class Client extends BaseClass implements IEntity {
	private static final String CLIENT = "Client";
	private static final String ID = "id";
	private static final String NAME = "Name";

	/**
	 * -1 means no id. It is also what the reader sets when the attribute is absent or not an
	 * integer, and toXmlElement then leaves the attribute out.
	 */
	private int id = -1;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static Client fromXmlElement(InputStream xmlData) throws IOException {
		XmlPullParser xpp = newParser(xmlData);
		return moveTo(xpp, CLIENT) ? fromXmlElement(xpp) : null;
	}

	static Client fromXmlElement(XmlPullParser xpp) throws IOException {
		Client client = new Client();
		client.setId(getIntAttribute(xpp, ID, -1));
		// readChildTexts moves the parser past the element's end tag, so the attribute has to be
		// read before this call. A missing Name child leaves the name null.
		client.setName(readChildTexts(xpp).get(NAME));
		return client;
	}

	@Override
	public String toXmlElement() {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(ID, id == -1 ? null : String.valueOf(id));
		Map<String, String> children = new LinkedHashMap<String, String>();
		children.put(NAME, name);
		return toXml(CLIENT, attributes, children);
	}

	public static class ClientList extends EntityListBase<Client> {

		public static ClientList fromXmlElement(InputStream xmlData) throws IOException {
			return new ClientList().read(xmlData, CLIENT, new ElementReader<Client>() {
				@Override
				public Client read(XmlPullParser xpp) throws IOException {
					return Client.fromXmlElement(xpp);
				}
			});
		}
	}
}
