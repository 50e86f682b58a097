/*
 * A subclass whose one change is the constructor flag that makes the library decoder keep reading
 * past the end of the first stream.
 */
package com.tordebex.bzip2;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * Decompresses bzip2 data, concatenated streams included.
 */
public class Bzip2InputStream extends BZip2CompressorInputStream {
    public Bzip2InputStream(InputStream in) throws IOException {
        super(in, true);
    }
}
