package com.tordebex.lzma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.tukaani.xz.LZMAInputStream;

/**
 * Decodes raw LZMA data, given its 5 property bytes: the lc/lp/pb byte and the little-endian
 * dictionary size.
 */
public class LzmaDecoder {
    private byte propertiesByte;
    private int dictionarySize;

    /**
     * Returns false when the properties are not valid LZMA properties.
     */
    public boolean setDecoderProperties(byte[] properties) {
        if (properties.length < 5 || (properties[0] & 0xff) >= 9 * 5 * 5) {
            return false;
        }
        propertiesByte = properties[0];
        dictionarySize = (properties[1] & 0xff) | (properties[2] & 0xff) << 8
                | (properties[3] & 0xff) << 16 | (properties[4] & 0xff) << 24;
        return dictionarySize >= 0 && dictionarySize <= LZMAInputStream.DICT_SIZE_MAX;
    }

    /**
     * Decodes outSize bytes, or up to the end marker when outSize is -1. in and out stay open.
     */
    public boolean decode(InputStream in, OutputStream out, long outSize) throws IOException {
        LZMAInputStream lzma = new LZMAInputStream(in, outSize, propertiesByte, dictionarySize);
        if (outSize != -1) {
            // With the size known, data may still end with an end marker, as 7-Zip writes it.
            lzma.enableRelaxedEndCondition();
        }
        byte[] buffer = new byte[8192];
        for (int n; (n = lzma.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return true;
    }
}
