/*
 * Gson target for server replies, binding the JSON keys success and message to read-only fields.
 */
package com.brabenia.streampat.api;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("success")
    int success;
    @SerializedName("message")
    String message;

    public String getMessage() {
        return message;
    }

    public int getSuccess() {
        return success;
    }




}
