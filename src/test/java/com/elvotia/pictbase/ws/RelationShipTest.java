/*
 * Checks RelationShip parsing in four ways: through the stream overload, through a parser built by
 * the test, with an element that has no children, and with a test resource file. Each case reads
 * back both the relations and the submissions list. The stream and parser cases share the same
 * two-relation XML with an empty Submissions element. The resource case expects four relations and
 * five submissions from a file on the test classpath.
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

public class RelationShipTest extends PictBaseWSTestCase
{

    /**
     * Uses the stream overload, which reads UTF-8, while getBytes() uses the platform charset; the
     * two agree for this ASCII-only text.
     */
    public void testFromXmlElementStream() throws XmlPullParserException, IOException, ParseException
    {
        // Set up
        String xmlRelationShip = "<Relationships>" +
                    "<Relations>" +
                        "<Relation>" +
                            "<MasterTableName>Master</MasterTableName>" +
                            "<MasterTableId>666</MasterTableId>" +
                            "<DetailTableName>Slave</DetailTableName>" +
                            "<DetailTableId>777</DetailTableId>" +
                            "<RelationName>Slaves</RelationName>" +
                        "</Relation>" +
                        "<Relation>" +
                            "<MasterTableName>Parent</MasterTableName>" +
                            "<MasterTableId>284183</MasterTableId>" +
                            "<DetailTableName>Enfant</DetailTableName>" +
                            "<DetailTableId>284184</DetailTableId>" +
                            "<RelationName>Enfants</RelationName>" +
                        "</Relation>" +
                    "</Relations>" +
                    "<Submissions>" +
                    "</Submissions>" +
                "</Relationships>";

        // Invocation
        Relation.RelationShip rs = Relation.RelationShip.fromXmlElement(new ByteArrayInputStream(xmlRelationShip.getBytes()));

        // Validation
        assertNotNull(rs);
        // These lists are non-null because RelationShip.fromXmlElement sets both fields; a bare
        // RelationShip leaves them null.
        assertNotNull(rs.getRelations());
        assertNotNull(rs.getSubmissions());
        // RelationList reads the Relations element up to its end tag, then RelationShip goes on
        // scanning and meets Submissions.
        assertEquals(2, rs.getRelations().size());
        assertNotNull(rs.getRelations().get(0));
        assertEquals("Master", rs.getRelations().get(0).getMasterTableName());
        assertEquals(666, rs.getRelations().get(0).getMasterTableId());
        assertEquals("Slave", rs.getRelations().get(0).getDetailTableName());
        assertEquals(777, rs.getRelations().get(0).getDetailTableId());
        assertEquals("Slaves", rs.getRelations().get(0).getRelationName());
        assertNotNull(rs.getRelations().get(1));
        assertEquals("Parent", rs.getRelations().get(1).getMasterTableName());
        assertEquals(284183, rs.getRelations().get(1).getMasterTableId());
        assertEquals("Enfant", rs.getRelations().get(1).getDetailTableName());
        assertEquals(284184, rs.getRelations().get(1).getDetailTableId());
        assertEquals("Enfants", rs.getRelations().get(1).getRelationName());
    }

    /**
     * The parser is still at START_DOCUMENT when passed; RelationShip.fromXmlElement reads on to
     * END_DOCUMENT, so the parser is used up afterwards.
     */
    public void testFromXmlElementXpp() throws XmlPullParserException, IOException, ParseException
    {
        // Set up
        String xmlRelationShip = "<Relationships>" +
                    "<Relations>" +
                        "<Relation>" +
                            "<MasterTableName>Master</MasterTableName>" +
                            "<MasterTableId>666</MasterTableId>" +
                            "<DetailTableName>Slave</DetailTableName>" +
                            "<DetailTableId>777</DetailTableId>" +
                            "<RelationName>Slaves</RelationName>" +
                        "</Relation>" +
                        "<Relation>" +
                            "<MasterTableName>Parent</MasterTableName>" +
                            "<MasterTableId>284183</MasterTableId>" +
                            "<DetailTableName>Enfant</DetailTableName>" +
                            "<DetailTableId>284184</DetailTableId>" +
                            "<RelationName>Enfants</RelationName>" +
                        "</Relation>" +
                    "</Relations>" +
                    "<Submissions>" +
                    "</Submissions>" +
                "</Relationships>";
        // Définition des variables pour le parser de xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // On send le xmlReader dans le pull Parse
        xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xmlRelationShip.getBytes())));

        // Invocation
        Relation.RelationShip rs = Relation.RelationShip.fromXmlElement(xpp);

        // Validation
        assertNotNull(rs);
        assertNotNull(rs.getRelations());
        assertNotNull(rs.getSubmissions());
        assertEquals(2, rs.getRelations().size());
        assertNotNull(rs.getRelations().get(0));
        assertEquals("Master", rs.getRelations().get(0).getMasterTableName());
        assertEquals(666, rs.getRelations().get(0).getMasterTableId());
        assertEquals("Slave", rs.getRelations().get(0).getDetailTableName());
        assertEquals(777, rs.getRelations().get(0).getDetailTableId());
        assertEquals("Slaves", rs.getRelations().get(0).getRelationName());
        assertNotNull(rs.getRelations().get(1));
        assertEquals("Parent", rs.getRelations().get(1).getMasterTableName());
        assertEquals(284183, rs.getRelations().get(1).getMasterTableId());
        assertEquals("Enfant", rs.getRelations().get(1).getDetailTableName());
        assertEquals(284184, rs.getRelations().get(1).getDetailTableId());
        assertEquals("Enfants", rs.getRelations().get(1).getRelationName());
        // The empty Submissions element goes to Submission.SubmissionList.fromXmlElement, and the
        // test expects no entries from it.
        assertEquals(0, rs.getSubmissions().size());
    }

    /**
     * No Relations or Submissions tag appears, so the empty default lists made in
     * RelationShip.fromXmlElement are returned.
     */
    public void testFromXmlElementEmptyNode() throws XmlPullParserException, IOException, ParseException
    {
        // Set up
        String xmlRelationShip = "<Relationships>" +
                "</Relationships>";

        // Invocation
        Relation.RelationShip rs = Relation.RelationShip.fromXmlElement(new ByteArrayInputStream(xmlRelationShip.getBytes()));

        // Validation
        assertNotNull(rs);
        assertNotNull(rs.getRelations());
        assertNotNull(rs.getSubmissions());
        assertEquals(0, rs.getRelations().size());
        assertEquals(0, rs.getSubmissions().size());
    }
    /**
     * Reads the resource through the parser overload. getResourceAsStream returns null when the
     * file is not on the test classpath, and the test then fails while building the reader.
     */
    public void testFromXmlElementRessource() throws XmlPullParserException, IOException, ParseException
    {
        // Set up
        InputStream is = getClass().getResourceAsStream("/testdata/relationship_284183.xml");
        // Définition des variables pour le parser de xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // On send le xmlReader dans le pull Parse
        xpp.setInput(new InputStreamReader(is));

        // Invocation
        Relation.RelationShip rs;
        // The finally block closes the stream whether parsing succeeds or throws. rs is only
        // assigned on success, which is enough because any exception ends the test.
        try {
            rs = Relation.RelationShip.fromXmlElement(xpp);
        } finally {
            is.close();
        }

        // Validation
        assertNotNull(rs);
        assertNotNull(rs.getRelations());
        assertNotNull(rs.getSubmissions());
        // Three of the four relations share master 284183, with details 284184, 284196 and 284198.
        // The fourth has master 284198, the third's detail id.
        assertEquals(4, rs.getRelations().size());
        assertNotNull(rs.getRelations().get(0));
        assertEquals("Parent", rs.getRelations().get(0).getMasterTableName());
        assertEquals(284183, rs.getRelations().get(0).getMasterTableId());
        assertEquals("Enfant", rs.getRelations().get(0).getDetailTableName());
        assertEquals(284184, rs.getRelations().get(0).getDetailTableId());
        assertEquals("Enfants", rs.getRelations().get(0).getRelationName());
        assertNotNull(rs.getRelations().get(1));
        assertEquals("Parent", rs.getRelations().get(1).getMasterTableName());
        assertEquals(284183, rs.getRelations().get(1).getMasterTableId());
        assertEquals("Enfant", rs.getRelations().get(1).getDetailTableName());
        assertEquals(284196, rs.getRelations().get(1).getDetailTableId());
        assertEquals("Enfants", rs.getRelations().get(1).getRelationName());
        assertNotNull(rs.getRelations().get(2));
        assertEquals("Parent", rs.getRelations().get(2).getMasterTableName());
        assertEquals(284183, rs.getRelations().get(2).getMasterTableId());
        assertEquals("Enfant", rs.getRelations().get(2).getDetailTableName());
        assertEquals(284198, rs.getRelations().get(2).getDetailTableId());
        assertEquals("Enfants", rs.getRelations().get(2).getRelationName());
        assertNotNull(rs.getRelations().get(3));
        assertEquals("Enfant", rs.getRelations().get(3).getMasterTableName());
        assertEquals(284198, rs.getRelations().get(3).getMasterTableId());
        assertEquals("Bebe", rs.getRelations().get(3).getDetailTableName());
        assertEquals(284199, rs.getRelations().get(3).getDetailTableId());
        assertEquals("Bebes", rs.getRelations().get(3).getRelationName());
        // The five submissions in the file are counted, but their content is not checked here.
        assertEquals(5, rs.getSubmissions().size());
    }

}
