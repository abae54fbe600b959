package io.sink;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * close() declares no IOException, so callers need not catch it.
 */
public interface Sink extends Closeable, Flushable{


    void write(Buffer source, long byteCount);

    @Override
    void close();

    @Override
    void flush() throws IOException;

    Timeout timeout();
}
