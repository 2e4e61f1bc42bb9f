package com.drasafen.redpocketwifi;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption in Base64. The AES key is the first 16 bytes of the SHA-256 of the key text;
 * the IV is the 16-character iv text, or 16 zero bytes when it is empty. Calls without a key use
 * the app's own key. Decrypting with a wrong key or non-Base64 text throws.
 */
public class Crypto {
    private static final String APP_KEY = "com.drasafen.redpocketwifi.local";

    public static String encrypt(String value) throws Exception {
        return encrypt(APP_KEY, "", value, false);
    }

    public static String encrypt(String key, String value) throws Exception {
        return encrypt(key, "", value, false);
    }

    public static String encrypt(String key, String value, Boolean urlSafe) throws Exception {
        return encrypt(key, "", value, urlSafe);
    }

    /**
     * With urlSafe the Base64 text uses '-' and '_' in place of '+' and '/'.
     */
    public static String encrypt(String key, String iv, String value, Boolean urlSafe) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
    }

    public static String decrypt(String value) throws Exception {
        return decrypt(APP_KEY, "", value, false);
    }

    public static String decrypt(String key, String value) throws Exception {
        return decrypt(key, "", value, false);
    }

    public static String decrypt(String key, String value, Boolean urlSafe) throws Exception {
        return decrypt(key, "", value, urlSafe);
    }

    public static String decrypt(String key, String iv, String value, Boolean urlSafe) throws Exception {
        byte[] data = Base64.decode(value, Base64.NO_WRAP | (urlSafe ? Base64.URL_SAFE : 0));
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data), StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 of the text, in lower-case hex.
     */
    public static String hash(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Base64 of the text's UTF-8 bytes, for passing it in an intent.
     */
    public static String encode(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        byte[] ivBytes = Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }
}
