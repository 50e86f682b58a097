package com.tordebex;

import java.io.IOException;

/**
 * A failure to encrypt or decrypt a ZIP entry, with its cause given by getType().
 */
public class ZipCryptoException extends IOException {
    public static final int WRONG_PASSWORD = 1;
    public static final int NULL_PASSWORD = 2;
    public static final int UNSUPPORTED_STRENGTH = 3;
    public static final int UNSUPPORTED_AES = 4;
    public static final int CRYPTO_FAILURE = 5;

    private final int type;

    public ZipCryptoException(int type, String message) {
        super(message);
        this.type = type;
    }

    public ZipCryptoException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
