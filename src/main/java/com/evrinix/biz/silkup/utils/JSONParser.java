/*
 * Performs the app's HTTPS calls and turns each JSON reply into values. Each public method builds
 * name/value pairs, and getNetworkResponse sends them to an address made of the base_url resource
 * plus a per-call resource, either in the query string or as a form-encoded body. It reads the
 * whole reply as one JSON object and passes it to checkErrorException, which turns any "ex-" key
 * into a CustomException with a localized message. The public methods then read fields from the
 * reply, and either return them or store them in the Credentials singleton. Calls that send
 * "Token" read whatever getToken last stored there, so getToken must succeed before them.
 */
package com.evrinix.biz.silkup.utils;

import android.text.TextUtils;

import com.evrinix.biz.silkup.R;
import com.evrinix.biz.silkup.model.BundleAccount;
import com.evrinix.biz.silkup.model.Credentials;
import com.evrinix.biz.silkup.ui.MyApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
    /**
     * Created on the first getInstance call and reused afterwards; the class keeps no per-request
     * state between calls.
     */
    private static JSONParser instance;
    public static JSONParser getInstance(){
        if (instance == null){
            instance = new JSONParser();
        }

        return instance;
    }

    /**
     * Joins the pairs as name=value with "&" between them, each side URL-encoded as UTF-8; for
     * example [("MobileNo","555 1"),("ForRecovery","1")] gives "MobileNo=555+1&ForRecovery=1", and
     * an empty list gives "".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            // The flag puts "&" only between pairs, so there is none before the first or after the
            // last.
            if (first)
                first = false;
            else
                result.append("&");

            // URLEncoder.encode throws NullPointerException on a null name or value, so every pair
            // passed in must hold non-null strings.
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * getParams go into the URL and postParams into the body, independent of requestMethod, which
     * is passed through as given. On success it returns the parsed reply only after
     * checkErrorException has found no "ex-" key.
     */
    private JSONObject getNetworkResponse(List<NameValuePair> getParams,
                                          List<NameValuePair> postParams, int methodNameId, String requestMethod) throws JSONException, CustomException {
        StringBuffer result = new StringBuffer("");
        // The endpoint is the base_url resource with the per-call resource appended directly, with
        // no separator added.
        String urlString = MyApplication.getInstance().getString(R.string.base_url) + MyApplication.getInstance().getString(methodNameId);
        HttpsURLConnection httpUrlConnection = null;

        try {

            // A null or empty list skips the "?", so no bare question mark is appended.
            if(getParams != null && getParams.size() > 0){
                urlString = urlString + "?" + getQuery(getParams);
            }

            httpUrlConnection = (HttpsURLConnection) new URL(urlString).openConnection();

            // Both values are milliseconds: 100 s to connect and 150 s to read.
            httpUrlConnection.setConnectTimeout(100000);
            httpUrlConnection.setReadTimeout(150000);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setRequestMethod(requestMethod);

            // For POST only - START
            if(postParams != null && postParams.size() > 0){
                // setDoOutput must be set before getOutputStream, and the body is written before
                // the reply is read.
                httpUrlConnection.setDoOutput(true);
                OutputStream os = httpUrlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getQuery(postParams));
                writer.flush();
                writer.close();
                os.close();
            }
            // For POST only - END

            httpUrlConnection.connect();

            // For HTTP error statuses getInputStream throws IOException, so server error pages end
            // up in the catch below rather than in the JSON check.
            InputStream in = httpUrlConnection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;

            // Lines are joined with no separator; JSON treats newlines between tokens only as
            // whitespace, so the parsed object is unchanged.
            while((line = reader.readLine()) != null)
            {
                result.append(line);
            }

            reader.close();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
            e.printStackTrace();
            // Every IOException, including timeouts and HTTP error statuses, is reported with the
            // same no-connection message and code 105.
            throw new CustomException(MyApplication.getInstance().getString(R.string.no_inetrnet_connection_please_try_again), 105);
        } finally {
            // The finally block runs on success and on every exception, so the connection is
            // released either way.
            if(httpUrlConnection!=null)
                httpUrlConnection.disconnect();
        }

        // An empty buffer, or a body that is not a single JSON object, makes this throw
        // JSONException.
        JSONObject jObject = new JSONObject(result.toString());

        // After this check, callers only ever receive objects with no key starting with "ex-".
        checkErrorException(jObject);

        return jObject;
    }

    /**
     * Checks the known keys in the fixed order written here, and the first match wins; for
     * example, a reply with both "ex-003" and "ex-101" yields EXCEPTION_3. It returns normally
     * only when no key starts with "ex-".
     */
    private void checkErrorException(JSONObject jObject) throws CustomException, JSONException {

        if(jObject.has("ex-000"))
            throw new CustomException(getString(R.string.an_error_occurred_please_try_again_later), CustomException.EXCEPTION_0);
        else if(jObject.has("ex-001")){
            // The server text is searched for field names in this order; for example, "Wrong
            // Password" gives the incorrect_password message, and text that names no listed field
            // is shown as sent.
            String errorText = jObject.getString("ex-001");
            if(errorText.contains("MobileNo")){
                throw new CustomException(getString(R.string.incorrect_mobile_number), CustomException.EXCEPTION_1);
            } else if(errorText.contains("Password")){
                throw new CustomException(getString(R.string.incorrect_password), CustomException.EXCEPTION_1);
            } else if(errorText.contains("UserName")){
                throw new CustomException(getString(R.string.incorrect_username), CustomException.EXCEPTION_1);
            } else if(errorText.contains("PersonalID")){
                throw new CustomException(getString(R.string.incorrect_personal_id), CustomException.EXCEPTION_1);
            } else if(errorText.contains("Address")){
                throw new CustomException(getString(R.string.incorrect_address), CustomException.EXCEPTION_1);
            } else if(errorText.contains("SecurityWord")){
                throw new CustomException(getString(R.string.incorrect_security_word), CustomException.EXCEPTION_1);
            } else
                throw new CustomException(errorText, CustomException.EXCEPTION_1);
        } else if(jObject.has("ex-002"))
            throw new CustomException(getString(R.string.account_is_deactivated), CustomException.EXCEPTION_2);
        else if(jObject.has("ex-003"))
            throw new CustomException(getString(R.string.session_expired_please_log_in_again), CustomException.EXCEPTION_3);
        else if(jObject.has("ex-004"))
            throw new CustomException(getString(R.string.session_expired_please_log_in_again), CustomException.EXCEPTION_4);
        else if(jObject.has("ex-005"))
            throw new CustomException(getString(R.string.invalid_pin_code), CustomException.EXCEPTION_5);
        else if(jObject.has("ex-006"))
            throw new CustomException(getString(R.string.pin_code_expired), CustomException.EXCEPTION_6);

        else if(jObject.has("ex-101"))
            throw new CustomException(getString(R.string.personal_id_and_mobile_number_does_not_match), CustomException.EXCEPTION_101);
        else if(jObject.has("ex-102"))
            throw new CustomException(getString(R.string.this_mobile_number_has_already_been_registered_please_enter_another_mobile_number), CustomException.EXCEPTION_102);
        else if(jObject.has("ex-103"))
            throw new CustomException(getString(R.string.another_user_registered_with_this_personal_id), CustomException.EXCEPTION_103);
        else if(jObject.has("ex-104"))
            throw new CustomException(getString(R.string.incorrect_password), CustomException.EXCEPTION_104);
        else if(jObject.has("ex-105"))
            throw new CustomException(getString(R.string.incorrect_username), CustomException.EXCEPTION_105);
        else if(jObject.has("ex-106")){
            // The value is reduced by getDatesFromString to a short phrase, such as "24 hours",
            // which fills the resource's format placeholder.
            String formatText = getString(R.string.fourth_registered_with_this_personla_id_text);
            String hour = getDatesFromString(jObject.getString("ex-106"));
            throw new CustomException(String.format(formatText, hour), CustomException.EXCEPTION_106);
        }
        else if(jObject.has("ex-201")){
            String formatText = getString(R.string.you_have_exceeded_limit_text);
            String date = getDatesFromString(jObject.getString("ex-201"));
            throw new CustomException(String.format(formatText, date), CustomException.EXCEPTION_201);
        }
        else if(jObject.has("ex-202"))
            throw new CustomException(getString(R.string.user_with_this_mobile_number_not_registered), CustomException.EXCEPTION_202);
        else if(jObject.has("ex-203"))
            throw new CustomException(getString(R.string.the_entered_password_is_incorrect_text), CustomException.EXCEPTION_203);
        else if(jObject.has("ex-204"))
            throw new CustomException(getString(R.string.active_devices_is_more_than_3), CustomException.EXCEPTION_204);
        else if(jObject.has("ex-205"))
        {
            String formatText = getString(R.string.if_you_have_deactivate_your_account_text);
            String date = getDatesFromString(jObject.getString("ex-205"));
            // The format gets two arguments: the extracted period and the balance as a float,
            // taken from whatever getBalance last stored in Credentials.
            throw new CustomException(String.format(formatText, date, (float)Credentials.getInstance().getBalance()), CustomException.EXCEPTION_205);
        }
        else
        {
            // Any other "ex-" key falls through to EXCEPTION_UNDEFINED with the server's raw text.
            // When several are present, the first the iterator yields is used.
            Iterator<String> iterator = jObject.keys();
            // The key stays empty when no key starts with "ex-", and the method then returns
            // without throwing.
            String key = "";

            while (iterator.hasNext()) {
                String s = iterator.next();

                if(s.startsWith("ex-")){
                    key = s;
                    break;
                }
            }

            if(!TextUtils.isEmpty(key)){
                throw new CustomException(jObject.getString(key), CustomException.EXCEPTION_UNDEFINED);
            }
        }


    }


    /**
     * Returns the word before "Hours" or "Days" followed by the unit in lower case; otherwise it
     * returns the last space-separated word. For example, "Try again in 24 Hours" gives "24 hours"
     * and "Blocked until tomorrow" gives "tomorrow". "Hours" is tested first, so "2 Days 5 Hours"
     * gives "5 hours".
     */
    private String getDatesFromString(String source){
        String result = "";
        String[] arr = source.split(" ");

        if(source.contains("Hours")){
            for(int i = 0; i < arr.length; i ++ ){
                // The unit must be a whole word and not the first word; "in 3 Hours." contains
                // "Hours" but matches no word, so it falls back to the last word "Hours.".
                if(arr[i].equals("Hours") && i > 0){
                    result = arr[i - 1] + " hours";
                    break;
                }
            }
        } else if(source.contains("Days")){
            for(int i = 0; i < arr.length; i ++ ){
                if(arr[i].equals("Days") && i > 0){
                    result = arr[i - 1] + " days";
                    break;
                }
            }
        }

        // This fallback covers both a missing unit and a unit that matched no whole word.
        if(TextUtils.isEmpty(result))
            result = arr[arr.length - 1];

        return result;
    }

    /**
     * Resolves a string resource through the application singleton, so messages follow the app's
     * current locale.
     */
    private String getString(int stringId){
        return MyApplication.getInstance().getString(stringId);
    }

    /**
     * Blank arguments are left out of the query, and "ForRecovery" is sent only when true. It
     * returns the reply's "PinCodeSent" flag, and a missing flag throws JSONException.
     */
    public boolean getPinCode(String mobileNumber, String personalId, boolean forRecovery) throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        if(!TextUtils.isEmpty(mobileNumber))
            params.add(new BasicNameValuePair("MobileNo", mobileNumber));
        if(!TextUtils.isEmpty(personalId))
            params.add(new BasicNameValuePair("PersonalID", personalId));
        if(forRecovery)
            params.add(new BasicNameValuePair("ForRecovery", "1"));

        return getNetworkResponse(params, null, R.string.get_pin_code, "GET").getBoolean("PinCodeSent");
    }

    /**
     * Each argument has the form "key||value" and is split at the first "||"; for example,
     * "MobileNo||555" sends MobileNo=555, and "a||b||c" sends key "a" with value "b||c".
     */
    public void getToken(String ... params) throws JSONException, ParseException, CustomException {
        List<NameValuePair> paramsPair = new ArrayList<>();

        for (int i = 0; i < params.length; i ++){
            String param = params[i];

            String key = param.substring(0, param.indexOf("||"));
            paramsPair.add(new BasicNameValuePair(key, param.substring(param.indexOf("||") + ("||").length())));
        }

        JSONObject jObj = getNetworkResponse(paramsPair, null, R.string.get_token, "GET");
        // The stored token is what every later Token-bearing call in this class sends.
        Credentials.getInstance().setToken(jObj.getString("Token"));
        Credentials.getInstance().setTokenExpiredDate(jObj.getString("Expires"));
    }

    /**
     * Sends the stored token and copies the SIP user name, password, server and expiry from the
     * reply into Credentials.
     */
    public void getSIPParams() throws JSONException, ParseException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));

        JSONObject jObj = getNetworkResponse(params, null, R.string.get_sip_params, "GET");
        Credentials.getInstance().setSipUserName(jObj.getString("UserName"));
        Credentials.getInstance().setSipPassword(jObj.getString("Password"));
        Credentials.getInstance().setServer(jObj.getString("Server"));
        Credentials.getInstance().setSipExpiredDate(jObj.getString("Expires"));
    }

    /**
     * The balance stored here is the one shown in the ex-205 message.
     */
    public void getBalance() throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));

        JSONObject jObj = getNetworkResponse(params, null, R.string.get_balance, "GET");
        Credentials.getInstance().setBalance(jObj.getDouble("Balance"));
    }

    /**
     * Builds one BundleAccount per element of "Accounts", with its "AccountNo" and its
     * "BaseServices" strings kept in reply order. An empty array gives an empty list.
     */
    public List<BundleAccount> getAccounts() throws JSONException, CustomException {
        List<BundleAccount> bundleAccounts = new ArrayList<>();
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));

        JSONArray jArray = getNetworkResponse(params, null, R.string.get_accounts, "GET").getJSONArray("Accounts");

        for (int i = 0; i < jArray.length(); i++){
            JSONObject jObject = jArray.getJSONObject(i);
            List<String> baseServices = new ArrayList<>();
            JSONArray jArr = jObject.getJSONArray("BaseServices");

            for (int j = 0; j < jArr.length(); j++){
                baseServices.add(jArr.getString(j));
            }

            bundleAccounts.add(new BundleAccount(jObject.getString("AccountNo"), baseServices));
        }

        return bundleAccounts;
    }

    public void getAdditionalServices() throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));

        // The four settings are read from a nested "AdditionalServiceStatus" object, not from the
        // top level of the reply.
        JSONObject jObject = getNetworkResponse(params, null, R.string.get_additional_service_statuses, "GET").getJSONObject("AdditionalServiceStatus");

        Credentials.getInstance().setCallerID(jObject.getBoolean("CallerID"));
        Credentials.getInstance().setConferenceCall(jObject.getBoolean("ConferenceCall"));
        Credentials.getInstance().setCallDivertPhoneNumber(jObject.getString("CallDivertPhoneNo"));
        Credentials.getInstance().setCallDivertType(jObject.getString("CallDivertType"));
    }

    /**
     * Switches one service, whose request parameter name is given by serviceType, on or off as "1"
     * or "0".
     */
    public boolean SetAdditionalService(String serviceType, boolean value) throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));
        params.add(new BasicNameValuePair(serviceType, value ? "1" : "0"));

        return SetAdditionalService(params);
    }

    /**
     * Sets call diverting by sending the divert type and target number together in one request.
     */
    public boolean SetAdditionalService(String callDivertPhone, String callDivertType) throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));
        params.add(new BasicNameValuePair("CallDivertType", callDivertType));
        params.add(new BasicNameValuePair("PhoneNo", callDivertPhone));

        return SetAdditionalService(params);
    }

    /**
     * Unlike the other methods, this one returns false when the flag is absent or JSON null, since
     * isNull is true in both cases.
     */
    private boolean SetAdditionalService(List<NameValuePair> params) throws JSONException, CustomException {
        JSONObject jObject = getNetworkResponse(null, params, R.string.set_additional_service, "POST");

        return !jObject.isNull("AdditionalServiceUpdated") ? jObject.getBoolean("AdditionalServiceUpdated") : false;
    }

    /**
     * Posts the whole profile held in Credentials. "AccountNo" is added only when an account is
     * set, and the reply is used only for its error check. Every other field must be non-null,
     * because getQuery encodes each value.
     */
    public void setUserData() throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("UserName", Credentials.getInstance().getUserName()));
        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));
        params.add(new BasicNameValuePair("Password", Credentials.getInstance().getPassword()));
        params.add(new BasicNameValuePair("IsSubscriber", Credentials.getInstance().isSubscriber() ? "1" : "0"));

        if(Credentials.getInstance().getAccount() != null)
            params.add(new BasicNameValuePair("AccountNo", Credentials.getInstance().getAccount().getAccountNumber()));

        params.add(new BasicNameValuePair("FirstName", Credentials.getInstance().getName()));
        params.add(new BasicNameValuePair("LastName", Credentials.getInstance().getSurname()));
        params.add(new BasicNameValuePair("PersonalID", Credentials.getInstance().getPersonalId()));
        params.add(new BasicNameValuePair("Address", Credentials.getInstance().getAddress()));
        params.add(new BasicNameValuePair("SecurityWord", Credentials.getInstance().getSecurityWord()));

        getNetworkResponse(null, params, R.string.set_user_data, "POST");
    }

    public void getUserData() throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));

        JSONObject jObject = getNetworkResponse(params, null, R.string.get_user_data, "GET");

        Credentials.getInstance().setUserName(jObject.getString("UserName"));

        // A new BundleAccount replaces any earlier one in Credentials, and only its account number
        // is set here.
        BundleAccount account = new BundleAccount();
        account.setAccountNumber(jObject.getString("AccountNo"));
        Credentials.getInstance().setAccount(account);

        Credentials.getInstance().setSecurityWord(jObject.getString("SecurityWord"));
        Credentials.getInstance().setPhoneNumber(jObject.getString("PhoneNo"));
    }

    /**
     * Uses DELETE with its parameters in the query string, and returns the reply's "result" flag.
     */
    public boolean unregister(boolean checkStatus) throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));
        params.add(new BasicNameValuePair("CheckStatus", checkStatus ? "1" : "0"));

        return getNetworkResponse(params, null, R.string.unregister, "DELETE").getBoolean("result");
    }

    /**
     * "OldPassword" is sent only when non-empty. The method returns "PasswordUpdated", and a
     * missing flag throws JSONException.
     */
    public boolean SetPassword(String newPassword, String oldPassword) throws JSONException, CustomException {
        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("Token", Credentials.getInstance().getToken()));
        params.add(new BasicNameValuePair("Password", newPassword));

        if(!TextUtils.isEmpty(oldPassword))
            params.add(new BasicNameValuePair("OldPassword", oldPassword));

        return getNetworkResponse(null, params, R.string.set_password, "POST").getBoolean("PasswordUpdated");
    }

}
