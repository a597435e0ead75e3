/*
 * Success carries nothing; failure carries a message text.
 */
package sdk.tfun.com.shwebview.wallet.callback;

/**
 * 钱包参数初始化的回调
 */
public interface GoogleWalletInitCallBack {
    void initSuccess();

    void initFail(String msg);
}
