package com.tordebex.ar;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.CountingInputStream;
import com.tordebex.archive2.CountingOutputStream;
import com.tordebex.archive2.EntryKind;
import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.UpdatableArchive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.ar.ArArchiveEntry;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;

/**
 * An ar archive, plain or inside gzip or bzip2 (.ar.gz, .ar.bz2), read and written as GNU ar
 * writes it. The symbol table of a library is not listed and so is dropped on save, since the
 * offsets in it no longer hold once members change; "ranlib" makes a new one.
 */
public class ArArchive extends UpdatableArchive {

    public static AbstractArchive open(File file) throws IOException {
        return new ArArchive(file);
    }

    private ArArchive(File file) throws IOException {
        super(file, false);
    }

    /**
     * A member and, when it was read from the archive, its header, whose mode and owner are
     * written back.
     */
    static class ArEntry extends EntryNode {
        final ArArchiveEntry header;

        ArEntry(String path, EntryKind kind) {
            super(path, kind);
            header = null;
        }

        ArEntry(ArArchiveEntry header) {
            this.header = header;
            path = header.getName();
            size = header.getLength();
            compressedSize = size;
            modifiedTime = header.getLastModified() * 1000;
        }

        ArEntry(ArEntry source, EntryKind kind) {
            super(source, kind);
            header = source.header;
        }
    }

    @Override
    protected int getEntryFlags() {
        return 0;
    }

    /**
     * The "//" long-name table is taken in by the ar stream itself.
     */
    @Override
    protected CountingInputStream createEntryReader(RandomAccessFile raf) throws IOException {
        return new HeaderReader<ArArchiveEntry>(new ArArchiveInputStream(Channels.newInputStream(raf.getChannel()))) {
            /**
             * The ar stream names the symbol table "/" as "" and the 64-bit one "/SYM64/" as
             * "/SYM64"; both are skipped.
             */
            @Override
            protected EntryNode toEntry(ArArchiveEntry header) {
                String name = header.getName();
                return name.isEmpty() || name.equals("/SYM64") ? null : new ArEntry(header);
            }
        };
    }

    @Override
    protected CountingInputStream openEntryData(EntryNode entry) {
        return new EntryDataStream(entry);
    }

    @Override
    protected CountingOutputStream createEntryWriter(OutputStream os) throws IOException {
        return new EntryWriter(os);
    }

    /**
     * Writes members as GNU ar does: a name of up to 15 bytes is stored as "name/", and a longer
     * one, or one with a '/' in it, as "/offset" into a "//" table that comes first. Folders have
     * no member in ar and are left out. A new member gets mode 0644 and owner 0.
     */
    private class EntryWriter extends CountingOutputStream {
        /**
         * Offset of each long name in the "//" table, by entry path.
         */
        private final Map<String, Integer> longNames = new HashMap<String, Integer>();
        /**
         * False while the current entry is a folder, which is not written.
         */
        private boolean member;
        private long size;

        EntryWriter(OutputStream os) throws IOException {
            super(os);
            out.write("!<arch>\n".getBytes(StandardCharsets.US_ASCII));
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            for (EntryNode e : entries.values()) {
                byte[] name = e.getPath().getBytes(StandardCharsets.UTF_8);
                if (!e.isDirectory() && (name.length > 15 || e.getPath().indexOf('/') != -1)) {
                    longNames.put(e.getPath(), table.size());
                    table.write(name);
                    table.write('/');
                    table.write('\n');
                }
            }
            if (table.size() > 0) {
                // GNU ar leaves the table's time, owner and mode blank.
                writeHeader("//", String.format("%-12s%-6s%-6s%-8s%-10d", "", "", "", "", table.size()));
                table.writeTo(out);
                if (table.size() % 2 != 0) {
                    out.write('\n');
                }
            }
        }

        /**
         * Writes the 60-byte header: the name in 16 bytes, the other fields, and "`\n".
         */
        private void writeHeader(String name, String fields) throws IOException {
            byte[] header = new byte[16];
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(nameBytes, 0, header, 0, nameBytes.length);
            for (int i = nameBytes.length; i < header.length; i++) {
                header[i] = ' ';
            }
            out.write(header);
            out.write((fields + "`\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void beginEntry(EntryNode e) throws IOException {
            member = !e.isDirectory();
            if (!member) {
                return;
            }
            ArArchiveEntry old = ((ArEntry) e).header;
            size = e.getSize();
            Integer offset = longNames.get(e.getPath());
            // A member without a time (-1) gets the current one.
            long time = (e.getModifiedTime() != -1 ? e.getModifiedTime() : System.currentTimeMillis()) / 1000;
            writeHeader(offset != null ? "/" + offset : e.getPath() + "/", String.format("%-12d%-6d%-6d%-8o%-10d",
                    time, old != null ? old.getUserId() : 0, old != null ? old.getGroupId() : 0,
                    old != null ? old.getMode() : 0100644, size));
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            addCount(len);
        }

        /**
         * Pads the member's data to an even length.
         */
        @Override
        public void endEntry() throws IOException {
            if (member && size % 2 != 0) {
                out.write('\n');
            }
        }
    }

    @Override
    protected EntryNode createEntry(String path, EntryKind kind) {
        return new ArEntry(path, kind);
    }

    @Override
    protected EntryNode cloneEntry(EntryNode entry, EntryKind kind) {
        return new ArEntry((ArEntry) entry, kind);
    }
}
