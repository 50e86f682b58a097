/*
 * Fixed set of five constants: ARCHIVE, NEW, NEW_FILE, COPY, PSEUDO.
 */
package com.tordebex.archive2;

public enum EntryKind {
    ARCHIVE,
    NEW,
    NEW_FILE,
    COPY,
    PSEUDO
}
