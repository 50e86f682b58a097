package com.tordebex;

import java.io.IOException;

/**
 * The archive file could not be replaced; the message is the path the changes were saved to
 * instead.
 */
public class FileReplaceException extends IOException {
    public FileReplaceException(String savedTo) {
        super(savedTo);
    }
}
