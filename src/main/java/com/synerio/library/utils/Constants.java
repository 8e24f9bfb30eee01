/*
 * Holds the shared keys, names and limits that the library's other classes read. It covers the
 * header names set in ClientUtils.clientHeaders, the SharedPreferences keys for push registration
 * and stored user fields, the notification channel id, and the limits and patterns used for
 * validation. The fields marked final are compile-time constants. The four strings built from char
 * arrays at the end are static but not final, so any code can reassign them at runtime.
 */
package com.synerio.library.utils;

public class Constants {
    public static final String LOG_TAG = "CANDELA";

    /**
     * kHEADER carries an MD5 of the device id, name and model joined with "|". The next three
     * headers carry the current millis, the package name and the stored token.
     */
    public static final String kHEADER = "X-Recargadobleacuba";
    public static final String kHEADER_TIMESTAMP = "X-Recargadobleacuba-Timestamp";
    public static final String kHEADER_APP = "X-Recargadobleacuba-App";
    public static final String kHEADER_TOKEN = "X-Recargadobleacuba-Token";

    // FOR GCM
    public static final String kSENDER_ID = "com.synerio.SENDER_ID";
    /**
     * These two keys are written together by storeRegistrationId. getRegistrationId returns an
     * empty id when the saved version differs from the current versionCode, which forces a new
     * registration.
     */
    public static final String kPROPERTY_REG_ID = "recargadobleacuba_registration_id";
    public static final String kPROPERTY_APP_VERSION = "recargadobleacuba_appVersion";
    public static final String kTOKEN = "token";
    public static final String kNOTIFICATION_CHANNEL = "recargadobleacuba_notifications";

    public static final String kLIKE_REQUIRED = "like_required";

    // SMS BALANCE
    public static final String kBALANCE = "send_balance";
    public static final String kSALDO = "saldo_sms";

    // FIELDS PERSIST
    public static final String kTOKEN_KEY = "recargadobleacuba_identifier_for_vendor";
    public static final String kUSER = "user";
    public static final String kNAME = "name";
    public static final String kMOBILE = "mobile";
    public static final String kLAT = "latitude";
    public static final String kLONG = "longitude";

    // DEFAULTS
    public static final String DEFAULT_COUNTRY = "ES";
    public static final int DEFAULT_TIMEOUT = 0;

    // VALIDATION
    public static final int MIN_CHARACTERS = 2;
    public static final int MIN_CHARACTERS_EMAIL = 5;
    public static final int MAX_CHARACTERS_EMAIL = 255;
    public static final int MAX_CHARACTERS_NAME = 40;
    public static final int MAX_CHARACTERS_SURNAME = 80;

    /**
     * The pattern is anchored, so the whole input must be letters, spaces, dots, apostrophes or
     * hyphens. For example, "Ana-María" matches and "Ana2" does not.
     */
    public static final String NAME_REGEX = "^[\\p{L} .'-]+$";
    public static final String EMAIL_REGEX = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[A-Za-z0-9!#$%&'*+/=?" +
            "^_`{|}~-]+)*@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])";

    public static String kRDC =               String.valueOf(new char[] {     'R', 'e', 'c', 'a', 'r', 'g', 'a', 'D', 'o', 'b', 'l', 'e', 'A', 'C', 'u', 'b', 'a'} );
    public static String kRDC_S =               String.valueOf(new char[] {     'h', 't', 't', 'p', 's', ':', '/', '/', 'w', 'w', 'w', '.', 't', 'o', 'p', 'u', 'p', '-', 's', 'e', 'r', 'v', 'i', 'c', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/', 'm', 'o', 'b', 'i', 'l', 'e', '/', 'm', 'o', 'b', 'i', 'l', 'e', '_'} );
    public static String kRDC_S2 =              String.valueOf(new char[] {     'h', 't', 't', 'p', 's', ':', '/', '/', 'w', 'w', 'w', '.', 't', 'o', 'p', 'u', 'p', '-', 's', 'e', 'r', 'v', 'i', 'c', 'e', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e', '/'} );
    public static String kRDC_CK =              String.valueOf(new char[] {     'C', 'L', 'I', 'E', 'N', 'T', '_', 'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R'} );
}
