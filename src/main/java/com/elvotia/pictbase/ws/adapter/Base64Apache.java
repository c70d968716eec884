/*
 * Implements Base64Adapter by passing each call to one Apache Commons Codec Base64 instance,
 * created in the constructor.
 */
package com.elvotia.pictbase.ws.adapter;

import org.apache.commons.codec.binary.Base64;

public class Base64Apache implements Base64Adapter {

	private Base64 base64;

	public Base64Apache() {
		base64 = new Base64();
	}

	@Override
	public String encodeAsString(byte[] input) {
		return base64.encodeAsString(input);
	}

}
