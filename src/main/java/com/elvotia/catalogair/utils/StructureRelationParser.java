/*
 * Reads the relation XML with a pull parser and builds one Relation from the three numeric
 * attributes of each element, closing the stream whether parsing succeeds or throws.
 */
package com.elvotia.catalogair.utils;

import android.util.Xml;

import com.elvotia.catalogair.models.Relation;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Turns a "List" document of "StructureRelation" elements (id, masterStructureId,
 * childStructureId: remote ids of the structures) into Relation objects.
 */
public class StructureRelationParser {

    private static final String ROOT_TAG = "List";
    private static final String ELEMENT_TAG = "StructureRelation";

    public List<Relation> parse(InputStream in) throws XmlPullParserException, IOException {
        List<Relation> entries = new ArrayList<Relation>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
            // Each child of List must be a StructureRelation, or require throws; the loop stops at
            // </List>.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, ELEMENT_TAG);
                // parseLong throws NumberFormatException if any of the three attributes is missing
                // or not numeric, and then the whole list is lost.
                entries.add(new Relation(Long.parseLong(parser.getAttributeValue(null, "id")),
                        Long.parseLong(parser.getAttributeValue(null, "masterStructureId")),
                        Long.parseLong(parser.getAttributeValue(null, "childStructureId"))));
                // Steps to the element's end tag, so a StructureRelation must be empty apart from
                // whitespace.
                parser.nextTag();
            }
        } finally {
            in.close();
        }

        return entries;
    }
}
