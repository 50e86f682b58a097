/*
 * Finds the test archives under src/test/resources/fixtures and reads an entry's bytes as text,
 * looking the entry up by its exact path.
 */
package com.tordebex;

import com.tordebex.archive2.AbstractArchive;
import com.tordebex.archive2.EntryNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Test archives made by the real tools, and reading entries by path.
 */
public class Fixtures {
    public static File fixture(String name) {
        return new File("src/test/resources/fixtures", name);
    }

    /**
     * Scans every entry and returns the first whose path equals the given one, or null when none
     * does.
     */
    public static EntryNode entry(AbstractArchive arc, String path) {
        for (EntryNode e : arc.getAllEntries()) {
            if (e.getPath().equals(path)) return e;
        }
        return null;
    }

    public static String read(AbstractArchive arc, String path) throws IOException {
        EntryNode e = entry(arc, path);
        if (e == null) throw new IOException("no entry " + path);
        try (InputStream in = arc.openStream(e)) {
            // Without a charset, new String decodes with the platform's default charset.
            return new String(in.readAllBytes());
        }
    }
}
