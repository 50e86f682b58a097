/*
 * Keeps an archive's entries in memory, indexed from headers read off a RandomAccessFile, and
 * saves changes by streaming every entry into a temp file that then replaces the archive.
 * Subclasses supply the header reader, the entry writer and the entry data streams. HeaderReader,
 * HeaderWriter and EntryDataStream are the parts those subclasses build on. A file wrapped by
 * CompressedFile is decoded to a copy first, and all reads go to that copy. New data is written
 * through EntryOutputStream and held until writeTo, which copies preserved entries out of the old
 * file before closing and replacing it.
 */
package com.tordebex.archive2;

import com.tordebex.FileReplaceException;
import com.tordebex.UpdateOption;
import com.tordebex.ZipWindow;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;

/**
 * Archive backed by a random access file; any change is saved by writing the
 * complete archive to a temporary file that then replaces the original.
 */
public abstract class UpdatableArchive extends AbstractArchive {
    /**
     * Read-only handle on the archive, or on its decoded copy, opened by loadEntries. Entry data
     * streams read through it with readAt, and writeTo closes it before the file is replaced.
     */
    protected RandomAccessFile randomAccessFile;
    /**
     * Every stream handed out by openStream is recorded here so close can close it before the
     * archive file is rewritten.
     */
    private Set<InputStream> openStreams = Collections.synchronizedSet(new HashSet<InputStream>());
    /**
     * The CompressedFile that decoded the archive, or null when the file is read as it is; the
     * getters below then report file itself.
     */
    private CompressedFile filter;

    @Override
    abstract protected int getEntryFlags();

    /**
     * Opens without a window, so no progress message is shown while a compressed file is decoded.
     */
    protected UpdatableArchive(File file, boolean create) throws IOException {
        this(file, create, null);
    }

    /**
     * With create set, the file must not exist yet; without it, the file must exist. Entries are
     * loaded before the temp directory is made, so a load failure throws before createTempDir
     * runs.
     */
    protected UpdatableArchive(final File file, boolean create, ZipWindow zwin) throws IOException {
        this.file = file;
        if (!file.exists()) {
            if (!create) {
                throw new FileNotFoundException("File not found: " + file);
            } else {
                // An empty file is made on disk so CompressedFile and loadEntries have something
                // to open.
                new FileOutputStream(file).close();
                filter = CompressedFile.open(this, file, true);
            }
        } else {
            if (create) {
                throw new IOException("File already exists: " + file);
            }
            filter = CompressedFile.open(this, file, false);
        }

        if (filter != null) {
            if (zwin != null) {
                zwin.progress(-1, "Unfiltering(gzip, bzip2, lzma)...");
            }
            // From here on file is the decoded copy. toString, getDisplayName and getFile report the
            // filter's source file instead.
            this.file = filter.getDecodedFile();
        }
        try {
            loadEntries();
        } catch (IOException e) {
            // A file that cannot be read as this archive is not kept open.
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            throw e;
        }
        createTempDir();
    }

    /**
     * Hook run after the last header is read and before the reader is closed; it does nothing
     * here.
     */
    protected void onEntriesLoaded(CountingInputStream reader) throws IOException {
    }

    /**
     * Resets the totals and the index, then reads each header in file order, and writeTo later
     * follows that order. A later entry with the same path replaces the earlier one but keeps its
     * place in the LinkedHashMap.
     */
    private void loadEntries() throws IOException {
        totalCompressedSize = 0;
        totalSize = 0;
        randomAccessFile = new RandomAccessFile(file, "r");
        entries = new LinkedHashMap<String, EntryNode>();
        EntryNode entry = null;
        CountingInputStream reader = createEntryReader(randomAccessFile);
        long fileLength = randomAccessFile.length();
        while ((entry = reader.getNextEntry()) != null) {
            entries.put(entry.getPath(), entry);
            totalSize += entry.getSize();
            totalCompressedSize += entry.getCompressedSize();
            if (listener != null) {
                // Percent of uncompressed bytes so far over the file length: 5000 bytes read from
                // a 20000-byte file gives 25.
                listener.progress((int) (totalSize * 100 / fileLength), "Loading: " + entry.getPath());
            }
        }
        onEntriesLoaded(reader);
        reader.close();
        // entryMap is cleared so getEntryMap builds the tree again from the new entries.
        entryMap = null;
        getEntryMap();
    }

    /**
     * The root of the folder tree is a plain node.
     */
    @Override
    protected EntryNode createRootEntry(String path) {
        EntryNode root = new EntryNode();
        root.setPath(path);
        return root;
    }

    /**
     * Subclass stream over one entry's stored data, used by writeTo for ARCHIVE and COPY entries
     * and by openStream.
     */
    abstract protected CountingInputStream openEntryData(EntryNode entry) throws IOException;

    /**
     * Subclass reader whose getNextEntry returns each entry in turn over raf; loadEntries closes
     * it when done.
     */
    abstract protected CountingInputStream createEntryReader(RandomAccessFile raf) throws IOException;

    /**
     * Subclass writer that writeTo drives with beginEntry, write and endEntry for each entry, then
     * close at the end.
     */
    abstract protected CountingOutputStream createEntryWriter(OutputStream os) throws IOException;

    @Override
    public String toString() {
        if (filter != null) {
            return filter.getSourceFile().getAbsolutePath();
        }
        return file.getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        if (filter != null) {
            return filter.getSourceFile().getName();
        }
        return file.getName();
    }

    @Override
    public File getFile() {
        if (filter != null) {
            return filter.getSourceFile();
        }
        return file;
    }

    /**
     * For a filtered archive the compressed size is the source file's length on disk. That length
     * no longer fits once changes are pending, so -1 is returned then, and also when the source
     * file is gone.
     */
    @Override
    public long getTotalCompressedSize() {
        if (filter == null) {
            return totalCompressedSize;
        }
        if (modified) {
            return -1;
        }
        File file = filter.getSourceFile();
        if (file != null && file.exists()) {
            return file.length();
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        // open is cleared under the write lock, so only the first of repeated or concurrent calls
        // goes on.
        lock.writeLock().lock();
        try {
            if (!open) {
                return;
            }
            open = false;
        } finally {
            lock.writeLock().unlock();
        }

        if (!openStreams.isEmpty()) {
            // Iterates a copy, so the loop does not depend on the set staying unchanged while the
            // streams close.
            for (InputStream inputStream : new HashSet<InputStream>(openStreams)) {
                inputStream.close();
            }
        }
        lock.writeLock().lock();
        try {
            // Saves pending changes to the same path; with nothing modified, writeTo returns at
            // once.
            writeTo(file);
        } finally {
            // This is the only close of the handle when writeTo returned early or failed.
            randomAccessFile.close();
            lock.writeLock().unlock();
        }

        // The remaining temp files and the temp directory are removed after the save.
        synchronized (tempFiles) {
            for (File f : tempFiles) {
                f.delete();
            }
        }
        if (tempDir.exists()) {
            synchronized (tempDir) {
                deleteRecursive(tempDir);
            }
        }
    }

    /**
     * Seek and read run under the handle's lock, so two streams reading at once cannot move each
     * other's file pointer. Returns len once every byte is read, or -1 when the file ends first;
     * len is cast to int.
     */
    final long readAt(byte[] data, int off, long len, long pos) throws IOException {
        synchronized (randomAccessFile) {
            try {
                randomAccessFile.seek(pos);
                randomAccessFile.readFully(data, off, (int) len);
                return len;
            } catch (EOFException e) {
                return -1;
            }
        }
    }

    /**
     * Reads the headers of an archive stream over randomAccessFile one after another, so after
     * each header the file pointer is where the entry's data starts. close() leaves the file
     * open, since entry data is read from it later.
     */
    protected abstract class HeaderReader<E extends ArchiveEntry> extends CountingInputStream {
        private final ArchiveInputStream<E> in;

        public HeaderReader(ArchiveInputStream<E> in) {
            this.in = in;
        }

        /**
         * The entry of a header, or null for a header that is not listed.
         */
        protected abstract EntryNode toEntry(E header) throws IOException;

        @Override
        public EntryNode getNextEntry() throws IOException {
            // Headers that toEntry skips are passed over, so one call can consume several headers.
            for (E header; (header = in.getNextEntry()) != null;) {
                EntryNode entry = toEntry(header);
                if (entry != null) {
                    // The file pointer right after the header becomes the entry's data start,
                    // which EntryDataStream later reads from.
                    entry.setDataOffset(randomAccessFile.getFilePointer());
                    return entry;
                }
            }
            return null;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int count = in.read(b, off, len);
            addCount(count);
            return count;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Writes each entry to an archive stream under the header toHeader makes for it; close()
     * ends the archive and closes the stream.
     */
    protected abstract class HeaderWriter<E extends ArchiveEntry> extends CountingOutputStream {
        private final ArchiveOutputStream<E> archive;

        public HeaderWriter(ArchiveOutputStream<E> archive) {
            // The archive stream is both the counted target and a typed field for the entry calls.
            super(archive);
            this.archive = archive;
        }

        protected abstract E toHeader(EntryNode entry) throws IOException;

        @Override
        public void beginEntry(EntryNode e) throws IOException {
            archive.putArchiveEntry(toHeader(e));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writes straight to the archive and counts len, so the count is the bytes passed in,
            // not the bytes the archive stores.
            archive.write(b, off, len);
            addCount(len);
        }

        @Override
        public void endEntry() throws IOException {
            archive.closeArchiveEntry();
        }

        @Override
        public void close() throws IOException {
            // finish ends the archive before the stream is closed.
            archive.finish();
            archive.close();
        }
    }

    /**
     * An entry's bytes, read with readAt from the entry's data offset on.
     */
    protected class EntryDataStream extends CountingInputStream {
        private final EntryNode entry;

        public EntryDataStream(EntryNode entry) {
            this.entry = entry;
        }

        @Override
        public EntryNode getNextEntry() {
            return null;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Bytes left are the entry size minus bytes read so far. With size 10000 and one
            // 8192-byte read done, 1808 are left: the next call reads 1808 bytes from dataOffset +
            // 8192, and the call after that returns -1.
            long remaining = entry.getSize() - getCount();
            if (remaining <= 0) {
                return -1;
            }
            int count = (int) Math.min(len, remaining);
            // A short file is an error here, not an end of stream, because the entry claims more
            // bytes.
            if (readAt(b, off, count, entry.getDataOffset() + getCount()) == -1) {
                throw new EOFException("Unexpected end of " + entry.getPath());
            }
            addCount(count);
            return count;
        }
    }

    /**
     * Copies f into os up to its end through buffer; only the input is closed, and os stays open
     * for the next entry.
     */
    private static void copyFile(File f, OutputStream os, byte[] buffer) throws IOException {
        InputStream is = new FileInputStream(f);
        try {
            for (int count; (count = is.read(buffer)) != -1;) {
                os.write(buffer, 0, count);
            }
        } finally {
            is.close();
        }
    }

    /**
     * Hook run with the writer before the first entry is written; it does nothing here.
     */
    protected void onWriteStart(CountingOutputStream cos) throws IOException {
    }

    @Override
    protected void writeTo(File toFile) throws IOException {
        // file is the decoded copy when filtered, so close, which passes file, never counts as a
        // change of path.
        boolean pathChanged = !file.equals(toFile);
        if (!modified && !pathChanged) {
            return;
        }

        File tempFile = createTempFile(file);
        // With a filter, the entries are compressed again on their way into the temp file.
        OutputStream out = filter != null ? filter.createOutput(tempFile) : new FileOutputStream(tempFile);
        CountingOutputStream cos = createEntryWriter(out);
        int totalItems = entries.size(), progress = 0;
        byte[] buffer = new byte[8192];
        try {
            onWriteStart(cos);
            for (EntryNode entry : entries.values()) {
                try {
                    // beginEntry and endEntry bracket every entry, and endEntry runs even when copying
                    // the data failed.
                    cos.beginEntry(entry);
                    // ARCHIVE and COPY entries keep their data in the current file, so it is
                    // copied from there before that file is closed.
                    if (entry.getKind() == EntryKind.ARCHIVE || entry.getKind() == EntryKind.COPY) {
                        InputStream is = openEntryData(entry);
                        try {
                            for (int count; (count = is.read(buffer, 0, buffer.length)) >= 0;) {
                                cos.write(buffer, 0, count);
                            }
                        } finally {
                            is.close();
                        }
                    } else if (entry.getKind() == EntryKind.NEW_FILE) {
                        // Copy from the existing file, or from the stream of an entry pasted from
                        // another archive
                        if (entry.getFile() != null) {
                            copyFile(entry.getFile(), cos, buffer);
                        } else if (entry.getStream() != null) {
                            InputStream is = entry.getStream();
                            try {
                                for (int count; (count = is.read(buffer)) != -1;) {
                                    cos.write(buffer, 0, count);
                                }
                            } finally {
                                is.close();
                            }
                        }
                    } else if (entry.getKind() == EntryKind.NEW) {
                        if (entry.getBuffer() != null) {
                            // Only the first size() bytes of the buffer's array belong to the
                            // entry.
                            cos.write(entry.getBuffer().toByteArray(), 0, entry.getBuffer().size());
                        } else if (entry.getFile() != null) {
                            copyFile(entry.getFile(), cos, buffer);
                            // Dropped from tempFiles once copied, so close does not delete it a
                            // second time.
                            entry.getFile().delete();
                            tempFiles.remove(entry.getFile());
                        }
                    } else {
                        throw new IOException("Unrecognized type:" + entry.getKind());
                    }

                } catch (IOException e) {
                    // The save stops here, so no archive missing this entry replaces the file.
                    e.printStackTrace();
                    throw e;
                } finally {
                    cos.endEntry();
                }
                if (listener != null) {
                    // With 3 of 4 entries done, this reports 75.
                    listener.progress(100 * ++progress / totalItems, ((entry.getKind() == EntryKind.ARCHIVE) ? "Preserving:" : "Updating: ") + entry.getPath());
                }
            }
            if (filter != null && listener != null) {
                listener.progress(-1, "Filtering(gzip, bzip2, lzma), it might take a while if the archive is huge.");
            }
            cos.close();
        } catch (IOException e) {
            // The file is left as it was, and the partial temp file goes.
            try {
                // out is closed directly because cos.close may not have run; this releases the
                // temp file so it can be deleted.
                out.close();
            } catch (IOException closeError) {
                // A second failure while closing is attached to the first, and the caller sees the
                // first.
                e.addSuppressed(closeError);
            }
            deleteTempFile(tempFile);
            throw e;
        }
        // The read handle is closed before the file is deleted or replaced; the later loadEntries
        // opens a new one.
        randomAccessFile.close();
        modified = false;
        if (filter != null) {
            // The decoded copy is dropped, and the save goes over the compressed source instead.
            file.delete();
            file = filter.getSourceFile();
        }
        if (pathChanged) {
            file = toFile;
        } else {
            // The old file is deleted first, since renameTo may fail when the target exists.
            file.delete();
        }
        boolean success = tempFile.renameTo(file);
        if (!success) {
            // The window may offer another name; without a listener, no second try is made.
            File newFile = listener != null ? listener.getWindow().overwriteFailed(file.getName()) : null;
            if (newFile != null) {
                success = tempFile.renameTo(newFile);
                if (success) {
                    file = newFile;
                }
            }
            if (!success) {
                // Can't replace file, just keep the new archive there.
                newFile = new File(file + ".bak");
                if (!tempFile.renameTo(newFile)) {
                    newFile = tempFile;
                }
                // The exception carries the path where the new archive was left: the .bak file, or
                // the temp file itself.
                throw new FileReplaceException(newFile.toString());
            }
        }
        // Skipped during close, which clears open first. Otherwise a filtered archive is decoded
        // again and file points back to the decoded copy before reloading.
        if (open) {
            if (filter != null) {
                // Decodes the newly saved compressed file; on a new path, the filter's source is
                // then moved to it.
                filter.decompress(this, file);
                if (pathChanged) {
                    filter.setSourceFile(file);
                }
                file = filter.getDecodedFile();
            }
            // Reload and reindex everything
            loadEntries();
        }
    }

    @Override
    protected EntryNode findEntry(String path) throws IOException {
        // A null path is an error and an empty path finds nothing. A missing path without a
        // trailing slash is tried again as a directory, so "a/b" then "a/b/"; a missing "a/b/" is
        // not tried again.
        if (path == null) {
            throw new NullPointerException("path");
        } else if (path.length() == 0) {
            return null;
        }
        EntryNode entry = null;
        if ((entry = entries.get(path)) == null) {
            // Directories are stored with a trailing slash.
            if (path.charAt(path.length() - 1) != '/') {
                entry = entries.get(path + "/");
            } else {
                return null;
            }
        }
        return entry;
    }

    @Override
    public InputStream openStream(EntryNode entry) throws IOException {
        InputStream inputStream = null;
        // NEW data comes from its buffer or temp file, NEW_FILE data from the external file, and
        // any other kind from the archive itself.
        if (entry.getKind() == EntryKind.NEW) {
            if (entry.getBuffer() != null) {
                inputStream = new ByteArrayInputStream(entry.getBuffer().toByteArray(), 0, entry.getBuffer().size());
            } else if (entry.getFile() != null) {
                inputStream = new FileInputStream(entry.getFile());
            } else {
                throw new IOException("update entry data is missing");
            }
        } else if (entry.getKind() == EntryKind.NEW_FILE) {
            inputStream = new FileInputStream(entry.getFile());
        } else {
            inputStream = openEntryData(entry);
        }
        openStreams.add(inputStream);
        return inputStream;
    }

    @Override
    protected EntryNode createEntryAt(String path, EntryKind kind, long time, EnumSet<UpdateOption> option) throws IOException {
        // Checked before the lock is taken. An existing path is cloned under the new kind;
        // otherwise the parent folders are checked before a new entry is made.
        // EntryOutputStream.close adds the entry later.
        checkWritable();
        lock.readLock().lock();
        try {
            checkOpen();
            EntryNode entry = findEntry(path);
            if (entry != null) {
                entry = cloneEntry(entry, kind);
            } else {
                checkParents(path);
                entry = createEntry(path, kind);
            }
            entry.setModifiedTime(time);
            return entry;
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    protected OutputStream wrapOutputStream(EntryNode entry, OutputStream os) throws IOException {
        // Wraps the caller's stream so that close fills in the entry's size and data.
        return new EntryOutputStream(entry, os);
    }

    /**
     * Counts bytes so close can set the entry size. On close an in-memory buffer becomes the entry
     * buffer, and the entry is added unless it is NEW_FILE.
     */
    protected class EntryOutputStream extends OutputStream {
        private EntryNode entry;
        private OutputStream out;
        private long bytesWritten;

        EntryOutputStream(EntryNode entry, OutputStream out) throws IOException {
            if (entry == null) {
                throw new NullPointerException("Entry is null");
            }
            this.entry = entry;
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            // A single byte goes through the array write, so the checks and the counting stay in
            // one place.
            byte[] buffer = new byte[1];
            buffer[0] = (byte) b;
            write(buffer, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // NEW_FILE entries can still be written after the archive is closed; every other kind
            // needs it open.
            if (entry.getKind() != EntryKind.NEW_FILE) {
                checkOpen();
            }
            // Rejects ranges outside the array, such as offset 6 with length 5 on a 10-byte array.
            // Subtracting, not adding offset and length, avoids int overflow.
            if ((offset < 0) || (length < 0) || (offset > buffer.length - length)) {
                throw new IndexOutOfBoundsException();
            } else if (length == 0) {
                return;
            }
            out.write(buffer, offset, length);
            bytesWritten += length;
        }

        @Override
        public void close() throws IOException {
            // The size is the count kept here, so a stream closed with nothing written gives 0.
            entry.setSize(bytesWritten);
            if (out instanceof ExposedByteArrayStream) {
                entry.setBuffer((ExposedByteArrayStream) out);
            }
            out.close();
            if (entry.getKind() != EntryKind.NEW_FILE) {
                addEntry(entry);
            }
        }
    }
}
