/*
 * Makes and reads agent login tokens. Each token is a fresh 12-byte random IV followed by the
 * AES-GCM cipher text and its 128-bit tag, written as URL-safe Base64 without padding. The key is
 * the UTF-8 bytes of cust.token.key, read on every call, so changing the property invalidates
 * tokens already issued.
 */
package com.valtaren.customer.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Agent login tokens: AES (GCM, so foreign text fails to decrypt) with the key cust.token.key,
 * as URL-safe Base64 of IV + cipher text.
 */
public class TokenEncrypter {

    private static final String CIPHER = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKeySpec key() {
        // The property's UTF-8 bytes must number 16, 24 or 32 to make a valid AES key, or cipher
        // init fails; an unset property throws here.
        return new SecretKeySpec(ConfigProperties.getProperty("cust.token.key").getBytes(StandardCharsets.UTF_8), "AES");
    }

    public static String encryptAes(String text) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV for every token, so encrypting the same profile twice gives two different
        // tokens; GCM must never reuse an IV with one key.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Layout: bytes 0 to 11 are the IV, and the rest is cipher text with the tag at its end.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    public static String decryptAes(String token) throws Exception {
        byte[] data = Base64.getUrlDecoder().decode(token);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The first 12 decoded bytes are used as the IV, matching what encryptAes writes.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        // doFinal checks the tag, so a changed or foreign token throws instead of giving text.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
