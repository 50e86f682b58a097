package com.tordebex.format;

import com.tordebex.archive2.EntryKind;
import com.tordebex.archive2.EntryNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.ZipException;

/**
 * An entry of a ZIP file. An entry read from the file keeps the header fields that ZipArchive
 * does not use (version made by, attributes, extra fields, comment) and writes them back.
 */
public class ZipFileEntry extends EntryNode {

    private static final byte[] EMPTY = new byte[0];
    private static final int ZIP64_EXTRA_ID = 0x0001;
    private static final int NTFS_EXTRA_ID = 0x000a;

    /**
     * General purpose bit flags.
     */
    int flags;
    /**
     * Deflater level used when the data is written.
     */
    int compressionLevel = Deflater.DEFAULT_COMPRESSION;
    /**
     * Offset of the local header in the file, -1 while the entry has none.
     */
    long localHeaderOffset = -1;
    /**
     * Fields of the AES extra field (0x9901) of an entry with compression method 99: the key
     * size, the vendor version (1 = AE-1, 2 = AE-2) and the actual compression method.
     */
    AesCipher.AesStrength aesStrength;
    int aesVersion;
    int aesCompression;

    private long crc;
    /**
     * -1 for an entry not read from a file, which is written with its version needed.
     */
    private int versionMadeBy = -1;
    private int versionNeeded;
    private int internalAttributes;
    private long externalAttributes;
    /**
     * The DOS time read from the central header, -1 for a new entry.
     */
    private long dosTime = -1;
    /**
     * The name bytes read from the file, written back while the path is unchanged.
     */
    private byte[] rawName;
    /**
     * The extra fields of the central header without the ZIP64 field, which is recomputed.
     */
    private byte[] extra = EMPTY;
    private byte[] comment = EMPTY;
    /**
     * Where the central header starts in ZipArchive.centralDir, -1 for an entry not read from it.
     */
    private int centralOffset = -1;

    public ZipFileEntry(String path, EntryKind kind) {
        super(path, kind);
    }

    /**
     * An entry with only a path and a compression method; sizes and time are unknown (-1). The
     * root of the tree is one, with method -1.
     */
    public ZipFileEntry(String path, int method) {
        setPath(path);
        setCompressionMethod(method);
    }

    /**
     * Copies the header fields of source. A NEW or NEW_FILE copy has its data written again with
     * the sizes in the local header, so it loses the data descriptor flag.
     */
    public ZipFileEntry(ZipFileEntry source, EntryKind kind) {
        super(source, kind);
        flags = source.flags;
        if (kind == EntryKind.NEW || kind == EntryKind.NEW_FILE) {
            flags &= ~ZipFormat.FLAG_DATA_DESCRIPTOR;
        }
        compressionLevel = source.compressionLevel;
        localHeaderOffset = source.localHeaderOffset;
        aesStrength = source.aesStrength;
        aesVersion = source.aesVersion;
        aesCompression = source.aesCompression;
        crc = source.crc;
        versionMadeBy = source.versionMadeBy;
        versionNeeded = source.versionNeeded;
        internalAttributes = source.internalAttributes;
        externalAttributes = source.externalAttributes;
        dosTime = source.dosTime;
        rawName = source.rawName;
        extra = source.extra;
        comment = source.comment;
        centralOffset = source.centralOffset;
    }

    /**
     * Reads the central header at offset in zip.centralDir. Values stored in the ZIP64 field take
     * the place of the 0xFFFFFFFF markers, and the AES field gives the AES details.
     */
    static ZipFileEntry fromCentralDirectory(ZipArchive zip, int offset) {
        byte[] cen = zip.centralDir;
        int nameLength = ZipFormat.cenNameLength(cen, offset);
        int extraLength = ZipFormat.cenExtraLength(cen, offset);
        int commentLength = ZipFormat.cenCommentLength(cen, offset);
        byte[] name = Arrays.copyOfRange(cen, offset + ZipFormat.CENTRAL_HEADER_SIZE, offset + ZipFormat.CENTRAL_HEADER_SIZE + nameLength);

        ZipFileEntry e = new ZipFileEntry(zip.decodeName(name), ZipFormat.cenMethod(cen, offset));
        e.rawName = name;
        e.centralOffset = offset;
        e.versionMadeBy = ZipFormat.cenVersionMadeBy(cen, offset);
        e.versionNeeded = ZipFormat.cenVersionNeeded(cen, offset);
        e.flags = ZipFormat.cenFlag(cen, offset);
        e.dosTime = ZipFormat.cenTime(cen, offset);
        e.modifiedTime = TimeUtil.dosTimeToMillis(e.dosTime);
        e.crc = ZipFormat.cenCrc(cen, offset);
        e.compressedSize = ZipFormat.cenCompressedSize(cen, offset);
        e.size = ZipFormat.cenSize(cen, offset);
        e.internalAttributes = ZipFormat.cenAttributes(cen, offset);
        e.externalAttributes = ZipFormat.cenExternalAttributes(cen, offset);
        e.localHeaderOffset = ZipFormat.cenLocOffset(cen, offset);

        int extraStart = offset + ZipFormat.CENTRAL_HEADER_SIZE + nameLength;
        e.readExtra(cen, extraStart, extraStart + extraLength);
        e.comment = Arrays.copyOfRange(cen, extraStart + extraLength,
                extraStart + extraLength + commentLength);
        return e;
    }

    /**
     * Takes the ZIP64 and AES values from the extra fields in b[start..end) and keeps all fields
     * but the ZIP64 one, and any trailing bytes that form no whole field.
     */
    private void readExtra(byte[] b, int start, int end) {
        ByteArrayOutputStream kept = new ByteArrayOutputStream();
        int pos = start;
        while (pos + 4 <= end) {
            int tag = ZipFormat.readU16At(b, pos);
            int data = pos + 4;
            int next = data + ZipFormat.readU16At(b, pos + 2);
            if (next > end) {
                break;
            }
            if (tag == ZIP64_EXTRA_ID) {
                // Only the values whose header fields hold the marker are present, in this order.
                if (size == ZipFormat.MAX_UNSIGNED_INT) {
                    size = ZipFormat.readU64(b, data);
                    data += 8;
                }
                if (compressedSize == ZipFormat.MAX_UNSIGNED_INT) {
                    compressedSize = ZipFormat.readU64(b, data);
                    data += 8;
                }
                if (localHeaderOffset == ZipFormat.MAX_UNSIGNED_INT) {
                    localHeaderOffset = ZipFormat.readU64(b, data);
                }
            }
            else {
                if (tag == ZipFormat.AES_EXTRA_ID) {
                    aesVersion = ZipFormat.readU16At(b, data);
                    aesStrength = strengthOf(ZipFormat.readU8(b, data + 4));
                    aesCompression = ZipFormat.readU16At(b, data + 5);
                }
                kept.write(b, pos, next - pos);
            }
            pos = next;
        }
        kept.write(b, pos, end - pos);
        extra = kept.toByteArray();
    }

    /**
     * The strength of code 1, 2 or 3 of the AES field; null for any other code.
     */
    private static AesCipher.AesStrength strengthOf(int code) {
        AesCipher.AesStrength[] all = AesCipher.AesStrength.values();
        return code >= 1 && code <= all.length ? all[code - 1] : null;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    /**
     * The AES details of an entry with compression method 99.
     */
    public AesInfo getAesInfo() {
        return new AesInfo(aesStrength);
    }

    /**
     * The AES key size of an entry, for messages.
     */
    public static class AesInfo {
        private final AesCipher.AesStrength strength;

        AesInfo(AesCipher.AesStrength strength) {
            this.strength = strength;
        }

        /**
         * 128, 192 or 256; 0 when the strength code of the entry is unknown.
         */
        public int getBits() {
            return strength == null ? 0 : strength.keyBits();
        }
    }

    // -- Writing headers --

    /**
     * Writes the local header and returns its length. With the data descriptor flag set (a COPY
     * entry, whose old descriptor ZipArchive copies after the data) the CRC and sizes are left 0.
     */
    int writeLocalHeader(ZipArchive zip, OutputStream out) throws IOException {
        byte[] name = encodedName(zip);
        boolean descriptor = (flags & ZipFormat.FLAG_DATA_DESCRIPTOR) != 0;
        boolean zip64 = size >= ZipFormat.MAX_UNSIGNED_INT || compressedSize >= ZipFormat.MAX_UNSIGNED_INT;
        long crc = descriptor ? 0 : this.crc;
        long size = descriptor ? 0 : this.size;
        long compressedSize = descriptor ? 0 : this.compressedSize;
        // The local ZIP64 field holds both sizes.
        byte[] extra = extraFields(zip64 ? new long[] {size, compressedSize} : new long[0]);

        StreamUtil.writeU32(out, ZipFormat.LOCAL_HEADER_SIG);
        StreamUtil.writeU16(out, versionNeeded(zip64));
        StreamUtil.writeU16(out, headerFlags());
        StreamUtil.writeU16(out, method());
        StreamUtil.writeU32(out, headerTime());
        StreamUtil.writeU32(out, crc);
        StreamUtil.writeU32(out, zip64 ? ZipFormat.MAX_UNSIGNED_INT : compressedSize);
        StreamUtil.writeU32(out, zip64 ? ZipFormat.MAX_UNSIGNED_INT : size);
        StreamUtil.writeU16(out, name.length);
        StreamUtil.writeU16(out, extra.length);
        StreamUtil.writeBytes(out, name);
        StreamUtil.writeBytes(out, extra);
        return ZipFormat.LOCAL_HEADER_SIZE + name.length + extra.length;
    }

    /**
     * Writes the central header and returns its length.
     */
    int writeCentralHeader(ZipArchive zip, OutputStream out) throws IOException {
        byte[] name = encodedName(zip);
        // Each value too large for its 4-byte field goes to the ZIP64 field, in this order.
        long[] values = {size, compressedSize, localHeaderOffset};
        int count = 0;
        for (long v : values) {
            if (v >= ZipFormat.MAX_UNSIGNED_INT) {
                values[count++] = v;
            }
        }
        long[] zip64 = Arrays.copyOf(values, count);
        byte[] extra = extraFields(zip64);
        int needed = versionNeeded(zip64.length > 0);

        StreamUtil.writeU32(out, ZipFormat.CENTRAL_HEADER_SIG);
        StreamUtil.writeU16(out, versionMadeBy == -1 ? needed : versionMadeBy);
        StreamUtil.writeU16(out, needed);
        StreamUtil.writeU16(out, headerFlags());
        StreamUtil.writeU16(out, method());
        StreamUtil.writeU32(out, headerTime());
        StreamUtil.writeU32(out, crc);
        StreamUtil.writeU32(out, Math.min(compressedSize, ZipFormat.MAX_UNSIGNED_INT));
        StreamUtil.writeU32(out, Math.min(size, ZipFormat.MAX_UNSIGNED_INT));
        StreamUtil.writeU16(out, name.length);
        StreamUtil.writeU16(out, extra.length);
        StreamUtil.writeU16(out, comment.length);
        StreamUtil.writeU16(out, 0); // disk number start
        StreamUtil.writeU16(out, internalAttributes);
        StreamUtil.writeU32(out, externalAttributes);
        StreamUtil.writeU32(out, Math.min(localHeaderOffset, ZipFormat.MAX_UNSIGNED_INT));
        StreamUtil.writeBytes(out, name);
        StreamUtil.writeBytes(out, extra);
        StreamUtil.writeBytes(out, comment);
        return ZipFormat.CENTRAL_HEADER_SIZE + name.length + extra.length + comment.length;
    }

    /**
     * The name bytes read from the file while the path is unchanged, so names the encoding cannot
     * decode stay as they were; otherwise the path encoded by zip.
     */
    private byte[] encodedName(ZipArchive zip) {
        if (rawName != null && zip.decodeName(rawName).equals(path)) {
            return rawName;
        }
        return zip.encodeName(path);
    }

    /**
     * NEW and NEW_FILE entries get their data from ZipArchive's streams; ARCHIVE and COPY entries
     * keep the data of the file.
     */
    private boolean isRewritten() {
        return kind == EntryKind.NEW || kind == EntryKind.NEW_FILE;
    }

    /**
     * Rewritten data is encrypted exactly when the method is AES, whatever entry it replaces.
     */
    private int headerFlags() {
        if (!isRewritten()) {
            return flags;
        }
        return compressionMethod == ZipFormat.COMPRESSION_AES ? flags | ZipFormat.FLAG_ENCRYPTED
                : flags & ~ZipFormat.FLAG_ENCRYPTED;
    }

    /**
     * True while the modified time is the DOS time read from the file.
     */
    private boolean isTimeUnchanged() {
        return dosTime != -1 && modifiedTime == TimeUtil.dosTimeToMillis(dosTime);
    }

    /**
     * An entry without a time, such as a new folder, is written with the current time.
     */
    private long headerTime() {
        if (isTimeUnchanged()) {
            return dosTime;
        }
        return TimeUtil.millisToDosTime(modifiedTime == -1 ? System.currentTimeMillis() : modifiedTime);
    }

    /**
     * Entries never given a method, such as new directories, are stored.
     */
    private int method() {
        return compressionMethod == -1 ? ZipFormat.COMPRESSION_STORED : compressionMethod;
    }

    /**
     * Entries with the data of the file keep the version read; new data needs the version of
     * its method. ZIP64 fields need 4.5.
     */
    private int versionNeeded(boolean zip64) {
        int v = isRewritten() ? methodVersion(method()) : versionNeeded;
        return zip64 ? Math.max(v, 45) : v;
    }

    private int methodVersion(int method) {
        switch (method) {
            case ZipFormat.COMPRESSION_DEFLATED:
                return 20;
            case ZipFormat.COMPRESSION_BZIP2:
                return 46;
            case ZipFormat.COMPRESSION_LZMA:
                return 63;
            case ZipFormat.COMPRESSION_AES:
                return Math.max(51, methodVersion(aesCompression));
            default:
                return isDirectory() ? 20 : 10;
        }
    }

    /**
     * The extra fields to write: a ZIP64 field with the given values when there are any, the
     * fields kept from the file, and a new AES field for new AES data. Dropped from the kept
     * fields: the old AES field of new data, and the 0x5455 and NTFS times once the modified
     * time has changed, since readers prefer them to the DOS time.
     */
    private byte[] extraFields(long[] zip64) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (zip64.length > 0) {
            StreamUtil.writeU16(out, ZIP64_EXTRA_ID);
            StreamUtil.writeU16(out, 8 * zip64.length);
            for (long v : zip64) {
                StreamUtil.writeU64(out, v);
            }
        }
        boolean timeKept = isTimeUnchanged();
        int pos = 0;
        while (pos + 4 <= extra.length) {
            int tag = ZipFormat.readU16At(extra, pos);
            int next = pos + 4 + ZipFormat.readU16At(extra, pos + 2);
            if (next > extra.length) {
                break;
            }
            boolean stale = (tag == ZipFormat.AES_EXTRA_ID && isRewritten())
                    || (!timeKept && (tag == ZipFormat.EXTRA_TIMESTAMP_ID || tag == NTFS_EXTRA_ID));
            if (!stale) {
                out.write(extra, pos, next - pos);
            }
            pos = next;
        }
        out.write(extra, pos, extra.length - pos);
        if (isRewritten() && compressionMethod == ZipFormat.COMPRESSION_AES) {
            StreamUtil.writeU16(out, ZipFormat.AES_EXTRA_ID);
            StreamUtil.writeU16(out, 7);
            StreamUtil.writeU16(out, aesVersion);
            out.write('A');
            out.write('E');
            out.write(aesStrength.ordinal() + 1);
            StreamUtil.writeU16(out, aesCompression);
        }
        return out.toByteArray();
    }

    // -- Headers for display --

    private boolean isReadFromFile() {
        return kind == EntryKind.ARCHIVE && centralOffset != -1;
    }

    /**
     * The local header (fixed part, name and extra fields): read from the file for an entry
     * stored there, otherwise the header that would be written.
     */
    public byte[] readLocalHeader(ZipArchive zip) throws IOException {
        if (!isReadFromFile()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeLocalHeader(zip, out);
            return out.toByteArray();
        }
        byte[] header = new byte[ZipFormat.LOCAL_HEADER_SIZE];
        if (zip.readBytes(header, 0, header.length, zip.baseOffset + localHeaderOffset) != header.length) {
            throw new ZipException("loc: reading failed");
        }
        int rest = ZipFormat.locNameLength(header) + ZipFormat.locExtraLength(header);
        header = Arrays.copyOf(header, header.length + rest);
        if (zip.readBytes(header, ZipFormat.LOCAL_HEADER_SIZE, rest,
                zip.baseOffset + localHeaderOffset + ZipFormat.LOCAL_HEADER_SIZE) != rest) {
            throw new ZipException("loc: reading failed");
        }
        return header;
    }

    /**
     * The central header (fixed part, name, extra fields and comment): the bytes read from the
     * file for an entry stored there, otherwise the header that would be written.
     */
    public byte[] readCentralHeader(ZipArchive zip) throws IOException {
        if (!isReadFromFile()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeCentralHeader(zip, out);
            return out.toByteArray();
        }
        byte[] cen = zip.centralDir;
        int length = ZipFormat.CENTRAL_HEADER_SIZE + ZipFormat.cenNameLength(cen, centralOffset)
                + ZipFormat.cenExtraLength(cen, centralOffset) + ZipFormat.cenCommentLength(cen, centralOffset);
        return Arrays.copyOfRange(cen, centralOffset, centralOffset + length);
    }
}
