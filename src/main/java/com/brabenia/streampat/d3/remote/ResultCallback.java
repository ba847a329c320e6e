package com.brabenia.streampat.d3.remote;

/** Answer of a back-end request: the body as received and code 1 on success. */
public interface ResultCallback {
    void onResult(String result, int code);
}
