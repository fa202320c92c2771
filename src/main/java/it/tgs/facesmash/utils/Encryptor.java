/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding. Ciphertext is produced
 * and read as Base64 without line breaks. Both directions get their key and IV from newCipher, so
 * a text deciphers only with the seed it was ciphered with.
 */
package it.tgs.facesmash.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a key derived from the seed; the result is Base64 text.
 */
public class Encryptor {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String cipher(String seed, String clearText) throws Exception {
        Cipher cipher = newCipher(Cipher.ENCRYPT_MODE, seed);
        return Base64.encodeToString(cipher.doFinal(clearText.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    public static String decipher(String seed, String encrypted) throws Exception {
        Cipher cipher = newCipher(Cipher.DECRYPT_MODE, seed);
        // Base64 decoding comes first and UTF-8 decoding last, the exact reverse of cipher; a
        // different seed makes doFinal typically throw on the padding.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8");
    }

    private static Cipher newCipher(int mode, String seed) throws Exception {
        // The 32-byte SHA-256 digest of the seed is split in two. Bytes 0 to 15 become the AES-128
        // key and bytes 16 to 31 the IV, so a given seed always yields the same key and IV.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        System.arraycopy(digest, 0, key, 0, 16);
        System.arraycopy(digest, 16, iv, 0, 16);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
