/*
 * Checked exception that carries a web service error code alongside its message. Codes are
 * strings, so leading zeros as in "01" are kept, and getErrorCode returns the code given to the
 * constructor.
 */
package com.elvotia.pictbase.ws;

public class WSException extends Exception {
	
	public static final String INVALID_REQUEST_CODE = "01";
	public static final String INVALID_PIN_CODE = "02";
	public static final String INVALID_PHONE_CODE = "03";
	public static final String INVALID_SUBMISSION_CODE = "04";
	public static final String GENERAL_ERROR_CODE = "101";

	public static final String ACCOUNT_SUSPENDED_CODE = "11";
	public static final String COMPANY_SUSPENDED_CODE = "12";

	private String errorCode;
	
	public WSException(String errorCode, String msg)
	{
		super(msg);
		this.errorCode = errorCode;
	}
	
	public String getErrorCode() {
		return errorCode;
	}

}
