package com.tordebex;

/**
 * Options of an add or copy. The compression names are the Add dialog's choices upper-cased.
 */
public enum UpdateOption {
    NORMAL,
    FASTEST,
    BEST_COMPRESSION,
    BZIP2,
    LZMA,
    NO_COMPRESSION,
    ENCRYPTION_AES_128,
    ENCRYPTION_AES_192,
    ENCRYPTION_AES_256,
    SAVE_FULLPATH,
    COPY_ATTRIBUTES,
    INCLUDE_SUBFOLDERS
}
