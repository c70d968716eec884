/*
 * Tests that Submission turns a Submission XML element into ids, dates, coordinates, a relation
 * flag and named fields. The same inline document goes through once as a byte stream and once
 * through a pull parser. A resource file and a document whose fields sit in a Fields wrapper then
 * go through the parser path. Each parser test builds its own namespace-aware parser at the very
 * start of the input and checks the result with PictBaseWSTestCase's assertions.
 */
package com.elvotia.pictbase.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SubmissionTest extends PictBaseWSTestCase {

	/**
	 * The stream path must turn the empty taskId, latitude and longitude attributes into -1 and
	 * Submission.NO_COORDINATE. Its dates must equal, in milliseconds, what DateUtils.parseDate
	 * gives for the same text.
	 */
	public void testFromXmlElementStream() throws ParseException, XmlPullParserException, IOException {
		String xmlSubmission = "<Submission id=\"30616\" structureId=\"1665\" companyUserId=\"581\" taskId=\"\" createdAt=\"2012-07-17 12:06:24 +0200\" submissionCreatedAt=\"2012-07-17 11:50:43 +0200\" latitude=\"\" longitude=\"\" hasRelation=\"false\">"
				+ "<DescriptionDuSite>un site</DescriptionDuSite>"
				+ "<NumBatiment>B\ufffdtiment 1</NumBatiment>"
				+ "<TypeBatiment>Atelier</TypeBatiment>"
				+ "<Surface>4.0</Surface></Submission>";
		// getBytes() encodes with the platform default charset, so the non-ASCII character in
		// NumBatiment only matches if Submission decodes the stream with that same charset.
		Submission s = Submission.fromXmlElement(new ByteArrayInputStream(xmlSubmission.getBytes()));
		
		assertNotNull(s);
		assertEquals(30616, s.getId());
		assertEquals(1665, s.getStructureId());
		assertEquals(Submission.NO_COORDINATE, s.getLatitude());
		assertEquals(Submission.NO_COORDINATE, s.getLongitude());
		
		assertEquals(581, s.getCompanyUserId());
		assertEquals(-1, s.getTaskId());
		assertFalse(s.hasRelation());
		
		assertEquals(DateUtils.parseDate("2012-07-17 12:06:24 +0200").getTime(), s.getCreatedAt().getTime());
		assertEquals(DateUtils.parseDate("2012-07-17 11:50:43 +0200").getTime(), s.getSubmissionCreatedAt().getTime());
		
		assertEquals("un site", s.getField("DescriptionDuSite").getRawValue());
		assertEquals("B\ufffdtiment 1", s.getField("NumBatiment").getRawValue());
		assertEquals("Atelier", s.getField("TypeBatiment").getRawValue());
		assertEquals("4.0", s.getField("Surface").getRawValue());
	}

	/**
	 * Runs the same document and checks as the stream test, but Submission reads from a parser it
	 * did not create.
	 */
	public void testFromXmlElementXpp() throws XmlPullParserException, ParseException, IOException {
		String xmlSubmission = "<Submission id=\"30616\" structureId=\"1665\" companyUserId=\"581\" taskId=\"\" createdAt=\"2012-07-17 12:06:24 +0200\" submissionCreatedAt=\"2012-07-17 11:50:43 +0200\" latitude=\"\" longitude=\"\" hasRelation=\"false\">"
				+ "<DescriptionDuSite>un site</DescriptionDuSite>"
				+ "<NumBatiment>B\ufffdtiment 1</NumBatiment>"
				+ "<TypeBatiment>Atelier</TypeBatiment>"
				+ "<Surface>4.0</Surface></Submission>";
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		xpp = factory.newPullParser();
		// getBytes() and this reader both use the platform default charset, so encoding and
		// decoding agree. The parser is still at START_DOCUMENT, so Submission has to advance to
		// the Submission start tag itself.
		xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xmlSubmission.getBytes())));
		Submission s = Submission.fromXmlElement(xpp);
		
		assertNotNull(s);
		assertEquals(30616, s.getId());
		assertEquals(1665, s.getStructureId());
		assertEquals(Submission.NO_COORDINATE, s.getLatitude());
		assertEquals(Submission.NO_COORDINATE, s.getLongitude());
		
		assertEquals(581, s.getCompanyUserId());
		assertEquals(-1, s.getTaskId());
		assertFalse(s.hasRelation());
		
		assertEquals(DateUtils.parseDate("2012-07-17 12:06:24 +0200").getTime(), s.getCreatedAt().getTime());
		assertEquals(DateUtils.parseDate("2012-07-17 11:50:43 +0200").getTime(), s.getSubmissionCreatedAt().getTime());
		
		assertEquals("un site", s.getField("DescriptionDuSite").getRawValue());
		assertEquals("B\ufffdtiment 1", s.getField("NumBatiment").getRawValue());
		assertEquals("Atelier", s.getField("TypeBatiment").getRawValue());
		assertEquals("4.0", s.getField("Surface").getRawValue());
	}
	
	/**
	 * Reads a stored submission from the test resources. Each field is checked both by name and by
	 * its numeric id, and fields backed by a list are also checked by their list ids.
	 */
	public void testSubmission30846() throws XmlPullParserException, IOException, ParseException {
		// getResourceAsStream returns null when the resource is missing, and the InputStreamReader
		// constructor below then fails the test with a NullPointerException.
		InputStream is = this.getClass().getResourceAsStream("/testdata/submission_30846.xml");
		
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		xpp = factory.newPullParser();
		xpp.setInput(new InputStreamReader(is));
		
		Submission s;
		try {
			s = Submission.fromXmlElement(xpp);
		} finally {
			// Closing in finally releases the stream even when parsing throws, and the assertions
			// below run on the object that was already built.
			is.close();
		}
		
		assertNotNull(s);
		assertEquals(30846, s.getId());
		assertEquals(1673, s.getStructureId());
		assertEquals(734, s.getCompanyUserId());
		// Date.equals compares getTime() values, so this is the same check the earlier tests make
		// explicitly.
		assertEquals(DateUtils.parseDate("2012-09-13 09:51:24 +0200"), s.getCreatedAt());
		assertEquals(DateUtils.parseDate("2012-09-13 09:43:25 +0200"), s.getSubmissionCreatedAt());
		assertEquals(DateUtils.parseDate("2012-09-13 11:05:35 +0200"), s.getUpdatedAt());
		assertEquals("4b9e5009-7395-4419-a1c6-9279cfca8986", s.getUID());
		assertFalse(s.hasRelation());
		
		assertEquals(Submission.NO_COORDINATE, s.getLatitude());
		assertEquals(Submission.NO_COORDINATE, s.getLongitude());
		
		assertEquals("http://staging.app.example/system/logos/26951/large/logo groupement.jpg", s.getField("LogoTEPUT").getRawValue());
		assertEquals("http://staging.app.example/system/logos/26951/large/logo groupement.jpg", s.getField(26951L).getRawValue());
		
		assertEquals("Demande riverain", s.getField("Origine").getRawValue());
		assertEquals("Demande riverain", s.getField(26952L).getRawValue());
		// PictBaseWSTestCase's assertEquals compares the two arrays' contents.
		assertEquals(new long[] {1175177L}, s.getField(26952L).getListIds());
		// getListId must agree with the single entry returned by getListIds.
		assertEquals(1175177L, s.getField(26952L).getListId());

		assertEquals("8,Fictive (Avenue) ,75000, Ville,Quartier Nord,Secteur A,Fictive (Avenue),75000,Ville,Adresse", s.getField("Lieu").getRawValue());
		assertEquals("8,Fictive (Avenue) ,75000, Ville,Quartier Nord,Secteur A,Fictive (Avenue),75000,Ville,Adresse", s.getField(27003L).getRawValue());
		assertEquals(new long[] {1175928L}, s.getField(27003L).getListIds());
		assertEquals(1175928L, s.getField(27003L).getListId());
		
		assertEquals("2.0", s.getField("ReleveurHauteur").getRawValue());
		assertEquals("2.0", s.getField(26966L).getRawValue());
		assertEquals("3.0", s.getField("ReleveurLargeur").getRawValue());
		assertEquals("3.0", s.getField(26967L).getRawValue());
	}
	
	/**
	 * Fields nested inside a Fields wrapper must be read as fields, and the wrapper itself must
	 * not become one. The document has no hasRelation attribute, yet hasRelation() is still
	 * expected to be false.
	 */
	public void testFromXmlElementForRelationShip() throws XmlPullParserException, ParseException, IOException {
		String xmlSubmission = "<Submission createdAt=\"2013-06-14 09:31:12 +0200\" structureName=\"Parent\" submissionCreatedAt=\"2013-06-14 09:31:12 +0200\" uid=\"505f6fe0-b6f2-0130-99d5-080027066f0f\" structureId=\"2995\" companyUserId=\"1075\" latitude=\"\" taskId=\"\" longitude=\"\" id=\"284183\">"
				+ "<Fields>"
				+ "<ParentBool structureFieldId=\"65211\">true</ParentBool><AString structureFieldId=\"65212\">test test</AString>"
				+ "</Fields>"
				+ "</Submission>";
		XmlPullParserFactory factory;
		XmlPullParser xpp;
		factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		xpp = factory.newPullParser();
		xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xmlSubmission.getBytes())));
		Submission s = Submission.fromXmlElement(xpp);
		
		assertNotNull(s);
		assertEquals(284183, s.getId());
		assertEquals(2995, s.getStructureId());
		assertEquals(Submission.NO_COORDINATE, s.getLatitude());
		assertEquals(Submission.NO_COORDINATE, s.getLongitude());
		
		assertEquals(1075, s.getCompanyUserId());
		// As in the first test, an empty taskId attribute must map to -1.
		assertEquals(-1, s.getTaskId());
		assertFalse(s.hasRelation());
		
		assertEquals(DateUtils.parseDate("2013-06-14 09:31:12 +0200").getTime(), s.getCreatedAt().getTime());
		assertEquals(DateUtils.parseDate("2013-06-14 09:31:12 +0200").getTime(), s.getSubmissionCreatedAt().getTime());
		
		assertNotNull(s.getField("ParentBool"));
		assertEquals("true", s.getField("ParentBool").getRawValue());
		
		assertNotNull(s.getField("AString"));
		assertEquals("test test", s.getField("AString").getRawValue());
		
		assertNull(s.getField("Fields"));
	}
}
