/*
 * Declares a closeable, flushable destination that takes byteCount bytes from an okio Buffer and
 * exposes a Timeout.
 */
package io.sink;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface Sink extends Closeable, Flushable{


    void write(Buffer source, long byteCount);

    @Override
    void close();

    @Override
    void flush() throws IOException;

    Timeout timeout();
}
