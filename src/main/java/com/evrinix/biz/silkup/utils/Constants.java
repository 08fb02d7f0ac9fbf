/*
 * Shared compile-time constants used across the app: HTTP method names, broadcast action strings,
 * JSON field names, error-code strings, dialog argument keys, call-type codes and
 * stored-preference keys. Every member is a public static final primitive or String, so the
 * compiler inlines each value into any class that uses it, and the class keeps no state.
 */
package com.evrinix.biz.silkup.utils;

/**
 * A class contains constants used in the different parts of the application
 */

public class Constants {
    // Main(root) constants
    public static final String SERVER = "Server";
    /**
     * Logcat tag; android.util.Log truncates or rejects tags longer than 23 characters on older
     * platform versions, and this one is 8.
     */
    public static final String TAG = "Silk App";
    /**
     * Literal HTTP verbs passed as strings; HttpURLConnection.setRequestMethod expects these exact
     * upper-case spellings.
     */
    public static final String POST_REQUEST_METHOD = "POST";
    public static final String GET_REQUEST_METHOD = "GET";
    public static final String DELETE_REQUEST_METHOD = "DELETE";
    public static final String WRAPPER_STRING = "||";

    // Broadcast  intents
    public static final String APPLICATION_SIGNOUT_ACTION =
            "com.android.biz.silkup.signout";

    /**
     * An intent action is matched as an exact string, so a sender and a receiver must use the same
     * value; changing it here changes both sides at once only if both refer to this constant.
     */
    public static final String SIP_REGISTRATION_RESULT_ACTION =
            "com.android.biz.silkup.sip_registration";

    // Names of the user and account parameters
    public static final String FIRST_NAME = "FirstName";
    public static final String LAST_NAME = "LastName";
    public static final String PERSONAL_ID = "PersonalID";
    public static final String MOBILE_NO = "MobileNo";
    public static final String VOIP_NUMBER = "VoipNumber";
    public static final String SERVICE_TYPE = "ServiceType";
    public static final String IS_SUBSCRIBER = "IsSubscriber";
    public static final String USER_NAME = "UserName";
    public static final String BALANCE = "Balance";
    /**
     * A SimpleDateFormat pattern where MM is month, mm is minutes and HH is the 24-hour clock,
     * producing a fixed 19-character text with zero-padded fields.
     */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss";
    public static final String ACCOUNTS = "Accounts";
    public static final String ACCOUNT_NO = "AccountNo";

    // JSON data keys
    // method constants
    public static final String CHECK_STATUS ="CheckStatus";
    public static final String PASSWORD_UPDATED = "PasswordUpdated";
    public static final String SET_VALUE ="SetValue";
    public static final String PIN_CODE_SENT ="PinCodeSent";
    public static final String TOKEN = "Token";
    public static final String EXPIRED_TOKEN = "ExpiredToken";
    public static final String BASE_SERVICES = "BaseServices";
    public static final String FOR_RECOVERY = "ForRecovery";
    public static final String PIN_CODE = "PinCode";
    public static final String LOGIN_PARAMETERS = "LoginParameters";
    /**
     * Each dotted name is a single string, so a JSON lookup with it finds a key literally named
     * with the dot and does not step into a nested object.
     */
    public static final String LOGIN_PARAMETERS_MOBILE_NO = "LoginParameters.MobileNo";
    public static final String LOGIN_PARAMETERS_PASSWORD = "LoginParameters.Password";
    public static final String EXPIRES = "Expires";
    public static final String ADDITIONAL_SERVICE_STATUS = "AdditionalServiceStatus";
    public static final String ADDITIONAL_SERVICE_UPDATED = "AdditionalServiceUpdated";
    public static final String OLD_PASSWORD = "OldPassword";
    public static final String PASSWORD = "Password";
    public static final String PHONE_NO = "PhoneNo";
    public static final String HOURS = "Hours";
    public static final String DAYS = "Days";
    public static final String ADDRESS = "Address";
    public static final String SECURITY_WORD = "SecurityWord";
    public static final String CALLER_ID = "CallerID";
    public static final String CALL_WAITING = "CallWaiting";
    public static final String CONFERENCE_CALL = "ConferenceCall";
    public static final String CALL_DIVERT = "CallDivert";
    public static final String CALL_DIVERT_TYPE ="CallDivertType";
    public static final String CALL_DIVERT_PHONE_NO = "CallDivertPhoneNo";

    // Exceptions names for handling the custom exception error type
    public static final String EXCEPTION_0 = "ex-000";
    public static final String EXCEPTION_1 = "ex-001";
    public static final String EXCEPTION_2 = "ex-002";
    public static final String EXCEPTION_3 = "ex-003";
    public static final String EXCEPTION_4 = "ex-004";
    public static final String EXCEPTION_5 = "ex-005";
    public static final String EXCEPTION_6 = "ex-006";
    public static final String EXCEPTION_101 = "ex-101";
    public static final String EXCEPTION_102 = "ex-102";
    public static final String EXCEPTION_103 = "ex-103";
    public static final String EXCEPTION_104 = "ex-104";
    public static final String EXCEPTION_105 = "ex-105";
    public static final String EXCEPTION_106 = "ex-106";
    public static final String EXCEPTION_201 = "ex-201";
    public static final String EXCEPTION_202 = "ex-202";
    public static final String EXCEPTION_203 = "ex-203";
    public static final String EXCEPTION_204 = "ex-204";
    public static final String EXCEPTION_205 = "ex-205";

    // Argument keys of the dialog fragment
    public static final String MESSAGE_DIALOG_FRAGMENT_BTN_KEY = "message";
    public static final String POS_DIALOG_FRAGMENT_BTN_KEY = "posBtn";
    public static final String NEG_DIALOG_FRAGMENT_BTN_KEY = "negBtn";
    public static final String NEU_DIALOG_FRAGMENT_BTN_KEY = "neuBtn";
    public static final String TITLE_DIALOG_FRAGMENT_BTN_KEY = "title";

    // Call types
    public static final int CALL_INCOMING_TYPE = 0;
    public static final int CALL_OUTGOING_TYPE = 1;
    public static final int CALL_CANCELED_TYPE = 2;
    public static final int CALL_MISSED_TYPE = 3;

    // Preference keys
    public static final String SIGNED_PREFERENCE_KEY
            = "is_signed";
    public static final String TOKEN_PREFERENCE_KEY
            = "server_token";
    public static final String TOKEN_DATE_PREFERENCE_KEY
            = "server_token_date";
    /**
     * The stored key text differs from the constant's name; only the string value matters on disk,
     * so renaming the constant is harmless but editing the string orphans values already saved
     * under it.
     */
    public static final String SIP_PHONE_NUMBER_PREFERENCE_KEY
            = "sip_phone_name";
    public static final String SIP_PHONE_DATE_PREFERENCE_KEY
            = "sip_phone_date";
    public static final String CALLER_ID_PREFERENCE_KEY
            = "caller_id";
    public static final String CONFERENCE_CALL_PREFERENCE_KEY
            = "conference_call";
    public static final String AUTOMATICALLY_SIGNING_PREFERENCE_KEY
            = "automatically_signing";
    public static final String USER_NAME_PREFERENCE_KEY
            = "user_name";
    public static final String CALL_DIVERT_TYPE_PREFERENCE_KEY
            = "call_divert_type";
    public static final String CALL_DIVERT_PHONE_NUMBER_PREFERENCE_KEY
            = "call_divert_phone_number";

    /**
     * Key name for passing a conference call id; unlike the keys above it, it sits outside the
     * preference group.
     */
    public static final String CONFERENCE_CALL_ID
            = "conference_call_id";
    /**
     * A request code only has to tell this request apart when its result returns, so its value
     * must not be reused for another request handled in the same place.
     */
    public static final int ADD_CONTACT_TO_CONFERENCE_REQUEST_CODE = 5;

    /**
     * Generic "result" key, for example for a value handed back with an activity result.
     */
    public static final String RESULT = "result";

    // Alphabet characters
    public static final String ALPHABET = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
}
