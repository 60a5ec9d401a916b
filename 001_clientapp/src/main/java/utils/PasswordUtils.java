package utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Reversible encoding of the stored logins and service passwords (not a security feature). The
 * stored form is Base64(16-byte salt) + ":" + Base64(text bytes XOR salt); the salt part always
 * ends with "==", which is how ParseFiles tells it from a plain value.
 */
public class PasswordUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String text) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":"
                + Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8), salt));
    }

    public static String decrypt(String stored) {
        int sep = stored.indexOf("==:");
        byte[] salt = Base64.getDecoder().decode(stored.substring(0, sep + 2));
        return new String(xor(Base64.getDecoder().decode(stored.substring(sep + 3)), salt), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] data, byte[] salt) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ salt[i % salt.length]);
        }
        return out;
    }
}
