/*
 * Declares an abstract class with no members, so it cannot be instantiated directly and adds no
 * behavior.
 */
package com.brabenia.streampat.audiostreamer;

public abstract class BaseStreamer {
}
