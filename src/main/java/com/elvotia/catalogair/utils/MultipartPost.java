/*
 * Sends a list of parameters to a URL as one multipart/form-data POST and returns the response
 * text. post writes the parts in list order: a parameter with a file goes through
 * postFileParameter, and any other becomes a text part written by the ws library. The closing
 * boundary comes next, and the status is checked after that. The constructor keeps the list it is
 * given, so changes made to it before post are sent.
 */
package com.elvotia.catalogair.utils;

import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.pictbase.ws.PostParameter;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Multipart/form-data HTTP POST: one text part per (name, value) parameter and one file part per
 * (name, file, content type) parameter, written with the multipart pieces of the ws library's
 * MultipartPost (boundary, CRLF, string parameter, closing boundary).
 */
public class MultipartPost {
    private static final String UTF_8 = "UTF-8";
    private static final String CRLF = com.elvotia.pictbase.ws.MultipartPost.CRLF;

    private final ArrayList<PostParameter> params;

    public MultipartPost(ArrayList<PostParameter> params) {
        this.params = params;
    }

    /**
     * Posts the parameters to the given URL.
     *
     * @return the response body
     * @throws IOException on a network failure or when the response code is not 200
     */
    public String post(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        DataOutputStream dos = null;

        try {
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + com.elvotia.pictbase.ws.MultipartPost.BOUNDARY);

            dos = new DataOutputStream(connection.getOutputStream());
            for (PostParameter param : params) {
                if (param.getFile() != null) {
                    postFileParameter(dos, param.getName(), param.getFile(), param.getContentType());
                } else {
                    com.elvotia.pictbase.ws.MultipartPost.postStringParameter(dos, param.getName(), param.getValue());
                }
            }
            dos.writeBytes(com.elvotia.pictbase.ws.MultipartPost.closeBoundary());
            // Pushes every written byte through to the connection before getResponseCode, which
            // waits for the server's reply.
            dos.flush();

            final int responseCode = connection.getResponseCode();
            // Any code other than 200, including 201 or 204, raises an IOException with the
            // server's message and the code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseMessage() + " (returned code: " + responseCode + ")");
            }

            return NetworkHelper.getStringResponse(connection);
        } finally {
            // Runs after success and after any exception, so the stream is closed and the
            // connection released either way.
            IOUtils.closeQuietly(dos);
            connection.disconnect();
        }
    }

    private static void postFileParameter(DataOutputStream dos, String paramName, File file, String contentType) throws IOException {
        dos.writeBytes(com.elvotia.pictbase.ws.MultipartPost.boundary() + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"");
        // The name and the file name go out as UTF-8 bytes, because writeBytes keeps only the low
        // byte of each char and would garble non-ASCII text.
        dos.write(paramName.getBytes(UTF_8));
        dos.writeBytes("\"; filename=\"");
        dos.write(file.getName().getBytes(UTF_8));
        dos.writeBytes("\"" + CRLF);
        // The two CRLFs make the empty line that ends the part headers; the file bytes follow
        // unchanged.
        dos.writeBytes("Content-Type: " + contentType + CRLF + CRLF);
        InputStream fis = new FileInputStream(file);
        try {
            IOUtils.copy(fis, dos);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        // Ends the file data so the next boundary starts on a line of its own.
        dos.writeBytes(CRLF);
    }
}
