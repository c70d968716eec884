/*
 * Checks that RelationList turns a two-Relation document into two entries in document order. It
 * does this once through the InputStream overload and once through a parser the test builds
 * itself. It also checks that an empty Relations element gives an empty, non-null list.
 */
package com.elvotia.pictbase.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RelationListTest extends PictBaseWSTestCase
{

    /**
     * The XML goes in as bytes and RelationList builds its own parser. getBytes() uses the
     * platform charset while the overload reads UTF-8; every character here is ASCII, so both give
     * the same text.
     */
    public void testFromXmlElementStream() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelations = "<Relations>" +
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
                "</Relations>";

        // Invocation
        Relation.RelationList rl = Relation.RelationList.fromXmlElement(new ByteArrayInputStream(xmlRelations.getBytes()));

        // Validation
        assertNotNull(rl);
        // The XML has no whitespace between tags, so the parse never reaches the blank-text skip
        // in Relation.fromXmlElement.
        assertEquals(2, rl.size());
        
        assertNotNull(rl.get(0));
        assertEquals("Master", rl.get(0).getMasterTableName());
        assertEquals(666, rl.get(0).getMasterTableId());
        assertEquals("Slave", rl.get(0).getDetailTableName());
        assertEquals(777, rl.get(0).getDetailTableId());
        assertEquals("Slaves", rl.get(0).getRelationName());
        
        // Different values in the second entry show that fields do not carry over, because a new
        // Relation is built for each element.
        assertNotNull(rl.get(1));
        assertEquals("Parent", rl.get(1).getMasterTableName());
        assertEquals(284183, rl.get(1).getMasterTableId());
        assertEquals("Enfant", rl.get(1).getDetailTableName());
        assertEquals(284184, rl.get(1).getDetailTableId());
        assertEquals("Enfants", rl.get(1).getRelationName());
    }

    /**
     * Passes a parser still at START_DOCUMENT; RelationList.fromXmlElement steps over events until
     * it finds Relation start tags and stops on the Relations end tag. This reader uses the
     * platform charset, not UTF-8.
     */
    public void testFromXmlElementXpp() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelations = "<Relations>" +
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
                "</Relations>";
        // Définition des variables pour le parser de xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // On send le xmlReader dans le pull Parse
        xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xmlRelations.getBytes())));

        // Invocation
        Relation.RelationList rl = Relation.RelationList.fromXmlElement(xpp);

        // Validation
        assertNotNull(rl);
        assertEquals(2, rl.size());
        
        assertNotNull(rl.get(0));
        assertEquals("Master", rl.get(0).getMasterTableName());
        assertEquals(666, rl.get(0).getMasterTableId());
        assertEquals("Slave", rl.get(0).getDetailTableName());
        assertEquals(777, rl.get(0).getDetailTableId());
        assertEquals("Slaves", rl.get(0).getRelationName());
        
        assertNotNull(rl.get(1));
        assertEquals("Parent", rl.get(1).getMasterTableName());
        assertEquals(284183, rl.get(1).getMasterTableId());
        assertEquals("Enfant", rl.get(1).getDetailTableName());
        assertEquals(284184, rl.get(1).getDetailTableId());
        assertEquals("Enfants", rl.get(1).getRelationName());
    }

    /**
     * With no Relation children the loop sees only the Relations start and end tags, so the list
     * stays empty, not null.
     */
    public void testFromXmlElementEmptyNode() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelations = "<Relations></Relations>";

        // Invocation
        Relation.RelationList rl = Relation.RelationList.fromXmlElement(new ByteArrayInputStream(xmlRelations.getBytes()));

        // Validation
        assertNotNull(rl);
        assertEquals(0, rl.size());
    }

}
