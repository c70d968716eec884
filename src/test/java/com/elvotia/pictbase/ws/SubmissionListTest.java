/*
 * Feeds a two-submission List document through SubmissionList.fromXmlElement and checks paging
 * attributes, each submission's metadata, its dates and its field raw values. The first submission
 * has empty taskId, latitude and longitude attributes, so the test also checks that these fall
 * back to -1 and NO_COORDINATE. The second submission supplies a taskId of 15 and hasRelation
 * true.
 */
package com.elvotia.pictbase.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParserException;

public class SubmissionListTest extends PictBaseWSTestCase {
	
	public void testFromXmlElement() throws XmlPullParserException, ParseException, IOException {
		
		String xmlSubmission = "<List total=\"316\" startIndex=\"0\" pageSize=\"10\"><Submission id=\"30616\" structureId=\"1665\" companyUserId=\"581\" taskId=\"\" createdAt=\"2012-07-17 12:06:24 +0200\" submissionCreatedAt=\"2012-07-17 11:50:43 +0200\" latitude=\"\" longitude=\"\" hasRelation=\"false\"><DescriptionDuSite>un site</DescriptionDuSite><NumBatiment>B\u00e2timent 1</NumBatiment><TypeBatiment>Atelier</TypeBatiment><Surface>4.0</Surface></Submission><Submission id=\"2578\" structureId=\"1874\" companyUserId=\"655\" taskId=\"15\" createdAt=\"2011-08-17 09:07:32 +0100\" submissionCreatedAt=\"2011-08-17 09:35:04 +0100\" latitude=\"\" longitude=\"\" hasRelation=\"true\"><UnBooleen>true</UnBooleen></Submission></List>";
		// getBytes uses the platform default charset while the reader decodes UTF-8, so the
		// accented NumBatiment value matches only where that default is UTF-8.
		Submission.SubmissionList sl = Submission.SubmissionList.fromXmlElement(new ByteArrayInputStream(xmlSubmission.getBytes()));
		
		assertNotNull(sl);
		// Only the two Submission children are counted; the List element itself adds no entry.
		assertEquals(2, sl.size());
		
		assertEquals(316, sl.getTotal());
		assertEquals(0, sl.getStartIndex());
		assertEquals(10, sl.getPageSize());
		
		
		assertNotNull(sl.get(0));
		assertEquals(30616, sl.get(0).getId());
		assertEquals(1665, sl.get(0).getStructureId());
		assertEquals(Double.valueOf(Submission.NO_COORDINATE), Double.valueOf(sl.get(0).getLatitude()));
		assertEquals(Double.valueOf(Submission.NO_COORDINATE), Double.valueOf(sl.get(0).getLongitude()));
		assertEquals(581, sl.get(0).getCompanyUserId());
		// The empty taskId attribute yields the -1 fallback.
		assertEquals(-1, sl.get(0).getTaskId());
		assertFalse(sl.get(0).hasRelation());
		// am√©liorer les assertions de dates
		// Dates are compared as epoch milliseconds, so the +0200 offset must be applied when
		// parsing.
		assertEquals(DateUtils.parseDate("2012-07-17 12:06:24 +0200").getTime(), sl.get(0).getCreatedAt().getTime());
		assertEquals(DateUtils.parseDate("2012-07-17 11:50:43 +0200").getTime(), sl.get(0).getSubmissionCreatedAt().getTime());
		
		assertEquals("un site", sl.get(0).getField("DescriptionDuSite").getRawValue());
		assertEquals("B\u00e2timent 1", sl.get(0).getField("NumBatiment").getRawValue());
		assertEquals("Atelier", sl.get(0).getField("TypeBatiment").getRawValue());
		// Field values stay raw strings, so Surface keeps its text 4.0 rather than becoming a
		// number.
		assertEquals("4.0", sl.get(0).getField("Surface").getRawValue());
		
		
		assertNotNull(sl.get(1));
		assertEquals(2578, sl.get(1).getId());
		assertEquals(1874, sl.get(1).getStructureId());
		assertEquals(Double.valueOf(Submission.NO_COORDINATE), Double.valueOf(sl.get(1).getLatitude()));
		assertEquals(Double.valueOf(Submission.NO_COORDINATE), Double.valueOf(sl.get(1).getLongitude()));
		assertEquals(655, sl.get(1).getCompanyUserId());
		assertEquals(15, sl.get(1).getTaskId());
		assertTrue(sl.get(1).hasRelation());
		assertEquals(DateUtils.parseDate("2011-08-17 09:07:32 +0100").getTime(), sl.get(1).getCreatedAt().getTime());
		assertEquals(DateUtils.parseDate("2011-08-17 09:35:04 +0100").getTime(), sl.get(1).getSubmissionCreatedAt().getTime());
		
		
		// The text true is kept as a string; no boolean conversion is applied to field values,
		// unlike the hasRelation attribute.
		assertEquals("true", sl.get(1).getField("UnBooleen").getRawValue());

	}

}
