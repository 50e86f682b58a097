/*
 * Checks gzip, bzip2 and LZMA files opened as read-only archives holding one entry, which is named
 * after the file without its suffix. A second test writes two gzip members back to back and
 * expects MultiMemberGzipInputStream to read them as one stream. It then cuts an LZMA fixture
 * short and expects every read of its entry to fail.
 */
package com.tordebex.archive;

import static com.tordebex.Fixtures.fixture;
import static com.tordebex.Fixtures.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordebex.archive2.AbstractArchive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SingleFileTest {
    @TempDir
    File dir;

    @Test
    void gzipBzip2AndLzmaFilesShowTheirOneEntry() throws IOException {
        AbstractArchive[] files = {GzipFile.open(fixture("b.txt.gz")), Bzip2File.open(fixture("b.txt.bz2")),
            LzmaFile.open(fixture("b.txt.lzma"))};
        for (AbstractArchive arc : files) {
            assertTrue(arc.isReadOnly());
            assertEquals(1, arc.getEntryCount());
            assertEquals("bravo bravo\n", read(arc, "b.txt"));
            arc.close();
        }
    }

    @Test
    void gzipMembersReadAsOneAndADamagedLzmaFileFailsEachTime() throws IOException {
        ByteArrayOutputStream members = new ByteArrayOutputStream();
        // Each pass wraps the same byte stream in a new GZIPOutputStream. finish, not close, ends
        // the member but leaves members open, so the second member follows the first.
        for (String part : new String[] {"one ", "two"}) {
            GZIPOutputStream gz = new GZIPOutputStream(members);
            gz.write(part.getBytes());
            gz.finish();
        }
        assertEquals("one two", new String(new MultiMemberGzipInputStream(
                new ByteArrayInputStream(members.toByteArray())).readAllBytes()));
        File bad = new File(dir, "bad.txt.lzma");
        // Only the first 20 bytes are kept, so the data ends early. The entry name bad.txt comes
        // from this file's name.
        Files.write(bad.toPath(), Arrays.copyOf(Files.readAllBytes(fixture("b.txt.lzma").toPath()), 20));
        AbstractArchive arc = LzmaFile.open(bad);
        assertThrows(IOException.class, () -> read(arc, "bad.txt"));
        // A second read fails as well, so the first failure does not change how later reads
        // behave.
        assertThrows(IOException.class, () -> read(arc, "bad.txt"));
        arc.close();
    }
}
