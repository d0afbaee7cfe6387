/*
 * Encrypts and decrypts UTF-8 text with AES in ECB mode and PKCS5 padding, carrying the ciphertext
 * as Base64 text, with the key built by getKey from a fixed string. encrypt and decrypt turn any
 * exception into an empty string, so an empty result from decrypt can mean either a failure or an
 * empty plaintext.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    public static String decrypt(String encryptedText, SecretKey secretKey) {
        try {
            byte[] encryptedBytes = Base64.decode(encryptedText, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);

            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    public static String encrypt(String text, SecretKey secretKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedBytes = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    public static SecretKey getKey() {
        try {
            String key = "AES_KEY_16_BYTES";
            SecretKey secretKey;
            // getBytes without a charset uses the platform default, unlike the explicit UTF-8 used
            // for the text.
            secretKey = new SecretKeySpec(key.getBytes(), "AES");
            return secretKey;
        } catch (Exception e) {
            return null;
        }
    }
}
