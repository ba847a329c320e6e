package com.brabenia.streampat.d3.remote;

import android.content.Context;

import java.util.Map;

/** Posts a new user's fields to the sign-up endpoint; code 1 when the back end answers error 0 with the user's row. */
public class SignUpTask {
    private final Context context;
    private final ResultCallback callback;
    private final Map<String, String> fields;

    public SignUpTask(Context context, ResultCallback callback, Map<String, String> fields) {
        this.context = context;
        this.callback = callback;
        this.fields = fields;
    }

    public void execute(String url) {
        DatabaseRequests.post(context, url, fields, 0, callback);
    }
}
