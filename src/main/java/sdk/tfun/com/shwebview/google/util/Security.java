/*
 * Checks that purchase data was signed with the private key matching the app's base64 RSA public
 * key, returning false instead of throwing on any problem.
 */
package sdk.tfun.com.shwebview.google.util;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import sdk.tfun.com.shwebview.utils.LogUtils;

/**
 * 用 base64 的 RSA 公钥校验购买数据的签名
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Empty key, data or signature fail at once; TextUtils.isEmpty also treats null as empty.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            LogUtils.logE("Purchase verification failed: missing data.", Security.class);
            return false;
        }
        try {
            // The key is decoded as an X.509 encoded public key; a malformed key or signature
            // throws and ends in the catch, which returns false.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the data is
            // checked exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.logE("Purchase verification failed: " + e, Security.class);
            return false;
        }
    }
}
