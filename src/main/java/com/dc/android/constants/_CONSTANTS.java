/*
 * String keys shared across the app as _CONSTANTS.X. In the code shown, several are default
 * SharedPreferences keys: the email account screen stores two counts under them, and the account
 * store appends one to an email address to make a per-account flag.
 */
package com.dc.android.constants;

public interface _CONSTANTS {
    public static final String FIRST_SOURCE  = "first_source";
    public static final String APP_ON = "on_off_pref";
    public static final String SPEECH_DETECTION = "sd_on";
    public static final String NEW_SOURCE_SESSION = "new_source_session";
    public static final String NEW_SOURCE_NEWACCOUNT = "new_source_newaccount";
    public static final String CONTACT_NUM = "contact_num";
    public static final String CONTACT_READY = "contact_ready";
    public static final String EMAIL_FREQ = "email_freq";
    public static final String EMAIL_CUSTOM_AUTO_REPLY = "email_custon_reply";
    public static final String EMAIL_AUTO_REPLY = "email_auto_reply_pref";
    public static final String SMS_CUSTOM_AUTO_REPLY = "sms_custon_reply";
    public static final String NUM_EMAIL_ACCOUNTS = "num_accounts";
    public static final String PRIMARY_EMAIL = "primary_email";
    public static final String INTERNET_UNSTABLE = "int_unstable";
    /**
     * The value stored under this key is the number of accounts that have an SMTP host, written
     * with putInt, not a yes/no flag.
     */
    public static final String SMTP_SETUP = "smpt_all_set";
    public static final String EULA = "eula";
}
