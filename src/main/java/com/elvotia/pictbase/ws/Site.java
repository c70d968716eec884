/*
 * Maps a site of a client between XML and an object, following the same path as Client. A pull
 * parser is moved to the first Site start tag, the attributes are read while the parser is still
 * on that tag, and then the Name and Address child texts are collected in one pass. toXmlElement
 * writes the fields back and drops an unset id or client id. SiteList fills a List page with every
 * Site element in the stream.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * A site of a client, written as <Site id clientId><Name/><Address/></Site>; an id of -1 and a
 * client id of 0 are left out.
 */
public class Site extends BaseClass implements IEntity {
	private static final String SITE = "Site";
	private static final String ID = "id";
	private static final String CLIENT_ID = "clientId";
	private static final String NAME = "Name";
	private static final String ADDRESS = "Address";

	private int id = -1;
	/**
	 * 0 stands for no client. The reader uses 0 when clientId is absent or unparsable, and
	 * toXmlElement writes no clientId attribute for it.
	 */
	private int clientId;
	private String name;
	private String address;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public static Site fromXmlElement(InputStream xmlData) throws IOException {
		XmlPullParser xpp = newParser(xmlData);
		return moveTo(xpp, SITE) ? fromXmlElement(xpp) : null;
	}

	static Site fromXmlElement(XmlPullParser xpp) throws IOException {
		Site site = new Site();
		site.setId(getIntAttribute(xpp, ID, -1));
		site.setClientId(getIntAttribute(xpp, CLIENT_ID, 0));
		// All child texts are gathered in a single pass before the fields are set. A child that
		// appears twice keeps its last text, and an absent child gives null.
		Map<String, String> texts = readChildTexts(xpp);
		site.setName(texts.get(NAME));
		site.setAddress(texts.get(ADDRESS));
		return site;
	}

	@Override
	public String toXmlElement() {
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		attributes.put(ID, id == -1 ? null : String.valueOf(id));
		attributes.put(CLIENT_ID, clientId == 0 ? null : String.valueOf(clientId));
		Map<String, String> children = new LinkedHashMap<String, String>();
		children.put(NAME, name);
		children.put(ADDRESS, address);
		return toXml(SITE, attributes, children);
	}

	public static class SiteList extends EntityListBase<Site> {

		public static SiteList fromXmlElement(InputStream xmlData) throws IOException {
			return new SiteList().read(xmlData, SITE, new ElementReader<Site>() {
				@Override
				public Site read(XmlPullParser xpp) throws IOException {
					return Site.fromXmlElement(xpp);
				}
			});
		}
	}
}
