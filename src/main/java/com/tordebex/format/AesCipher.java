package com.tordebex.format;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * WinZip AES encryption of one entry's data (AE-1 and AE-2). The keys come from the password
 * and salt through PBKDF2-HMAC-SHA1 with 1000 iterations; the data is encrypted with AES in CTR
 * mode, a 16-byte little-endian counter starting at 1, and authenticated by HMAC-SHA1 over the
 * encrypted bytes, cut to 10 bytes.
 */
public class AesCipher {

    /**
     * The key sizes. They are declared in the order of their codes in the 0x9901 extra field: 1,
     * 2 and 3.
     */
    public enum AesStrength {
        AES_128(128),
        AES_192(192),
        AES_256(256);

        private final int keyBits;

        AesStrength(int keyBits) {
            this.keyBits = keyBits;
        }

        /**
         * Half the key length: 8, 12 or 16 bytes.
         */
        public int saltLength() {
            return keyBits / 16;
        }

        public int keyBits() {
            return keyBits;
        }

        /**
         * Whether the JDK's crypto policy allows AES keys of this size.
         */
        public boolean isAllowed() {
            try {
                return Cipher.getMaxAllowedKeyLength("AES") >= keyBits;
            }
            catch (NoSuchAlgorithmException e) {
                return false;
            }
        }
    }

    private static final int ITERATIONS = 1000;
    private static final int AUTH_CODE_LENGTH = 10;

    private final Cipher aes;
    private final Mac mac;
    private final byte[] passwordVerifier;
    private final byte[] counter = new byte[16];
    private byte[] keyStream = new byte[16];
    /**
     * Bytes of keyStream already used; 16 means a new block is needed.
     */
    private int used = 16;

    public AesCipher(AesStrength strength, char[] password, byte[] salt)
            throws GeneralSecurityException {
        int keyLength = strength.keyBits() / 8;
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // AES key, HMAC key and the 2-byte password verifier, in this order.
        byte[] derived = factory.generateSecret(
                new PBEKeySpec(password, salt, ITERATIONS, (2 * keyLength + 2) * 8)).getEncoded();
        aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, 0, keyLength, "AES"));
        mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(derived, keyLength, keyLength, "HmacSHA1"));
        passwordVerifier = Arrays.copyOfRange(derived, 2 * keyLength, 2 * keyLength + 2);
    }

    /**
     * The 2 bytes stored after the salt, which tell a wrong password before any data is read.
     */
    public byte[] getPasswordVerifier() {
        return passwordVerifier;
    }

    /**
     * Encrypts or decrypts len bytes in place; both are the same XOR with the key stream, which
     * goes on from where the previous call stopped.
     */
    public void crypt(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            if (used == 16) {
                // little-endian increment
                for (int k = 0; k < 16; k++) {
                    if (++counter[k] != 0) {
                        break;
                    }
                }
                keyStream = aes.update(counter);
                used = 0;
            }
            b[i] ^= keyStream[used++];
        }
    }

    /**
     * Adds encrypted bytes to the authentication code.
     */
    public void updateMac(byte[] b, int off, int len) {
        mac.update(b, off, len);
    }

    /**
     * The 10-byte authentication code stored after the encrypted data.
     */
    public byte[] authCode() {
        return Arrays.copyOf(mac.doFinal(), AUTH_CODE_LENGTH);
    }
}
