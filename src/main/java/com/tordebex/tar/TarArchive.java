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
import java.util.Arrays;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.archivers.tar.TarUtils;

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

    @Override
    protected CountingInputStream createEntryReader(final RandomAccessFile raf) throws IOException {
        // An empty file, or one that starts with the all-zero end record, is an empty archive; any
        // other file must start with a tar header whose checksum fits.
        byte[] first = new byte[TarConstants.DEFAULT_RCDSIZE];
        int length = raf.getChannel().read(ByteBuffer.wrap(first), 0);
        boolean valid;
        try {
            valid = length <= 0 || Arrays.equals(first, new byte[TarConstants.DEFAULT_RCDSIZE]) || TarUtils.verifyCheckSum(first);
        } catch (IllegalArgumentException e) {
            valid = false;
        }
        if (!valid) {
            throw new IOException("TAR header not found");
        }
        return new HeaderReader<TarArchiveEntry>(new TarArchiveInputStream(Channels.newInputStream(raf.getChannel()),
                StandardCharsets.UTF_8.name())) {
            @Override
            protected EntryNode toEntry(TarArchiveEntry header) throws IOException {
                // The entry's own header is the 512-byte record right before its data; its magic
                // and version fields are at 257..264. The positional read leaves the file pointer
                // alone.
                byte[] magic = new byte[8];
                raf.getChannel().read(ByteBuffer.wrap(magic), raf.getFilePointer() - TarConstants.DEFAULT_RCDSIZE + TarConstants.MAGIC_OFFSET);
                return new TarEntry(header, new String(magic, StandardCharsets.ISO_8859_1));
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
        return new HeaderWriter<TarArchiveEntry>(tar) {
            @Override
            protected TarArchiveEntry toHeader(EntryNode e) {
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
                return header;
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
