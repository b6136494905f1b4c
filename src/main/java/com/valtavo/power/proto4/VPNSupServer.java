/*
 * Models one VPN server entry as listed by the region adapter, plus static helpers the app uses
 * around it. Fields hold the server's country, display names, load, host and credential inputs,
 * and getPingIP exposes the host for latency checks. The helpers provide a per-install user id
 * kept in SharedPreferences, asset reading, Base64 AES decryption, hex digests, and XOR-hex
 * decoding, which also builds the USERNAME and REMOTE_ID constants once at class load.
 * makeStrongSwanServerConfig combines these into an IKEv2 EAP profile whose password is the
 * lowercase hex digest of password followed by seeds.
 */
package com.valtavo.power.proto4;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.valtavo.power.base.Pingable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.strongswan.android.data.StrongSwanProfile;
import org.strongswan.android.data.VpnTunnelType;

@Keep
public class VPNSupServer extends Pingable {
    public String country;
    public String country_name;
    public String memo;
    public String alisa_name;
    public String load;
    public String host;
    /**
     * Starts as the decimal string "511" and is copied into the profile unless replaced by
     * deserialized data.
     */
    public String token = "" + 0x1ff;
    public String seeds;
    public String password;

    public static final String REMOTE_ID = decodeXorHex("");
    public static final String USERNAME = decodeXorHex("");

    /**
     * Returns the stored id when present; otherwise generates a 32-character UUID without dashes
     * and saves it with apply, so later calls on the same preferences return that same value.
     */
    public static String getUserName(final SharedPreferences sp) {
        String username = sp.getString("pref_key_uuid", "");
        if (!TextUtils.isEmpty(username)) {
            return username;
        }
        username = UUID.randomUUID().toString().replaceAll("-",  "");
        sp.edit().putString("pref_key_uuid", username).apply();
        return username;
    }

    /**
     * Returns null only if an exception escapes; null or empty input yields "" because
     * digestStringHex short-circuits.
     */
    public static String digestLowerHex(String value) {
        try {
            return digestStringHex(value).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole asset in 1 KB chunks into memory; any IOException while opening or reading
     * is logged and gives null.
     */
    public static String readAsset(Context context, String asset) {
        try {
            InputStream in = context.getAssets().open(asset);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            while (true) {
                int count = in.read(buff);
                if (count == -1) {
                    break;
                }
                bo.write(buff, 0, count);
            }
            // Decodes with the platform default charset.
            String result = new String(bo.toByteArray());
            try {
                in.close();
                bo.close();
            } catch (IOException e2) {
            }
            return result;
        } catch (IOException e) {
            Log.e("PowerVPN", "err", e);
            return null;
        }
    }

    public static final char[] KEY_CHARS = new char[] {};

    /**
     * Builds the key from the bytes of KEY_CHARS, Base64-decodes the input without line wrapping,
     * and returns null on any failure, including a bad key length, bad Base64 or a padding error.
     */
    public static String decryptAes(String content) {
        try {
            String k = new String(KEY_CHARS) + "";
            SecretKeySpec securekey = new SecretKeySpec(k.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, securekey);

            return new String(cipher.doFinal(Base64.decode(content, Base64.NO_WRAP)));
        } catch (Exception e) {
            Log.e("PowerVPN", "err", e);
            return null;
        }
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Produces two uppercase hex characters per byte, high nibble first, so byte 0x3C gives "3C";
     * null or empty input gives "".
     */
    private static String toHex(byte[] buff) {
        if (buff != null && buff.length > 0) {
            int length = buff.length;
            char[] tmp = new char[(length << 1)];
            int index = 0;
            for (int i = 0; i < length; i++) {
                int index2 = index + 1;
                // Masking with 15 drops sign extension, so byte -1 gives (-1 >> 4) & 15 = 15,
                // written as 'F'.
                tmp[index] = HEX_DIGITS[(buff[i] >> 4) & 15];
                index = index2 + 1;
                tmp[index2] = HEX_DIGITS[buff[i] & 15];
            }
            return new String(tmp);
        }
        return "";
    }

    /**
     * Returns null for null or empty input, which toHex then turns into "".
     */
    public static byte[] digest(byte[] buffer) {
        return computeDigest(buffer, "");
    }

    public static String digestStringHex(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        return digestBytesHex(value.getBytes());
    }

    public static String digestBytesHex(byte[] name) {
        return toHex(digest(name));
    }

    /**
     * Null is returned both for empty input and when the named algorithm is unavailable, so
     * callers cannot tell these apart.
     */
    private static byte[] computeDigest(byte[] buffer, String algorithm) {
        if (buffer != null && buffer.length > 0) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(buffer);
                return md.digest();
            } catch (NoSuchAlgorithmException nae) {
                nae.printStackTrace();
                return null;
            }
        }
        return null;
    }

    // Decodes a lowercase hex string whose nibbles are XOR-masked with a key cycling through 1..7.
    public static String decodeXorHex(String security_key) {
        // Each pair of characters yields one byte, with a mask of (byteIndex % 7) + 1. For the
        // pair "a3" at index 0, the mask is 1, the high nibble is (3 ^ 1) << 4 = 0x20, and the low
        // character 'a' is 10, so the byte is 10 ^ 0x20 = 0x2A. An odd length overruns the array
        // and returns "".
        try {
            byte[] key = security_key.getBytes();
            byte[] newKey = new byte[(key.length >> 1)];
            int index = 0;
            for (int i = 0; i < key.length; i += 2) {
                byte mask = (byte) ((index % 7) + 1);
                // Any character outside '0'..'9' is treated as a lowercase letter by subtracting
                // 0x57.
                byte tmp1 = (byte) (((key[i + 1] < 0x30 || key[i + 1] > 0x39 ?key[i + 1] - (byte) 0x57 : key[i + 1] - (byte) 0x30) ^ mask) << 4);
                byte tmp2 = (byte) ((key[i] < 0x30 || key[i] > 0x39 ?key[i] - 0x57 : key[i] - 0x30) ^ tmp1);
                newKey[index] = tmp2;
                index++;
            }
            return new String(newKey, "utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The name a picked server is shown by: its country name, or else its alias.
     */
    public String getServerName(boolean useRealName) {
        // True selects country_name, false selects alisa_name.
        return useRealName ? country_name : alisa_name;
    }

    @Override
    public String getPingIP() {
        return host;
    }

    public StrongSwanProfile makeStrongSwanServerConfig() {
        StrongSwanProfile mProfile = new StrongSwanProfile();

        mProfile.setGateway(host);
        mProfile.setVpnType(VpnTunnelType.IKEV2_EAP);
        try {
            // If the digest comes back null, the call throws, the exception is caught, and the
            // profile is left without a password.
            mProfile.setPassword(digestLowerHex(password + seeds).toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mProfile.setName("PowerVPN" + " - " + country_name);
        mProfile.setUsername(USERNAME);
        mProfile.setRemoteId(REMOTE_ID);
        mProfile.setToken(token);

        // Only the exact remote value "yes" changes split tunneling; any other value leaves the
        // profile default.
        if (FirebaseRemoteConfig.getInstance().getString("block_ipv6_strongswan").equals("yes")) {
            mProfile.setSplitTunneling(2);
        }

        mProfile.setFlags(1);
        mProfile.setVpnType(VpnTunnelType.IKEV2_EAP);

        return mProfile;
    }
}
