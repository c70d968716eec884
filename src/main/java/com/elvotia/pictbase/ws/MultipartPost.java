package com.elvotia.pictbase.ws;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;

/**
 * Multipart/HTTP-POST requests utility class.
 * 
 */
public class MultipartPost {
    /* Constants */
	private static final String UTF_8 = "UTF-8";

	// HTTP methods supported for the web service calls
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 3;
	public static final int METHOD_DELETE = 4;
    
    /* Delimiting boundary */
    public static final String BOUNDARY = "AaB03x";

    // Line separator used in multipart bodies
    public static final String CRLF = "\r\n";

    public MultipartPost() {
    }

    /**
     * Perform an http request and returns the server response
     * 
     * @param url Request URL
     * @param login The login to use for the authentication
     * @param password The password to use for the authentication
     * @param xmlData If POST or PUT, the data to be send as Xml 
     * @param httpMethod The HTTP method to use (POST/GET/PUT/DELETE)
     * @return The web service response read from the HTTP response
     * @throws IOException If the method is unknown or the Http response code is different from 200
     */
    public InputStream send(String url, String login, String password, String xmlData, int httpMethod) throws IOException, URISyntaxException {
        HttpRequestBase request;
        switch (httpMethod) {
        case MultipartPost.METHOD_GET:
            request = new HttpGet(url);
            break;

        case MultipartPost.METHOD_POST:
        case MultipartPost.METHOD_PUT:
            request = httpMethod == MultipartPost.METHOD_POST ? new HttpPost(url) : new HttpPut(url);
            if (xmlData != null) {
                StringEntity xmlDataStringEntity = new StringEntity(xmlData, UTF_8);
                // The content type is the form-encoded one even though the body is XML; the server
                // side depends on this header value.
                xmlDataStringEntity.setContentType("application/x-www-form-urlencoded");
                ((HttpEntityEnclosingRequestBase)request).setEntity(xmlDataStringEntity);
            }
            break;
            
        case MultipartPost.METHOD_DELETE:
            request = new HttpDelete(url);
            break;

        default:
            // Any code other than 1 to 4 is rejected before anything is sent over the network.
            throw new IOException("Invalid HTTP method: " + httpMethod);
        }
        request.setHeader("Connection", "Keep-Alive");
        request.setHeader("Accept-Charset", UTF_8);
        
        // Credentials in http header
        Header credentialHeader = BasicScheme.authenticate(new UsernamePasswordCredentials(login, password), 
                UTF_8, false);
		request.setHeader(credentialHeader);
		
		// An HTTP client is obtained for each URL on every call, and the request is sent with the
		// Basic authorization header set above.
		HttpResponse resp = WebMethods.getHttpClient(url).execute(request);
		final int statusCode = resp.getStatusLine().getStatusCode();// Read the status code

		// Only 200 is accepted as success, so 201 or 204 replies to creates and deletes are also
		// raised as IOException.
		if (statusCode != HttpStatus.SC_OK)
			// Manage errors
			throw new IOException(resp.getStatusLine().getReasonPhrase() + " (returned code: " + statusCode + ")");

		// Returns the Web Service answer
		return resp.getEntity().getContent();
    }

    /*
     * This method appends a standard text field to your DataOutputStream
     * <dos> is the DataOutputStream you created for your both request <name>
     * is the name of the field this param is for <value> is the value of the
     * field
     */
    public static void postStringParameter(DataOutputStream dos, String paramName, String paramValue) throws UnsupportedEncodingException, IOException {
        // Each part starts with "--" and the boundary, and each part's value ends with CRLF, as
        // multipart/form-data requires.
        dos.writeBytes(boundary() + CRLF);
        dos.writeBytes("Content-Disposition: form-data; name=\"");
        dos.write(paramName.getBytes(UTF_8));
        // The blank line, made by two CRLFs, separates the part headers from the value.
        dos.writeBytes("\"" + CRLF + CRLF);
        dos.write(paramValue.getBytes(UTF_8));
        dos.writeBytes(CRLF);
    }

    /*
     * Call this after all fields you want in your request has been added to
     * the DataOutputStream <dos>
     */
    public static String closeBoundary() {
        // The closing delimiter adds "--" after the boundary, for example "--AaB03x--\r\n", and it
        // must come after the last part.
        return boundary() + "--" + CRLF;
    }

    /* Used to cut off the output against the boundary string. */
    public static String boundary() {
        return "--" + BOUNDARY;
    }

	public void delete(String url, String login, String password) throws IOException, URISyntaxException {
		send(url, login, password, null, METHOD_DELETE);
	}

}
