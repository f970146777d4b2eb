// Stand-in for the deploy server commons library's string encryption helper: AES with a fixed
// built-in key, written as "zdtaes:" + url-safe Base64 of (random IV + cipher text).
package com.urbancode.commons.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptStringUtil {

    /** Marker that every encrypted string starts with. */
    public static final String PREFIX = "zdtaes:";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final String KEY_PHRASE = "z/OS deploy toolkit stand-in key";

    private CryptStringUtil() {
    }

    /** True when the string carries the marker of this class. */
    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX) && value.length() > PREFIX.length();
    }

    /** Encrypts a plain string; null stays null. */
    public static String encrypt(String plain) throws GeneralSecurityException {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(all);
    }

    /** Decrypts a string made by encrypt; null stays null. */
    public static String decrypt(String encrypted) throws GeneralSecurityException {
        if (encrypted == null) {
            return null;
        }
        if (!isEncrypted(encrypted)) {
            throw new GeneralSecurityException("Not an encrypted string (no " + PREFIX + " prefix)");
        }
        byte[] all;
        try {
            all = Base64.getUrlDecoder().decode(encrypted.substring(PREFIX.length()));
        }
        catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted string is not valid Base64", e);
        }
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted string is too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOf(all, IV_LENGTH)));
        byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_PHRASE.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
