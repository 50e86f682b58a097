/*
 * Checks Pack200Archive in three cases: opening a packed fixture, packing an existing Jar into a
 * new pack, and creating an empty pack that takes added files. The last pack is reopened by this
 * code and is also unpacked with commons-compress alone, then opened as a Jar. Its output is thus
 * checked by a reader outside this code as well.
 */
package com.tordebex.format;

import static com.tordebex.Fixtures.fixture;
import static com.tordebex.Fixtures.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.tordebex.UpdateOption;
import com.tordebex.archive2.AbstractArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.jar.JarFile;

import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream;
import org.apache.commons.io.input.BoundedInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Pack200ArchiveTest {
    @TempDir
    File dir;

    @Test
    void packFromJarOpensWithItsEntries() throws IOException {
        AbstractArchive tool = Pack200Archive.open(fixture("app.pack.gz"), null);
        assertEquals(6, tool.getEntryCount());
        assertEquals("some resource\n", read(tool, "res.txt"));
        tool.close();

        File pack = new File(dir, "t.pack.gz");
        // createFrom writes the pack of t.jar to pack and returns it opened, so its entries read
        // back directly.
        AbstractArchive arc = Pack200Archive.createFrom(pack, fixture("t.jar"), null);
        assertEquals("alpha\n", read(arc, "a.txt"));
        arc.close();
    }

    @Test
    void newPackTakesAddedFiles() throws IOException {
        File pack = new File(dir, "new.pack");
        AbstractArchive arc = Pack200Archive.create(pack, null);
        assertEquals(0, arc.getEntryCount());
        File f = new File(dir, "added.txt");
        Files.writeString(f.toPath(), "added");
        // The last argument is the synchronous-save flag. close then leaves the pack on disk for
        // the reopen below.
        arc.addFiles(new File[] {f}, dir, null, EnumSet.of(UpdateOption.NORMAL), true);
        arc.close();

        arc = Pack200Archive.open(pack, null);
        assertEquals("added", read(arc, "added.txt"));
        arc.close();
        // The pack unpacks with commons-compress alone into a Jar holding the file.
        File jar = new File(dir, "unpacked.jar");
        try (InputStream in = new Pack200CompressorInputStream(
                BoundedInputStream.builder().setInputStream(new FileInputStream(pack)).get())) {
            Files.copy(in, jar.toPath());
        }
        // Opening the result as a JarFile and finding added.txt confirms the unpacked bytes form a
        // Jar holding the file.
        try (JarFile check = new JarFile(jar)) {
            assertNotNull(check.getEntry("added.txt"));
        }
    }
}
