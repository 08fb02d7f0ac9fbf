package com.evrinix.biz.silkup.ui.listener;

import com.evrinix.biz.silkup.utils.CustomException;

import java.text.ParseException;

import org.json.JSONException;

/**
 * Interface used for sending a request to the server and handling its result in the UI thread
 */

public interface ResponseFromServerInterface {
    /**
     * Parse and JSON failures are declared beside CustomException, so every caller must handle all
     * three.
     */
    boolean sendToServer() throws JSONException, ParseException, CustomException;
    void responseInUiThread(boolean success, CustomException ex);
}
