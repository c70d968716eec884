/*
 * Checks Relation.fromXmlElement on single Relation elements. It reads the five common fields
 * through the stream and parser overloads, reads the structure relation id when present, and
 * checks the -1 and null defaults when child elements are empty or missing.
 */
package com.elvotia.pictbase.ws;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RelationTest extends PictBaseWSTestCase
{

    /**
     * The stream overload finds the Relation start tag itself and returns the Relation it reads.
     */
    public void testFromXmlElementStream() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelation = "<Relation>" +
                                "<MasterTableName>Parent</MasterTableName>" +
                                "<MasterTableId>284183</MasterTableId>" +
                                "<DetailTableName>Enfant</DetailTableName>" +
                                "<DetailTableId>284184</DetailTableId>" +
                                "<RelationName>Enfants</RelationName>" +
                            "</Relation>";

        // Invocation
        Relation r = Relation.fromXmlElement(new ByteArrayInputStream(xmlRelation.getBytes()));

        // Validation
        assertNotNull(r);
        assertEquals("Parent", r.getMasterTableName());
        assertEquals(284183, r.getMasterTableId());
        assertEquals("Enfant", r.getDetailTableName());
        assertEquals(284184, r.getDetailTableId());
        assertEquals("Enfants", r.getRelationName());
    }

    /**
     * The parser starts at START_DOCUMENT. Neither that event nor the Relation start tag matches a
     * known child, so the loop steps past both until the first child tag.
     */
    public void testFromXmlElementXpp() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelation = "<Relation>" +
                                "<MasterTableName>Parent</MasterTableName>" +
                                "<MasterTableId>284183</MasterTableId>" +
                                "<DetailTableName>Enfant</DetailTableName>" +
                                "<DetailTableId>284184</DetailTableId>" +
                                "<RelationName>Enfants</RelationName>" +
                            "</Relation>";
        // Définition des variables pour le parser de xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // On send le xmlReader dans le pull Parse
        xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xmlRelation.getBytes())));

        // Invocation
        Relation r = Relation.fromXmlElement(xpp);

        // Validation
        assertNotNull(r);
        assertEquals("Parent", r.getMasterTableName());
        assertEquals(284183, r.getMasterTableId());
        assertEquals("Enfant", r.getDetailTableName());
        assertEquals(284184, r.getDetailTableId());
        assertEquals("Enfants", r.getRelationName());
    }

    /**
     * Adds a StructureRelationId element, which the other cases leave out; "437" parses to 437L,
     * and without the element the field stays -1.
     */
    public void testFromXmlElementXppStructureRelation() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelation = "<Relation>" +
                                "<MasterTableName>Parent</MasterTableName>" +
                                "<MasterTableId>284183</MasterTableId>" +
                                "<DetailTableName>Enfant</DetailTableName>" +
                                "<DetailTableId>284184</DetailTableId>" +
                                "<RelationName>Enfants</RelationName>" +
                                "<StructureRelationId>437</StructureRelationId>" +
                            "</Relation>";
        // Définition des variables pour le parser de xml
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        // On send le xmlReader dans le pull Parse
        xpp.setInput(new InputStreamReader(new ByteArrayInputStream(xmlRelation.getBytes())));

        // Invocation
        Relation r = Relation.fromXmlElement(xpp);

        // Validation
        assertNotNull(r);
        assertEquals("Parent", r.getMasterTableName());
        assertEquals(284183, r.getMasterTableId());
        assertEquals("Enfant", r.getDetailTableName());
        assertEquals(284184, r.getDetailTableId());
        assertEquals("Enfants", r.getRelationName());
        assertEquals(437, r.getStructureRelationId());
    }
    
    /**
     * Empty child elements give no non-blank text, so no setter runs: names stay null and ids stay
     * -1. Long.parseLong is never called, so no NumberFormatException is thrown.
     */
    public void testFromXmlElementEmptyAttrNodes() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelation = "<Relation>" +
                                "<MasterTableName></MasterTableName>" +
                                "<MasterTableId></MasterTableId>" +
                                "<DetailTableName></DetailTableName>" +
                                "<DetailTableId></DetailTableId>" +
                                "<RelationName></RelationName>" +
                            "</Relation>";

        // Invocation
        Relation r = Relation.fromXmlElement(new ByteArrayInputStream(xmlRelation.getBytes()));

        // Validation
        assertNotNull(r);
        assertNull(r.getMasterTableName());
        assertEquals(-1, r.getMasterTableId());
        assertNull(r.getDetailTableName());
        assertEquals(-1, r.getDetailTableId());
        assertNull(r.getRelationName());
    }
    
    /**
     * The stream overload still finds the Relation start tag, so the result is a Relation with
     * defaults. The result would be null only if no Relation element were present.
     */
    public void testFromXmlElementEmptyRelationNode() throws ParseException, XmlPullParserException, IOException
    {
        // Set up
        String xmlRelation = "<Relation>" +
                            "</Relation>";

        // Invocation
        Relation r = Relation.fromXmlElement(new ByteArrayInputStream(xmlRelation.getBytes()));

        // Validation
        assertNotNull(r);
        assertNull(r.getMasterTableName());
        assertEquals(-1, r.getMasterTableId());
        assertNull(r.getDetailTableName());
        assertEquals(-1, r.getDetailTableId());
        assertNull(r.getRelationName());
    }

}
