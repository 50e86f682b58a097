/*
 * Exercises the shared AbstractArchive operations on zip, tar and ar archives: building the folder
 * tree, pasting entries between and within archives, adding, extracting, editing and saving. Each
 * test opens archives built in the JUnit temp folder or copied there from fixtures, and changes
 * them. It closes them so the change is written, then reopens the file to check what was saved.
 * Entries are found and read through the Fixtures helpers entry and read.
 */
package com.tordebex.archive2;

import static com.tordebex.Fixtures.entry;
import static com.tordebex.Fixtures.fixture;
import static com.tordebex.Fixtures.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordebex.UpdateOption;
import com.tordebex.ar.ArArchive;
import com.tordebex.format.ZipArchive;
import com.tordebex.tar.TarArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractArchiveTest {
    @TempDir
    File dir;

    /**
     * An empty option set, for calls that take the defaults.
     */
    static final EnumSet<UpdateOption> NONE = EnumSet.noneOf(UpdateOption.class);

    /**
     * Writes a zip in which each entry's content is its own name, so reading c.txt gives "c.txt".
     * The file is named by the count of names, z2.zip for two, which is how later lines reopen it.
     * Two calls with the same count in one test write the same file.
     */
    File zipOf(String... names) throws IOException {
        File f = new File(dir, "z" + names.length + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return f;
    }

    @Test
    void foldersAreMadeRemovedAndAdoptPlaceholderChildren() throws IOException {
        // "a/" has no entry of its own: the tree holds a placeholder until the folder is made.
        AbstractArchive arc = ZipArchive.openFile(zipOf("a/b.txt", "c.txt"));
        // The tree was built from a/b.txt alone, so its first subfolder is a placeholder of kind
        // PSEUDO.
        EntryNode a = arc.getRoot().getSubdirs().get(0);
        assertSame(EntryKind.PSEUDO, a.getKind());
        // Making the folder gives it a real entry with a trailing slash and puts it in the
        // placeholder's slot, along with the placeholder's child b.txt.
        EntryNode real = arc.createDirectory("a");
        assertEquals("a/", real.getPath());
        assertSame(real, arc.getRoot().getSubdirs().get(0));
        assertEquals("b.txt", real.getFiles().get(0).getDisplayName());
        arc.createDirectory("a/new/");
        // The folder now holds b.txt and new/, so deleting only its entry is refused. deleteTree
        // removes it with all it contains, leaving c.txt alone.
        assertThrows(IOException.class, () -> arc.deleteEntry("a/", true));
        arc.deleteTree(real);
        assertEquals(1, arc.getEntryCount());
        arc.close();
        // Closing wrote the change back to z2.zip, the file zipOf made for two names.
        AbstractArchive saved = ZipArchive.openFile(new File(dir, "z2.zip"));
        assertEquals(1, saved.getEntryCount());
        saved.close();
    }

    @Test
    void pasteBetweenArchivesAndWithinOne() throws IOException {
        AbstractArchive tar = TarArchive.open(copy("t.tar"), null);
        AbstractArchive zip = ZipArchive.openFile(zipOf("c.txt"));
        // Folder View: the folder dir/sub/ with its contents into the zip's root.
        EntryNode sub = entry(tar, "dir/sub/");
        // With base "dir/" that prefix is cut from each path, so dir/sub/b.txt lands at sub/b.txt
        // in the zip's root.
        zip.importEntries(tar, "dir/", new EntryNode[] {sub, entry(tar, "dir/sub/b.txt")}, zip.getRoot(), NONE, false);
        // File View: files keep their full paths.
        zip.importEntries(tar, null, new EntryNode[] {entry(tar, "dir/a.txt")}, zip.getRoot(),
                EnumSet.of(UpdateOption.SAVE_FULLPATH), true);
        assertEquals("bravo bravo\n", read(zip, "sub/b.txt"));
        assertEquals("alpha\n", read(zip, "dir/a.txt"));
        // Within one archive: a file copied into a folder.
        zip.importEntries(zip, null, new EntryNode[] {entry(zip, "c.txt")}, entry(zip, "sub/"), NONE, false);
        // Into a tar with synchronous saving: the entry is written from the source stream.
        tar.importEntries(zip, null, new EntryNode[] {entry(zip, "c.txt")}, tar.getRoot(), NONE, true);
        // The tar gained c.txt from the zip, whose content is its own name.
        assertEquals("c.txt", read(tar, "c.txt"));
        zip.close();
        tar.close();
        // Closing the zip saved it to z1.zip, the file zipOf made for the one name c.txt, so the
        // copy into sub/ is checked there.
        AbstractArchive saved = ZipArchive.openFile(new File(dir, "z1.zip"));
        assertEquals("c.txt", read(saved, "sub/c.txt"));
        assertEquals("alpha\n", read(saved, "dir/a.txt"));
        saved.close();
    }

    @Test
    void aPastedEntryThatCannotBeReadIsLeftOutOfAZipAndStopsAnArSave() throws IOException {
        // bad.txt's deflate data starts with an invalid block type.
        File broken = zipOf("bad.txt", "ok.txt");
        byte[] bytes = Files.readAllBytes(broken.toPath());
        // A zip local header has 30 fixed bytes, then the name, whose length sits at offset 26,
        // then the extra field, whose length sits at offset 28. bad.txt is the first entry, so
        // this index is the first byte of its data. A 7-byte name with no extra field gives 30 + 7
        // + 0 = 37. Only the low byte of each length is read, which works while both stay under
        // 128.
        bytes[30 + bytes[26] + bytes[28]] = (byte) 0xff;
        Files.write(broken.toPath(), bytes);
        AbstractArchive src = ZipArchive.openFile(broken);
        EntryNode[] paste = {entry(src, "bad.txt"), entry(src, "ok.txt")};
        AbstractArchive zip = ZipArchive.openFile(zipOf("a.txt"));
        // In a zip the unreadable entry is dropped and the readable one is still written.
        zip.importEntries(src, null, paste, zip.getRoot(), NONE, true);
        assertEquals("ok.txt", read(zip, "ok.txt"));
        assertNull(entry(zip, "bad.txt"));
        zip.close();
        // An ar member's header goes out before its data, so the save stops and the file stays.
        AbstractArchive ar = ArArchive.open(copy("t.ar"));
        byte[] before = Files.readAllBytes(ar.getFile().toPath());
        assertThrows(IOException.class, () -> ar.importEntries(src, null, paste, ar.getRoot(), NONE, true));
        // close fails too, and the next line shows the file on disk unchanged byte for byte.
        assertThrows(IOException.class, ar::close);
        assertArrayEquals(before, Files.readAllBytes(ar.getFile().toPath()));
        src.close();
    }

    @Test
    void addUnderARootBaseAndAHugeEntryBufferedInAFile() throws IOException {
        File f = new File(dir, "r.txt");
        Files.writeString(f.toPath(), "root");
        AbstractArchive arc = ZipArchive.openFile(zipOf("c.txt"));
        // With the filesystem root as base, the entry keeps the file's whole absolute path below
        // that root. On a root such as "/", that is the path with its first character dropped, as
        // the next line reads it.
        arc.addFiles(new File[] {f}, f.toPath().getRoot().toFile(), null, NONE, false);
        assertEquals("root", read(arc, f.getAbsolutePath().replace(File.separatorChar, '/').substring(1)));
        EntryNode big = arc.createEntryAt("big.txt", EntryKind.NEW, 0, NONE);
        // 3L << 30 is 3,221,225,472 bytes, more than an int holds. Opening a stream for that size
        // backs the entry with a file, which getFile then returns.
        big.setSize(3L << 30);
        OutputStream out = arc.openOutputStream(big);
        assertNotNull(big.getFile());
        out.close();
        arc.close();
    }

    File copy(String fixture) throws IOException {
        File f = new File(dir, fixture);
        Files.copy(fixture(fixture).toPath(), f.toPath());
        return f;
    }

    @Test
    void extractSelectedKeepsPathsAndTimesAndExtractEntriesAFolderTree() throws IOException {
        AbstractArchive arc = ZipArchive.openFile(fixture("t.zip"));
        File out = new File(dir, "out");
        // extractSelected keeps the entry's full path below out and gives the file the entry's
        // modified time.
        arc.extractSelected(new EntryNode[] {entry(arc, "dir/sub/b.txt")}, out, NONE);
        File b = new File(out, "dir/sub/b.txt");
        assertEquals("bravo bravo\n", Files.readString(b.toPath()));
        assertEquals(entry(arc, "dir/sub/b.txt").getModifiedTime(), b.lastModified());
        // Folder View: the folder lands in the target with its contents, without its parents.
        File tree = new File(dir, "tree");
        arc.extractEntries(new EntryNode[] {entry(arc, "dir/sub/")}, tree, NONE);
        assertEquals("bravo bravo\n", Files.readString(new File(tree, "sub/b.txt").toPath()));
        // Without a window to ask, an existing file is not replaced.
        assertThrows(IOException.class, () -> arc.extractSelected(new EntryNode[] {entry(arc, "dir/sub/b.txt")}, out, NONE));
        arc.close();
    }

    @Test
    void entryPathLeavingTheTargetIsRefused() throws IOException {
        // The entry name climbs one level, so extracting it into out would reach dir/evil.txt.
        AbstractArchive arc = ZipArchive.openFile(zipOf("../evil.txt"));
        File out = new File(dir, "out");
        assertThrows(IOException.class, () -> arc.extractSelected(arc.getAllEntries(), out, NONE));
        // The ternary turns the file's existence into a non-null value, so the assertion fails
        // only if the file was written.
        assertNull(new File(dir, "evil.txt").exists() ? "written" : null);
        arc.close();
    }

    @Test
    void editedTextIsSavedAsANewFile() throws IOException {
        File f = zipOf("t.txt");
        AbstractArchive arc = ZipArchive.openFile(f);
        // Replacing an entry's bytes marks the archive modified.
        arc.writeBytes(entry(arc, "t.txt"), "edited".getBytes());
        assertEquals(true, arc.isModified());
        File copy = new File(dir, "copy.zip");
        arc.saveAs(copy);
        // After saveAs the archive refers to the new file. The original zip, reopened below, still
        // holds the entry's first content, its own name.
        assertEquals(copy, arc.getFile());
        arc.close();
        arc = ZipArchive.openFile(copy);
        assertEquals("edited", read(arc, "t.txt"));
        arc.close();
        arc = ZipArchive.openFile(f);
        assertEquals("t.txt", read(arc, "t.txt"));
        arc.close();
    }
}
