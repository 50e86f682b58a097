/*
 * Presents an LZMA-compressed file as a read-only archive with one entry, built on the gzip
 * archive class. load takes the entry's name, date and size from the file alone. The first
 * openStream decodes the whole file into a temp file and keeps it in extracted, and later calls
 * simply open that file. Each returned stream is recorded in openStreams and removes itself when
 * closed, so the inherited close closes only the streams that are still open.
 */
package com.tordebex.archive;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;

public class LzmaFile extends GzipFile {

    public static AbstractArchive open(File file) throws IOException  {
        return new LzmaFile(file);
    }

    /**
     * Decoded copy of the whole archive. It stays null until an openStream call decodes the whole
     * file, and every later call reuses it.
     */
    File extracted;

    protected LzmaFile(File file) throws IOException {
        super(file);
    }

    @Override
    protected void load() throws IOException {
        entries = new LinkedHashMap();

        entry = new EntryNode();
        String path = file.getName();
        // ".lzma" is five characters long: "backup.tar.LZMA" becomes "backup.tar".
        if (path.toLowerCase(Locale.ENGLISH).endsWith(".lzma"))
            path = path.substring(0, path.length() - 5);
        entry.setPath(path);
        entry.setModifiedTime(file.lastModified());
        entry.setCompressedSize(file.length());

        entries.put(entry.getPath(), entry);
        entryMap = null;
        getEntryMap();
    }

    @Override
    public InputStream openStream(EntryNode en) throws IOException {
        if (extracted == null) {
            // decode the whole archive into a temp file once
            File decoded = createTempFile(file);

            OutputStream out = new BufferedOutputStream(new FileOutputStream(decoded));
            InputStream in = new BufferedInputStream(new FileInputStream(file));

            try {
                // The decoded file is assigned to extracted only after decodeLzma returns, so if
                // decoding throws, extracted stays null and the next call decodes again.
                com.tordebex.archive2.CompressedFile.decodeLzma(in, out);
            } finally {
                // Both streams are closed even when decoding fails; closing out also flushes its
                // buffer before the file is read back.
                in.close();
                out.close();
            }
            extracted = decoded;
        }

        // Removing itself in close keeps openStreams limited to the streams that are still open.
        InputStream result = new FileInputStream(extracted) {
            @Override
            public void close() throws IOException {
                super.close();

                openStreams.remove(this);
            }
        };

        openStreams.add(result);

        return result;
    }
    
}
