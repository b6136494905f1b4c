/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS5 padding, using a key derived
 * from a raw app resource. readFileData loads the resource bytes. getAESKey turns every group of
 * four bytes into one hex digit built from their lowest bits, hashes that string with generateMD5,
 * and uses the UTF-8 bytes of the 32-character hex digest as a 32-byte key. Callers pass the IV as
 * a string whose UTF-8 bytes must come to 16 bytes. Failures in the cipher methods are caught and
 * reported as a null result.
 */
package com.valtavo.power.mel;

import android.content.Context;
import android.text.TextUtils;

import com.powervpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESEncryptor
{
    public static String Decrypt(Context context, String ivKey, byte[] encrypted)
    {
        try
        {
            byte[] raw = getAESKey(context);
            // A null ivKey leaves iv null, and IvParameterSpec throws on a null array; an IV that
            // is not 16 bytes makes init throw. The catch below turns both into a null result.
            byte[] iv = ivKey == null ? null : ivKey.getBytes("UTF-8");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            // doFinal checks and strips the padding, so a wrong key, a wrong IV or damaged input
            // fails here and ends in null.
            byte[] original = cipher.doFinal(encrypted);

            return new String(original, "UTF-8");

        }
        catch(Throwable ex)
        {
            // Throwable is caught, so even a null key from getAESKey returns null instead of
            // propagating.
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Accepts only 2 to 36, the range Integer.parseInt allows, and returns the radix unchanged.
     */
    private static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix +
                    " was not in valid range ");
        }
        return radix;
    }

    public static String generateMD5(String text) {
        // generate the md5 as a lowercase hex string using the text passed in, returns null if an error occurs
        if (text == null) {
            return null;
        }
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(text.getBytes("UTF-8"));
            byte[] digest = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aDigest : digest) {
                // Masking turns a signed byte into 0 to 255, e.g. byte -1 gives "ff" instead of
                // "ffffffff".
                String h = Integer.toHexString(0xFF & aDigest);
                // Pads single digits, e.g. 0x0a gives "a" and then "0a", so each of the 16 digest
                // bytes adds exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] getAESKey(Context context) {
        try {
            byte[] zz = readFileData(context);
            if (zz == null) return null;

            // every 4 bytes of the resource contribute their lowest bits as one hex digit
            StringBuilder bb = new StringBuilder();
            // Rounding down to a multiple of 4 keeps zz[i + 3] in bounds, e.g. 10 bytes give count
            // 8, two digits, and the last 2 bytes are ignored.
            int count = zz.length / 4;
            count *= 4;
            for (int i = 0; i < count; i += 4) {
                // Each masked byte is 0 or 1, so low bits 1, 0, 1, 1 form "1011", which parses in
                // base 2 to 11 and is written in base 16 as "b"; every group yields one digit from
                // 0 to f.
                String v = Integer.toString(Integer.parseInt("" + (byte)(0x01 & zz[i]) + (byte)(0x01 & zz[i + 1]) + (byte)(0x01 & zz[i + 2]) + (byte)(0x01 & zz[i + 3]), checkRadix(2)), 16);
                bb.append(v);
            }

            String s = bb.toString();
            // The digest is 32 ASCII characters, so the key is 32 bytes; any exception here makes
            // the method return null.
            return generateMD5(s).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes the first 16 characters of the key string, the length an AES IV needs, or null when
     * the key is missing or shorter.
     */
    private static String getIV(Context context) {
        byte[] bb = getAESKey(context);
        if (bb == null) return null;

        String s = new String(bb);
        if (TextUtils.isEmpty(s) || s.length() < 16) return null;
        return s.substring(0, 16);
    }

    private static byte[] readFileData(Context context) {
        byte[] buffer = null;
        InputStream file = null;

        try {
            file = context.getResources().openRawResource(R.raw.zz);
            // Sizes the buffer from available() and fills it with a single read call.
            int size = file.available();
            buffer = new byte[size];
            file.read(buffer);
            file.close();
        } catch (IOException e) {
            // The null propagates, so getAESKey returns null and both cipher methods return null.
            return null;
        }

        return buffer;
    }

    public final byte[] Encrypt(Context context, String ivKey, String text)
    {
        // encrypts text and returns an array of bytes, returns null if an error occurs
        try
        {
            byte[] raw = getAESKey(context);
            byte[] iv = ivKey == null ? null : ivKey.getBytes("UTF-8");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            // A null text throws here and is caught below, returning null.
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            return encrypted;
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }

        return null;
    }
}
