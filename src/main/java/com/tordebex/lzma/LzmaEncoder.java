package com.tordebex.lzma;

import com.tordebex.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Encodes raw LZMA data with the default options; the 5 property bytes are written separately.
 */
public class LzmaEncoder {
    private final LZMA2Options options = new LZMA2Options();
    private boolean endMarker;

    public void setEndMarkerMode(boolean endMarker) {
        this.endMarker = endMarker;
    }

    /**
     * The lc/lp/pb byte, then the dictionary size, little-endian.
     */
    public void writeProperties(OutputStream out) throws IOException {
        out.write((options.getPb() * 5 + options.getLp()) * 9 + options.getLc());
        int dictionarySize = options.getDictSize();
        for (int i = 0; i < 4; i++) {
            out.write(dictionarySize >>> (8 * i));
        }
    }

    /**
     * Encodes all of in to out. The sizes may be -1 (unknown) and progress may be null; without
     * the end marker the reader must know the size. in and out stay open.
     */
    public void encode(InputStream in, OutputStream out, long inSize, long outSize,
            ProgressListener progress) throws IOException {
        LZMAOutputStream lzma = new LZMAOutputStream(out, options, endMarker);
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            lzma.write(buffer, 0, n);
        }
        lzma.finish();
    }
}
