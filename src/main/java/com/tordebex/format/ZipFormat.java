/*
 * Describes the ZIP layout as constants: record signatures, fixed record sizes, field offsets,
 * method and flag codes, and extra field ids. It also has static readers that decode little-endian
 * unsigned values from a byte array. readU16At, readU32 and readU64 build on one another, and each
 * named field reader applies one offset to one of them. A caller reads a record's fixed part into
 * an array, then picks fields by name. Nothing is stored between calls.
 */
package com.tordebex.format;

public class ZipFormat {

	/**
	 * Method codes as returned by locMethod or cenMethod.
	 */
	public static final int COMPRESSION_STORED = 0; /* Store method */
	public static final int COMPRESSION_DEFLATED = 8; /* Deflate method */
	public static final int COMPRESSION_DEFLATED64 = 9; /* Deflate 64 method */
	public static final int COMPRESSION_BZIP2 = 12; /* Bzip2 method */
	public static final int COMPRESSION_LZMA = 14; /* LZMA */
	public static final int COMPRESSION_LZ77 = 19; /* LZ77 */
	public static final int COMPRESSION_AES = 99; /* AES */

	/* General Purpose Bit Flags. */
	public static final int FLAG_ENCRYPTED = 1;
	public static final int FLAG_OPTION_2 = 2; /* Option for DEFLATED */
	public static final int FLAG_OPTION_4 = 4; /* Option for DEFLATED */
	/**
	 * FLAG_OPTION_2 and FLAG_OPTION_4 together: 2 | 4 = 6.
	 */
	public static final int FLAG_OPTION_6 = 6;
	public static final int FLAG_DATA_DESCRIPTOR = 1 << 3; /* Bit 3: sizes are missing in the local header, data descriptor is used instead. */
	public static final int FLAG_UTF8 = 1 << 11; /* Bit 11: Language encoding flag (EFS). */

	/**
	 * Compared with recordSignature, locSignature or cenSignature, which read the first four bytes
	 * little-endian.
	 */
	static long LOCAL_HEADER_SIG = 0x4034B50L;
	static long DATA_DESCRIPTOR_SIG = 0x8074B50L;
	static long CENTRAL_HEADER_SIG = 0x2014B50L;
	static long END_OF_CENTRAL_SIG = 0x06054B50L;

	/**
	 * Fixed part only: the name starts at offset 30, and the extra field at 30 plus the name
	 * length.
	 */
	public static final int LOCAL_HEADER_SIZE = 30;
	/**
	 * Signature, CRC and two 4-byte sizes: 4 + 4 + 4 + 4 = 16.
	 */
	public static final int DATA_DESCRIPTOR_SIZE = 16;
	/**
	 * Fixed part only: the name follows at offset 46, then the extra field and the comment.
	 */
	public static final int CENTRAL_HEADER_SIZE = 46;
	/**
	 * The length field at offset 20 gives how many comment bytes follow from offset 22.
	 */
	public static final int END_OF_CENTRAL_SIZE = 22; /* Not including Comment */

	/* Offsets in the local file header. */
	public static final int LOC_VERSION = 4; /* Version */
	public static final int LOC_FLAG = 6; /* Flag */
	public static final int LOC_METHOD = 8; /* How to compress */
	/**
	 * readU32 takes four bytes from offset 10, so the time and the date after it come back as one
	 * value; CEN_TIME at 12 works the same way.
	 */
	public static final int LOC_TIME = 10; /* File modification time */
	public static final int LOC_CRC = 14; /* Checksum */
	public static final int LOC_COMPRESSED_SIZE = 18; /* Compressed size */
	public static final int LOC_UNCOMPRESSED_SIZE = 22; /* Size */
	/**
	 * The name length at 26 and the extra length at 28 are two bytes each, ending the fixed part
	 * at 30.
	 */
	public static final int LOC_NAME_LENGTH = 26; /* File name length */
	public static final int LOC_EXTRA_LENGTH = 28; /* Extra field length */

	/* Offsets in the data descriptor. */
	public static final int DESCRIPTOR_CRC = 4;
	/**
	 * Derived from DESCRIPTOR_CRC: 2 * 4 = 8 and 3 * 4 = 12. Changing DESCRIPTOR_CRC moves both.
	 */
	public static final int DESCRIPTOR_COMPRESSED_SIZE = 2 * DESCRIPTOR_CRC;
	public static final int DESCRIPTOR_UNCOMPRESSED_SIZE = 3 * DESCRIPTOR_CRC;

	/* Offsets in the central directory. */
	public static final int CEN_VERSION_MADE_BY = 4;
	public static final int CEN_VERSION_NEEDED = 6;
	public static final int CEN_FLAG = 8;
	public static final int CEN_METHOD = 10;
	public static final int CEN_TIME = 12;
	public static final int CEN_CRC = 16;
	public static final int CEN_COMPRESSED_SIZE = 20;
	public static final int CEN_UNCOMPRESSED_SIZE = 24;
	public static final int CEN_NAME_LENGTH = 28;
	public static final int CEN_EXTRA_LENGTH = 30;
	public static final int CEN_COMMENT_LENGTH = 32;
	public static final int CEN_DISK_START = 34;
	public static final int CEN_INTERNAL_ATTRIBUTES = 36;
	/**
	 * External attributes take four bytes from 38, and the local header offset runs from 42 to 46,
	 * the central header size.
	 */
	public static final int CEN_EXTERNAL_ATTRIBUTES = 38;
	public static final int CEN_LOCAL_HEADER_OFFSET = 42;

	/* Offsets in the end of directory. */
	public static final int END_DISK_ENTRIES = 8; /* Number of records on this archive */
	public static final int END_TOTAL_ENTRIES = 10; /* Number of records in total */
	public static final int END_DIRECTORY_SIZE = 12; /* The central directory size */
	public static final int END_DIRECTORY_OFFSET = 16; /* The central directory offset */
	/**
	 * 20 + 2 = 22, the end of the fixed record.
	 */
	public static final int END_COMMENT_LENGTH = 20; /* Comment length */

	// Zip64 support

	public static final long ZIP64_END_SIG = 0x06064B50L;
	/**
	 * Zip64 end record and locator signatures, compared like the others.
	 */
	public static final long ZIP64_LOCATOR_SIG = 0x07064B50L;
	/**
	 * Fixed part only; extensible data starts at ZIP64_END_EXTENSIBLE_DATA, which is also 56.
	 */
	public static final int ZIP64_END_SIZE = 56;

	/**
	 * Signature 4, disk 4, end offset 8 and disk count 4 make 20 bytes, matching the locator
	 * offsets below.
	 */
	public static final int ZIP64_LOCATOR_SIZE = 20;
	/**
	 * Signature, CRC and two 8-byte sizes: 4 + 4 + 8 + 8 = 24.
	 */
	public static final int ZIP64_DESCRIPTOR_SIZE = 24;

	/**
	 * Has the same value as EXTRA_ZIP64_ID below.
	 */
	public static final int ZIP64_EXTRA_ID = 1;

	// Limits of Zip64 format and corresponding non-Zip64 replacements
	public static final int MAX_UNSIGNED_SHORT = 0xffff;
	/**
	 * A 32-bit size or offset field holding 0xffffffff, or a 16-bit count holding 0xffff, means
	 * the real value is in the Zip64 records. These are also the largest values the plain fields
	 * can hold.
	 */
	public static final long MAX_UNSIGNED_INT = 0xffffffffL;

	// Layout of Zip64 end of central directory record
	public static final int ZIP64_END_RECORD_LENGTH = 4;
	/**
	 * The 8-byte record length at 4 ends at 12, where the two 2-byte version fields start.
	 */
	public static final int ZIP64_END_VERSION_MADE_BY = 12;

	public static final int ZIP64_END_VERSION_NEEDED = 14;
	public static final int ZIP64_END_DISK_NUMBER = 16;
	public static final int ZIP64_END_DIRECTORY_DISK = 20;

	/**
	 * The 8-byte counts and size sit at 24, 32 and 40, and the directory offset at 48 ends at 56.
	 */
	public static final int ZIP64_END_DISK_ENTRIES = 24;
	public static final int ZIP64_END_TOTAL_ENTRIES = 32;
	public static final int ZIP64_END_DIRECTORY_SIZE = 40;

	public static final int ZIP64_END_DIRECTORY_OFFSET = 48;
	public static final int ZIP64_END_EXTENSIBLE_DATA = 56;

	/**
	 * Also tied to DESCRIPTOR_CRC: 4, 8 and 4 * 4 = 16.
	 */
	public static final int ZIP64_DESCRIPTOR_CRC = DESCRIPTOR_CRC;
	public static final int ZIP64_DESCRIPTOR_COMPRESSED_SIZE = 2 * DESCRIPTOR_CRC;
	public static final int ZIP64_DESCRIPTOR_UNCOMPRESSED_SIZE = 4 * DESCRIPTOR_CRC;
	public static final int ZIP64_LOCATOR_END_DISK = 4;
	public static final int ZIP64_LOCATOR_END_OFFSET = 8;
	public static final int ZIP64_LOCATOR_TOTAL_DISKS = 16;

	public static final int EXTRA_ZIP64_ID = 1;

	public static final int EXTRA_NTFS_ID = 10;
	public static final int EXTRA_UNIX_ID = 13;
	public static final int EXTRA_STRONG_ENCRYPTION_ID = 23;

	public static final int EXTRA_TIMESTAMP_ID = 0x5455;

	public static final int AES_EXTRA_ID = 0x9901;

	public static final int AES_VERSION_AE1 = 1;
	public static final int AES_VERSION_AE2 = 2;

	/**
	 * The end record starts no further back than 22 + 65535 = 65557 bytes from the end of the
	 * file, because its comment holds at most 0xffff bytes.
	 */
	public static final long MAX_EOCD_SEARCH_SIZE = END_OF_CENTRAL_SIZE + MAX_UNSIGNED_SHORT;

	public static final int HIGH_BIT = 0x80;

	/**
	 * Returns the byte as 0..255 instead of Java's signed -128..127.
	 */
	public static int readU8(byte[] data, int pos) {
		return data[pos] & 0xff;
	}

	/**
	 * Little-endian: bytes 0x34, 0x12 give 0x1234. Each byte is masked first, so a byte of 0xff
	 * adds 255, not -1.
	 */
	public static int readU16At(byte[] data, int pos) {
		return (data[pos + 0] & 0xff) | (data[pos + 1] & 0xff) << 8;
	}

	public static long readU32(byte[] data, int pos) {
		// Joins two 16-bit halves, low first. The long cast before the shift keeps bit 31 from
		// making the result negative: bytes 01 00 00 80 give 0x80000001 as a positive long.
		return (readU16At(data, pos) | (long) readU16At(data, pos + 2) << 16) & 0xffffffffL;
	}

	public static long readU64(byte[] data, int pos) {
		// Low then high 32 bits; a high half with its top bit set gives a negative long.
		return readU32(data, pos) | (readU32(data, pos + 4) << 32);
	}

	/**
	 * Field readers named by record: loc* read a local header, descriptor* a data descriptor, end*
	 * the end of central directory record, zip64End* the Zip64 end record, zip64Locator* the Zip64
	 * locator, and cen* a central header at the start of bytes or at the given offset.
	 */
	public static long locSignature(byte[] bytes) {
		return ZipFormat.readU32(bytes, 0);
	}

	/**
	 * Reads the signature of any record at byte 0, the same read as locSignature.
	 */
	public static long recordSignature(byte[] bytes) {
		return ZipFormat.readU32(bytes, 0);
	}

	/**
	 * Version needed to extract, the first field after the signature.
	 */
	public static int locVersion(byte[] bytes) {
		return ZipFormat.readU16At(bytes, LOC_VERSION);
	}

	public static int locFlag(byte[] bytes) {
		return ZipFormat.readU16At(bytes, LOC_FLAG);
	}

	public static int locMethod(byte[] bytes) {
		return ZipFormat.readU16At(bytes, LOC_METHOD);
	}

	public static long locTime(byte[] bytes) {
		return ZipFormat.readU32(bytes, LOC_TIME);
	}

	public static long locCrc(byte[] bytes) {
		return ZipFormat.readU32(bytes, LOC_CRC);
	}

	public static long locCompressedSize(byte[] bytes) {
		return ZipFormat.readU32(bytes, LOC_COMPRESSED_SIZE);
	}

	public static long locSize(byte[] bytes) {
		return ZipFormat.readU32(bytes, LOC_UNCOMPRESSED_SIZE);
	}

	public static int locNameLength(byte[] bytes) {
		return ZipFormat.readU16At(bytes, LOC_NAME_LENGTH);
	}

	public static int locExtraLength(byte[] bytes) {
		return ZipFormat.readU16At(bytes, LOC_EXTRA_LENGTH);
	}

	public static long descriptorCrc(byte[] bytes) {
		return ZipFormat.readU32(bytes, DESCRIPTOR_CRC);
	}

	public static long descriptorCompressedSize(byte[] bytes) {
		return ZipFormat.readU32(bytes, DESCRIPTOR_COMPRESSED_SIZE);
	}

	public static long descriptorUncompressedSize(byte[] bytes) {
		return ZipFormat.readU32(bytes, DESCRIPTOR_UNCOMPRESSED_SIZE);
	}

	public static int endDiskEntries(byte[] bytes) {
		return ZipFormat.readU16At(bytes, END_DISK_ENTRIES);
	}

	public static int endTotalEntries(byte[] bytes) {
		return ZipFormat.readU16At(bytes, END_TOTAL_ENTRIES);
	}

	public static long endDirectorySize(byte[] bytes) {
		return ZipFormat.readU32(bytes, END_DIRECTORY_SIZE);
	}

	public static long endDirectoryOffset(byte[] bytes) {
		return ZipFormat.readU32(bytes, END_DIRECTORY_OFFSET);
	}

	public static int endCommentLength(byte[] bytes) {
		return ZipFormat.readU16At(bytes, END_COMMENT_LENGTH);
	}

	/**
	 * For a buffer in which the end record starts at offset, such as a block read while searching
	 * back from the end of the file.
	 */
	public static int endCommentLength(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + END_COMMENT_LENGTH);
	}

	public static long zip64EndDiskEntries(byte[] bytes) {
		return ZipFormat.readU64(bytes, ZIP64_END_DISK_ENTRIES);
	}

	public static long zip64EndTotalEntries(byte[] bytes) {
		return ZipFormat.readU64(bytes, ZIP64_END_TOTAL_ENTRIES);
	}

	public static long zip64EndDirectorySize(byte[] bytes) {
		return ZipFormat.readU64(bytes, ZIP64_END_DIRECTORY_SIZE);
	}

	public static long zip64EndDirectoryOffset(byte[] bytes) {
		return ZipFormat.readU64(bytes, ZIP64_END_DIRECTORY_OFFSET);
	}

	public static long zip64LocatorEndOffset(byte[] bytes) {
		return ZipFormat.readU64(bytes, ZIP64_LOCATOR_END_OFFSET);
	}

	/**
	 * These versions read a central header inside a larger buffer. The next header starts at
	 * offset + 46 plus the name, extra and comment lengths: with lengths 8, 0 and 0 it is 54 bytes
	 * on.
	 */
	public static long cenSignature(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + 0);
	}

	public static int cenVersionMadeBy(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_VERSION_MADE_BY);
	}

	public static int cenVersionNeeded(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_VERSION_NEEDED);
	}

	public static int cenFlag(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_FLAG);
	}

	public static int cenMethod(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_METHOD);
	}

	public static long cenTime(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + CEN_TIME);
	}

	public static long cenCrc(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + CEN_CRC);
	}

	public static long cenCompressedSize(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + CEN_COMPRESSED_SIZE);
	}

	public static long cenSize(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + CEN_UNCOMPRESSED_SIZE);
	}

	public static int cenNameLength(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_NAME_LENGTH);
	}

	public static int cenExtraLength(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_EXTRA_LENGTH);
	}

	public static int cenCommentLength(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_COMMENT_LENGTH);
	}

	public static int cenDiskStart(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_DISK_START);
	}

	/**
	 * Reads the two-byte internal attributes; cenExternalAttributes reads the four-byte external
	 * ones.
	 */
	public static int cenAttributes(byte[] bytes, int offset) {
		return ZipFormat.readU16At(bytes, offset + CEN_INTERNAL_ATTRIBUTES);
	}

	public static long cenExternalAttributes(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + CEN_EXTERNAL_ATTRIBUTES);
	}

	public static long cenLocOffset(byte[] bytes, int offset) {
		return ZipFormat.readU32(bytes, offset + CEN_LOCAL_HEADER_OFFSET);
	}

	/**
	 * The same fields, for a central header copied to the start of its own array.
	 */
	public static long cenSignature(byte[] bytes) {
		return ZipFormat.readU32(bytes, 0);
	}

	public static int cenVersionMadeBy(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_VERSION_MADE_BY);
	}

	public static int cenVersionNeeded(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_VERSION_NEEDED);
	}

	public static int cenFlag(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_FLAG);
	}

	public static int cenMethod(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_METHOD);
	}

	public static long cenTime(byte[] bytes) {
		return ZipFormat.readU32(bytes, CEN_TIME);
	}

	public static long cenCrc(byte[] bytes) {
		return ZipFormat.readU32(bytes, CEN_CRC);
	}

	public static long cenCompressedSize(byte[] bytes) {
		return ZipFormat.readU32(bytes, CEN_COMPRESSED_SIZE);
	}

	public static long cenSize(byte[] bytes) {
		return ZipFormat.readU32(bytes, CEN_UNCOMPRESSED_SIZE);
	}

	public static int cenNameLength(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_NAME_LENGTH);
	}

	public static int cenExtraLength(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_EXTRA_LENGTH);
	}

	public static int cenCommentLength(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_COMMENT_LENGTH);
	}

	public static int cenDiskStart(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_DISK_START);
	}

	public static int cenAttributes(byte[] bytes) {
		return ZipFormat.readU16At(bytes, CEN_INTERNAL_ATTRIBUTES);
	}

	public static long cenExternalAttributes(byte[] bytes) {
		return ZipFormat.readU32(bytes, CEN_EXTERNAL_ATTRIBUTES);
	}

	public static long cenLocOffset(byte[] bytes) {
		return ZipFormat.readU32(bytes, CEN_LOCAL_HEADER_OFFSET);
	}
}
