package com.tordebex;

/**
 * Receives progress reports; a percent of -1 means the share is unknown.
 */
public interface ProgressListener {
    void progress(int percent, String message);
}
