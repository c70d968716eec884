/*
 * Reads an XML stream into Document objects. parse sets up a namespace-unaware pull parser, closes
 * the stream whether parsing succeeds or throws, and hands off to readFeed. readFeed requires a
 * pictB:Documents root and builds one Document per pictB:Document start tag, skipping other
 * elements whole.
 */
package com.elvotia.catalogair.utils;

import android.util.Xml;

import com.elvotia.catalogair.models.Document;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DocumentXmlParser {

    /**
     * With namespace processing off, the pictB: prefix is part of the name that require and equals
     * compare against.
     */
    private static final String ROOT_TAG = "pictB:Documents";
    private static final String ELEMENT_TAG = "pictB:Document";

    public List<Document> parse(InputStream in) throws XmlPullParserException, IOException {
        List<Document> entries = new ArrayList<Document>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            entries = readFeed(parser);
        } finally {
            in.close();
        }

        return entries;
    }

    private List<Document> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Document> result = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Starts by looking for the entry tag
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals(ELEMENT_TAG)) {
                    parser.require(XmlPullParser.START_TAG, null, ELEMENT_TAG);
                    result.add(read(parser));
                } else {
                    skip(parser);
                }
            }
        }

        return result;
    }

    // Pre-conditions
    // - Parser is at the entry start tag
    private Document read(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Attributes are read by position, not by name. The first must be an integer id, else
        // Integer.valueOf throws NumberFormatException, followed by the file name and the path; an
        // absent position makes getAttributeValue throw IndexOutOfBoundsException.
        int id = Integer.valueOf(parser.getAttributeValue(0));
        String originalFileName = parser.getAttributeValue(1);
        String path = parser.getAttributeValue(2);

        // The parser stays on the start tag. readFeed's next turn steps into the entry's content,
        // where child start tags are consumed by skip and end tags are ignored.
        return new Document(id, originalFileName, path);
    }


    /**
     * Consumes the current element and all nested ones by tracking depth, returning on its
     * matching end tag; throws IllegalStateException if it is not called on a start tag.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
