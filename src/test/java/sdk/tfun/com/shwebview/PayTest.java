/*
 * Checks the game page's pay bridge along its three paths, chosen by the server's wallet switch
 * and the wallet app's installed version. With the switch "1" the pay goes through Play billing,
 * which tests reach by binding FakeBilling; with "0" an older wallet app is downloaded and
 * installed and a current one has its billing screen started. Before each test the static platform
 * is cleared and an account is logged in, so every pay starts from a logged-in game. Each outcome
 * comes back to the game page as a TFsdk.isMicroAppPay call, which awaitPayResult waits for and
 * parses.
 */
package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sdk.tfun.com.shwebview.wallet.TapfunsPlatform;

public class PayTest extends SdkTestBase {
    /**
     * sdkOrderNo "s1" becomes the developer payload of the Play purchase, and every field here
     * reappears as an extra of the wallet intent.
     */
    static final String ORDER = "{\"productId\":\"gems100\",\"price\":0.99,\"orderNo\":\"o1\",\"sdkOrderNo\":\"s1\",\"isYaTai\":true}";

    /** A Play billing service that a test binds itself. */
    static class FakeBilling extends IInAppBillingService.Stub {
        String bought;
        String consumed;

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Returns 0, which Play billing uses to mean success, so the SDK goes on to ask for a
            // buy intent.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Stored as sku/payload, for example "gems100/s1" for ORDER.
            bought = sku + "/" + developerPayload;
            Bundle bundle = new Bundle();
            // The buy intent only has to exist; the test then answers it through onActivityResult.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed = purchaseToken;
            return 0;
        }
    }

    @Before
    public void logIn() throws Exception {
        // Clears the static platform so no state from an earlier test leaks in.
        TapfunsPlatform.platform = null;
        // "1" selects Play billing; the wallet tests set "0" before they pay.
        server.walletSwitch = "1";
        logIn("payer", "pw");
    }

    JSONObject awaitPayResult() throws Exception {
        await(() -> js(gameView).startsWith("javascript:TFsdk.isMicroAppPay"));
        JSONObject result = GameBridgesTest.pageArg(js(gameView));
        // Loading about:blank clears the last URL, so a second wait in the same test cannot match
        // the earlier result.
        gameView.loadUrl("about:blank");
        return result;
    }

    void installWallet(int versionCode) {
        PackageInfo wallet = new PackageInfo();
        wallet.packageName = server.walletPackage;
        wallet.versionCode = versionCode;
        wallet.applicationInfo = new ApplicationInfo();
        wallet.applicationInfo.packageName = server.walletPackage;
        // Registers the wallet app with the shadow package manager under the package the server
        // names, at the chosen version.
        shadowOf(game.getPackageManager()).installPackage(wallet);
    }

    @Test
    public void withoutPlayBillingThePayEndsUnpaid() throws Exception {
        callBridge(gameView, "sdk", "pay", ORDER);
        JSONObject result = awaitPayResult();
        // When no billing service can be bound, the pay ends with code 1001 and this message.
        assertEquals("1001", result.getString("code"));
        assertEquals("Billing service unavailable on device.", result.getJSONObject("error").getString("msg"));
    }

    @Test
    public void aPurchaseSignedWithTheServersKeyIsConsumedAndABadSignatureFails() throws Exception {
        FakeBilling billing = new FakeBilling();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Binding the Play billing intent now yields FakeBilling in place of a real service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), billing);
        String purchase = "{\"productId\":\"gems100\",\"purchaseToken\":\"pt1\",\"developerPayload\":\"s1\"}";
        // The purchase JSON is signed with SHA1withRSA using the server's private key, whose
        // public half is the SDK's GOOGLE_KEY.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(server.billingKeys.getPrivate());
        signer.update(purchase.getBytes("UTF-8"));
        String signature = Base64.getEncoder().encodeToString(signer.sign());

        callBridge(gameView, "sdk", "pay", ORDER);
        // The pay starts the buy intent through an intent sender, which records a request on the
        // shadow activity.
        await(() -> shadowOf(game).getLastIntentSenderRequest() != null);
        assertEquals("gems100/s1", billing.bought);
        // The purchase comes back as a successful activity result under the SDK's request code.
        shadowOf(game).callOnActivityResult(PayInterface.RC_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature));
        assertEquals("0", awaitPayResult().getString("code"));
        // A verified purchase is consumed by its token.
        assertEquals("pt1", billing.consumed);

        // Clears the records so the second pay is judged on its own.
        billing.consumed = null;
        billing.bought = null;
        callBridge(gameView, "sdk", "pay", ORDER);
        await(() -> billing.bought != null);
        // Changing the token to pt2 keeps the pt1 signature, so the signature no longer matches
        // the data.
        shadowOf(game).callOnActivityResult(PayInterface.RC_REQUEST, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase.replace("pt1", "pt2")).putExtra("INAPP_DATA_SIGNATURE", signature));
        assertEquals("Signature verification failed.", awaitPayResult().getJSONObject("error").getString("msg"));
        // A purchase that fails verification is never consumed.
        assertEquals(null, billing.consumed);
    }

    @Test
    public void anOlderWalletIsDownloadedAndItsInstallStarted() throws Exception {
        server.walletSwitch = "0";
        // One version below the server's current version counts as outdated.
        installWallet(server.walletVersion - 1);
        callBridge(gameView, "sdk", "pay", ORDER);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent install = shadowOf(game).getNextStartedActivity();
        // The install is started through the FileProvider's content URI for the downloaded file.
        assertEquals("content://sdk.tfun.com.shwebview.fileprovider/googleWallet/sdk.tfun.com.shwebview.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "googleWallet/sdk.tfun.com.shwebview.apk");
        // The file in external storage holds exactly the body the server serves for the wallet
        // download.
        assertEquals("stand-in wallet package", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void aCurrentWalletOpensItsBillingScreen() throws Exception {
        server.walletSwitch = "0";
        installWallet(server.walletVersion);
        callBridge(gameView, "sdk", "pay", ORDER);
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent wallet = shadowOf(game).getNextStartedActivity();
        // A wallet at the current version is started at its billing activity, with no download.
        assertEquals(new ComponentName(server.walletPackage, "com.from.funs.googlebilling"), wallet.getComponent());
        assertEquals(0.99, wallet.getDoubleExtra("price", 0), 0);
        assertEquals("gems100", wallet.getStringExtra("productId"));
        assertEquals("o1", wallet.getStringExtra("orderNo"));
        assertEquals("s1", wallet.getStringExtra("sdkOrderNo"));
        // isYaTai from ORDER arrives under the key idYaTai.
        assertTrue(wallet.getBooleanExtra("idYaTai", false));
    }

    @Test
    public void aFailedWalletRequestFailsThePay() throws Exception {
        // The server goes down after login, so only the wallet request fails, and the pay reports
        // code 1001.
        serverDown();
        callBridge(gameView, "sdk", "pay", ORDER);
        assertEquals("1001", awaitPayResult().getString("code"));
    }
}
