/*
 * Parses the purchase JSON returned by Play into the product id and the purchase token that
 * consume needs.
 */
package sdk.tfun.com.shwebview.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * google 返回的一笔购买（INAPP_PURCHASE_DATA）
 */
public class Purchase {
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // Prefers "token" and falls back to "purchaseToken"; when both are absent the token is an
        // empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
