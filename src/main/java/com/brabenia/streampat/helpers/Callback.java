/*
 * A single action with no arguments and no result, used as a callback.
 */
package com.brabenia.streampat.helpers;

public interface Callback {

    public void run();
}
