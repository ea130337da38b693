/*
 * Two static helpers: one joins any values into a single string, the other reverses AES encryption
 * of Base64 text, with the key taken from the SHA-256 hash of a passkey.
 */
package com.tellario.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtils {

    /**
     * Each part goes through StringBuilder.append(Object), so a null part is appended as the word
     * null rather than throwing.
     */
    public static String strcat(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Decrypts Base64 text made with AES/ECB/PKCS5Padding under the SHA-256 of the passkey; a wrong
     * passkey throws.
     */
    public static String decrypt(String text, String passkey) throws Exception {
        // SHA-256 always gives 32 bytes, so the key is a 256-bit AES key whatever the passkey's
        // length.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passkey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Padding is checked inside doFinal, which is where ElasticsearchTest sees a wrong passkey
        // fail with BadPaddingException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
