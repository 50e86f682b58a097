package com.tordebex.cpio;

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
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;

/**
 * A cpio archive, plain or inside gzip or bzip2 (.cpio.gz, .cpgz, .cpio.bz2). The "new ASCII"
 * (newc) and "odc" formats are read; a save always writes newc.
 */
public class CpioArchive extends UpdatableArchive {

    public static AbstractArchive open(File file) throws IOException {
        return new CpioArchive(file);
    }

    private CpioArchive(File file) throws IOException {
        super(file, false);
    }

    /**
     * An entry and, when it was read from the archive, its header. The header's mode, owner,
     * inode, link count and devices are written back, so symbolic links (whose data is the target)
     * and hard links (same inode) stay links.
     */
    static class CpioEntry extends EntryNode {
        final CpioArchiveEntry header;

        CpioEntry(String path, EntryKind kind) {
            super(path, kind);
            header = null;
        }

        /**
         * A folder's path is given the trailing '/' that cpio names do not have.
         */
        CpioEntry(CpioArchiveEntry header) {
            this.header = header;
            path = header.isDirectory() ? header.getName() + "/" : header.getName();
            size = header.getSize();
            compressedSize = size;
            modifiedTime = header.getTime() * 1000;
        }

        CpioEntry(CpioEntry source, EntryKind kind) {
            super(source, kind);
            header = source.header;
        }
    }

    @Override
    protected int getEntryFlags() {
        return 0;
    }

    @Override
    protected CountingInputStream createEntryReader(RandomAccessFile raf) throws IOException {
        return new HeaderReader<CpioArchiveEntry>(new CpioArchiveInputStream(Channels.newInputStream(raf.getChannel()),
                StandardCharsets.UTF_8.name())) {
            @Override
            protected EntryNode toEntry(CpioArchiveEntry header) {
                return new CpioEntry(header);
            }
        };
    }

    @Override
    protected CountingInputStream openEntryData(EntryNode entry) {
        return new EntryDataStream(entry);
    }

    /**
     * Writes newc. A new entry is a file of mode 0644 or a folder of mode 0755, and the writer
     * numbers its inode.
     */
    @Override
    protected CountingOutputStream createEntryWriter(OutputStream os) throws IOException {
        final CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(os, CpioConstants.FORMAT_NEW,
                CpioConstants.BLOCK_SIZE, StandardCharsets.UTF_8.name());
        return new HeaderWriter<CpioArchiveEntry>(cpio) {
            @Override
            protected CpioArchiveEntry toHeader(EntryNode e) {
                CpioArchiveEntry old = ((CpioEntry) e).header;
                String name = e.isDirectory() ? e.getPath().substring(0, e.getPath().length() - 1) : e.getPath();
                CpioArchiveEntry header = new CpioArchiveEntry(CpioConstants.FORMAT_NEW, name, e.getSize());
                if (old == null) {
                    header.setMode(e.isDirectory() ? CpioConstants.C_ISDIR | 0755 : CpioConstants.C_ISREG | 0644);
                    header.setNumberOfLinks(e.isDirectory() ? 2 : 1);
                }
                else {
                    header.setMode(old.getMode());
                    header.setUID(old.getUID());
                    header.setGID(old.getGID());
                    header.setNumberOfLinks(old.getNumberOfLinks());
                    header.setInode(old.getInode());
                    if ((old.getFormat() & CpioConstants.FORMAT_OLD_MASK) != 0) {
                        // Old formats keep each device in one number, major in bits 8 and up.
                        header.setDeviceMaj(old.getDevice() >> 8);
                        header.setDeviceMin(old.getDevice() & 0xff);
                        header.setRemoteDeviceMaj(old.getRemoteDevice() >> 8);
                        header.setRemoteDeviceMin(old.getRemoteDevice() & 0xff);
                    }
                    else {
                        header.setDeviceMaj(old.getDeviceMaj());
                        header.setDeviceMin(old.getDeviceMin());
                        header.setRemoteDeviceMaj(old.getRemoteDeviceMaj());
                        header.setRemoteDeviceMin(old.getRemoteDeviceMin());
                    }
                }
                // A folder made by createDirectory has no time yet (-1), so it gets the current one.
                long time = e.getModifiedTime();
                header.setTime((time != -1 ? time : System.currentTimeMillis()) / 1000);
                return header;
            }
        };
    }

    @Override
    protected EntryNode createEntry(String path, EntryKind kind) {
        return new CpioEntry(path, kind);
    }

    @Override
    protected EntryNode cloneEntry(EntryNode entry, EntryKind kind) {
        return new CpioEntry((CpioEntry) entry, kind);
    }
}
