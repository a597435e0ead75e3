/*
 * Takes a payment request as JSON from page script through the JavascriptInterface method pay. It
 * first initialises the wallet platform and then asks it to bill; when the wallet answers with a
 * native purchase, it runs the Google Play in-app flow through IabHelper. Each outcome, success or
 * failure from any step, ends in the pay callback held by CallbackUtil. One instance is cached per
 * activity, and its helper must receive the activity's results through onActivityResult for a
 * purchase to finish.
 */
package sdk.tfun.com.shwebview;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.google.util.IabHelper;
import sdk.tfun.com.shwebview.google.util.IabResult;
import sdk.tfun.com.shwebview.google.util.Purchase;
import sdk.tfun.com.shwebview.utils.CallbackUtil;
import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.utils.ToastUtils;
import sdk.tfun.com.shwebview.wallet.TapfunsPlatform;
import sdk.tfun.com.shwebview.wallet.callback.GooglePurchPlugCallBack;
import sdk.tfun.com.shwebview.wallet.callback.GoogleWalletInitCallBack;

/**
 * 游戏页面的支付入口（js 对象 "sdk"）：先取钱包参数，再走钱包或 google 内购
 */
public class PayInterface {
    /**
     * Request code given to the Play purchase screen; IabHelper acts only on results that carry
     * this same code.
     */
    public static final int RC_REQUEST = 10001;
    private static PayInterface sPayInterface;
    private Activity mActivity;
    private IabHelper mHelper;

    private PayInterface(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Builds a new instance on the first call or when the activity differs from the cached one;
     * the lock keeps two threads from creating separate instances at the same moment.
     */
    public static PayInterface getInstance(Activity activity) {
        synchronized (PayInterface.class) {
            if (sPayInterface == null || sPayInterface.mActivity != activity) {
                sPayInterface = new PayInterface(activity);
            }
        }
        return sPayInterface;
    }

    /**
     * @param json {"productId", "price", "orderNo", "sdkOrderNo", "isYaTai"}
     */
    @JavascriptInterface
    public void pay(String json) {
        LogUtils.logI("pay : " + json, PayInterface.class);
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getString and getDouble throw JSONException when a key is missing, which lands in
            // the catch below as a pay failure; isYaTai uses optBoolean, so a missing value means
            // false.
            final String productId = jsonObject.getString("productId");
            final double price = jsonObject.getDouble("price");
            final String orderNo = jsonObject.getString("orderNo");
            final String sdkOrderNo = jsonObject.getString("sdkOrderNo");
            final boolean isYaTai = jsonObject.optBoolean("isYaTai");

            // Wallet callbacks: the first two only show a toast, and nativePurch switches to the
            // Google Play flow for the product, keyed by sdkOrderNo.
            final GooglePurchPlugCallBack purchPlugCallBack = new GooglePurchPlugCallBack() {
                @Override
                public void downloading() {
                    ToastUtils.showRToast(mActivity, "Downloading the wallet...");
                }

                @Override
                public void installing() {
                    ToastUtils.showRToast(mActivity, "Please install the wallet to pay");
                }

                @Override
                public void nativePurch() {
                    googlePay(productId, sdkOrderNo);
                }
            };
            // Billing is requested only after the wallet init succeeds; an init failure goes
            // straight to the pay callback with its message.
            TapfunsPlatform.getIntance().tapfunsInitGoogleBill(mActivity, Constants.UNAME, new GoogleWalletInitCallBack() {
                @Override
                public void initSuccess() {
                    TapfunsPlatform.getIntance().tapfunsGooogleBill(mActivity, purchPlugCallBack, isYaTai, price, productId, orderNo, sdkOrderNo);
                }

                @Override
                public void initFail(String msg) {
                    CallbackUtil.getGooglePayCallback().onPayFail(msg);
                }
            });
        } catch (JSONException e) {
            CallbackUtil.getGooglePayCallback().onPayFail(e.toString());
        }
    }

    /**
     * google 内购：绑定服务、购买、校验、消耗
     */
    private void googlePay(final String productId, final String sdkOrderNo) {
        // A helper left from an earlier payment is unbound before a new one is made, so one
        // service connection is held at a time.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = new IabHelper(mActivity, Constants.GOOGLE_KEY);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    CallbackUtil.getGooglePayCallback().onPayFail(result.getMessage());
                    return;
                }
                // sdkOrderNo is passed as the extra data that the billing service keeps with the
                // purchase.
                mHelper.launchPurchaseFlow(mActivity, productId, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (result.isFailure()) {
                            CallbackUtil.getGooglePayCallback().onPayFail(result.getMessage());
                            return;
                        }
                        // A verified purchase is consumed at once, and success is reported only
                        // after consumption succeeds, so the same product can be bought again.
                        mHelper.consume(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                if (result.isSuccess()) {
                                    CallbackUtil.getGooglePayCallback().onPaySuccess();
                                } else {
                                    CallbackUtil.getGooglePayCallback().onPayFail(result.getMessage());
                                }
                            }
                        });
                    }
                }, sdkOrderNo);
            }
        });
    }

    /**
     * Does nothing until the first Google payment has created a helper.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mHelper != null) {
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
