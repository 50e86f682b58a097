/*
 * Reads and rewrites ZIP archives through one shared read channel. On open, the end record is
 * found by scanning backward from the end of the file, and the central directory is parsed into an
 * ordered entry map; baseOffset, the gap between where the directory sits and where the end record
 * says it sits, is added to every stored offset. Reading an entry opens a raw stream over its
 * bytes or its in-memory buffer, adds AES decryption if needed, then wraps it by compression
 * method and tracks it in openStreams so close() can end it. Writing stacks an entry stream over
 * AES and the target; that stream records size, CRC and compressed size on close and passes the
 * entry to addEntry. Saving streams every entry into a temp file, appends the central directory
 * and end record, renames the temp over the target and reads it back.
 */
package com.tordebex.format;

import com.tordebex.FileReplaceException;
import com.tordebex.UpdateOption;
import com.tordebex.ZipCryptoException;
import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryKind;
import com.tordebex.archive2.EntryNode;
import com.tordebex.archive2.EntryTableModel;
import com.tordebex.archive2.ExposedByteArrayStream;
import com.tordebex.lzma.LzmaDecoder;
import com.tordebex.lzma.LzmaEncoder;
import com.tordebex.bzip2.Bzip2InputStream;
import com.tordebex.bzip2.Bzip2OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

import org.apache.commons.io.output.CountingOutputStream;

/**
 * Uses the lock, open, file, entries, modified, listener, tempFiles and tempDir members it
 * inherits; instances come from openFile, createFile or a subclass constructor.
 */
public class ZipArchive extends AbstractArchive {

  /**
   * Opens an existing archive; a missing file ends in FileNotFoundException from the constructor.
   */
  public static AbstractArchive openFile(File f) throws IOException {
    return new ZipArchive(f, false);
  }

  /**
   * Creates a new, empty archive; an existing file ends in an IOException from the constructor.
   */
  public static AbstractArchive createFile(File f) throws IOException {
    return new ZipArchive(f, true);
  }

  /**
   * Field initializers run before constructor bodies, so both constructors pass "UTF-8" to
   * ZipEncoding.create.
   */
  private String charset = "UTF-8";
  /**
   * Used by every AES read and write in this archive; the caller's array is stored as given.
   */
  private char password[];

  /**
   * Every entry input stream handed out is added here, and each removes itself when closed;
   * close() closes whatever is left before saving.
   */
  protected Set<InputStream> openStreams = Collections
      .synchronizedSet(new HashSet<InputStream>());

  /**
   * Read channel over the archive file, opened by reopen(); writeTo closes it before replacing the
   * file, and close() closes it after saving.
   */
  private FileChannel channel;

  @Override
  public boolean supportsEncryption() {
    return true;
  }

  @Override
  public boolean supportsCompressionMethods() {
    return true;
  }

  @Override
  public void setPassword(char pwd[]) {
    password = pwd;

  }

  @Override
  public char[] getPassword() {
    return password;
  }

  /**
   * Sets only the encoder; file and channel stay unset here, unlike in the other constructor.
   */
  protected ZipArchive() {
    this.encoder = ZipEncoding.create(charset);
  }

  /**
   * A missing file with create set first gets an end record with no entries, so reopen parses it
   * like any other archive: the record sits at offset 0, and readCentralDirectory takes its
   * empty-archive branch.
   */
  protected ZipArchive(File f, boolean create) throws IOException {
    this.file = f;
    if (!f.exists()) {
      if (!create)
        throw new FileNotFoundException("File not found: " + f);

      // Write an empty end record

      OutputStream os = new FileOutputStream(f);
      // A fresh EndRecord has zero counts, size and offset and a null comment, so no zip64 records
      // are written, only the base record with a zero comment length.
      new EndRecord().writeEndRecord(os, 0);
      os.close();
    } else if (create) {
      throw new IOException("File already exists: " + f);
    }
    this.encoder = ZipEncoding.create(charset);
    reopen();
    createTempDir();

  }

  @Override
  public String toString() {
    return file.getAbsolutePath();
  }

  /**
   * The flag is cleared under the write lock, so only the first of several close() calls goes on;
   * later calls return at once.
   */
  @Override
  public void close() throws IOException {
    lock.writeLock().lock();
    try {
      if (!open)
        return;
      open = false;
    } finally {
      lock.writeLock().unlock();
    }
    // close all entry streams
    if (!openStreams.isEmpty()) {
      // Each stream's close removes it from openStreams, so the loop walks a copy instead of the
      // live set.
      Set<InputStream> set = new HashSet<InputStream>(openStreams);
      Iterator<InputStream> it = set.iterator();
      while (it.hasNext())
        it.next().close();
    }
    lock.writeLock().lock();
    try {
      // open is already false, so writeTo saves without reopening; it returns at once if nothing
      // was modified.
      writeTo(file);
    } finally {
      // Runs even when the save throws, so the file handle is released either way.
      channel.close();
      lock.writeLock().unlock();
    }

    // Dispose native resources
    synchronized (inflaterPool) {
      for (Inflater i : inflaterPool) {
        i.end();
      }
    }
    synchronized (deflaterPool) {
      for (Deflater d : deflaterPool) {
        d.end();
      }
    }

    // Clear temp files
    synchronized (this.tempFiles) {
      for (File f : tempFiles) {
        f.delete();
      }
    }

    // lock the tempdir
    if (tempDir.exists()) {
      synchronized (tempDir) {
        deleteRecursive(tempDir);
      }
    }
  }

  /**
   * Copies the decoded data of h into a NEW clone marked encrypted, with method AES and the old
   * method kept in aesCompression, so the write path compresses first and then encrypts. Closing
   * the output stream registers the clone through addEntry. The archive-wide password is replaced
   * by pwd, so later reads and writes use it as well.
   */
  @Override
  public void encryptEntry(EntryNode h, char pwd[],
      AesCipher.AesStrength aesStrength) throws IOException {
    checkWritable();
    if (h.isDirectory())
      throw new IOException("can't encrypt directory entry:" + h.toString());

    ZipFileEntry zfe = (ZipFileEntry) h;
    password = pwd;
    ZipFileEntry e = new ZipFileEntry(zfe, EntryKind.NEW);
    e.flags |= ZipFormat.FLAG_ENCRYPTED;
    e.setCompressionMethod(ZipFormat.COMPRESSION_AES);
    e.aesStrength = aesStrength;
    e.aesVersion = ZipFormat.AES_VERSION_AE1;
    e.aesCompression = zfe.getCompressionMethod();
    checkOpen();
    InputStream in = openStream(zfe);
    OutputStream out = openOutputStream(e);
    try {
      // Data flows decoded out of the old entry and re-encoded into the new one; out.close() in
      // the finally finishes compression and encryption and fixes the sizes.
      StreamUtil.copy(in, out);
    } finally {
      in.close();
      out.close();
    }

  }

  /**
   * Accepts only encrypted AE-1 entries with one of the three known strengths. The clone drops the
   * encrypted flag and takes back the method stored in aesCompression, so copying through
   * openStream and openOutputStream writes plain compressed data.
   */
  @Override
  public void decryptEntry(EntryNode h, char pwd[]) throws IOException {
    checkWritable();
    ZipFileEntry zfe = (ZipFileEntry) h;
    if ((zfe.flags & ZipFormat.FLAG_ENCRYPTED) == 0)
      throw new IOException("not an encrypted entry:" + h.toString());
    if (zfe.aesVersion != ZipFormat.AES_VERSION_AE1)
      throw new IOException("not an encrypted entry:" + h.toString());
    // The empty branch accepts the three strengths; any other value, null included, goes to the
    // else and throws.
    if (zfe.aesStrength == AesCipher.AesStrength.AES_128
        || zfe.aesStrength == AesCipher.AesStrength.AES_192
        || zfe.aesStrength == AesCipher.AesStrength.AES_256) {
    } else
      throw new IOException("not an encrypted entry:" + h.toString());

    ZipFileEntry e = new ZipFileEntry(zfe, EntryKind.NEW);
    e.flags &= (~ZipFormat.FLAG_ENCRYPTED);
    e.setCompressionMethod(zfe.aesCompression);
    checkOpen();
    InputStream in = openStream(h);
    OutputStream out = openOutputStream(e);
    try {
      StreamUtil.copy(in, out);
    } finally {
      in.close();
      out.close();
    }

  }

  /**
   * Maps update options to method, level and AES strength; EnumSet yields them in UpdateOption
   * declaration order, so of two conflicting compression options the one declared later wins.
   * NO_COMPRESSION changes only the method, and the level stays at whatever came before.
   */
  @Override
  protected ZipFileEntry createEntryAt(String path, EntryKind type,
      long modifiedTime, EnumSet<UpdateOption> opts) throws IOException {
    checkWritable();
    int method = ZipFormat.COMPRESSION_DEFLATED;
    int level = Deflater.DEFAULT_COMPRESSION;

    AesCipher.AesStrength aesStrength = null;
    Iterator<UpdateOption> it = opts.iterator();
    while (it.hasNext()) {
      UpdateOption opt = it.next();
      switch (opt) {
      case NORMAL:
        method = ZipFormat.COMPRESSION_DEFLATED;
        level = Deflater.DEFAULT_COMPRESSION;
        break;
      case NO_COMPRESSION:
        method = ZipFormat.COMPRESSION_STORED;
        break;
      case ENCRYPTION_AES_128:
        aesStrength = AesCipher.AesStrength.AES_128;
        break;
      case ENCRYPTION_AES_192:
        aesStrength = AesCipher.AesStrength.AES_192;
        break;
      case ENCRYPTION_AES_256:
        aesStrength = AesCipher.AesStrength.AES_256;
        break;
      case FASTEST:
        method = ZipFormat.COMPRESSION_DEFLATED;
        level = Deflater.BEST_SPEED;
        break;
      case BEST_COMPRESSION:
        method = ZipFormat.COMPRESSION_DEFLATED;
        level = Deflater.BEST_COMPRESSION;
        break;
      case BZIP2:
        method = ZipFormat.COMPRESSION_BZIP2;
        break;
      case LZMA:
        method = ZipFormat.COMPRESSION_LZMA;
        break;
      default:
        break;
      }
    }

    // Under the read lock, an existing entry at path is cloned with the new kind, keeping its
    // fields; otherwise checkParents runs first and a fresh entry is made.
    lock.readLock().lock();
    try {
      checkOpen();
      ZipFileEntry se = findEntry(path);
      ZipFileEntry e;
      if (se != null) {
        e = new ZipFileEntry(se, type);
      } else {
        checkParents(path);
        e = new ZipFileEntry(path, type);
      }
      e.setCompressionMethod(method);
      e.setModifiedTime(modifiedTime);

      e.compressionLevel = level;

      // With AES, the outer method becomes COMPRESSION_AES and the chosen method moves to
      // aesCompression; wrapOutputStream and openStream unwrap it in that order.
      if (aesStrength != null) {
        e.flags |= ZipFormat.FLAG_ENCRYPTED;
        e.setCompressionMethod(ZipFormat.COMPRESSION_AES);
        e.aesStrength = aesStrength;
        e.aesCompression = method;
        e.aesVersion = ZipFormat.AES_VERSION_AE1;
      }

      return e;

    } finally {
      lock.readLock().unlock();
    }
  }

  /**
   * Opens a new channel and parses the directory; on a parse failure the new channel is closed and
   * the error rethrown. Clearing entryMap and root makes getEntryMap rebuild the tree from the
   * fresh entries map.
   */
  protected void reopen() throws IOException {
    channel = new FileInputStream(file).getChannel();
    try {
      readCentralDirectory();
    } catch (IOException e) {
      channel.close();
      throw e;
    }
    entryMap = null;
    root = null;
    getEntryMap();
  }

  // -- Encoding --

  private final ZipEncoding encoder;

  /**
   * Converts names between strings and header bytes with the encoder built from charset.
   */
  final byte[] encodeName(String name) {
    return encoder.encode(name);
  }

  final String decodeName(byte[] name) {
    return encoder.decode(name);
  }

  // -- Entry data position --

  private long entryDataOffset(ZipFileEntry e) throws IOException {
    if (e.localHeaderOffset == -1) {
      ZipFileEntry mye = findEntry(e.getPath());
      if (mye == null)
        throw new ZipException("invalid loc for entry <" + e.getPath() + ">");
      e.localHeaderOffset = mye.localHeaderOffset;
    }

    // Find actual start of entry data.
    byte[] buffer = new byte[ZipFormat.LOCAL_HEADER_SIZE];
    if (readBytes(buffer, 0, buffer.length, baseOffset + e.localHeaderOffset) != buffer.length)
      throw new ZipException("invalid loc for entry <" + e.getPath() + ">");

    return baseOffset + e.localHeaderOffset + ZipFormat.LOCAL_HEADER_SIZE
        + ZipFormat.locNameLength(buffer) + ZipFormat.locExtraLength(buffer);
  }

  // -- File I/O --

  // Returns the number of read bytes
  final long readBytes(byte[] b, int off, long len, long pos)
      throws IOException {
    ByteBuffer buf = ByteBuffer.wrap(b);
    buf.position(off);
    buf.limit((int) (off + len));
    return readChannel(buf, pos);
  }

  /**
   * Positioning and reading are two calls on a shared channel; holding its monitor keeps another
   * thread from moving the position between them.
   */
  protected final long readChannel(ByteBuffer buf, long pos) throws IOException {
    synchronized (channel) {
      return channel.position(pos).read(buf);
    }
  }

  // -- Reading ZIP file structure --

  private EndRecord endRecord;
  /**
   * Actual directory position minus the directory offset stored in the end record, or 0 when the
   * end record is at the file start; every local header offset read from the file has this added.
   */
  long baseOffset;
  /**
   * Raw central directory plus the END_OF_CENTRAL_SIZE bytes after it;
   * ZipFileEntry.fromCentralDirectory(this, off) parses headers out of it.
   */
  byte[] centralDir;

  /**
   * Only entry counts, directory size and offset, comment length and recordOffset are filled in by
   * readEndRecord.
   */
  static class EndRecord {
    int startDisk;
    int centralDirDisk;
    int diskEntryCount;
    int entryCount;
    long centralDirSize;
    long centralDirOffset;
    int commentLength;
    byte[] comment;

    int reserved;
    long recordOffset;

    int flags;

    /**
     * Any value that does not fit its classic field is clamped to the field's maximum, and a zip64
     * end record and locator are written ahead of the classic record with the full values. For
     * 70000 entries, the classic count fields hold MAX_UNSIGNED_SHORT and the zip64 record holds
     * 70000. A value exactly at the maximum also triggers zip64, matching readEndRecord, which
     * treats the maximum as the marker.
     */
    void writeEndRecord(OutputStream wr, long endRecordOffset)
        throws IOException {
      long dirSize = centralDirSize;
      long dirOffset = centralDirOffset;
      int zip64 = 0;
      if (dirSize >= ZipFormat.MAX_UNSIGNED_INT) {
        dirSize = ZipFormat.MAX_UNSIGNED_INT;
        zip64 = 1;
      }
      if (dirOffset >= ZipFormat.MAX_UNSIGNED_INT) {
        dirOffset = ZipFormat.MAX_UNSIGNED_INT;
        zip64 = 1;
      }
      int entryCount = this.entryCount;
      if (entryCount >= ZipFormat.MAX_UNSIGNED_SHORT) {
        entryCount = ZipFormat.MAX_UNSIGNED_SHORT;
        zip64 = 1;
      }
      // The locator stores endRecordOffset as the zip64 record's position, so the caller must pass
      // the offset at which this method starts writing.
      if (zip64 != 0) {
        StreamUtil.writeU32(wr, ZipFormat.ZIP64_END_SIG);
        StreamUtil.writeU64(wr, 44);
        StreamUtil.writeU16(wr, 45);
        StreamUtil.writeU16(wr, 45);
        StreamUtil.writeU32(wr, 0); // this disk
        StreamUtil.writeU32(wr, 0); // eocd start disk
        StreamUtil.writeU64(wr, this.entryCount);
        StreamUtil.writeU64(wr, this.entryCount);
        StreamUtil.writeU64(wr, centralDirSize);
        StreamUtil.writeU64(wr, centralDirOffset);
        StreamUtil.writeU32(wr, ZipFormat.ZIP64_LOCATOR_SIG);
        StreamUtil.writeU32(wr, 0);
        StreamUtil.writeU64(wr, endRecordOffset);
        StreamUtil.writeU32(wr, 1);
      }
      StreamUtil.writeU32(wr, ZipFormat.END_OF_CENTRAL_SIG);
      StreamUtil.writeU16(wr, 0);
      StreamUtil.writeU16(wr, 0);
      StreamUtil.writeU16(wr, entryCount);
      StreamUtil.writeU16(wr, entryCount);
      StreamUtil.writeU32(wr, dirSize);
      StreamUtil.writeU32(wr, dirOffset);
      // A null comment is written as a zero length with no bytes.
      if (comment != null) {
        StreamUtil.writeU16(wr, comment.length);
        StreamUtil.writeBytes(wr, comment);
      } else
        StreamUtil.writeU16(wr, 0);
    }
  }

  /**
   * Released Inflaters and Deflaters beyond maxPoolSize are ended instead of kept.
   */
  private final int maxPoolSize = 20;
  private final List<Inflater> inflaterPool = new ArrayList<Inflater>();
  private final List<Deflater> deflaterPool = new ArrayList<Deflater>();

  /**
   * Always throws; it is declared void, so callers that need a value put a return after it.
   */
  static void fail(String msg) throws IOException {
    throw new ZipException(msg);
  }

  /**
   * Scans backward in 128-byte windows, stepping buf.length - END_OF_CENTRAL_SIZE each time, so a
   * record cut by one window's edge lies whole inside the next. The search reaches
   * MAX_EOCD_SEARCH_SIZE back from the end, plus one window of margin. A signature counts only
   * when its record plus comment ends exactly at the file size, which rejects matching bytes
   * inside data or comments.
   */
  private EndRecord readEndRecord() throws IOException {
    byte[] buf = new byte[128];
    long filesize = channel.size();
    long maxsize = filesize;
    // max comment length plus end record size
    long minReadOffset = ((maxsize - ZipFormat.MAX_EOCD_SEARCH_SIZE > 0)
        ? maxsize - ZipFormat.MAX_EOCD_SEARCH_SIZE : 0)
        - (buf.length - ZipFormat.END_OF_CENTRAL_SIZE);
    long pos = maxsize - buf.length; // search from end
    while (pos >= minReadOffset) {
      int off = 0;
      // For a 100-byte file, pos is -28, so off is 28: the first 28 bytes of buf are zeroed and
      // bytes 0..99 of the file fill the rest.
      if (pos < 0) {
        // Pretend there are some NUL bytes before start of file
        off = (int) -pos;
        Arrays.fill(buf, 0, off, (byte) '\0');
      }
      int len = buf.length - off;
      if (readBytes(buf, off, len, pos + off) != len)
        fail("zip END header not found");
      // Offsets are tried from the last possible record start downward, so the candidate nearest
      // the end of the file is checked first.
      for (off = buf.length - ZipFormat.END_OF_CENTRAL_SIZE; off >= 0; --off) {
        // PK\5\6 signature
        if (buf[off + 0] != 80
            || buf[off + 1] != 75
            || buf[off + 2] != 5
            || buf[off + 3] != 6)
          continue;
        else {
          // found one, check if ends at the end of file
          long eocdpos = pos + off;
          long endposfile = eocdpos + ZipFormat.END_OF_CENTRAL_SIZE
              + ZipFormat.endCommentLength(buf, off);
          if (endposfile == filesize) {
            byte[] eocd = Arrays.copyOfRange(buf, off, off + ZipFormat.END_OF_CENTRAL_SIZE);
            EndRecord er = new EndRecord();
            er.diskEntryCount = ZipFormat.endDiskEntries(eocd);
            er.entryCount = ZipFormat.endTotalEntries(eocd);
            er.centralDirSize = ZipFormat.endDirectorySize(eocd);
            er.centralDirOffset = ZipFormat.endDirectoryOffset(eocd);
            er.commentLength = ZipFormat.endCommentLength(eocd);
            er.recordOffset = eocdpos;

            // A classic field at its maximum marks a zip64 archive; the locator is read just
            // before the classic record. If either zip64 read comes up short, the classic values
            // are returned as they are.
            if (er.centralDirSize == ZipFormat.MAX_UNSIGNED_INT
                || er.centralDirOffset == ZipFormat.MAX_UNSIGNED_INT
                || er.entryCount == ZipFormat.MAX_UNSIGNED_SHORT) {
              byte zip64lbuf[] = new byte[ZipFormat.ZIP64_LOCATOR_SIZE];
              if (readBytes(zip64lbuf, 0, zip64lbuf.length, er.recordOffset
                  - ZipFormat.ZIP64_LOCATOR_SIZE) != zip64lbuf.length)
                return er;

              long zip64EndOffset = ZipFormat.zip64LocatorEndOffset(zip64lbuf);
              byte[] eocd64 = new byte[ZipFormat.ZIP64_END_SIZE];
              if (readBytes(eocd64, 0, eocd64.length, zip64EndOffset) != eocd64.length)
                return er;

              er.centralDirSize = ZipFormat.zip64EndDirectorySize(eocd64);
              er.centralDirOffset = ZipFormat.zip64EndDirectoryOffset(eocd64);
              er.entryCount = (int) ZipFormat.zip64EndTotalEntries(eocd64);
              // recordOffset moves to the zip64 record, which writeEndRecord places right after
              // the directory, so readCentralDirectory still finds the directory by subtracting
              // its size.
              er.recordOffset = zip64EndOffset;

            }
            return er;
          } else {
            continue;
          }
        }
      }
      // Moves back by one step, keeping END_OF_CENTRAL_SIZE bytes of overlap with the window just
      // searched.
      pos -= (buf.length - ZipFormat.END_OF_CENTRAL_SIZE);
    }
    fail("zip END header not found");
    return null;
  }

  /**
   * Resets the totals, reads the end record and parses every central header into entries in file
   * order. A duplicate path replaces the earlier entry but keeps its first position, as
   * LinkedHashMap does on re-insertion.
   */
  private void readCentralDirectory() throws IOException {
    // Read or re-read the CEN END header and CEN tables
    totalCompressedSize = 0;
    totalSize = 0;
    centralDir = null;
    endRecord = readEndRecord();
    // An end record at offset 0 leaves no room for a directory, so the archive is treated as
    // empty.
    if (endRecord.recordOffset == 0) {
      entries = new LinkedHashMap<String, EntryNode>(10);
      baseOffset = 0;
      return;
    }
    if (endRecord.centralDirSize > endRecord.recordOffset) {
      fail("invalid END header (bad central directory size)");
    }
    // With a 10-byte prefix, a directory stored at offset 1000 with size 200 and an end record
    // found at 1210 gives cenpos 1010 and baseOffset 10.
    long cenpos = endRecord.recordOffset - endRecord.centralDirSize;
    baseOffset = cenpos - endRecord.centralDirOffset;
    if (baseOffset < 0) {
      fail("invalid END header (bad central directory offset)");
    }

    // The cast requires the directory to fit in an int-sized array.
    centralDir = new byte[(int) (endRecord.centralDirSize + ZipFormat.END_OF_CENTRAL_SIZE)];
    if (readBytes(centralDir, 0, centralDir.length, cenpos) != endRecord.centralDirSize
        + ZipFormat.END_OF_CENTRAL_SIZE) {
      fail("read CEN tables failed");
    }
    int off = 0;
    entries = new LinkedHashMap<String, EntryNode>(endRecord.entryCount + 1);
    int limit = centralDir.length - ZipFormat.END_OF_CENTRAL_SIZE;
    // Each step reads a fixed header and its three variable lengths, then advances past them; the
    // final check demands that the headers end exactly where the directory ends.
    while (off < limit) {
      if (ZipFormat.cenSignature(centralDir, off) != ZipFormat.CENTRAL_HEADER_SIG) {
        fail("invalid CEN header (bad signature)");
      }
      int method = ZipFormat.cenMethod(centralDir, off);
      int nameLen = ZipFormat.cenNameLength(centralDir, off);
      int extraLen = ZipFormat.cenExtraLength(centralDir, off);
      int commentLen = ZipFormat.cenCommentLength(centralDir, off);
      // stored, deflated, bzip2, lzma, AES
      if (method != ZipFormat.COMPRESSION_STORED && method != ZipFormat.COMPRESSION_DEFLATED
          && method != ZipFormat.COMPRESSION_BZIP2 && method != ZipFormat.COMPRESSION_LZMA
          && method != ZipFormat.COMPRESSION_AES) {
        // The trace is printed, and then fail throws the same message.
        new Exception("invalid CEN header (unsupported compression method: "
            + method + ")").printStackTrace();
        fail("invalid CEN header (unsupported compression method: " + method
            + ")");
      }
      // Checks that the name lies inside the directory before fromCentralDirectory reads it.
      if (off + ZipFormat.CENTRAL_HEADER_SIZE + nameLen > limit) {
        fail("invalid CEN header (bad header size)");
      }
      ZipFileEntry e = ZipFileEntry.fromCentralDirectory(this, off);
      entries.put(e.getPath(), e);

      off += ZipFormat.CENTRAL_HEADER_SIZE + nameLen + extraLen + commentLen;
      totalSize += e.getSize();
      totalCompressedSize += e.getCompressedSize();
    }
    if (off + ZipFormat.END_OF_CENTRAL_SIZE != centralDir.length) {
      fail("invalid CEN header (bad header size)");
    }
  }

  /**
   * Copies one unchanged entry from the current file to os and returns the bytes written. pos is
   * taken from the old offset before localHeaderOffset is set to os_pos, which is why writeTo
   * keeps the old offsets. With copyCentralHeader set, the old header is skipped and
   * writeLocalHeader writes a new one; otherwise the fixed header is copied as is and the name and
   * extra go out with the data.
   */
  private long copyEntry(ZipFileEntry entry, boolean copyCentralHeader,
      OutputStream os, long os_pos, byte buf[]) throws IOException {
    long pos = baseOffset + entry.localHeaderOffset;
    entry.localHeaderOffset = os_pos;
    long dataSize = 0;
    // data descriptor flag
    if ((entry.flags & ZipFormat.FLAG_DATA_DESCRIPTOR) != 0) {
      if (entry.getSize() >= ZipFormat.MAX_UNSIGNED_INT
          || entry.getCompressedSize() >= ZipFormat.MAX_UNSIGNED_INT) {
        dataSize += ZipFormat.ZIP64_DESCRIPTOR_SIZE;
      } else {
        dataSize += ZipFormat.DATA_DESCRIPTOR_SIZE;
      }
    }
    // copy loc header
    if (readBytes(buf, 0, ZipFormat.LOCAL_HEADER_SIZE, pos) != ZipFormat.LOCAL_HEADER_SIZE)
      throw new ZipException("loc: reading failed");
    long totalsize = 0;

    if (copyCentralHeader) {

      pos = pos + (ZipFormat.LOCAL_HEADER_SIZE + ZipFormat.locNameLength(buf)
          + ZipFormat.locExtraLength(buf));
      dataSize += entry.getCompressedSize();
      totalsize = dataSize + entry.writeLocalHeader(this, os);
    } else {
      // For name 10, extra 0, compressed size 500 and no descriptor, this writes LOCAL_HEADER_SIZE
      // bytes, then copies 510, returning LOCAL_HEADER_SIZE + 510.
      os.write(buf, 0, ZipFormat.LOCAL_HEADER_SIZE);
      pos = pos + ZipFormat.LOCAL_HEADER_SIZE;
      dataSize += ZipFormat.locNameLength(buf) + ZipFormat.locExtraLength(buf)
          + entry.getCompressedSize();
      totalsize = ZipFormat.LOCAL_HEADER_SIZE + dataSize;
    }
    int n;
    // Reads up to a full buffer each time and trims the last chunk to what is left.
    while (dataSize > 0 && (n = (int) readBytes(buf, 0, buf.length, pos)) != -1) {
      if (dataSize < n)
        n = (int) dataSize;
      os.write(buf, 0, n);
      dataSize -= n;
      pos += n;
    }

    return totalsize;
  }

  /**
   * Writes entries in map order into a temp file, keeping offset equal to the bytes written so
   * far. Only entries that reach list get central headers, so a skipped entry is dropped from the
   * saved archive. oldOffsets records each offset before it changes, so a failed save can point
   * entries back into the current file.
   */
  @Override
  protected void writeTo(File toFile) throws IOException {

    if (!modified && file.equals(toFile)) {
      return;
    }
    File temp = createTempFile(toFile);

    CountingOutputStream wr = new CountingOutputStream(
        new BufferedOutputStream(new FileOutputStream(temp)));
    int processed = 0;
    int entryCount = entries.size();
    ArrayList<ZipFileEntry> list = new ArrayList<ZipFileEntry>(entryCount);
    Iterator<EntryNode> it = entries.values().iterator();
    long offset = 0;
    // Where each entry's header was before this write, for a write that fails
    HashMap<ZipFileEntry, Long> oldOffsets = new HashMap<ZipFileEntry, Long>();

    byte buf[] = new byte[8192];
    while (it.hasNext()) {
      ZipFileEntry e = (ZipFileEntry) it.next();
      EntryKind type = e.getKind();
      oldOffsets.put(e, e.localHeaderOffset);
      try {
        // ARCHIVE entries keep their original local header; COPY entries get a fresh one.
        if (type == EntryKind.ARCHIVE) {
          offset += copyEntry(e, false, wr, offset, buf);
        } else if (type == EntryKind.COPY) {
          offset += copyEntry(e, true, wr, offset, buf);

        } else if (type == EntryKind.NEW_FILE) {
          e.localHeaderOffset = offset;
          if (e.getFile() != null || e.getStream() != null) {// new file
            long total = 0;

            InputStream source = (e.getStream() != null) ? e.getStream()
                : new FileInputStream(e.getFile());
            OutputStream out = null;
            try {
              out = openOutputStream(e);
              StreamUtil.copy(source, out);
            } finally {
              source.close();
              if (out != null)
                out.close();
            }
            long n = e.writeLocalHeader(this, wr); // header
            total += n;
            // data
            if (e.getBuffer() != null) {
              ExposedByteArrayStream data = e.getBuffer();
              wr.write(data.toByteArray(), 0, data.size());
              total += data.size();
              e.setBuffer(null);
            } else if (e.getFile() != null) {
              InputStream in = new FileInputStream(e.getFile());
              try {
                while ((n = in.read(buf)) != -1) {
                  wr.write(buf, 0, (int) n);
                  total += n;
                }
              } finally {
                in.close();
              }
              // The temp file is deleted here and removed from tempFiles, so close() does not try
              // again.
              e.getFile().delete();
              tempFiles.remove(e.getFile());
            }
            offset += total;
          } else {
            // header only
            offset += e.writeLocalHeader(this, wr);
          }
        } else if (type == EntryKind.NEW) {
          // NEW entries already hold compressed, and maybe encrypted, data in a buffer or temp
          // file from an earlier entry output stream; only the header and those bytes are written.
          long total = 0;
          e.localHeaderOffset = offset;
          long n = e.writeLocalHeader(this, wr); // header
          total += n;
          // data
          if (e.getBuffer() != null) {
            ExposedByteArrayStream data = e.getBuffer();
            wr.write(data.toByteArray(), 0, data.size());
            total += data.size();

          } else if (e.getFile() != null) {
            File f = e.getFile();
            InputStream in = new FileInputStream(f);
            try {
              while ((n = in.read(buf)) != -1) {
                wr.write(buf, 0, (int) n);
                total += n;
              }
            } finally {
              in.close();
            }
            f.delete();
            tempFiles.remove(f);
          }
          offset += total;
        } else {
          new IOException("Unrecognized type:" + type).printStackTrace();
        }
        list.add(e);
      } catch (IOException ex) {
        // An entry that failed before any of it was written, such as one whose source cannot be
        // read, is left out. One cut off midway would shift all later entries, so the save stops.
        if (wr.getByteCount() != offset)
          throw dropWrite(wr, temp, oldOffsets, ex);
        reportError(ex, "saving files");
      }

      // For 3 of 8 entries done the percentage is 300 / 8 = 37; entryCount is nonzero here, as the
      // loop ran.
      if (listener != null) {
        processed++;
        listener.progress(processed * 100 / entryCount,
            ((type == EntryKind.ARCHIVE ? "Preserving:" : "Updating: ") + e.getPath()));
      }
    }

    // The directory starts where the entries end. With 5000 bytes of entries and 400 of central
    // headers, the directory offset is 5000, its size 400, and 5400 goes to writeEndRecord as the
    // position of any zip64 record.
    try {
      // Write central directory
      endRecord.centralDirOffset = offset;
      for (ZipFileEntry e : list) {
        offset += e.writeCentralHeader(this, wr);
      }
      // Write CEN END header
      endRecord.entryCount = list.size();
      endRecord.centralDirSize = offset - endRecord.centralDirOffset;
      endRecord.writeEndRecord(wr, offset);
      wr.close();
    } catch (IOException ex) {
      throw dropWrite(wr, temp, oldOffsets, ex);
    }
    // The channel on the old file is closed before that file is deleted and replaced.
    channel.close();
    file = toFile;
    if (file.exists())
      file.delete();
    modified = false;
    boolean r = false;
    // If the rename fails, the listener's window may name another target. Failing that, the temp
    // file is moved to a .bak file beside the target, or left where it is, and
    // FileReplaceException carries the path that now holds the data.
    if (!(r = temp.renameTo(file))) {

      File outfile = (listener != null)
          ? listener.getWindow().overwriteFailed(file.getName()) : null;
      if (outfile != null) {
        r = temp.renameTo(outfile);
        if (r)
          file = outfile;
      }
      if (!r) {
        File backup = new File(file + ".bak");
        if (!temp.renameTo(backup))
          backup = temp;
        throw new FileReplaceException(backup.toString());
      }

    }
    // close() clears open before saving, so the file is reread only after saves done on an open
    // archive.
    afterRewrite();
    if (open)
      reopen();
  }

  /**
   * Undoes a write that failed: the temp file goes, the file is left as it was, and the entries
   * point into it again. Returns ex to be thrown.
   */
  private IOException dropWrite(OutputStream wr, File temp, HashMap<ZipFileEntry, Long> oldOffsets,
      IOException ex) throws IOException {
    try {
      wr.close();
    } catch (IOException closeError) {
      ex.addSuppressed(closeError);
    }
    deleteTempFile(temp);
    for (ZipFileEntry e : oldOffsets.keySet()) {
      e.localHeaderOffset = oldOffsets.get(e);
    }
    return ex;
  }

  /**
   * Empty hook that a subclass may override; it runs after the renamed file is in place and before
   * reopen.
   */
  protected void afterRewrite() throws IOException {

  }

  /**
   * Looks for the exact path, then, for a path without a trailing slash, its directory form:
   * "docs" falls back to "docs/", while a missing "docs/" gives null. An empty path gives null; a
   * null path throws.
   */
  @Override
  protected ZipFileEntry findEntry(String path) throws IOException {
    if (path == null) {
      throw new NullPointerException("path");
    }
    if (path.length() == 0)
      return null;
    EntryNode e = null;
    if ((e = entries.get(path)) == null) {
      // check for directory
      if (path.charAt(path.length() - 1) == '/') {
        return null;
      } else {
        // try as directory path
        path = path + "/";
        e = entries.get(path);
      }
    }
    return (ZipFileEntry) e;
  }

  // Creates a new InputStream for the given entry
  @Override
  public InputStream openStream(EntryNode h) throws IOException {
    InputStream in = null, result = null;
    ZipFileEntry e = (ZipFileEntry) h;
    EntryKind type = h.getKind();
    if (type == EntryKind.NEW) {
      if (e.getBuffer() != null) {
        ExposedByteArrayStream s = e.getBuffer();
        if (e.getCompressionMethod() == ZipFormat.COMPRESSION_AES)
          in = new AesEntryInputStream(e, s, password);
        else
          in = new ByteArrayInputStream(s.toByteArray(), 0, s.size());
      } else if (e.getFile() != null) {
        in = new FileInputStream(e.getFile());
      } else
        throw new ZipException("update entry data is missing");
    } else if (type == EntryKind.NEW_FILE) {
      in = new FileInputStream(e.getFile());
      return in;
    } else {
      if (e.getCompressionMethod() == ZipFormat.COMPRESSION_AES)
        in = new AesEntryInputStream(e, password);
      else
        in = new StoredEntryInputStream(e);
    }
    switch (e.getCompressionMethod()) {
    case ZipFormat.COMPRESSION_DEFLATED: {
      // The inflater buffer is the uncompressed size plus 2 for small entries, such as 1002 for
      // 1000 bytes, and 8192 once that passes 65536.
      long size = e.getSize() + 2;
      if (size > 65536)
        size = 8192;
      result = new InflateEntryStream(e, in, obtainInflater(), (int) size);
      break;
    }
    case ZipFormat.COMPRESSION_STORED:
      result = in;
      break;
    case ZipFormat.COMPRESSION_BZIP2: {
      // A ByteArrayInputStream is already in memory, so it is not buffered again.
      if (in instanceof ByteArrayInputStream) {
        result = new Bzip2InputStream(in);
      } else {
        result = new Bzip2InputStream(new BufferedInputStream(in));
      }
      break;
    }
    case ZipFormat.COMPRESSION_LZMA: {
      // decodeLzma decodes the whole entry at once and returns an in-memory stream.
      result = decodeLzma(e, in);
      break;
    }
    case ZipFormat.COMPRESSION_AES: {
      switch (e.aesCompression) {
      case ZipFormat.COMPRESSION_STORED:
        result = in; // AES_STORED
        openStreams.add(result);
        return result;
      case ZipFormat.COMPRESSION_DEFLATED: {
        long size = e.getSize() + 2;
        if (size > 65536)
          size = 8192;
        result = new InflateEntryStream(e, in, obtainInflater(), (int) size);
        openStreams.add(result);
        return result;
      }
      case ZipFormat.COMPRESSION_BZIP2: {
        if (in instanceof ByteArrayInputStream) {
          result = new Bzip2InputStream(in);
        } else {
          result = new Bzip2InputStream(new BufferedInputStream(in));
        }
        result = new TrackedStream(result);
        openStreams.add(result);
        return result;
      }
      case ZipFormat.COMPRESSION_LZMA: {
        // AES_LZMA

        return decodeLzma(e, in);
      }
      default:
        throw new ZipException("Invalid AES compression method: "
            + e.aesCompression);
      }
    }
    default:
      throw new ZipException("Invalid compression method: "
          + e.getCompressionMethod());
    }
    result = new TrackedStream(result);
    openStreams.add(result);
    return result;
  }

  /**
   * Fills in defaults first: the current time when the time is -1, deflate when the method is -1,
   * and the UTF-8 flag when the encoder uses UTF-8. For AES, the encrypting stream goes below the
   * compressor, so data is compressed first and the compressed bytes are encrypted.
   */
  @Override
  protected OutputStream wrapOutputStream(EntryNode ne, OutputStream out)
      throws IOException {
    ZipFileEntry entry = (ZipFileEntry) ne;
    if (entry.getModifiedTime() == -1) {
      entry.setModifiedTime(System.currentTimeMillis());
    }
    if (entry.getCompressionMethod() == -1) {
      entry.setCompressionMethod(ZipFormat.COMPRESSION_DEFLATED);
    }
    if (this.encoder.usesUtf8())
      entry.flags |= ZipFormat.FLAG_UTF8;
    int m = entry.getCompressionMethod();
    if (m == ZipFormat.COMPRESSION_AES) {
      out = new AesEncryptStream(entry, password, out);
      m = entry.aesCompression;
    }

    switch (m) {
    case ZipFormat.COMPRESSION_STORED:
      return new StoreOutputStream(entry, out);
    case ZipFormat.COMPRESSION_DEFLATED:
      return new DeflateEntryStream(entry, out);
    case ZipFormat.COMPRESSION_BZIP2:
      return new Bzip2EntryStream(entry, out);
    case ZipFormat.COMPRESSION_LZMA:
      return new LzmaEntryStream(entry, out);
    default:
      throw new ZipException("invalid compression method");
    }
  }

  @Override
  protected int getEntryFlags() {
    return EntryTableModel.FLAG_PACKED_SIZE;
  }

  /**
   * Reads two version bytes, a two-byte properties length and the properties, then decodes the
   * whole entry into memory and closes the source. The output buffer starts at the entry size,
   * capped at 65536; the entry size is passed to the decoder as the expected output length.
   */
  InputStream decodeLzma(ZipFileEntry entry, InputStream in) throws IOException {
    // HEADER 2bytes+ 2 bytes size + properties bytes
    // DATA
    int majorVer = in.read() & 0xFF;
    int minorVer = in.read() & 0xFF;
    int versionNumber = (majorVer << 8) | minorVer;

    // Shift binds tighter than & and & tighter than |, so the first byte is the low byte; bytes 5
    // and 0 give a length of 5.
    int lsize = in.read() & 0xFF | (in.read() & 0xFF) << 8;
    byte props[] = new byte[lsize];
    if (in.read(props) != props.length)
      throw new IOException("input .lzma file is too short");
    LzmaDecoder decoder = new LzmaDecoder();
    if (!decoder.setDecoderProperties(props))
      throw new IOException("Incorrect stream properties");
    long outSize = entry.getSize();
    int initialCapacity = (outSize >= 0 && outSize <= 65536) ? (int) outSize
        : 65536;
    ExposedByteArrayStream os = new ExposedByteArrayStream(initialCapacity);
    if (!(in instanceof ByteArrayInputStream)) {
      in = new BufferedInputStream(in);
    }
    if (!decoder.decode(in, os, outSize))
      throw new IOException("Error in data stream");
    in.close();
    return new ByteArrayInputStream(os.toByteArray(), 0, os.size());
  }

  // Maintain a pool of Inflaters, needed in openStream()
  private Inflater obtainInflater() {
    synchronized (inflaterPool) {
      int size = inflaterPool.size();
      if (size > 0) {
        return inflaterPool.remove(size - 1);
      } else {
        return new Inflater(true);
      }
    }
  }

  /**
   * A reset Inflater goes back to the pool while the pool is below maxPoolSize; otherwise it is
   * ended.
   */
  private void releaseInflater(Inflater i) {
    synchronized (inflaterPool) {
      if (inflaterPool.size() < maxPoolSize) {
        i.reset();
        inflaterPool.add(i);
      } else {
        i.end();
      }
    }
  }

  // Maintain a pool of Deflaters, needed by DeflateEntryStream

  private Deflater obtainDeflater(int level) {
    synchronized (deflaterPool) {
      int size = deflaterPool.size();
      if (size > 0) {
        Deflater d = deflaterPool.remove(size - 1);
        d.setLevel(level);
        return d;
      } else {
        return new Deflater(level, true);
      }
    }
  }

  /**
   * A reset Deflater goes back to the pool while the pool is below maxPoolSize; otherwise it is
   * ended.
   */
  private void releaseDeflater(Deflater d) {
    synchronized (deflaterPool) {
      if (deflaterPool.size() < maxPoolSize) {
        d.reset();
        deflaterPool.add(d);
      } else {
        d.end();
      }
    }
  }

  @Override
  protected EntryNode createRootEntry(String path) {
    return new ZipFileEntry(path, -1);
  }

  @Override
  protected EntryNode createEntry(String path, EntryKind kind) {
    return new ZipFileEntry(path, kind);
  }

  @Override
  protected EntryNode cloneEntry(EntryNode entry, EntryKind kind) {
    return new ZipFileEntry((ZipFileEntry) entry, kind);
  }

  // -- Entry classes --

  // An entry's input stream
  private class StoredEntryInputStream extends InputStream {
    private long offset; // Start offset
    protected long remaining; // Bytes remaining (set to 0 after closed)

    protected final long size; // Unpacked size

    StoredEntryInputStream(ZipFileEntry e) throws IOException {
      remaining = e.getCompressedSize();
      size = e.getSize();
      offset = entryDataOffset(e);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      checkOpen();
      // remaining is 0 both at the end and after close, so reads after either return -1.
      if (remaining == 0) {
        return -1;
      } else if (len <= 0) {
        return 0;
      } else {
        if (len > remaining) {
          len = (int) remaining;
        }
        long n = 0;
        synchronized (ZipArchive.this) {
          n = readBytes(b, off, len, offset);
        }
        // A -1 from the channel leaves offset and remaining as they are and is returned as -1.
        if (n > 0) {
          offset += n;
          remaining -= n;
        }
        if (remaining == 0) {
          close();
        }
        return (int) n;
      }
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      if (read(b, 0, 1) == 1) {
        return b[0] & 0xFF;
      } else {
        return -1;
      }
    }

    /**
     * Moves the position without reading, capped at the bytes left.
     */
    @Override
    public long skip(long n) throws IOException {
      checkOpen();
      n = (n > remaining) ? remaining : n;
      offset += n;
      remaining -= n;
      if (remaining == 0) {
        close();
      }
      return n;
    }

    @Override
    public int available() {
      return (remaining > Integer.MAX_VALUE) ? Integer.MAX_VALUE
          : (int) remaining;
    }

    public long getSize() {
      return size;
    }

    @Override
    public void close() {
      remaining = 0;
      openStreams.remove(this);
    }
  }

  /**
   * The raw bytes are salt (its length set by the strength), two password-verifier bytes,
   * encrypted data and a 10-byte auth code; remaining counts all of them. Bytes come from the
   * channel or from an in-memory buffer, and they are decrypted as they are read.
   */
  class AesEntryInputStream extends InputStream {
    AesCipher cipher;
    private byte buffer[];
    private int bufferLength;
    private long entryOffset; // Start offset

    protected long remaining; // Bytes remaining (set to 0 after closed)
    protected long size; // Unpacked size

    /**
     * A wrong password is caught by the verifier bytes before any data is read; key setup failures
     * are reported as unsupported strength when the strength is not allowed, otherwise as a crypto
     * failure.
     */
    private void initDecryption(AesCipher.AesStrength aesStrength)
        throws IOException {
      byte[] salt = new byte[aesStrength.saltLength()];
      // readRaw can return fewer bytes than asked, so it is called until the salt is full.
      for (int p = 0, read = 0; p < salt.length; p += read)
        read = readRaw(salt, p, salt.length - p);

      try {
        this.cipher = new AesCipher(aesStrength, password, salt);
      } catch (GeneralSecurityException e) {
        if (!aesStrength.isAllowed())
          throw new ZipCryptoException(ZipCryptoException.UNSUPPORTED_STRENGTH,
              e.getCause());
        else
          throw new ZipCryptoException(ZipCryptoException.CRYPTO_FAILURE,
              e.getCause());
      }

      byte[] pwvv = new byte[2];
      for (int p = 0, read = 0; p < pwvv.length; p += read)
        read = readRaw(pwvv, p, pwvv.length - p);

      if (pwvv[0] != cipher.getPasswordVerifier()[0]
          || pwvv[1] != cipher.getPasswordVerifier()[1])
        throw new ZipCryptoException(ZipCryptoException.WRONG_PASSWORD,
            "pw is wrong");
    }

    AesEntryInputStream(ZipFileEntry e, ExposedByteArrayStream a, char pw[])
        throws IOException {
      buffer = a.toByteArray();
      bufferLength = a.size();
      remaining = a.size();
      size = e.getSize();
      initDecryption(e.aesStrength);
    }

    AesEntryInputStream(ZipFileEntry e, char pw[]) throws IOException {

      remaining = e.getCompressedSize();
      size = e.getSize();
      entryOffset = entryDataOffset(e);

      initDecryption(e.aesStrength);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      checkOpen();
      if (remaining == 0) {
        return -1;
      } else if (len <= 0) {
        return 0;
      } else {
        // 10 -auth
        if (remaining - len < 10)
          len = (int) (remaining - 10);
        int r = readRaw(b, off, len);
        if (r != -1) {
          // The MAC is computed over the ciphertext, so it is updated before crypt overwrites b in
          // place.
          cipher.updateMac(b, off, r);
          cipher.crypt(b, off, r); // decode
        }
        // Once only the code is left, it is read and compared with the computed one; a mismatch
        // makes the final data read throw.
        if (remaining == 10) {
          byte mac[] = new byte[10];
          for (int p = 0, read = 0; p < mac.length; p += read)
            read = readRaw(mac, p, mac.length - p);

          byte cmac[] = cipher.authCode();
          if (!Arrays.equals(cmac, mac))
            throw new IOException("mac auth failed");

        }
        return r;
      }
    }

    @Override
    public int read() throws IOException {
      byte[] b = new byte[1];
      if (read(b, 0, 1) == 1) {
        return b[0] & 0xFF;
      } else {
        return -1;
      }
    }

    @Override
    public long skip(long n) throws IOException {
      throw new UnsupportedOperationException();
    }

    @Override
    public int available() {
      return (remaining > Integer.MAX_VALUE) ? Integer.MAX_VALUE
          : (int) remaining;
    }

    public long getSize() {
      return size;
    }

    @Override
    public void close() {
      remaining = 0;
      openStreams.remove(this);
    }

    /**
     * In buffer mode, the copy starts at bufferLength - remaining, the count already consumed:
     * with 50 bytes and 30 remaining it copies from index 20. Reaching 0 remaining closes the
     * stream.
     */
    private int readRaw(byte[] b, int off, int len) throws IOException {
      if (len > remaining)
        len = (int) remaining;
      long n = 0;
      if (buffer != null) {
        System.arraycopy(this.buffer, this.bufferLength - (int) this.remaining,
            b, off, len);
        n = len;
      } else {
        synchronized (ZipArchive.this) {
          n = readBytes(b, off, len, entryOffset);
        }
      }
      if (n > 0) {
        entryOffset += n;
        remaining -= n;
      }
      if (remaining == 0)
        close();

      return (int) n;
    }
  }

  /**
   * Writes a fresh random salt and the password verifier at construction, encrypted data on each
   * write, and the auth code on close. The output is therefore salt length + 2 + 10 bytes longer
   * than the data, which each entry stream adds to the compressed size.
   */
  class AesEncryptStream extends OutputStream {

    private ZipFileEntry entry;

    private OutputStream out;

    private AesCipher cipher;

    AesEncryptStream(ZipFileEntry e, char pw[], OutputStream out)
        throws IOException
    {
      super();
      entry = e;
      this.out = out;
      byte[] salt = new byte[e.aesStrength.saltLength()];
      new SecureRandom().nextBytes(salt);
      out.write(salt);
      if (pw == null)
        throw new ZipCryptoException(ZipCryptoException.NULL_PASSWORD,
            "Password is null");
      try {
        this.cipher = new AesCipher(e.aesStrength, pw, salt);
      } catch (GeneralSecurityException ex) {
        if (!e.aesStrength.isAllowed())
          throw new ZipCryptoException(ZipCryptoException.UNSUPPORTED_STRENGTH,
              e.getPath() + ", AES.bits=" + e.aesStrength.keyBits());
        else
          throw new ZipCryptoException(ZipCryptoException.CRYPTO_FAILURE,
              ex.getCause());

      }
      out.write(cipher.getPasswordVerifier());
    }

    @Override
    public void write(int b) throws IOException {
      byte wb[] = new byte[1];
      wb[0] = (byte) b;
      write(wb, 0, 1);
    }

    @Override
    public void write(byte[] wb) throws IOException {
      write(wb, 0, wb.length);
    }

    /**
     * Works on a copy so the caller's array is left intact; data is encrypted before the MAC is
     * updated, the mirror of the read side.
     */
    @Override
    public void write(byte[] wb, int off, int len) throws IOException {
      byte cwb[] = Arrays.copyOfRange(wb, off, off + len);
      cipher.crypt(cwb, 0, len);
      cipher.updateMac(cwb, 0, len);
      out.write(cwb);

    }

    /**
     * The code above sees this stream, not the buffer, so when the target is an
     * ExposedByteArrayStream it is stored on the entry here.
     */
    @Override
    public void close() throws IOException {
      byte mac[] = this.cipher.authCode();
      if (mac != null)
        out.write(mac);
      if (out instanceof ExposedByteArrayStream)
        entry.setBuffer((ExposedByteArrayStream) out);

      out.close();
    }
  }

  /**
   * Counts uncompressed bytes and takes a CRC over them. On close it sets size, CRC and the
   * compressed size from Bzip2OutputStream's count, plus salt length + 12 when writing into AES:
   * 1000 compressed bytes with salt length s become 1000 + s + 12.
   */
  class Bzip2EntryStream extends Bzip2OutputStream {
    private OutputStream out;

    private CRC32 crc;
    private ZipFileEntry entry;
    private int written;

    Bzip2EntryStream(ZipFileEntry e, OutputStream out) throws IOException {
      super(out);

      if (e == null) {
        throw new NullPointerException("Zip entry is null");
      }
      entry = e;
      this.out = out;
      crc = new CRC32();
    }

    @Override
    public void write(int b) throws IOException {
      byte buffer[] = new byte[1];
      buffer[0] = (byte) b;
      write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
      // writeTo runs NEW_FILE streams during a save, which close() starts after clearing open, so
      // the open check is skipped for them.
      if (entry.getKind() != EntryKind.NEW_FILE)
        checkOpen();
      if ((off < 0) || (len < 0) || (off > buffer.length - len))
        throw new IndexOutOfBoundsException();
      if (len == 0)
        return;

      super.write(buffer, off, len);
      crc.update(buffer, off, len);
      written += len;
    }

    @Override
    public void close() throws IOException {
      // finish() must run before the counters are read, or the last compressed block would be
      // missing from the size.
      finish();
      entry.setSize(written);
      entry.setCompressedSize(super.getBytesWritten());
      entry.setCrc(crc.getValue());
      if (out instanceof ExposedByteArrayStream)
        entry.setBuffer((ExposedByteArrayStream) out);

      if (out instanceof AesEncryptStream) {
        long sz = entry.getCompressedSize()
            + entry.aesStrength.saltLength() + 2;
        sz += 10;
        entry.setCompressedSize(sz);
      }

      out.close();

      // A NEW_FILE entry is already in the map and being saved, so it is not added again.
      if (entry.getKind() != EntryKind.NEW_FILE)
        addEntry(entry);
    }
  }

  /**
   * Uses a pooled Deflater at the entry's level; size and compressed size come from the Deflater's
   * counters once finish() has flushed everything.
   */
  class DeflateEntryStream extends DeflaterOutputStream {
    private CRC32 crc;
    private ZipFileEntry entry;

    DeflateEntryStream(ZipFileEntry e, OutputStream out) throws IOException {
      super(out, obtainDeflater(e.compressionLevel));
      if (e == null) {
        throw new NullPointerException("Zip entry is null");
      }
      entry = e;
      crc = new CRC32();
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
      if (entry.getKind() != EntryKind.NEW_FILE)
        checkOpen();
      if ((off < 0) || (len < 0) || (off > buffer.length - len))
        throw new IndexOutOfBoundsException();
      if (len == 0)
        return;

      super.write(buffer, off, len);
      crc.update(buffer, off, len);
    }

    @Override
    public void close() throws IOException {
      finish();
      entry.setSize(def.getBytesRead());

      entry.setCompressedSize(def.getBytesWritten());
      entry.setCrc(crc.getValue());

      if (out instanceof ExposedByteArrayStream)
        entry.setBuffer((ExposedByteArrayStream) out);

      if (out instanceof AesEncryptStream) {
        long sz = entry.getCompressedSize()
            + entry.aesStrength.saltLength() + 2;
        sz += 10;
        entry.setCompressedSize(sz);
      }

      // super.close() closes the output without ending the supplied Deflater, so the Deflater can
      // go back to the pool afterwards.
      super.close();
      releaseDeflater(def);
      if (entry.getKind() != EntryKind.NEW_FILE)
        addEntry(entry);
    }
  }

  /**
   * Passes bytes through unchanged, counting them and taking their CRC, so compressed size equals
   * size unless AES adds its overhead.
   */
  class StoreOutputStream extends OutputStream {

    private OutputStream out;
    private long written;

    private CRC32 crc;
    private ZipFileEntry entry;

    StoreOutputStream(ZipFileEntry e, OutputStream out) throws IOException {
      super();
      if (e == null) {
        throw new NullPointerException("Zip entry is null");
      }
      entry = e;
      this.out = out;
      crc = new CRC32();
    }

    @Override
    public void write(int b) throws IOException {
      byte buffer[] = new byte[1];
      buffer[0] = (byte) b;
      write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
      if (entry.getKind() != EntryKind.NEW_FILE)
        checkOpen();
      if ((off < 0) || (len < 0) || (off > buffer.length - len))
        throw new IndexOutOfBoundsException();
      if (len == 0)
        return;

      out.write(buffer, off, len);
      crc.update(buffer, off, len);
      written += len;
    }

    @Override
    public void close() throws IOException {
      entry.setSize(written);
      entry.setCompressedSize(written);
      entry.setCrc(crc.getValue());

      if (out instanceof ExposedByteArrayStream)
        entry.setBuffer((ExposedByteArrayStream) out);

      if (out instanceof AesEncryptStream) {
        long sz = entry.getCompressedSize()
            + entry.aesStrength.saltLength() + 2;
        sz += 10;
        entry.setCompressedSize(sz);
      }

      out.close();
      if (entry.getKind() != EntryKind.NEW_FILE)
        addEntry(entry);
    }

  }

  /**
   * Keeps all input in memory and compresses it in one pass on close.
   */
  class LzmaEntryStream extends OutputStream {
    /*
     * Layout: 2 version bytes, 2 bytes properties size, 5 bytes LZMA
     * properties, then the LZMA data.
     */

    ByteArrayOutputStream baos;
    ZipFileEntry entry;
    LzmaEncoder encoder;
    CRC32 crc;
    long written;
    OutputStream out;

    LzmaEntryStream(ZipFileEntry e, OutputStream out) {
      this.entry = e;
      long declaredSize = e.getSize();
      // The buffer starts at the declared size when it lies between 0 and 65536, else at 8192.
      int size = (declaredSize >= 0 && declaredSize <= 65536)
          ? (int) declaredSize : 8192;
      this.baos = new ByteArrayOutputStream(size);
      this.encoder = new LzmaEncoder();
      this.crc = new CRC32();
      this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
      byte buffer[] = new byte[1];
      buffer[0] = (byte) b;
      write(buffer, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int off, int len) throws IOException {
      baos.write(buffer, off, len);

      crc.update(buffer, off, len);
      written += len;
    }

    @Override
    public void close() throws IOException {
      entry.setSize(written);
      entry.setCrc(crc.getValue());
      ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());

      // Writes the header decodeLzma reads: two version bytes, a 16-bit properties length of 5,
      // then the encoder's properties.
      out.write(9);
      out.write(11);
      StreamUtil.writeU16(out, 5);
      encoder.writeProperties(out);
      encoder.encode(in, out, -1L, -1L, null);
      out.close();

      // The compressed size is read from the buffer after the encoded data is in it.
      if (out instanceof ExposedByteArrayStream) {
        entry.setBuffer((ExposedByteArrayStream) out);
        entry.setCompressedSize(entry.getBuffer().size());
      } else if (out instanceof AesEncryptStream) {
        entry.setCompressedSize(entry.getBuffer().size());
      }
      if (entry.getKind() != EntryKind.NEW_FILE)
        addEntry(entry);
    }
  }

  // Leaves openStreams when closed, as the entry streams do, so a closed stream is not kept
  class TrackedStream extends FilterInputStream {
    TrackedStream(InputStream in) {
      super(in);
    }

    @Override
    public void close() throws IOException {
      super.close();
      openStreams.remove(this);
    }
  }

  /**
   * Wraps a pooled Inflater; the closed flag makes release run once, so one Inflater never enters
   * the pool twice.
   */
  class InflateEntryStream extends InflaterInputStream {

    private final long uncompressedSize;
    private boolean closed = false;
    private boolean eof;

    InflateEntryStream(ZipFileEntry e, InputStream in, Inflater inflater,
        int size) {
      super(in, inflater, size);
      uncompressedSize = e.getSize();
    }

    @Override
    public void close() throws IOException {
      if (!closed) {
        releaseInflater(inf);
        in.close();
        closed = true;
        openStreams.remove(this);
      }
    }

    /**
     * At end of input, one zero byte is given to the nowrap Inflater so it can finish; a second
     * end throws EOFException.
     */
    @Override
    protected void fill() throws IOException {
      if (eof) {
        throw new EOFException("Unexpected end of ZLIB input stream");
      }
      len = in.read(buf, 0, buf.length);
      if (len == -1) {

        buf[0] = 0;
        len = 1;
        eof = true;
      }
      inf.setInput(buf, 0, len);
    }

    /**
     * Estimates bytes left as the entry's uncompressed size minus the Inflater's output so far,
     * capped at Integer.MAX_VALUE.
     */
    @Override
    public int available() throws IOException {
      if (closed) {
        return 0;
      } else {
        long r = uncompressedSize - inf.getBytesWritten();
        return (r > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) r;
      }
    }
  }
}
