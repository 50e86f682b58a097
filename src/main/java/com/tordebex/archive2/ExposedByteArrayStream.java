/*
 * ByteArrayOutputStream whose toByteArray hands out the internal buffer uncopied, valid only up to
 * size(), and whose close does nothing.
 */
package com.tordebex.archive2;

import java.io.ByteArrayOutputStream;

public class ExposedByteArrayStream extends ByteArrayOutputStream {
    public ExposedByteArrayStream(int capacity) {
        super(capacity);
    }

    public byte[] toByteArray() {
        return buf;
    }

    public void close() {
    }
}
