package com.cybevex.cgspeedcamdownloader;

import android.text.TextUtils;
import android.util.Base64;

import com.cybevex.cgspeedcamdownloader.utils.Purchase;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Holds the store's public key and checks purchases against it.
 */
public class PublicKeyHolder {

    /**
     * The store's base64 RSA public key. It is the maker's and is not part of these sources, so
     * with it empty every purchase is refused.
     */
    public static final String publicKey = "";

    /**
     * True only when the purchase data carries a valid RSA signature made with the store's key.
     */
    public static boolean runShareCheck(Purchase purchase) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(purchase.getSignature())) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.getOriginalJson().getBytes("UTF-8"));
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
