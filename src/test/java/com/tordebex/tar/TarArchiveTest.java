/*
 * Checks the tar, cpio and ar archives by writing them with this code and reading the results with
 * commons-compress. It also checks tar header fields and input that is not a tar. contents turns
 * any commons-compress archive stream into a map from file name to text, which each test compares
 * with what it expects. Fixtures are copied into the JUnit temp folder before being changed.
 */
package com.tordebex.tar;

import static com.tordebex.Fixtures.entry;
import static com.tordebex.Fixtures.fixture;
import static com.tordebex.Fixtures.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tordebex.UpdateOption;
import com.tordebex.ar.ArArchive;
import com.tordebex.archive2.AbstractArchive;
import com.tordebex.cpio.CpioArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ar.ArArchiveInputStream;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMAInputStream;

class TarArchiveTest {
    @TempDir
    File dir;

    /**
     * The files of an archive and their contents, as commons-compress reads them.
     */
    static Map<String, String> contents(ArchiveInputStream<?> in) throws IOException {
        // Folders are skipped, each file is read whole into a String in the platform charset, and
        // a repeated name keeps the last content. The stream is closed before returning.
        Map<String, String> files = new HashMap<String, String>();
        for (ArchiveEntry e; (e = in.getNextEntry()) != null;) {
            if (!e.isDirectory()) files.put(e.getName(), new String(in.readAllBytes()));
        }
        in.close();
        return files;
    }

    File copy(String fixture) throws IOException {
        File f = new File(dir, fixture);
        Files.copy(fixture(fixture).toPath(), f.toPath());
        return f;
    }

    @Test
    void newTarOfEachCompressionHoldsTheAddedFiles() throws IOException {
        File src = new File(dir, "src");
        new File(src, "sub").mkdirs();
        Files.writeString(new File(src, "sub/x.txt").toPath(), "x content");
        // The extension picks the compression, so each file is read back through the matching
        // decompressor: none, gzip, bzip2 or LZMA.
        for (String name : new String[] {"n.tar", "n.tgz", "n.tbz", "n.tlz"}) {
            File file = new File(dir, name);
            AbstractArchive arc = TarArchive.create(file);
            // Both the folder and the file inside it are passed. The check below still expects
            // sub/x.txt as the only file.
            arc.addFiles(new File[] {new File(src, "sub"), new File(src, "sub/x.txt")}, src, null,
                    EnumSet.noneOf(UpdateOption.class), true);
            arc.close();
            InputStream in = new FileInputStream(file);
            if (name.endsWith(".tgz")) in = new GzipCompressorInputStream(in);
            if (name.endsWith(".tbz")) in = new BZip2CompressorInputStream(in);
            if (name.endsWith(".tlz")) {
                // Skips the 13-byte header of the .lzma format. The raw decoder is given an
                // unknown size, -1, with a properties byte and dictionary size in its place.
                in.skip(13);
                in = new LZMAInputStream(in, -1, (byte) 0x5d, 1 << 23);
            }
            assertEquals(Map.of("sub/x.txt", "x content"), contents(new TarArchiveInputStream(in)), name);
        }
    }

    @Test
    void toolArchivesTakeAnAddAndARemove() throws IOException {
        File add = new File(dir, "added.txt");
        Files.writeString(add.toPath(), "added");
        // The name is 4 + 110 + 4 = 118 characters, past the 100-byte name field of a tar header.
        // Each format's long-name handling is therefore used on read and on removal.
        String longName = "dir/" + "n".repeat(110) + ".txt";
        AbstractArchive[] archives = {TarArchive.open(copy("t.tar"), null), CpioArchive.open(copy("t.cpio")),
            CpioArchive.open(copy("odc.cpio")), ArArchive.open(copy("t.ar"))};
        for (AbstractArchive arc : archives) {
            // Ar members carry no folders, so in t.ar the same files sit without the dir/ prefix.
            String kept = arc instanceof ArArchive ? "a.txt" : "dir/a.txt";
            String removed = arc instanceof ArArchive ? longName.substring(4) : longName;
            assertEquals("alpha\n", read(arc, kept));
            assertEquals("long name\n", read(arc, removed));
            arc.deleteEntries(new com.tordebex.archive2.EntryNode[] {entry(arc, removed)});
            // The false flag leaves the save to close.
            arc.addFiles(new File[] {add}, dir, null, EnumSet.noneOf(UpdateOption.class), false);
            File file = arc.getFile();
            arc.close();

            InputStream in = new FileInputStream(file);
            // The written file is reparsed by the commons-compress reader for its own format, and
            // the file name labels any failure.
            Map<String, String> files = contents(arc instanceof TarArchive ? new TarArchiveInputStream(in)
                    : arc instanceof CpioArchive ? new CpioArchiveInputStream(in) : new ArArchiveInputStream(in));
            assertEquals("alpha\n", files.get(kept), file.getName());
            assertEquals("added", files.get("added.txt"), file.getName());
            assertNull(files.get(removed), file.getName());
        }
    }

    @Test
    void tarHeaderFieldsAreReadAndKept() throws IOException {
        File tar = copy("t.tar");
        AbstractArchive arc = TarArchive.open(tar, null);
        // Adding a folder makes close rewrite the tar, so the fields read after reopening are the
        // ones the rewrite kept.
        arc.createDirectory("new/");
        arc.close();
        arc = TarArchive.open(tar, null);
        TarEntry a = (TarEntry) entry(arc, "dir/a.txt");
        assertEquals("user1", a.getUserName());
        assertEquals("grp", a.getGroupName());
        assertEquals(1234, a.getUid());
        assertEquals(567, a.getGid());
        assertEquals(0644, a.getMode() & 0777);
        TarEntry link = (TarEntry) entry(arc, "dir/link");
        // '2' is the tar type flag for a symbolic link, and its target is kept as the relative
        // name a.txt.
        assertEquals('2', link.getLinkFlag());
        assertEquals("a.txt", link.getLinkName());
        // The folder made above gets mode 0755.
        assertEquals(0755, ((TarEntry) entry(arc, "new/")).getMode() & 0777);
        arc.close();
    }

    @Test
    void aFileWithoutATarHeaderIsRefusedAndAnEndRecordIsEmpty() throws IOException {
        File text = new File(dir, "bad.tar");
        Files.writeString(text.toPath(), "hello");
        File zip = new File(dir, "z.tar");
        Files.copy(fixture("t.zip").toPath(), zip.toPath());
        File zeros = new File(dir, "zeros.tar");
        // The 10240 zero bytes are twenty 512-byte blocks of zeros, which tar reads as end
        // records, so the archive opens with no entries.
        Files.write(zeros.toPath(), new byte[10240]);
        // Plain text with no tar header and a zip file are both refused at open.
        assertThrows(IOException.class, () -> TarArchive.open(text, null));
        assertThrows(IOException.class, () -> TarArchive.open(zip, null));
        assertEquals(0, TarArchive.open(zeros, null).getAllEntries().length);
    }
}
