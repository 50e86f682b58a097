package com.tordebex.archive;

import com.tordebex.archive2.EntryNode;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * The GZIP header.
 */
public final class GzipHeader extends EntryNode {

    /**
     * Read as a little-endian short, so this matches the leading bytes 0x1f 0x8b.
     */
    static final int GZIP_MAGIC = 0x8b1f;
    static final int CM_DEFLATE = 8;
    int flags = 0;
    int xfl = 0;
    int os = 255;
    byte[] extra;
    String comment;
    public static final int FTEXT = 0x01;
    public static final int FHCRC = 0x02;
    public static final int FEXTRA = 0x04;
    public static final int FNAME = 0x08;
    public static final int FCOMMENT = 0x10;
    public static final int XFL_MAX = 0x02;
    public static final int XFL_FAST = 0x04;

    public GzipHeader(String name) {
        this.path = name;
    }
   /**
     * Set flags.
     * 
     * @param flags flags.
     * @exception IllegalArgumentException if the specified flag value is not
     * supported.
     */
    public void setFlags(int flags)
    {
        // Only the five defined bits may be set; 0x20, for example, throws.
        if ((flags & ~(FTEXT | FHCRC | FEXTRA | FNAME | FCOMMENT))
            != 0)
            throw new IllegalArgumentException("flag value is not supported");
        this.flags = flags;
    }

    /**
     * Get flags.
     * 
     * @return The flag value.
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * Set file name. All non-ASCII characters in <code>path</code> must be
     * ISO-8859-1 (latin-1) characters.
     * 
     * @param path name.
     */
    public void setPath(String path)
    {
        // A non-null path sets FNAME, while null leaves the flags unchanged.
        this.path= path;
        if (path != null)
            flags |= FNAME;
    }

    /**
     * Set comment. All non-ASCII characters in <code>comment</code> must be
     * ISO-8859-1 (latin-1) characters.
     * 
     * @param comment comment.
     */
    public void setComment(String comment)
    {
        this.comment = comment;
        if (comment != null)
            flags |= FCOMMENT;
    }

    /**
     * Get comment.
     * 
     * @return comment.
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * Get extra.
     * 
     * @return extra.
     */
    public byte[] getExtra()
    {
        return extra;
    }

    /**
     * Set extra.
     * 
     * @param extra extra.
     */
    public void setExtra(byte[] extra)
    {
        this.extra = extra;
        if (extra != null)
            flags |= FEXTRA;

    }

    /**
     * Set xfl.
     * 
     * @param xfl xfl.
     * @exception IllegalArgumentException if the specified xfl value is not
     * supported.
     */
    public void setXfl(int xfl)
    {
        // Only 2 and 4 are accepted, so the default 0 cannot be set back here.
        if ((xfl != XFL_MAX) && (xfl != XFL_FAST))
            throw new IllegalArgumentException("xfl value is not supported");
        this.xfl = xfl;
    }

    /**
     * Get xfl.
     * 
     * @return xfl.
     */
    public int getXfl()
    {
        return xfl;
    }

    /**
     * Set OS vlue.
     * 
     * @param os OS value.
     * @exception IllegalArgumentException if the specified OS value is not
     * supported.
     */
    public void setOs(int os)
    {
        // Accepts 0 to 13 and 255; 255 is the default.
        if ((os < 0) || ((os > 13) && (os != 255)))
            throw new IllegalArgumentException("OS value is not supported!");
        this.os = os;

    }

    /**
     * Get OS value.
     * 
     * @return OS value.
     */
    public int getOs()
    {
        return os;
    }

    /*
     * The header length must be saved here
     * so that it can be restored when re-initializing
     * the Inflater for the next member.
     */
    private int headerLength = -1;

    /**
     * -1 unless the header was parsed from a stream, for example when it was built from a name.
     */
    int getHeaderLength() {
        return headerLength;
    }

    GzipHeader(InputStream rawIn, CRC32 crc)
            throws IOException {
        CheckedInputStream in = new CheckedInputStream(rawIn, crc);

        // crc is shared with the caller's data checksum. It is reset before and after the header,
        // so header bytes never count toward the data CRC. The CheckedInputStream feeds it every
        // header byte for the FHCRC check.
        crc.reset();
        // Check header magic
        if (readUShort(in) != GZIP_MAGIC)
            throw new IOException("Not in GZIP format");

        // Check compression method
        if (readUByte(in) != CM_DEFLATE)
            throw new IOException("Unsupported compression method");

        // Read flags
        flags = readUByte(in);

        // Read modification time
        modifiedTime = readUInt(in) * 1000;

        // Read extra flags
        xfl = readUByte(in);

        // Read operating system
        os = readUByte(in);

        // Fixed part: magic 2, method 1, flags 1, time 4, xfl 1, os 1 = 10 bytes.
        headerLength = 10;

        // Optional extra field
        if ((flags & FEXTRA) == FEXTRA) {
            extra = new byte[readUShort(in)];
            for (int i = 0; i < extra.length;) {
                extra[i++] = (byte) readUByte(in);
            }
            // The 2-byte length prefix plus the field bytes.
            headerLength += 2 + extra.length;
        }

        // Optional file name
        if ((flags & FNAME) == FNAME) {
            byte[] nameBytes = readZeroTerminated(in);
            this.path = new String(nameBytes);
            // +1 for the terminating zero that readZeroTerminated drops.
            headerLength += nameBytes.length + 1;
        }

        // Optional file comment
        if ((flags & FCOMMENT) == FCOMMENT) {
            byte[] commentBytes = readZeroTerminated(in);
            this.comment = new String(commentBytes);
            headerLength += commentBytes.length + 1;
        }

        // Optional header CRC
        if ((flags & FHCRC) == FHCRC) {
            // Low 16 bits of the CRC-32 over all header bytes so far, taken before its own two
            // bytes are read. It is kept in dataOffset.
            dataOffset = ((int) crc.getValue()) & 0xffff;
            if (readUShort(in) != dataOffset)
                throw new IOException("Corrupt GZIP header");
            headerLength += 2;
        }

        crc.reset();
    }

    /**
     * Reads unsigned integer in Intel byte order.
     */
    public static long readUInt(InputStream in) throws IOException {
        // Low half first: the bytes 78 56 34 12 give 0x12345678. A long keeps values of 2^31 and
        // above positive.
        long s = readUShort(in);
        return ((long) readUShort(in) << 16) | s;
    }

    /**
     * Reads unsigned short in Intel byte order.
     */
    public static int readUShort(InputStream in) throws IOException {
        int b = readUByte(in);
        return (readUByte(in) << 8) | b;
    }

    /**
     * Reads unsigned byte.
     */
    public static int readUByte(InputStream in) throws IOException {
        // End of stream throws EOFException, so a truncated header never yields -1 as a field
        // value.
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        if (b < -1 || b > 255) {
            throw new IOException(in.getClass().getName()
                    + ".read() returned value out of range -1..255: " + b);
        }
        return b;
    }

    private static byte[] readZeroTerminated(InputStream in) throws IOException {
        // Starts at 128 bytes and doubles when full. The result is trimmed to the bytes read,
        // without the terminator.
        byte[] buf = new byte[128];
        int len = 0;
        while (true) {
            int b = in.read();
            if (b == -1)
                throw new EOFException();
            if (b < -1 || b > 255)
                throw new IOException("name/comment must be in latin-1");
            if (b == '\0')
                break;
            if (len == buf.length) {
                byte[] tmp = new byte[buf.length << 1];
                System.arraycopy(buf, 0, tmp, 0, len);
                buf = tmp;
            }
            buf[len++] = (byte) b;
        }
        return Arrays.copyOf(buf, len);
    }
}
