/*
 * Wraps a private SharedPreferences file so that each stored value is Base64 text of an IV
 * followed by AES/CBC ciphertext. The key is a SHA-256 digest of secureKey. put and getString both
 * pass names through toKey, so with encryptKeys a name maps to the same encrypted string on every
 * call and lookups match. A wrong secureKey or a damaged entry reads back as null rather than
 * throwing.
 */
package lt.zalvanor.cherrymusicplayer.Utils.Preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values, and keys when asked, are stored AES-encrypted with a key derived
 * from secureKey. Values get a random IV each; keys are encrypted the same way every time, so they
 * can be looked up.
 */
public class SecurePreferences {

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferencesName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // SHA-256 always yields 32 bytes, so a secureKey of any length becomes an AES-256 key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        // A null value deletes the entry, and getString then returns null for it.
        if (value == null) {
            preferences.edit().remove(toKey(key)).apply();
        } else {
            preferences.edit().putString(toKey(key), encrypt(value.getBytes(StandardCharsets.UTF_8), true)).apply();
        }
    }

    /** Null when the key is absent or its value can't be decrypted with this key. */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) return null;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that encrypt prepended. A decoded value shorter than
            // 16 bytes makes IvParameterSpec throw IllegalArgumentException, which is caught
            // below.
            cipher.init(Cipher.DECRYPT_MODE, this.key, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    private String toKey(String key) {
        return encryptKeys ? encrypt(key.getBytes(StandardCharsets.UTF_8), false) : key;
    }

    private String encrypt(byte[] plain, boolean randomIv) {
        byte[] iv = new byte[16];
        // With randomIv false the IV stays zero-filled, which is what makes toKey give the same
        // result every time.
        if (randomIv) new SecureRandom().nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain);
            // Example: a 5-byte value pads to one 16-byte block, so out is 32 bytes and the Base64
            // text is 44 characters.
            byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
