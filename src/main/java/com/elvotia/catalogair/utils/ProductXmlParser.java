/*
 * Parses a product feed into Product objects, keeping the configured extra fields as well as the
 * fixed ones. parse sets up the pull parser and closes the stream whether parsing succeeds or
 * throws. readFeed requires a List root, calls read for each Submission and skips other elements
 * whole. read fills a Product from the entry's attributes and child text, and returns null when a
 * price or tax value cannot be converted, so readFeed leaves that entry out. Such failures are
 * reported through warnInvalidField, which shares the hasBeenWarned flag across all entries read
 * by one parser instance.
 */
package com.elvotia.catalogair.utils;

import android.text.TextUtils;
import android.util.Xml;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.models.Product;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProductXmlParser {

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
    // Product fields
    public static final String TAG_CATEGORY = "Categorie";
    public static final String TAG_REFERENCE = "ReferenceProduit";
    public static final String TAG_NAME = "Designation";
    public static final String TAG_PRICE = "Prix";
    public static final String TAG_SHORT_DESCRIPTION = "DescriptionCourte";
    public static final String TAG_LONG_DESCRIPTION = "DescriptionLongue";
    public static final String TAG_TAX = "Tax";

    private static final String EMPTY_IMAGE_FILE = "no-photo_large.jpg";

    /**
     * Set after the first report and never reset, so one parser instance reports at most one
     * invalid field over its lifetime.
     */
    private boolean hasBeenWarned = false;

    /**
     * extraFields names the additional child tags to keep. It must be non-null whenever an entry
     * has a tag outside the fixed set, because read calls contains on it.
     */
    public List<Product> parse(InputStream in, List<String> extraFields) throws XmlPullParserException, IOException {
        List<Product> entries = new ArrayList<Product>();

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            parser.nextTag();
            entries = readFeed(parser, extraFields);
        } finally {
            in.close();
        }

        return entries;
    }

    private List<Product> readFeed(XmlPullParser parser, List<String> extraFields) throws XmlPullParserException, IOException {
        List<Product> entries = new ArrayList<Product>();

        parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Starts by looking for the entry tag
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equals(ELEMENT_TAG)) {
                    parser.require(XmlPullParser.START_TAG, null, ELEMENT_TAG);
                    Product product = read(parser, extraFields);
                    // A null product marks an entry with an unparsable price or tax; it is dropped
                    // and parsing continues with the next entry.
                    if (product != null) {
                        entries.add(product);
                    }
                } else {
                    skip(parser);
                }
            }
        }

        return entries;
    }

    /**
     * Builds a message with the product name, the category and the bad value, logs it to
     * Crashlytics as an exception and shows it as a toast. Does nothing for a null product or
     * after the first warning.
     */
    private void warnInvalidField(Product product, String field, String value) {
        if (product != null && !hasBeenWarned) {
            String err = "Invalid product " + field + "!\nName: " + StringUtils.safe(product.getName()) + "\nCategorie: " + StringUtils.safe(product.getCategory()) + "\n" + field + ": " + StringUtils.safe(value);
            Crashlytics.logException(new Exception(err));
            CatalogAirApplication.getInstance().toast(err);
            hasBeenWarned = true;
        }
    }

    // Pre-conditions
    // - Parser is at the entry start tag
    private Product read(XmlPullParser parser, List<String> extraFields) throws IOException, XmlPullParserException {
        // Reads PictBase attributes
        int attributes = parser.getAttributeCount();
        // SQLite
        long id = -1;
        // PictBase metadata
        String uid = null;
        String changeDate = null;
        String remoteId = null;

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
        }

        // The local id is -1; the remote id, uid and update date come from the attributes read
        // above and stay null if absent.
        Product product = new Product(id, uid, remoteId, changeDate);
        String currentTag = null;
        // Unlike hasBeenWarned, this flag applies to one entry: it rejects this product even when
        // the warning itself was suppressed.
        boolean hasWarned = false;
        while (parser.next() != XmlPullParser.END_TAG || !parser.getName().equals(ELEMENT_TAG)) {
            // Starts by looking for an open tag
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                currentTag = parser.getName();
            }
            else if (parser.getEventType() == XmlPullParser.TEXT) {
                if (currentTag != null) {
                    // Trimmed text of the current field. An empty element gives no text event, so
                    // whitespace text after it is stored for that field as an empty value, which
                    // for Prix or Tax sets 0.
                    String tagValue = parser.getText().trim();

                    if (currentTag.equals(TAG_CATEGORY)) {
                        product.setCategory(tagValue);
                    }
                    else if (currentTag.equals(TAG_REFERENCE)) {
                        product.setReference(tagValue);
                    }
                    else if (currentTag.equals(TAG_NAME)) {
                        product.setName(tagValue);
                    }
                    else if (currentTag.equals(TAG_PRICE)) {
                        try {
                            if (TextUtils.isEmpty(tagValue)) {
                                product.setPrice(0);
                            } else {
                                product.setPrice(PriceHelper.toDouble(tagValue));
                            }
                        } catch (NumberFormatException e) {
                            warnInvalidField(product, "Price", tagValue);
                            hasWarned = true;
                            // break leaves the loop mid-entry with the parser on the price text.
                            // readFeed then ignores the following end tags and consumes each
                            // remaining child start tag of this Submission with skip, so the next
                            // entry still parses.
                            break;
                        }
                    }
                    else if (currentTag.equals(TAG_TAX)) {
                        try {
                            if (TextUtils.isEmpty(tagValue)) {
                                product.setTax(0);
                            } else {
                                product.setTax(PriceHelper.toDouble(tagValue));
                            }
                        } catch (NumberFormatException e) {
                            // Tax is reported under its tag name Tax, while price is reported as
                            // Price.
                            warnInvalidField(product, TAG_TAX, tagValue);
                            hasWarned = true;
                            break;
                        }
                    }
                    else if (currentTag.equals(TAG_SHORT_DESCRIPTION)) {
                        product.setShortDescription(tagValue);
                    }
                    else if (currentTag.equals(TAG_LONG_DESCRIPTION)) {
                        product.setLongDescription(tagValue);
                    }
                    else if (extraFields.contains(currentTag)) {
                        product.addExtraFields(currentTag, tagValue);
                    }
                }

                // Clearing after each text stops whitespace that follows a field's end tag from
                // overwriting that field.
                currentTag = null;
            }
        }

        // Discarding the product here makes readFeed omit it from the result.
        if (hasWarned) {
            product = null;
        }

        return product;
    }

    /**
     * Consumes the current element and everything nested in it by counting depth, returning on its
     * matching end tag; throws IllegalStateException unless called on a start tag.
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
