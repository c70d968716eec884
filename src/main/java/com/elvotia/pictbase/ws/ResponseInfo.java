/*
 * Parses a back-office reply string with an XML pull parser and keeps its status, error details
 * and payload for later queries. The constructor runs parse once. That pass walks start tags until
 * one of two things happens. If it meets the response element and the status is not ok, it hands
 * the parser to handleError. If it meets a data element, it hands the parser to handleDataTag. The
 * getters only report what that single pass left behind, so fields stay null when the matching
 * element never appeared or parsing failed.
 */
package com.elvotia.pictbase.ws;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Represents a response of API call to the PictBase back office.
 * The status code in case of success is either <code>ok</code> or <code>failed</code>
 * It also contains a flag indicating whether the response contains XML tags '<>' or not
 */
public class ResponseInfo {

    private static final String TAG = "XmlResponseParser";
    private static final String RESPONSE_TAG_NAME = "response";
    private static final String DATA_TAG_NAME = "data";
    private static final String ERROR_TAG_NAME = "error";
    private static final String OK = "ok";

    /**
     * Null until a response element is read; a missing status attribute also leaves it null, which
     * isOk then reports as not ok.
     */
    private String statusName;
    private String errorCode;
    private String errorMessage;
    private String cdata;
    private boolean xmlResponse;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getText() {
        return cdata;
    }

    public ResponseInfo(String response) {
        parse(response);
    }

    public boolean isFailure() {
        return !isOk();
    }

    public boolean isOk() {
        // Calling equals on the constant keeps a null status from throwing and makes it count as a
        // failure.
        return OK.equals(statusName);
    }

    public boolean containsXml() {
        return xmlResponse;
    }

    private void parse(String response) {
        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            int event = xpp.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    String tag = xpp.getName();
                    // The response name must match exactly, whereas the data name below is
                    // compared ignoring case, so DATA or Data also count.
                    if (RESPONSE_TAG_NAME.equals(tag)) {
                        statusName = xpp.getAttributeValue(null, "status");
                        if (isFailure()) {
                            handleError(xpp);
                            // Parsing stops after the error element, so a data element after a
                            // failed status is never read.
                            return;
                        }
                    } else if (DATA_TAG_NAME.equalsIgnoreCase(tag)) {
                        handleDataTag(xpp);
                        return;
                    }
                    break;
                }
                event = xpp.next();
            }

        } catch (XmlPullParserException e) {
            // Parser and read errors are printed and swallowed, keeping whatever fields were
            // already set; if the response element was never reached the result is not ok.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void handleDataTag(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // nextToken, unlike next, reports CDATA sections as separate CDSECT events, which the
        // switch below depends on.
        int eventType = xpp.nextToken();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG: {
                // The first child element marks the payload as XML and ends the scan without
                // reading any text.
                xmlResponse = true;
                break;
            }
            case XmlPullParser.CDSECT: {
                cdata = xpp.getText();
                xmlResponse = false;
                break;
            }
            // Plain text, whitespace and comments are all skipped, so text outside a CDATA section
            // never reaches cdata.
            default:
                eventType = xpp.nextToken();
                continue;
            }
            return;
        }
    }

    private void handleError(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // nextTag skips whitespace and throws on any other content, which parse catches; error
        // details are read only when error is the very next tag after response.
        if (xpp.nextTag() == XmlPullParser.START_TAG && ERROR_TAG_NAME.equals(xpp.getName())) {
            errorCode = xpp.getAttributeValue(null, "code");
            errorMessage = xpp.getAttributeValue(null, "msg");
        }
    }
}
