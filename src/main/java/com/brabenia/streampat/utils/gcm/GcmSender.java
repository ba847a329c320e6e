/*
 * Sends a data message to a list of device tokens by POSTing JSON to the push messaging endpoint
 * through the shared Volley queue. sendNotification assembles the inside of the data object as
 * text, and buildPayload wraps it with the registration ids and parses it into a JSONObject. The
 * request adds JSON content-type and authorization headers. Neither listener reports anything back
 * to the caller.
 */
package com.brabenia.streampat.utils.gcm;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.brabenia.streampat.helpers.AppUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmSender {

	private final String GCM_URL = "https://fcm.googleapis.com/fcm/send";
	private Context mContext;


	public GcmSender(Context context) {
		this.mContext = context;
	}

	/**
	 * registrationList must already be comma-separated quoted tokens, such as "a","b", and data
	 * must be the inside of an object. If the assembled text does not parse, the error is logged
	 * and null is returned.
	 */
	private JSONObject buildPayload(String registrationList, String data) {

		String jsonPayload = "{\"registration_ids\" : [" + registrationList + "],\"data\" : {" + data + "}}";

		JSONObject payload = null;
		try {
			payload = new JSONObject(jsonPayload);

		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.logError("Error ", e.getMessage(), mContext);
		}

		return payload;
	}

	public void sendNotification(String notificationTitle,
			String notificationMessage, String registrationList,
			String imageUri, int notificationType) {

        // Message and title are escaped and quoted by JSONObject.quote, while type and URI are
        // quoted by hand. Keys stay unquoted, which JSONObject's parser accepts. Title "Hi",
        // message "Yo", type 2 and a null URI give
        // message:"Yo",title:"Hi",notificationType:"2",imageUri:"null".
        String message = "message:"+JSONObject.quote(String.valueOf(notificationMessage))+",";
        String title = message+"title:"+JSONObject.quote(String.valueOf(notificationTitle))+",";
        String type = title + "notificationType:"+"\""+notificationType+"\""+",";
        String uri = type + "imageUri:"+"\""+imageUri+"\"";

        JSONObject gcmParams = buildPayload(registrationList,uri);

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, GCM_URL, gcmParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (error != null) {
                    NetworkResponse errorResponse = error.networkResponse;
                    if (errorResponse != null) {
                        String errorStatus = String.valueOf(errorResponse.statusCode);
                        String errorMessage = null;
                        try {
                            errorMessage = new String(errorResponse.data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }


                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "key=YOUR_FCM_SERVER_KEY");
                return headers;
            }
        };

        // The request goes onto the singleton queue and runs asynchronously, so this method
        // returns at once.
        RequestManager.getInstance(mContext).addToRequestQueue(jsonRequest);
	}
}
