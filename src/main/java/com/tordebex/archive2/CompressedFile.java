/*
 * Wraps one gzip, bzip2 or lzma file, whose format open picks from the extension, and gives access
 * to its uncompressed contents as a temporary file. getDecodedFile decodes on first use through
 * decompress into a temp file supplied by the archive, unless the object was built with create
 * set, in which case the temp file made at construction is returned instead. createOutput runs the
 * other way, returning a stream that compresses into a target; lzma output collects in a temp file
 * and is encoded only when that stream closes. decodeLzma and EncodingOutputStream.close read and
 * write one header layout.
 */
package com.tordebex.archive2;

import com.tordebex.lzma.LzmaDecoder;
import com.tordebex.lzma.LzmaEncoder;
import com.tordebex.bzip2.Bzip2InputStream;
import com.tordebex.bzip2.Bzip2OutputStream;
import com.tordebex.format.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Represents a single compressed file.
 * Supported: .gz, .tgz, .cpgz, .bz2, .tbz, .tb2, .lzma, .tlz
 */

public class CompressedFile {
    /**
     * open only ever assigns the first three codes, which the switches in decompress and
     * createOutput handle.
     */
    public static final int FORMAT_GZIP=1, FORMAT_BZIP2=2, FORMAT_LZMA = 3, FORMAT_OTHER=4;
    AbstractArchive archive;
    File sourceFile;   // compressed file
    File decodedFile;  // created on demand
    int format;

    /**
     * Returns null when the name has no dot or an unlisted last extension. Matching uses the
     * lower-cased text from the last dot on, e.g. "Backup.TAR.GZ" gives ".gz" and gzip, while
     * "a.gz.bak" gives null.
     */
    public static CompressedFile open(AbstractArchive arch, File p, boolean create) throws IOException {
        String name = p.getName().toLowerCase(Locale.ENGLISH);
        String ext = null;
        int idx = name.lastIndexOf('.');
        if( idx==-1 ) return null;
        ext = name.substring(idx);
        int format = 0;
        if( ext.equals(".tgz") || ext.equals(".gz") || ext.equals(".cpgz") ) format = FORMAT_GZIP;
        else if( ext.equals(".tbz") || ext.equals(".bz2")  || ext.equals(".tb2") ) format = FORMAT_BZIP2;
        else if( ext.endsWith(".tlz")  || ext.endsWith(".lzma") ) format = FORMAT_LZMA;
        else return null;
        return new CompressedFile(arch, p, format, create);
    }

    private CompressedFile(AbstractArchive arch, File p, int format, boolean create) throws IOException {
        this.archive = arch;
        this.sourceFile = p;
        this.format = format;
        // When create is set, decodedFile is already non-null, so getDecodedFile returns it
        // without calling decompress.
        if( create ) {
            this.decodedFile = arch.createTempFile(p);
        }
    }

    public void setSourceFile(File value) {
        this.sourceFile = value;
    }

    /**
     * Always assigns a fresh temp file to decodedFile, then streams src through the decoder for
     * the format into it. The lzma branch decodes and closes both streams itself and returns, so
     * the shared copy below runs only for gzip and bzip2.
     */
    public void decompress(AbstractArchive arch, File src) throws IOException {
        decodedFile = arch.createTempFile(src);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(decodedFile));
        InputStream is = null;
        try {
            switch( format ){
                case FORMAT_GZIP:
                    is = new GZIPInputStream(new FileInputStream(src), 8*1024);
                    break;
                case FORMAT_BZIP2:
                    is = new Bzip2InputStream(new BufferedInputStream(new FileInputStream(src)));
                    break;
                case FORMAT_LZMA:
                    is = new BufferedInputStream(new FileInputStream(src));
                    try {
                        decodeLzma(is, os);
                    } finally {
                        is.close();
                        os.close();
                    }
                    return;
            }
        } catch (IOException e) {
            // A source that does not open as this format leaves no open output.
            os.close();
            throw e;
        }

        try {
            StreamUtil.copy(is, os);
        } finally {
            is.close();
            os.close();
        }
    }


    /**
     * Expects the layout EncodingOutputStream writes: 5 property bytes, an 8-byte length field
     * that is read only to move past it, then encoded data, decoded with an output size of -1.
     * Throws IOException if a header read comes back short, the properties are rejected or
     * decoding reports an error.
     */
    public static void decodeLzma(InputStream in, OutputStream out) throws IOException {
        int propertiesSize = 5;
        byte[] properties = new byte[propertiesSize];
        if (in.read(properties) != propertiesSize)
            throw new IOException("input .lzma file is too short");
        byte[] lenBuf = new byte[8];
        if (in.read(lenBuf) != lenBuf.length) {
            throw new IOException("input .lzma file is too shortt");
        }
        LzmaDecoder decoder = new LzmaDecoder();
        if (!decoder.setDecoderProperties(properties)) {
            throw new IOException("Incorrect lzma stream properties");
        }
        long outSize = -1;
        if (!decoder.decode(in, out, outSize))
            throw new IOException("Error in data stream");
    }

    /**
     * The first call decodes; later calls return the same file without decoding again.
     */
    public File getDecodedFile() throws IOException {
        if( decodedFile==null ){
            decompress(archive, this.sourceFile);
        }
        return decodedFile;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    //--------------------------------------------------------------------

    public OutputStream createOutput(File target) throws IOException {
        switch(format){
            case FORMAT_GZIP:
                return new GZIPOutputStream(new FileOutputStream(target));
            case FORMAT_BZIP2:
                return new Bzip2OutputStream(new BufferedOutputStream(new FileOutputStream(target)));
            case FORMAT_LZMA:
                return new EncodingOutputStream(target);
        }
        return null;
    }

    /** Output stream that collects data in a temporary file
     * and writes it lzma-encoded to the target on close.
     */
    public class EncodingOutputStream extends OutputStream {
        File tempFile;
        OutputStream tempOut;
        File target;
        /**
         * Lets close run once; a repeat would reopen target and write it again.
         */
        private boolean closed = false;

        EncodingOutputStream(File target) throws IOException {
            tempFile = archive.createTempFile(sourceFile);
            tempOut = new BufferedOutputStream( new FileOutputStream(tempFile) );

            this.target = target;
        }

        @Override
        public void write(int b) throws IOException {
            byte buf[] = new byte[1];
            buf[0] = (byte)b;
            write(buf, 0, 1 );
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            tempOut.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            // Closing first flushes the buffer so the reread below sees every written byte.
            tempOut.close();
            InputStream src = new BufferedInputStream( new FileInputStream(tempFile) );
            OutputStream out = null;
            try {
                out = new BufferedOutputStream( new FileOutputStream(target) );
                // All 0xFF bytes are -1 as a 64-bit length, the .lzma value for an unknown size;
                // the end marker turned on below then tells a reader where the data stops.
                byte lenBuf[] = new byte[8];
                for (int i=0; i<lenBuf.length; i++)
                    lenBuf[i] = (byte)0xFF;

                LzmaEncoder encoder = new LzmaEncoder();
                encoder.setEndMarkerMode(true);
                // Same order decodeLzma reads: properties, length field, data.
                encoder.writeProperties(out);
                out.write(lenBuf);
                encoder.encode(src, out, -1, -1, null);
            } finally {
                if (out != null) out.close();
                src.close();
            }
        }

    }
}
