package com.tordebex.format;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set of entry names in a ZIP file.
 */
public class ZipEncoding {
    private final Charset charset;

    private ZipEncoding(Charset charset) {
        this.charset = charset;
    }

    /**
     * The encoding of the named character set, such as "UTF-8" or "Cp437".
     */
    public static ZipEncoding create(String charset) {
        return new ZipEncoding(Charset.forName(charset));
    }

    public byte[] encode(String name) {
        return name.getBytes(charset);
    }

    /**
     * Bytes that are not valid in the character set become U+FFFD.
     */
    public String decode(byte[] name) {
        return new String(name, charset);
    }

    /**
     * True for UTF-8, whose names get the UTF-8 flag (0x800) in the headers.
     */
    public boolean usesUtf8() {
        return charset.equals(StandardCharsets.UTF_8);
    }
}
