/*
 * Keeps the signed-in user's session, profile and SIP details in one shared object, backed in part
 * by the app's preferences through MyApplication. Token, user name and phone number are cached in
 * fields and reloaded from preferences when the field is empty. The expiry dates and call settings
 * are read from preferences on each call, while password, balance, profile and SIP user data live
 * only in memory. Setters of persisted values write to preferences at once, and clear resets both
 * fields and preferences to logged-out defaults.
 */
package com.evrinix.biz.silkup.model;

import android.text.TextUtils;
import android.util.Log;

import com.evrinix.biz.silkup.ui.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Credentials {

    /**
     * Created lazily by getInstance and shared by every caller in the process.
     */
    private static Credentials instance;

    // Server
    private String token;
    private String server;
    private Date tokenExpiredDate;

    private String userName;
    private String password;
    private String personalId;
    private String name;
    private String surname;
    private String address;
    private String securityWord;
    private boolean isSubscriber;
    private double balance;

    private BundleAccount bundleAccount;

    // SIP
    private String sipUserName;
    private String sipPassword;
    private String phoneNumber;
    private Date sipExpiredDate;

    /**
     * A stored expiry string that does not parse with this pattern makes the date getters fall
     * back to Date(0).
     */
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static Credentials getInstance() {
        if (instance == null) {
            instance = new Credentials();
        }
        return instance;
    }

    /**
     * Resets the in-memory fields and writes default preferences: caller ID and conference call
     * on, divert type BUSY, empty token, user name, divert number and SIP phone name.
     */
    public void clear() {
        token = "";
        tokenExpiredDate = null;
        server = "";

        bundleAccount = null;
        personalId = "";
        name = "";
        surname = "";
        userName = "";
        password = "";
        balance = 0;
        address = "";
        securityWord = "";
        isSubscriber = false;

        sipUserName = "";
        phoneNumber = "";

        // Preferences are cleared as well, so getToken, getUserName and getPhoneNumber cannot
        // reload old values after clear.
        MyApplication.getInstance().savePreference("server_token", "");
        MyApplication.getInstance().savePreference("user_name", "");
        MyApplication.getInstance().savePreference("conference_call", true);
        MyApplication.getInstance().savePreference("caller_id", true);
        MyApplication.getInstance().savePreference("call_divert_phone_number", "");
        MyApplication.getInstance().savePreference("call_divert_type", CallDivertType.BUSY.toString());

        MyApplication.getInstance().savePreference("sip_phone_name", "");
    }

    public String getToken() {
        // An empty field, as after clear or in a new process, is refilled from the server_token
        // preference; it stays empty if that preference is empty too.
        if (TextUtils.isEmpty(token)) {
            token = MyApplication.getInstance().getValue("server_token", "");
        }
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        MyApplication.getInstance().savePreference("server_token", token);
    }

    /**
     * Reads server_token_date on every call rather than trusting the field, which only records the
     * last result.
     */
    public Date getTokenExpiredDate() {
        String tokenDateString = MyApplication.getInstance().getValue("server_token_date", "");
        if(tokenDateString == null || tokenDateString.equals("")) {
            tokenExpiredDate = new Date(0);
        }
        // An empty stored string also fails to parse here, so both missing and malformed values
        // end as Date(0), the epoch.
        try {
            tokenExpiredDate = formatter.parse(tokenDateString);
        } catch (ParseException e) {
            tokenExpiredDate = new Date(0);
            e.printStackTrace();
        }
        Log.i("SILKNET", "getTokenExpiredDate " + tokenExpiredDate);
        return tokenExpiredDate;
    }

    /**
     * Stores the raw string unchecked; it is parsed only when getTokenExpiredDate is called.
     */
    public void setTokenExpiredDate(String expiredDate) {
        Log.i("SILKNET", expiredDate);
        MyApplication.getInstance().savePreference("server_token_date", expiredDate);
    }

    // Settings

    public boolean isCallerID() {
        // Defaults to true when never set, matching the value clear writes.
        return MyApplication.getInstance().getValue("caller_id", true);
    }

    public void setCallerID(boolean isCallerId) {
        MyApplication.getInstance().savePreference("caller_id", isCallerId);
    }

    public boolean isConferenceCall() {
        return MyApplication.getInstance().getValue("conference_call", true);
    }

    public void setConferenceCall(boolean isConferenceCall) {
        MyApplication.getInstance().savePreference("conference_call", isConferenceCall);
    }

    public String getCallDivertPhoneNumber() {
        return MyApplication.getInstance().getValue("call_divert_phone_number", "");
    }

    public void setCallDivertPhoneNumber(String phoneNumber) {
        MyApplication.getInstance().savePreference("call_divert_phone_number", phoneNumber);
    }

    public CallDivertType getCallDivertType() {
        // Falls back to BUSY's text when unset; an unrecognised stored string makes fromString,
        // and so this getter, return null.
        String callDivertType = MyApplication.getInstance().getValue("call_divert_type", CallDivertType.BUSY.toString());
        return CallDivertType.fromString(callDivertType);
    }

    /**
     * Takes free text; only strings equal to a CallDivertType display text, in any case, read back
     * as a type.
     */
    public void setCallDivertType(String callDivertType) {
        MyApplication.getInstance().savePreference("call_divert_type", callDivertType);
    }

    // User Credentials

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        // Same reload rule as getToken, using the user_name preference.
        if (TextUtils.isEmpty(userName)) {
            userName = MyApplication.getInstance().getValue("user_name", "");
        }
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
        MyApplication.getInstance().savePreference("user_name", userName);
    }

    // Server Info

    public String getServer() {
        return server;
    }

    /**
     * Memory only; clear resets it to an empty string.
     */
    public void setServer(String server) {
        this.server = server;
    }

    // User Info

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSecurityWord() {
        return securityWord;
    }

    public void setSecurityWord(String securityWord) {
        this.securityWord = securityWord;
    }

    public boolean isSubscriber() {
        return isSubscriber;
    }

    public void setSubscriber(boolean isSubscriber) {
        this.isSubscriber = isSubscriber;
    }

    /**
     * May be null, since clear sets it to null and nothing in this class creates one.
     */
    public BundleAccount getAccount() {
        return bundleAccount;
    }

    public void setAccount(BundleAccount account) {
        this.bundleAccount = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    /**
     * Works like getTokenExpiredDate on the sip_phone_date preference, returning Date(0) for an
     * empty or unparseable value.
     */
    public Date getSipExpiredDate() {
        String sipExpiredDateString = MyApplication.getInstance().getValue("sip_phone_date", "");
        if(sipExpiredDateString == null || sipExpiredDateString.equals("")) {
            sipExpiredDate = new Date(0);
        }
        try {
            sipExpiredDate = formatter.parse(sipExpiredDateString);
        } catch (ParseException e) {
            sipExpiredDate = new Date(0);
        }
        return sipExpiredDate;
    }

    public void setSipExpiredDate(String sipExpiredDateString) {
        MyApplication.getInstance().savePreference("sip_phone_date", sipExpiredDateString);
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getPhoneNumber() {
        // Refilled from sip_phone_name when empty; setPhoneNumber writes that preference before
        // the field so both hold the same value.
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = MyApplication.getInstance().getValue("sip_phone_name", "");
        }
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        MyApplication.getInstance().savePreference("sip_phone_name", phoneNumber);
        this.phoneNumber = phoneNumber;
    }
}
