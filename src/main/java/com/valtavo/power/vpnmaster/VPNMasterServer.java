package com.valtavo.power.vpnmaster;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One server of the master provider, as its list and its config service send it.
 */
public class VPNMasterServer {
    public String countryCode;
    public String countryName;
    public String group;
    public int score;
    public String image;
    public String imgRsrc;
    /** The OpenVPN config: encrypted as the server sends it, plain after decryptServerConfig. */
    public String configData;
    public String iv;
    public String userName;
    public String password;
    /** The client's AES key (base64) under which the server encrypts the config. */
    public String certificate;

    public boolean isOptimal() {
        return "optimal".equals(group);
    }

    /** Gives the server a fresh client key unless it has one. */
    public void setCertificate() {
        if (certificate != null) return;
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        certificate = Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public void decryptServerConfig() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(certificate, Base64.NO_WRAP), "AES"),
                new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
        configData = new String(cipher.doFinal(Base64.decode(configData, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
