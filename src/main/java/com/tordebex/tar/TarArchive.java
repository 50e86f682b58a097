package com.tordebex.tar;

import com.tordebex.ZipWindow;
import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.CountingInputStream;
import com.tordebex.archive2.CountingOutputStream;
import com.tordebex.archive2.EntryKind;
import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.UpdatableArchive;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * A ustar tar archive, plain or inside gzip, bzip2 or lzma (.tgz, .tbz, .tlz and so on). GNU
 * long names and PAX headers are read; long names are written the GNU way.
 */
public class TarArchive extends UpdatableArchive {

    public static AbstractArchive open(File file, ZipWindow window) throws IOException {
        return new TarArchive(file, false, window);
    }

    /**
     * A new, empty archive. The file must not exist yet.
     */
    public static AbstractArchive create(File file) throws IOException {
        return new TarArchive(file, true, null);
    }

    private TarArchive(File file, boolean create, ZipWindow window) throws IOException {
        super(file, create, window);
    }

    @Override
    protected int getEntryFlags() {
        return 0;
    }

    /**
     * Reads the headers one after another straight from the file, so after each header the file
     * pointer is where the entry's data starts.
     */
    @Override
    protected CountingInputStream createEntryReader(final RandomAccessFile raf) throws IOException {
        final TarArchiveInputStream tar = new TarArchiveInputStream(Channels.newInputStream(raf.getChannel()),
                StandardCharsets.UTF_8.name());
        return new CountingInputStream() {
            @Override
            public EntryNode openSource() throws IOException {
                TarArchiveEntry header = tar.getNextEntry();
                if (header == null) {
                    return null;
                }
                long dataOffset = raf.getFilePointer();
                // The entry's own header is the 512-byte record right before its data; its magic
                // and version fields are at 257..264. The positional read leaves the file pointer
                // alone.
                byte[] magic = new byte[8];
                raf.getChannel().read(ByteBuffer.wrap(magic), dataOffset - 512 + 257);
                TarEntry entry = new TarEntry(header, new String(magic, StandardCharsets.ISO_8859_1));
                entry.setDataOffset(dataOffset);
                return entry;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int count = tar.read(b, off, len);
                addCount(count);
                return count;
            }

            /**
             * Leaves the file open; closing the tar stream would close the channel and so the file,
             * which stays in use for reading entry data.
             */
            @Override
            public void close() {
            }
        };
    }

    @Override
    protected CountingInputStream openEntryData(EntryNode entry) {
        return new EntryDataStream(entry);
    }

    /**
     * Writes each entry with the header fields of its TarEntry. Names and link names of 100 bytes
     * or more get a GNU long-name record, and numbers too big for the octal fields are stored in
     * binary, as GNU tar does.
     */
    @Override
    protected CountingOutputStream createEntryWriter(OutputStream os) throws IOException {
        final TarArchiveOutputStream tar = new TarArchiveOutputStream(os, StandardCharsets.UTF_8.name());
        tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
        tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_STAR);
        return new CountingOutputStream(tar) {
            @Override
            public void beginEntry(EntryNode e) throws IOException {
                TarEntry entry = (TarEntry) e;
                TarArchiveEntry header = new TarArchiveEntry(entry.getPath(), entry.getLinkFlag());
                header.setMode(entry.getMode());
                header.setUserId(entry.getUid());
                header.setGroupId(entry.getGid());
                header.setUserName(entry.getUserName());
                header.setGroupName(entry.getGroupName());
                header.setLinkName(entry.getLinkName());
                header.setDevMajor(entry.getDevMajor());
                header.setDevMinor(entry.getDevMinor());
                header.setSize(entry.getSize());
                // A folder made by createDirectory has no time yet (-1), so it gets the current one.
                long time = entry.getModifiedTime();
                header.setModTime(time != -1 ? time : System.currentTimeMillis());
                tar.putArchiveEntry(header);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                tar.write(b, off, len);
                addCount(len);
            }

            @Override
            public void finish() throws IOException {
                tar.closeArchiveEntry();
            }

            /**
             * Writes the end-of-archive records and closes the stream.
             */
            @Override
            public void close() throws IOException {
                tar.finish();
                tar.close();
            }
        };
    }

    @Override
    protected EntryNode createEntry(String path, EntryKind kind) {
        return new TarEntry(path, kind);
    }

    @Override
    protected EntryNode cloneEntry(EntryNode entry, EntryKind kind) {
        return new TarEntry((TarEntry) entry, kind);
    }
}
