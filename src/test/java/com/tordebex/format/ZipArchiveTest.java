/*
 * Checks ZipArchive against its own output and against zips made by other tools. It covers each
 * compression method and AES strength written and read back, fixtures with LZMA and Jar layouts, a
 * zip after leading data, AES password handling, and encrypting an entry in place. Tests work on
 * new files or copies in the JUnit temp folder. They close each archive so its changes are written
 * before reopening.
 */
package com.tordebex.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import static com.tordebex.Fixtures.entry;
import static com.tordebex.Fixtures.fixture;
import static com.tordebex.Fixtures.read;

import com.tordebex.UpdateOption;
import com.tordebex.ZipCryptoException;
import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryKind;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipArchiveTest {
    @TempDir
    File dir;

    /**
     * Writes content to a new file in the temp folder and returns it, as input for addFiles.
     */
    File file(String name, String content) throws IOException {
        File f = new File(dir, name);
        Files.writeString(f.toPath(), content);
        return f;
    }

    @Test
    void eachAddMethodAndAesStrengthSurvivesSaveAndReopen() throws IOException {
        UpdateOption[][] options = {
            {UpdateOption.NORMAL}, {UpdateOption.FASTEST}, {UpdateOption.BEST_COMPRESSION},
            {UpdateOption.BZIP2}, {UpdateOption.LZMA}, {UpdateOption.NO_COMPRESSION},
            {UpdateOption.NORMAL, UpdateOption.ENCRYPTION_AES_128},
            {UpdateOption.BZIP2, UpdateOption.ENCRYPTION_AES_192},
            {UpdateOption.LZMA, UpdateOption.ENCRYPTION_AES_256}};
        // Expected ZIP method ids, one per row of options. They are 8 (deflate) for the three
        // levels, 12 bzip2, 14 LZMA, 0 stored, and 99 for each AES row whatever method lies
        // beneath.
        int[] methods = {8, 8, 8, 12, 14, 0, 99, 99, 99};
        File zip = new File(dir, "new.zip");
        AbstractArchive arc = ZipArchive.createFile(zip);
        // The password is set before the adds so the AES rows encrypt with it. The same one is set
        // again after reopening.
        arc.setPassword("pw".toCharArray());
        for (int i = 0; i < options.length; i++) {
            // Each file gets i * 100 extra spaces, so sizes run from 12 characters for f0 to 812
            // for f8.
            File f = file("f" + i + ".txt", "content " + i + " ".repeat(i * 100) + "end");
            EnumSet<UpdateOption> set = EnumSet.noneOf(UpdateOption.class);
            for (UpdateOption o : options[i]) set.add(o);
            // The sync flag alternates, so both save paths are used.
            arc.addFiles(new File[] {f}, dir, null, set, i % 2 == 0);
        }
        arc.close();

        arc = ZipArchive.openFile(zip);
        arc.setPassword("pw".toCharArray());
        for (int i = 0; i < options.length; i++) {
            assertEquals(methods[i], entry(arc, "f" + i + ".txt").getCompressionMethod());
            assertEquals("content " + i + " ".repeat(i * 100) + "end", read(arc, "f" + i + ".txt"));
        }
        arc.close();
    }

    @Test
    void readsZipsOfOtherTools() throws IOException {
        AbstractArchive zip = ZipArchive.openFile(fixture("t.zip"));
        assertEquals("bravo bravo\n", read(zip, "dir/sub/b.txt"));
        // Formatted to the minute in the default time zone, so seconds in the stored time do not
        // matter.
        assertEquals("2020-05-06 07:08", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(entry(zip, "dir/a.txt").getModifiedTime()));
        zip.close();
        AbstractArchive jar = ZipArchive.openFile(fixture("t.jar"));
        assertEquals("bravo bravo\n", read(jar, "sub/b.txt"));
        jar.close();
        AbstractArchive lzma = ZipArchive.openFile(fixture("lzma.zip"));
        assertEquals("alpha\n", read(lzma, "a.txt"));
        lzma.close();
    }

    @Test
    void aZipAfterOtherDataIsReadAndSaved() throws IOException {
        // 200 bytes ahead of the zip, as a self-extracting program would be.
        byte[] zip = Files.readAllBytes(fixture("t.zip").toPath());
        // The zip is copied unchanged after 200 zero bytes, so each offset it records is 200 short
        // of where the data now sits.
        byte[] sfx = new byte[200 + zip.length];
        System.arraycopy(zip, 0, sfx, 200, zip.length);
        File file = new File(dir, "sfx.zip");
        Files.write(file.toPath(), sfx);
        AbstractArchive arc = ZipArchive.openFile(file);
        assertEquals("bravo bravo\n", read(arc, "dir/sub/b.txt"));
        // Deleting an entry makes close save the shifted file, which must still open below.
        arc.deleteEntry("dir/link", true);
        arc.close();
        arc = ZipArchive.openFile(file);
        assertEquals("alpha\n", read(arc, "dir/a.txt"));
        arc.close();
    }

    @Test
    void aesEntriesAskForTheRightPassword() throws IOException {
        AbstractArchive arc = ZipArchive.openFile(fixture("aes.zip"));
        arc.setPassword("wrong".toCharArray());
        // A wrong password is reported as WRONG_PASSWORD. The archive stays usable for a second
        // try with the right one.
        ZipCryptoException e = assertThrows(ZipCryptoException.class, () -> read(arc, "b.txt"));
        assertEquals(ZipCryptoException.WRONG_PASSWORD, e.getType());
        arc.setPassword("secret".toCharArray());
        assertEquals("bravo bravo\n", read(arc, "b.txt"));
        arc.close();
    }

    @Test
    void encryptedEntryAndItsPlainReplacement() throws IOException {
        File zip = new File(dir, "e.zip");
        Files.copy(fixture("t.zip").toPath(), zip.toPath());
        ZipArchive arc = (ZipArchive) ZipArchive.openFile(zip);
        // Encrypts the entry in place with AES-256. Closing writes it, and reopening shows method
        // 99.
        arc.encryptEntry(entry(arc, "dir/a.txt"), "pw".toCharArray(), AesCipher.AesStrength.AES_256);
        arc.close();
        arc = (ZipArchive) ZipArchive.openFile(zip);
        arc.setPassword("pw".toCharArray());
        assertEquals(99, entry(arc, "dir/a.txt").getCompressionMethod());
        assertEquals("alpha\n", read(arc, "dir/a.txt"));
        // Adding a plain file in its place: the new header must not say encrypted.
        ZipFileEntry replacement = arc.createEntryAt("dir/a.txt", EntryKind.NEW, 0, EnumSet.of(UpdateOption.NORMAL));
        // The replacement's local header is read back, and its encrypted flag bit must be clear.
        assertEquals(0, ZipFormat.locFlag(replacement.readLocalHeader(arc)) & ZipFormat.FLAG_ENCRYPTED);
        arc.close();
    }
}
