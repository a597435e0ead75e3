/*
 * Three callbacks, one per payment path, none of which carries any data.
 */
package sdk.tfun.com.shwebview.wallet.callback;

/**
 * 支付方式的回调：下载钱包、安装钱包、或直接走游戏内的 google 支付
 */
public interface GooglePurchPlugCallBack {
    void downloading();

    void installing();

    void nativePurch();
}
