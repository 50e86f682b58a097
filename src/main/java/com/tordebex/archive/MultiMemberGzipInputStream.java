package com.tordebex.archive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * GZIP input stream that reads multi-member files.
 * Идея в том, что если в Trailer за концом потока inflate что-то есть, то нужно проверить
 * радиально ли GZIP.
 */
class MultiMemberGzipInputStream extends InflaterInputStream {

    protected CRC32 crc = new CRC32();
    protected boolean eof;
    private boolean closed = false;
    GzipHeader header;
    long bytesRead = 0;


    public MultiMemberGzipInputStream(InputStream in) throws IOException {
        // Raw deflate (nowrap), because the gzip header and trailer are parsed here and not by the
        // Inflater.
        super(in, new Inflater(true), 8192);
        // Read straight from the source before any inflation. It resets crc afterwards, so crc
        // covers only uncompressed bytes.
        header = new GzipHeader(in, crc);
    }

    public GzipHeader getHeader() throws IOException {
        return header;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        if (eof)
            return -1;
        int n = super.read(buf, off, len);
        if (n == -1) {
            // false means another member follows, and the recursive read continues into it so
            // callers see one stream.
            if (readTrailer())
                eof = true;
            else
                return this.read(buf, off, len);
        } else {
            bytesRead += n;
            crc.update(buf, off, n);
        }
        return n;
    }

    public void close() throws IOException {
        if (!closed) {
            super.close();
            eof = true;
            closed = true;
        }
    }

    private boolean readTrailer() throws IOException {
        InputStream in = this.in;
        int n = inf.getRemaining();
        // Bytes the Inflater fetched but did not consume belong to the trailer and maybe the next
        // member, so they are replayed ahead of the source.
        if (n > 0) {
            in = new SequenceInputStream(
                    new ByteArrayInputStream(buf, len - n, n), in);
        }
        header.setDataOffset(GzipHeader.readUInt(in));
        header.setSize(GzipHeader.readUInt(in));
        header.setCompressedSize(inf.getBytesRead());

        if (header.getDataOffset() != crc.getValue() ||
            header.getSize() != (inf.getBytesWritten() & 0xffffffffL)) {

            throw new IOException("Corrupt GZIP trailer");
        }

        // If there are more bytes available in "in" or
        // the leftover in the "inf" is > 26 bytes:
        // this.trailer(8) + next.header.min(10) + next.trailer(8)
        // try concatenated case
        if (this.in.available() > 0 || n > 26) {
            int m = 8;
            try {
                // The header resets crc, so the next member's data is checked on its own.
                header = new GzipHeader(in, crc);

                // m is where the next member's deflate data starts in the leftover: with n = 40
                // and a 10-byte header, m = 18 and 22 bytes are fed back.
                m += header.getHeaderLength();
            } catch (IOException ex) {
                // Bytes after a member that do not parse as a header end the stream, and getHeader
                // then returns null.
                header = null;
                return true;
            }

            inf.reset();
            if (n > m)
                inf.setInput(buf, len - n + m, n - m);
            return false;
        }
        return true;
    }
}
