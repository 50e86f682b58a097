/*
 * Every copy overload ends in the stream-to-stream loop, and the File variants close only the
 * streams they open themselves. writeU32 and writeU64 are built from two calls of the next smaller
 * writer, low half first. The message bundle is loaded when the class initialises.
 */
package com.tordebex.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stream copying, little-endian writers and the messages of the archive classes. The copy methods
 * leave the streams they are given open.
 */
public class StreamUtil {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("com.tordebex.format.resources.StreamUtil");

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Reads of fewer than 8192 bytes are written as they are, and the loop ends only at -1.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
    }

    public static void copy(File from, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
    }

    public static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
    }

    public static void copy(File from, File to) throws IOException {
        // The target is opened first, so if it cannot be opened the source is never opened.
        OutputStream out = new FileOutputStream(to);
        try {
            copy(from, out);
        } finally {
            out.close();
        }
    }

    public static void writeU16(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >>> 8) & 0xff);
    }

    public static void writeU32(OutputStream out, long value) throws IOException {
        // The casts drop the high bits, and writeU16 masks each byte, so 0x12345678 is written as
        // 78 56 34 12.
        writeU16(out, (int) value);
        writeU16(out, (int) (value >>> 16));
    }

    public static void writeU64(OutputStream out, long value) throws IOException {
        writeU32(out, value);
        // The unsigned shift keeps the sign bits out, so a negative value is written as its eight
        // two's-complement bytes.
        writeU32(out, value >>> 32);
    }

    public static void writeBytes(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
    }

    /**
     * The message of key, with {0} replaced by arg.
     */
    public static String message(String key, Object arg) {
        // MessageFormat treats apostrophes in a pattern as quotes, and an unknown key throws
        // MissingResourceException.
        return MessageFormat.format(MESSAGES.getString(key), arg);
    }
}
