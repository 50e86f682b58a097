/*
 * Presents a bzip2-compressed file as a read-only archive with one entry, reusing the gzip archive
 * class and replacing only how that entry is built and how its data is opened. Unlike the gzip
 * version, load reads no header: name, date and size all come from the file itself.
 */
package com.tordebex.archive;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryNode;
import com.tordebex.bzip2.Bzip2InputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;

public class Bzip2File extends GzipFile {

    public static AbstractArchive open(File file) throws IOException  {
        return new Bzip2File(file);
    }

    protected Bzip2File(File file) throws IOException {
        super(file);
    }

    @Override
    protected void load() throws IOException {
        entries = new LinkedHashMap();

        entry = new EntryNode();
        String path = file.getName();
        // The suffix test ignores case, using the English locale, and cuts exactly four
        // characters, so "dump.sql.BZ2" becomes "dump.sql"; a name without the suffix is kept
        // whole.
        if (path.toLowerCase(Locale.ENGLISH).endsWith(".bz2"))
            path = path.substring(0, path.length() - 4);
        entry.setPath(path);
        entry.setModifiedTime(file.lastModified());
        // The compressed size is the length of the whole file; no uncompressed size is set here.
        entry.setCompressedSize(file.length());

        entries.put(entry.getPath(), entry);
        entryMap = null;
        getEntryMap();
    }

    @Override
    public InputStream openStream(EntryNode en) throws IOException {
        // No temp copy is made; every call decompresses afresh from the start of the archive. The
        // stream is registered so close can close it.
        InputStream result = new Bzip2InputStream(new BufferedInputStream(new FileInputStream(file)));
        openStreams.add(result);

        return result;
    }
}
