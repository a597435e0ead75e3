/*
 * Wraps Play's in-app billing service in steps that must run in order: startSetup binds the
 * service and checks billing version 3 support, launchPurchaseFlow opens Play's buy screen, and
 * handleActivityResult checks the returned data and its signature before handing a Purchase to the
 * listener; consume then spends that purchase. Every outcome reaches callers as an IabResult, with
 * codes from the service or negative codes made by this helper. The bound service, the pending
 * request code and the purchase listener are shared across these steps; dispose unbinds and clears
 * them.
 */
package sdk.tfun.com.shwebview.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import sdk.tfun.com.shwebview.utils.LogUtils;

/**
 * google 内购（In-app Billing v3）的帮助类：绑定 Play 的支付服务、购买、校验签名、消耗
 */
public class IabHelper {
    /**
     * Response codes of the billing service: 0 success, 1 cancelled by the user, 3 billing
     * unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Codes made by this helper for local failures, kept negative to stay apart from the service's
     * own codes.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Bundle and intent extra keys read from the billing service's replies.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Application context, taken in the constructor so the service binding is not tied to one
     * activity.
     */
    private Context mContext;
    private String mSignatureBase64;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Request code and listener of the purchase in progress; handleActivityResult acts only while
     * the listener is set and clears it, so one result is delivered per purchase.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * 绑定 Play 的支付服务，结果交给 listener
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is called from onServiceConnected, so setup finishes asynchronously after
        // bindService has returned.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // 3 is the billing API version asked for; any non-zero response is passed on
                    // as a failure carrying the service's own code.
                    int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Drops the reference when Play disconnects; setup has to run again before the
                // purchase or consume calls, which use mService directly.
                mService = null;
            }
        };
        // Setting the package limits the bind to the Play Store app; a false return from
        // bindService reports billing unavailable right away through the same listener.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        // Unbinds only when startSetup made a connection; the listener is cleared too, so a
        // disposed helper delivers no late purchase result.
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * 向 Play 请求购买界面，结果在 handleActivityResult 中返回
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            // Needs a finished setup, since mService is used directly; extraData travels with the
            // purchase.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // Request code and listener are saved before Play's screen starts, because its answer
            // arrives later through handleActivityResult.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Empty fill-in intent and zero flags; the buy screen's answer comes back to the
            // activity's onActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * 处理购买界面的返回，校验签名后交给购买的 listener；不是本次购买的请求返回 false
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other requests or when no purchase is pending, so the caller can
        // handle that result elsewhere.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        // The listener is taken and cleared first, so each path below calls it exactly once.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCodeFromBundle(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Example: the user backs out, giving RESULT_CANCELED, which is reported as code 1
        // whatever the bundle says; RESULT_OK with a bundle code of 7 is reported as 7.
        if (resultCode != Activity.RESULT_OK || responseCode != BILLING_RESPONSE_RESULT_OK) {
            int response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : responseCode;
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed or canceled (response: " + responseCode + ")"), null);
            return true;
        }
        // Data that fails the check against the constructor's public key is not passed on; the
        // listener gets -1003 with no Purchase.
        if (!Security.verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
            LogUtils.logE("Purchase signature verification FAILED", IabHelper.class);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
            return true;
        }
        try {
            // A parse failure while building the Purchase becomes a bad-response result instead of
            // an exception.
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(purchaseData));
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * 消耗已购买的商品，才能再次购买
     */
    public void consume(Purchase purchase, OnConsumeFinishedListener listener) {
        try {
            // A synchronous remote call on the calling thread; the listener runs before consume
            // returns.
            int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
            listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
        } catch (RemoteException e) {
            listener.onConsumeFinished(purchase, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming."));
        }
    }

    private int getResponseCodeFromBundle(Bundle b) {
        // A missing code counts as success; a number of any boxed type, such as a Long 0, gives
        // its int value; any other type gives -1006.
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        return IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
    }
}
