/*
 * Each override turns one of the library's other callbacks into the object-failure callback, so
 * subclasses deal with only two outcomes. Array and text error bodies are dropped, and null is
 * passed in their place.
 */
package com.galdedex.splant.CommunicationLevel;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for server answers that are JSON objects. Subclasses override
 * onSuccess(int, Header[], JSONObject) and onFailure(int, Header[], Throwable, JSONObject); any
 * other answer or failure is passed on to that onFailure.
 */
public class sPlantJsonHttpResponseHandler extends JsonHttpResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
        // A success code can reach onFailure from here, so subclasses cannot treat statusCode as
        // proof of an HTTP error. The JSONException is the sign.
        onFailure(statusCode, headers, new JSONException("Answer is not a JSON object"), (JSONObject) null);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        onFailure(statusCode, headers, new JSONException("Answer is not a JSON object"), (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        // The raw body text is discarded; throwable carries the cause.
        onFailure(statusCode, headers, throwable, (JSONObject) null);
    }
}
