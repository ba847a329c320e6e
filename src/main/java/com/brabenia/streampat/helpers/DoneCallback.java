/*
 * Single no-argument callback, invoked to signal that work has finished.
 */
package com.brabenia.streampat.helpers;

public interface DoneCallback {
    void onDone();
}
