package com.rallanix.nanu.restservice;

/**
 * Class wrapper for web api requests
 */
public class NanuApi {
    // HTTP response keys
    public static final String HTTP_200 = "200";
    /**
     * Codes are kept as Strings, so they must be compared with equals, e.g. HTTP_401.equals(code),
     * not with ==.
     */
    public static final String HTTP_401 = "401";
    public static final String HTTP_402 = "402";
    public static final String HTTP_403 = "403";
    public static final String HTTP_404 = "404";
    public static final String HTTP_405 = "405";
    public static final String HTTP_411 = "411";
    public static final String HTTP_483 = "483";
    public static final String HTTP_502 = "502";

    /**
     * This group holds the codes from "451" to "489"; each constant's value is the digits in its
     * name.
     */
    public static final String HTTP_451 = "451";
    public static final String HTTP_452 = "452";
    public static final String HTTP_453 = "453";
    public static final String HTTP_454 = "454";
    public static final String HTTP_455 = "455";
    public static final String HTTP_456 = "456";
    public static final String HTTP_457 = "457";
    public static final String HTTP_458 = "458";
    public static final String HTTP_459 = "459";
    public static final String HTTP_461 = "461";
    public static final String HTTP_472 = "472";
    public static final String HTTP_489 = "489";

    /**
     * This group holds the codes from "511" to "592"; each constant's value is the digits in its
     * name.
     */
    public static final String HTTP_511 = "511";
    public static final String HTTP_512 = "512";
    public static final String HTTP_514 = "514";
    public static final String HTTP_515 = "515";
    public static final String HTTP_516 = "516";
    public static final String HTTP_517 = "517";
    public static final String HTTP_562 = "562";
    public static final String HTTP_592 = "592";

    /**
     * These two constants hold "600" and "604".
     */
    public static final String HTTP_600 = "600";
    public static final String HTTP_604 = "604";

    /**
     * The name of the status field, kept alongside the string codes above it.
     */
    public static final String HTTP_RESPONSE_CODE = "ResponseCode";

    // base urls
    private static final String SSL_BASE_URL = Config.BASE_URL;

    // Register raw device token
    public static final String REGISTER_DEVICETOKEN_URL = SSL_BASE_URL + "/v3/reg_device";
    // Register device id
    public static final String REGISTER_UNIQUEID_URL = SSL_BASE_URL + "/v3/validateDeviceId";
    // Track installation
    public static final String	REGISTER_INSTALLATION_URL = SSL_BASE_URL + "/v3/track_install";
    // Start user registration
    public static final String REGISTER_USER_URL = SSL_BASE_URL + "/v3/reg_init";
    // Complete user registration
    public static final String REGISTER_USER_COMPLETE_URL = SSL_BASE_URL + "/v3/reg_comp";
    // Send event
    public static final String SEND_EVENT_URL = SSL_BASE_URL + "/v3/trackEvent";
    // Update geolocation
    public static final String REGISTER_GEOLOCATION_URL = SSL_BASE_URL + "/v3/update_location";
    // update user's profile
    public static final String SUBMIT_USERPROFILE = SSL_BASE_URL + "/v3/userProfile";
    // Submit Feedback to server
    public static final String SUBMIT_FEEDBACK = SSL_BASE_URL + "/v3/user_feedback";
    // Submit diagnostic log to server
    public static final String SUBMIT_DIAG_LOG = SSL_BASE_URL + "/v3/diag_log";
    // Check User Status
    public static final String CHECK_USER_STATUS_URL = SSL_BASE_URL + "/v3/userStatus";
    // Connection lookup
    public static final String CONNECTION_STAT_URL = SSL_BASE_URL + "/v3/connectionStat";
    // Contacts Lookup
    public static final String CONTACTS_LOOKUP_URL = SSL_BASE_URL + "/v3/ct_lookup";
    // Credit Lookup
    public static final String CREDIT_LOOKUP_URL = SSL_BASE_URL + "/v3/cr_lookup";
    // Call contact Lookup
    public static final String CALL_CONTACT_LOOKUP_URL = SSL_BASE_URL + "/v3/callLookup";
}
