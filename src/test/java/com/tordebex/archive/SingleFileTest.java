package com.tordebex.archive;

import static com.tordebex.Fixtures.fixture;
import static com.tordebex.Fixtures.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tordebex.archive2.AbstractArchive;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class SingleFileTest {
    @Test
    void gzipBzip2AndLzmaFilesShowTheirOneEntry() throws IOException {
        AbstractArchive[] files = {GzipFile.open(fixture("b.txt.gz")), Bzip2File.open(fixture("b.txt.bz2")),
            LzmaFile.open(fixture("b.txt.lzma"))};
        for (AbstractArchive arc : files) {
            assertTrue(arc.isReadOnly());
            assertEquals(1, arc.getEntryCount());
            assertEquals("bravo bravo\n", read(arc, "b.txt"));
            arc.close2();
        }
    }
}
