package Utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Enciphers the secrets the program stores (passwords, trial data) with AES under a key of this
 * program's own, so they are not kept as plain text in the settings file.
 */
public final class PasswordCipher {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The key is the first 16 bytes of a SHA-256 digest of a fixed phrase (AES-128); it is the
        // same on every run, so stored text stays readable after a restart.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("Notes-Google-Sync settings store".getBytes(UTF8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * A random IV goes in front of the cipher text; urlSafe gives text fit for a URL or file name.
     */
    public static String encrypt(String plain, boolean urlSafe) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(UTF8));
        // Layout is IV (16 bytes) then cipher text. "abc" pads to one 16-byte block, 32 bytes in
        // all: 44 characters in standard Base64, 43 in the URL-safe form without padding.
        byte[] all = Arrays.copyOf(iv, iv.length + body.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return urlSafe ? Base64.encodeBase64URLSafeString(all) : Base64.encodeBase64String(all);
    }

    /**
     * Reads what encrypt wrote, in either form; other text fails with a GeneralSecurityException.
     */
    public static String decrypt(String text) throws GeneralSecurityException {
        // decodeBase64 reads both alphabets, so either form written by encrypt comes back here.
        byte[] all = Base64.decodeBase64(text.trim());
        // Checked before the IV is taken from the first 16 bytes.
        if (all.length < 16)
            throw new javax.crypto.IllegalBlockSizeException("Too short.");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
        return new String(cipher.doFinal(all, 16, all.length - 16), UTF8);
    }

    /**
     * URL- and file-name-safe Base64 without padding.
     */
    public static String encodeBase64(byte[] data) {
        return Base64.encodeBase64URLSafeString(data);
    }
}
