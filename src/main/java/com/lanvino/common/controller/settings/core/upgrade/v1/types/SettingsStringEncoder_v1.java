/*
 * Provides two independent string helpers. encodeSeparator and decodeSeparator escape a separator
 * inside a value so that several values can be joined and split again. encrypt and decrypt turn a
 * secret string into Base64 text of a random IV followed by AES-CBC cipher text, and back again.
 * Both crypto methods derive the same key from a fixed seed on every call, and they report failure
 * as null, not as an exception.
 */
package com.lanvino.common.controller.settings.core.upgrade.v1.types;

import android.util.Base64;

import com.lanvino.common.controller.settings.core.utils.SettingsLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String encodings of stored settings: escaping a separator inside a joined value, and the
 * encryption at rest of secret strings (AES-CBC, a random IV before the cipher text, Base64).
 */
public class SettingsStringEncoder_v1
{
    private static final String TAG = "SettingsStringEncoder_v1";
    /**
     * key() hashes this into the AES key; if it changes, values encrypted before decrypt to null
     * or to wrong text.
     */
    private static final String KEY_SEED = "settings-at-rest";
    /**
     * The AES block size in bytes, used as the IV length.
     */
    private static final int IV_LENGTH = 16;

    /**
     * Escapes the separator so the value can be joined with others: the replacement prefix
     * becomes prefix + "0" and the separator becomes prefix + "1".
     */
    public static String encodeSeparator(String value, String separator, String replacementPrefix)
    {
        if (value == null) return null;
        // The prefix is escaped before the separator so that the "1" code made for a separator is
        // not escaped again; with separator ":" and prefix "%", "a:b%c" becomes "a%1b%0c".
        return value.replace(replacementPrefix, replacementPrefix + "0").replace(separator, replacementPrefix + "1");
    }

    /** Reverses encodeSeparator. */
    public static String decodeSeparator(String value, String separator, String replacementPrefix)
    {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < value.length())
        {
            // A prefix is decoded only when a character follows it; a prefix at the very end is
            // copied as plain text.
            if (value.startsWith(replacementPrefix, i) && i + replacementPrefix.length() < value.length())
            {
                char code = value.charAt(i + replacementPrefix.length());
                // Any other character after the prefix leaves the prefix as literal text, and
                // scanning goes on one character later; "a%1b%0c" decodes back to "a:b%c".
                if (code == '0' || code == '1')
                {
                    sb.append(code == '0' ? replacementPrefix : separator);
                    i += replacementPrefix.length() + 1;
                    continue;
                }
            }
            sb.append(value.charAt(i++));
        }
        return sb.toString();
    }

    /** The encrypted form of the text, or null when it can not be encrypted. */
    public static String encrypt(String plain)
    {
        // null passes through as null.
        if (plain == null) return null;
        try
        {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call makes the same text encrypt to different output each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            // The text is encoded as UTF-8, and PKCS5 padding rounds it up to whole 16-byte
            // blocks, so 5 bytes become 16.
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The IV goes in front so decrypt can read it back; a 5-byte text gives 16 + 16 = 32
            // bytes, which is 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the output on one line, as the one-line stored forms need.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException ex)
        {
            SettingsLog.e(TAG, "encrypt - " + ex);
            return null;
        }
    }

    /** The text of an encrypted form, or null when it is not one. */
    public static String decrypt(String encrypted)
    {
        if (encrypted == null) return null;
        try
        {
            // Bad Base64 throws IllegalArgumentException, which is caught below and gives null.
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // At least one cipher block must follow the IV, so input of 16 bytes or fewer is not
            // an encrypted form.
            if (in.length <= IV_LENGTH) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV, and the rest is cipher text.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException ex)
        {
            // A wrong key or corrupted data usually fails the padding check with a
            // GeneralSecurityException, which gives null.
            SettingsLog.e(TAG, "decrypt - " + ex);
            return null;
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException
    {
        // SHA-256 gives 32 bytes, and only the first 16 are used, which makes an AES-128 key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }
}
