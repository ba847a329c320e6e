/*
 * Defines a byte destination that takes array slices, flushes, closes and seeks, and each of these
 * calls may throw IOException.
 */
package io.stream;

import java.io.IOException;

public interface ByteSink {

    public void write(byte[] buf, int start, int len) throws IOException;

    public void flush() throws IOException;

    public void close() throws IOException;

    public void seek(long position) throws IOException;

}
