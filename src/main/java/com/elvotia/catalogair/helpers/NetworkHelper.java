/*
 * Network utilities: a connectivity check, UTF-8 reading of HTTP responses, Apache HttpClient
 * timeout and compression setup, opening URLs in a browser, and URL validation. The HttpClient
 * overload of getStringResponse executes the request, passes the body entity through
 * handleStreamEncoding to unwrap gzip or deflate content, and drains the resulting stream through
 * the InputStream overload. Compressed bodies arrive only when the request carries the
 * Accept-Encoding header added by setHttpURLConnectionParameter. safelyCloseHttpClient shuts the
 * client's connection manager down afterwards.
 */
package com.elvotia.catalogair.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.CatalogAirApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkHelper {
	private static final String TAG = NetworkHelper.class.getSimpleName();

	public static final String FTP_HEADER = "ftp://";
	public static final String HTTP_HEADER = "http://";
	public static final String HTTPS_HEADER = "https://";

	/**
	 * Timeouts in milliseconds: 30 seconds to connect and 10 minutes between reads, so slow
	 * downloads are tolerated.
	 */
	private static final int CONNECT_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 600000;

	private static final int WEB_BUFFER_SIZE = 1024;
	/**
	 * Characters URLParamEncoder percent-encodes, in addition to those above 128.
	 */
	private static final String URL_FORBIDDEN_CHARACTERS = " {}|\\^~[]`";

	/**
	 * Tells if the app is connected or not via wifi or Mobile Network
	 * @return true if connected
	 */
	public static boolean isConnected(Context context) {
		// A null context reports false.
		boolean res = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected()) {
				res = true;
			}
			else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Reads the whole response of a connection as a string
	 * @param conn the connection to read from
	 * @return the response, or null if conn is null
	 * @throws IOException
	 */
	public static String getStringResponse(HttpURLConnection conn) throws IOException {
		String res = null;
		if (conn != null) {
			// Only the normal response stream is read; for error statuses
			// HttpURLConnection.getInputStream throws an IOException, which propagates.
			res = getStringResponse(conn.getInputStream());
		}

		return res;
	}

	/**
	 * Drains the stream into a UTF-8 string and closes the reader, and with it the stream, in
	 * finally. A null stream gives null, an empty body gives "".
	 */
	public static String getStringResponse(InputStream inputStream) throws IOException {
		String res = null;
		BufferedReader inputReader = null;

		if (inputStream != null) {
			try {
				inputReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), WEB_BUFFER_SIZE);
				char[] buffer = new char[WEB_BUFFER_SIZE];
				int bufferLength;

				StringBuilder resultBuffer = new StringBuilder();

				while ((bufferLength = inputReader.read(buffer)) > -1) {
					resultBuffer.append(buffer, 0, bufferLength);
				}
				res = resultBuffer.toString();
			}
			finally {
				IOUtils.closeQuietly(inputReader);
			}
		}

		return res;
	}

	public static String getStringResponse(HttpClient httpClient, HttpUriRequest httpRequest) throws IOException {
		String res = null;
		if (httpClient != null && httpRequest != null) {
			// The body is read whatever the status code; a response without an entity makes
			// handleStreamEncoding return null, so the result is null.
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			InputStream inputStream = handleStreamEncoding(httpResponse.getEntity());
			res = NetworkHelper.getStringResponse(inputStream);
		}
		return res;
	}

	/**
	 * Sets timeouts on a HttpClient and accepted encodings on a request
	 * @param httpClient
	 * @param httpRequest
	 * @throws ProtocolException 
	 */
	public static void setHttpURLConnectionParameter(HttpClient httpClient, HttpUriRequest httpRequest) throws ProtocolException {
		if (httpClient != null && httpRequest != null) {
			// Timeouts are set on the client's shared params, so they apply to every later request
			// made with this client, not only httpRequest.
			HttpParams params = httpClient.getParams();
			HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
			HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
			httpRequest.addHeader("Accept-Encoding","gzip, deflate");
		}		
	}

	/**Get the unzipped version of a response if necessary
	 * 
	 * @param entity the entity to transform
	 * @return the response stream
	 * @throws IOException
	 */
	public static InputStream handleStreamEncoding(HttpEntity entity) throws IOException {
		// The encoding name is matched case-insensitively; any other value, or no Content-Encoding
		// header, returns the raw entity stream, and a null entity gives null.
		InputStream res = null;
		if (entity != null) {
			res = entity.getContent();
			if (res != null) {
				Header contentEncoding = entity.getContentEncoding();
				if (contentEncoding != null) {
					String contentEncodingVal = contentEncoding.getValue();
					if (contentEncodingVal != null) {
						if (contentEncodingVal.equalsIgnoreCase("gzip")) {
							res = new GZIPInputStream(res);
						}
						else if (contentEncodingVal.equalsIgnoreCase("deflate")) {
							// HTTP's deflate is zlib-wrapped, which the default Inflater reads.
							res = new InflaterInputStream(res, new Inflater());
						}
					}
				}
			}
		}

		return res;
	}

	public static void safelyCloseHttpClient(HttpClient httpClient) {
		if (httpClient != null) {
			// Shutting down the connection manager closes all its connections, so the client can't
			// be used for further requests afterwards.
			httpClient.getConnectionManager().shutdown();
		}		
	}

	public static void openUrlInBrowser(Context context, String url) {
		if (context == null) {
			// Falls back to the application instance when no context is given;
			// FLAG_ACTIVITY_NEW_TASK is what allows starting an activity from a non-activity
			// context.
			context = CatalogAirApplication.getInstance();
		}
		if (context != null && !TextUtils.isEmpty(url)) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(browserIntent);	
			}
			catch (ActivityNotFoundException ex) {
				// Without an app able to handle the URL, the failure is logged instead of crashing
				// the caller.
				Crashlytics.logException(ex);
			}
		}
	}

	/**
	 * Tells if the given string is a valid URL or not
	 * @param value
	 * @return true if value is a URL
	 */
	public static boolean isUrl(String value) {
		boolean res = false;
		if (!TextUtils.isEmpty(value)) {
			res = Patterns.WEB_URL.matcher(value).matches();
			if (!res) {
				// Look again with encoded URL
				String encodedUrl = URLParamEncoder.encode(value);
				res = Patterns.WEB_URL.matcher(encodedUrl).matches();	
			}
		}
		return res;
	}
	
	public static class URLParamEncoder {

	    /**
	     * Each unsafe character becomes '%' plus two hex digits of its code, e.g. '{' (123) gives
	     * 123/16 = 7 and 123%16 = 11, hence "%7B".
	     */
	    static public String encode(String input) {
	        StringBuilder resultStr = new StringBuilder();
	        for (char ch : input.toCharArray()) {
	            if (isUnsafe(ch)) {
	                resultStr.append('%');
	                resultStr.append(toHex(ch / 16));
	                resultStr.append(toHex(ch % 16));
	            } else {
	                resultStr.append(ch);
	            }
	        }
	        return resultStr.toString();
	    }

	    private static char toHex(int digit) {
	        // Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'.
	        return (char) (digit < 10 ? '0' + digit : 'A' + digit - 10);
	    }

	    static private boolean isUnsafe(char ch) {
	        // Characters above 128 or listed in URL_FORBIDDEN_CHARACTERS are escaped; all others
	        // pass through unchanged.
	        if (ch > 128 || ch < 0)
	            return true;
	        return URL_FORBIDDEN_CHARACTERS.indexOf(ch) >= 0;
	    }
	}	
}
