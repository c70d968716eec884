package com.elvotia.pictbase.ws;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;

public class Tools {
	
	/**
	 * Default buffer size for web requests
	 */
	private static final int WEB_BUFFER_SIZE = 8096;
	
	/**
	 * Reads the whole {@code InputStream} of a web service response as UTF-8 text.
	 * 
	 * @param inputStream A web service response as an {@code InputStream}
	 * @return the response's data, or null if the stream is null
	 * @throws IOException if reading the stream fails
	 */
	public static String getStringResponse(InputStream inputStream) throws IOException {
		String response = null;
		BufferedReader reader = null;
		if (inputStream != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), WEB_BUFFER_SIZE);
				char[] buffer = new char[WEB_BUFFER_SIZE];
				int bufferLength;
				StringBuilder sb = new StringBuilder();
				// read returns -1 at end of stream. Zero-length reads just append nothing.
				while ((bufferLength = reader.read(buffer)) > -1) {        
				  sb.append(buffer, 0, bufferLength);
				}
				response = sb.toString();
			} finally {
				// Closing the reader also closes the caller's stream, even when reading throws.
				IOUtils.closeQuietly(reader);
			}
		}
		
		return response;
	}
	
}
