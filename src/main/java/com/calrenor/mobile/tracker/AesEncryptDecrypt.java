package com.calrenor.mobile.tracker;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding. Key and IV come from the UTF-8 bytes of the given
 * strings, and cipher text is exchanged as Base64.
 */
public class AesEncryptDecrypt {

    Cipher _cx;
    byte[] _key;
    byte[] _iv;

    private enum EncryptMode {ENCRYPT, DECRYPT}


    /**
     * If getInstance throws, the error is only printed and _cx stays null, so every later encrypt
     * or decrypt throws NullPointerException.
     */
    public AesEncryptDecrypt() {
        try {
            _cx = Cipher.getInstance("AES/CBC/PKCS5Padding"); // transformation of the algorithm
            _key = new byte[32]; //256 bit key space
            _iv = new byte[16]; //128 bit IV
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param input    Plain text or cipher text
     * @param key      key
     * @param mode     encrypt or decrypt mode
     * @param iv_index initialization vector
     * @return Base64 cipher text when encrypting, plain text when decrypting
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnsupportedEncodingException
     */
    private String encryptDecrypt(String input, String key,
                                  EncryptMode mode, String iv_index) throws UnsupportedEncodingException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

        // Keys longer than 32 bytes are cut to their first 32. A 40-byte key uses bytes 0 to 31.
        // Bytes of _key past len are zero, as in a new instance.
        int len = key.getBytes("UTF-8").length; // length of the key	provided
        if (key.getBytes("UTF-8").length > _key.length)
            len = _key.length;

        // The IV is capped at 16 bytes, zero-padded. A 16-character hex IV from
        // generateRandomIV(16) fills it exactly.
        int ivLen = iv_index.getBytes("UTF-8").length; // length of the iv provided
        if (iv_index.getBytes("UTF-8").length > _iv.length)
            ivLen = _iv.length;

        Arrays.fill(_key, (byte) 0);
        Arrays.fill(_iv, (byte) 0);
        System.arraycopy(key.getBytes("UTF-8"), 0, _key, 0, len);
        System.arraycopy(iv_index.getBytes("UTF-8"), 0, _iv, 0, ivLen);

        SecretKeySpec keySpec = new SecretKeySpec(_key, "AES"); // Create a	new	SecretKeySpec for	the	specified	key data and	algorithm name.

        IvParameterSpec ivSpec = new IvParameterSpec(_iv); // Create	a	new	IvParameterSpec instance with	the	bytes from the specified	buffer	iv used as	initialization	vector.

        // encryption
        String output = "";
        if (mode.equals(EncryptMode.ENCRYPT)) {
            _cx.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec); // Initialize	this	cipher instance
            byte[] results = _cx.doFinal(input.getBytes("UTF-8")); // Finish multi-part transformation	(encryption)
// base64 encode the	encrypted	data
            output = Base64.encodeToString(results, Base64.DEFAULT);
        }

        // decryption
        if (mode.equals(EncryptMode.DECRYPT)) {
            _cx.init(Cipher.DECRYPT_MODE, keySpec, ivSpec); // Initialize this cipher instance
            byte[] decodedValue = Base64.decode(input.getBytes(), Base64.DEFAULT);
            byte[] decryptedVal = _cx.doFinal(decodedValue); // Finish multi-part transformation (decryption)
            output = new String(decryptedVal);
        }
        return output;
    }

    /**
     * Returns lowercase hex, 64 characters for the full digest. A len of 64 or more returns all of
     * it. A len of 32 keeps the first 16 digest bytes. A negative len throws
     * StringIndexOutOfBoundsException.
     */
    public static String SHA256(String text, int len) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(text.getBytes("UTF-8"));
        byte[] hash = digest.digest();

        StringBuffer hexString = new StringBuffer();

        // Convert it to hexadecimal format
        for (byte aHash : hash) {
            hexString.append(String.format("%02x", aHash));
        }

        if (len > hexString.toString().length())
            return hexString.toString();

        return hexString.toString().substring(0, len);
    }

    public String encrypt(String input, String key, String iv_index)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        return encryptDecrypt(input, key, EncryptMode.ENCRYPT, iv_index);
    }

    public String decrypt(String input_enc, String key, String iv_index)
            throws InvalidKeyException, UnsupportedEncodingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException,
            BadPaddingException {

        return encryptDecrypt(input_enc, key, EncryptMode.DECRYPT, iv_index);
    }


    /**
     * Always draws 16 random bytes, giving 32 hex characters, before cutting to len. A len of 16
     * therefore keeps 8 bytes of randomness.
     */
    public static String generateRandomIV(int len) {

        SecureRandom random = new SecureRandom();
        byte bytes[] = new byte[16]; // length is bounded by 16
        random.nextBytes(bytes);

        StringBuffer hexString = new StringBuffer();

        // Convert it to hexadecimal format
        for (int i = 0; i < 16; i++) {
            hexString.append(String.format("%02x", bytes[i]));
        }

        if (len > hexString.toString().length())
            return hexString.toString();

        return hexString.toString().substring(0, len);
    }
}
