/*
 * Holds the server base address and the string constants for web service paths and key names, all
 * static, with no methods; the base address is public, can be changed and stays null until it is
 * set.
 */
package com.elvotia.catalogair.helpers;

public class WebServiceHelper {

	// ----------------------------------------------------------------------------------------------------------------------------
	// Variables
	// ----------------------------------------------------------------------------------------------------------------------------

	// Constantes
	public static String SERVER_URL = null;
	/**
	 * Version prefixes; the endpoint paths below also start with a slash.
	 */
	public static final String WEBSERVICE_V1 = "/rest/v1.0";
	public static final String WEBSERVICE_V2 = "/rest/v2.0";
	public static final String WS_AUTHENTICATE = "/authenticate";
	public static final String WS_STRUCTURES = "/structures";
    /**
     * These paths carry a file name or a sub-path after /submissions.
     */
    public static final String WS_GET_DOCUMENTS = "/submissions/list.xml";
    public static final String WS_SUBMISSIONS = "/submissions";
    public static final String WS_SUBMISSIONS_COMPLETE = "/submissions/complete";
    public static final String WS_UPLOAD_DOCUMENT_RELATION = "/submission_relations";

    /**
     * Key names with no leading slash, unlike the paths above; each constant holds the name
     * itself, not a value.
     */
    public static final String VERSION = "pictbase_version";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String PUSH_REGISTRATION_KEY = "push_registration_key";
    public static final String LAST_STRUCTURE_SYNC_TIMESTAMP = "syncTimeStamp";
    public static final String PIN = "pin";
    public static final String LOCALE = "locale";
    public static final String DEVICE_INFO = "device_info";

}
