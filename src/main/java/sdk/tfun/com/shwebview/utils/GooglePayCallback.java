/*
 * Callback pair reporting how a payment ended; only the failure carries a text, the error.
 */
package sdk.tfun.com.shwebview.utils;

public interface GooglePayCallback {
    void onPaySuccess();

    void onPayFail(String error);
}
