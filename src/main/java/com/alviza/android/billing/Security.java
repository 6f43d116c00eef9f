/*
 * Verifies an RSA signature over purchase data. The Base64 public key is decoded and parsed as an
 * X.509 key, a SHA1withRSA verifier is fed the UTF-8 bytes of the signed data, and the decoded
 * signature is checked against those bytes. Every failure path logs and returns false instead of
 * throwing, so callers only branch on the boolean.
 */
package com.alviza.android.billing;

import android.text.TextUtils;

import com.alviza.android.utils.LogUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * <code>Security</code> checks that purchase data was signed with the app's Play key.
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * base64PublicKey is the X.509 RSA public key and signature the signature of signedData,
     * both in Base64. Empty arguments, bad keys or signatures and a failed check all give false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and an empty string alike, so any missing argument returns
        // false before a key is parsed.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            LogUtils.error("Purchase verification failed: missing data");
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            PublicKey publicKey = keyFactory.generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The bytes checked must be exactly the bytes that were signed, and the data string is
            // always turned into bytes as UTF-8 here.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature))) {
                LogUtils.error("Purchase signature verification failed");
                return false;
            }
            return true;
        } catch (Base64DecoderException | GeneralSecurityException | IllegalArgumentException e) {
            LogUtils.error("Purchase verification failed", e);
            return false;
        }
    }
}
