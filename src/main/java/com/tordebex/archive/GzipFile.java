/*
 * Presents a gzip file as a read-only archive holding a single entry. The constructor checks that
 * the file exists, marks the archive read-only, calls load (which subclasses override) and only
 * then creates the temp directory. load parses just the first member's header to name and date the
 * entry. openStream hands out a fresh decompressing stream over the whole file and records it in
 * openStreams, so that close can close it before deleting the temp files and the temp directory.
 * The methods that would create, clone or write entries all throw UnsupportedOperationException.
 */
package com.tordebex.archive;

import com.tordebex.UpdateOption;
import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryKind;
import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.EntryTableModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class GzipFile extends AbstractArchive {

    public static AbstractArchive open(File file) throws IOException {
        return new GzipFile(file);
    }

    EntryNode entry;
    protected byte[] buffer = new byte[8 * 1024];
    /**
     * Streams handed out by openStream. It is synchronized because close and other threads may
     * add or remove entries at the same time.
     */
    protected Set<InputStream> openStreams = Collections.synchronizedSet(new HashSet<InputStream>());

    protected GzipFile(File file) throws IOException {
        this.file = file;
        if (!file.exists())
            throw new FileNotFoundException("File not found: " + file);

        readOnly = true;
        // Because load runs before createTempDir, an override of load cannot use the temp
        // directory.
        load();
        createTempDir();
    }

    protected void load() throws IOException {
        entries = new LinkedHashMap();

        // If the bytes do not form a gzip header, the MultiMemberGzipInputStream constructor
        // throws; no stream owns source yet, so it is closed here before the exception is passed
        // on.
        FileInputStream source = new FileInputStream(file);
        MultiMemberGzipInputStream in;
        try {
            in = new MultiMemberGzipInputStream(source);
        } catch (IOException e) {
            source.close();
            throw e;
        }
        // The entry is the parsed header itself; its path is set only when the header's FNAME flag
        // was present, otherwise it stays null.
        entry = in.getHeader();

        // Fallback name: "notes.txt.gz" becomes "notes.txt", and a name without ".gz" (in any
        // case) is used unchanged.
        if (entry.getPath() == null) {
            String path = file.getName();
            if (path.toLowerCase(Locale.ENGLISH).endsWith(".gz"))
                path = path.substring(0, path.length() - 3);
            entry.setPath(path);
        }

        if (entry.getModifiedTime() == -1)
            entry.setModifiedTime(file.lastModified());

        // This is the length of the whole file, headers and trailers included.
        entry.setCompressedSize(file.length());

        entries.put(entry.getPath(), entry);

        // Only the header has been read, so nothing is inflated at load time.
        in.close();

        entryMap = null;
        getEntryMap();
    }

    @Override
    public void close() throws IOException {
        // The open flag is tested and cleared under the write lock, so only the first call goes on
        // to release resources and any later call returns at once.
        lock.writeLock().lock();
        try {
            if (!open)
                return;
            open = false;
        } finally {
            lock.writeLock().unlock();
        }

        // close all inflater streams. Clone set to prevent ConcurrentModification
        if (!openStreams.isEmpty()) {
            // A stream may remove itself from openStreams while it is being closed, as the streams
            // from LzmaFile do.
            for (InputStream strm : new HashSet<InputStream>(openStreams))
                strm.close();
        }

        synchronized (tempFiles) {
            for (File f : tempFiles)
                f.delete();
        }

        if (tempDir.exists()) {
            synchronized (tempDir) {
                deleteRecursive(tempDir);
            }
        }
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        return file.getName();
    }

    @Override
    protected EntryNode findEntry(String name) {
        // Lookup tries the exact name first and then the name with a trailing '/', so "docs" also
        // finds a key "docs/"; an empty name gives null, and a name already ending in '/' is not
        // retried.
        if (name == null) 
            throw new NullPointerException("path");
        
        if (name.length() == 0)
            return null;
        
        EntryNode en = null;
        if ((en = entries.get(name)) == null) {
            if (name.charAt(name.length() - 1) == '/') 
                return null;
            name += '/';
            en = entries.get(name);
        }
        return en;
    }

    @Override
    public InputStream openStream(EntryNode en) throws IOException {
        // Each call starts decompressing again from the beginning of the file, through an 8 KiB
        // input buffer.
        InputStream result = new GZIPInputStream(new FileInputStream(file), 8 * 1024);

        // The stream is recorded so that close can close it if it is still open.
        openStreams.add(result);

        return result;
    }

    @Override
    protected EntryNode cloneEntry(EntryNode src, EntryKind kind) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected EntryNode createEntry(String path, EntryKind kind) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected EntryNode createRootEntry(String name) {
        EntryNode en = new EntryNode();
        en.setPath(name);
        return en;
    }

    @Override
    protected void writeTo(File file) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected EntryNode createEntryAt(String parentPath, EntryKind kind, long offset, EnumSet<UpdateOption> options) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected OutputStream wrapOutputStream(EntryNode en, OutputStream out) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected int getEntryFlags() {
        // Reports FLAG_PACKED_SIZE, which matches the compressed size that load records.
        return EntryTableModel.FLAG_PACKED_SIZE;
    }
}
