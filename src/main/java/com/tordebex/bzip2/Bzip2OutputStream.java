/*
 * The compressor writes through a private ByteCounter, so getBytesWritten() gives the number of
 * compressed bytes handed to the target so far.
 */
package com.tordebex.bzip2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Compresses to bzip2 and counts the compressed bytes written. finish() ends the data and
 * leaves the target open; close() also closes it.
 */
public class Bzip2OutputStream extends BZip2CompressorOutputStream {
    private final ByteCounter counter;

    public Bzip2OutputStream(OutputStream out) throws IOException {
        // The counter is made before super() runs and is passed to the private constructor, so the
        // same object becomes the compressor's target and stays reachable.
        this(new ByteCounter(out));
    }

    private Bzip2OutputStream(ByteCounter counter) throws IOException {
        super(counter);
        this.counter = counter;
    }

    public long getBytesWritten() {
        return counter.count;
    }

    private static class ByteCounter extends FilterOutputStream {
        long count;

        ByteCounter(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Overriding the array write skips FilterOutputStream's byte-by-byte loop and adds len
            // once.
            out.write(b, off, len);
            count += len;
        }
    }
}
