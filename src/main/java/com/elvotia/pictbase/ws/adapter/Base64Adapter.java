/*
 * Lets callers encode bytes as Base64 text without depending on one codec library.
 */
package com.elvotia.pictbase.ws.adapter;

public interface Base64Adapter {

	String encodeAsString(byte[] byteArray);
	
}
