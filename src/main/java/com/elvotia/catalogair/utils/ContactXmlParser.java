/*
 * Turns an XML stream into a list of Contact objects. parse sets up a pull parser without
 * namespace processing, moves to the root tag and hands it to readFeed. readFeed requires a List
 * root, calls read for each Submission start tag and skips any other element together with its
 * subtree. read takes the remote id, uid and update date from the entry's attributes and fills the
 * contact fields from the text of known child tags. The input stream is closed whether parsing
 * succeeds or throws.
 */
package com.elvotia.catalogair.utils;

import android.util.Xml;

import com.elvotia.catalogair.models.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContactXmlParser {

    /**
     * Root and entry names are compared exactly and case-sensitively, with no namespace
     * processing.
     */
    private static final String ROOT_TAG = "List";
    private static final String ELEMENT_TAG = "Submission";
    // PictBase metadata
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_UID = "uid";
    private static final String ATTRIBUTE_COMPANY_USER_ID = "companyUserId";
    private static final String ATTRIBUTE_TASK_ID = "taskId";
    private static final String ATTRIBUTE_SUBMISSION_CREATED_AT = "submissionCreatedAt";
    private static final String ATTRIBUTE_LATITUDE = "latitude";
    private static final String ATTRIBUTE_LONGITUDE = "longitude";
    private static final String ATTRIBUTE_STRUCTURE_ID = "structureId";
    private static final String ATTRIBUTE_HAS_RELATION = "hasRelation";
    private static final String ATTRIBUTE_CREATION_DATE = "createdAt";
    private static final String ATTRIBUTE_CHANGE_DATE = "updatedAt";
    // Contact fields
    private static final String TAG_COMPANY = "Company";
    private static final String TAG_ADDRESS = "Adresse";
    private static final String TAG_FIRST_NAME = "FirstName";
    private static final String TAG_LAST_NAME = "LastName";
    private static final String TAG_EMAIL = "Email";
    private static final String TAG_PHONE_NUMBER = "Phone";

    /**
     * Placeholder image name that readTags maps to a null value when it appears in a text.
     */
    private static final String EMPTY_IMAGE_FILE = "no-photo_large.jpg";


    /**
     * Returns the contacts in document order; any XmlPullParserException or IOException reaches
     * the caller after the stream has been closed.
     */
    public List<Contact> parse(InputStream in) throws XmlPullParserException, IOException {
        List<Contact> entries = new ArrayList<Contact>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the input encoding itself.
            parser.setInput(in, null);
            // nextTag passes over the prolog and leading whitespace, so the parser sits on the
            // root start tag that readFeed requires.
            parser.nextTag();
            entries = readFeed(parser);
        } finally {
            in.close();
        }

        return entries;
    }

    private List<Contact> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Contact> entries = new ArrayList<Contact>();

        // Throws XmlPullParserException unless the current event is a List start tag, so a feed
        // with another root is rejected before any entry is read.
        parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
        // Events run to the end of the document; the root end tag and text between entries are
        // ignored because only start tags are acted on.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Starts by looking for the entry tag
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals(ELEMENT_TAG)) {
                    parser.require(XmlPullParser.START_TAG, null, ELEMENT_TAG);
                    // read returns with the parser on this entry's end tag, so the next loop turn
                    // continues after the entry.
                    entries.add(read(parser));
                } else {
                    // An unknown element is consumed whole, so for example a Header element with
                    // children produces no contact.
                    skip(parser);
                }
            }
        }

        return entries;
    }

    // Pre-conditions
    // - Parser is at the entry start tag
    private Contact read(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Reads PictBase attributes
        int attributes = parser.getAttributeCount();
        // SQLite
        long id = -1;
        // PictBase metadata
        String uid = null;
        String changeDate = null;
        String remoteId = null;

        // Only updatedAt, id and uid are read; other attributes such as latitude or taskId are
        // ignored, and a missing attribute leaves its value null.
        for (int i = 0; i < attributes; i++) {
            String name = parser.getAttributeName(i);

            if (name.equals(ATTRIBUTE_CHANGE_DATE)) {
                changeDate = parser.getAttributeValue(i);
            }
            else if (name.equals(ATTRIBUTE_ID)) {
                remoteId = parser.getAttributeValue(i);
            }
            else if (name.equals(ATTRIBUTE_UID)) {
                uid = parser.getAttributeValue(i);
            }
            else if (name.equals(ATTRIBUTE_ID)) {
            }
        }

        // The local id is passed as -1, while the id attribute is kept separately as the remote
        // id.
        Contact contact = new Contact(id, uid, remoteId, changeDate);
        String currentTag = null;

        // The loop ends only on an end tag named Submission, so the end tags of the child fields
        // do not stop it.
        while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals(ELEMENT_TAG)) {
            // Starts by looking for an open tag
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // The last start tag seen names the field that the next text event belongs to.
                currentTag = parser.getName();
            }
            else if (parser.getEventType() == XmlPullParser.TEXT) {
                if (currentTag != null) {
                    // Text is trimmed, so "  Smith\n" becomes "Smith"; an empty element produces
                    // no text event and leaves currentTag set, so whitespace that follows it is
                    // stored for that field as an empty string.
                    String tagValue = StringUtils.safe(parser.getText()).trim();

                    if (currentTag.equals(TAG_LAST_NAME)) {
                        contact.setLastName(tagValue);
                    }
                    else if (currentTag.equals(TAG_FIRST_NAME)) {
                        contact.setFirstName(tagValue);
                    }
                    else if (currentTag.equals(TAG_COMPANY)) {
                        contact.setCompany(tagValue);
                    }
                    else if (currentTag.equals(TAG_ADDRESS)) {
                        contact.setAddress(tagValue);
                    }
                    else if (currentTag.equals(TAG_EMAIL)) {
                        contact.setEmail(tagValue);
                    }
                    else if (currentTag.equals(TAG_PHONE_NUMBER)) {
                        contact.setPhoneNumber(tagValue);
                    }
                }

                // Clearing the tag after each text stops whitespace after a field's end tag from
                // overwriting that field; text under unknown tags is dropped.
                currentTag = null;
            }
        }

        return contact;
    }

    /**
     * Walks events until the Submission end tag or the end of the document, filling tagsList with
     * tag names as keys.
     */
    private void readTags(XmlPullParser parser, HashMap<String, String> tagsList) throws IOException, XmlPullParserException {
        boolean isText = false;
        String currentTag = null;
        String text = null;

        while (parser.next() != XmlPullParser.END_DOCUMENT && (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equals(ELEMENT_TAG))) {
            // Sitting on a text
            if (parser.getEventType() == XmlPullParser.TEXT && isText) {
                // No image workaround
                text = parser.getText();
                // When this branch runs, text containing the placeholder image name is stored as
                // null, whitespace-only text as an empty string, and any other text untrimmed.
                if (text.indexOf(EMPTY_IMAGE_FILE) > -1) {
                    tagsList.put(currentTag, null);
                }
                // Spaces workaround
                else if (text.matches("\\s+")) {
                    tagsList.put(currentTag, "");
                }
                else {
                    tagsList.put(currentTag, parser.getText());
                }

                isText = false;
            }

            // Each start tag becomes the current key and its whole subtree is consumed at once,
            // leaving the parser on that tag's end tag.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                currentTag = parser.getName();

                // Passe sur les tags internes
                skip(parser);
            }
        }
    }

    /**
     * Precondition: the parser is on a start tag, otherwise IllegalStateException. Depth counting
     * consumes nested elements; for <a><b/></a> depth goes 1, 2, 1, 0 and the method returns on
     * the end tag of a.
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
