/*
 * Device and hashing helpers: MD5 hex strings, a customer id hashed from MAC and advertising id,
 * app and OS versions, screen size and dp conversion. The advertising id is read on a new thread
 * because that Play services call blocks, and its result is posted back to the main thread.
 */
package sdk.tfun.com.shwebview.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CommonUtils {

    public interface GetGAIDListener {
        void onSuccess(String gaid);

        void onFail();
    }

    /**
     * 32 位小写 MD5
     */
    public static String getMD5(String str) {
        // Each digest byte becomes two lowercase hex digits, so 16 bytes give 32 characters;
        // masking with 0xff turns a byte of -1 into 255, printed as ff.
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // MD5 and UTF-8 are required to exist on every Java platform, so these checked
            // exceptions are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        // Returns an empty string when the Wi-Fi service, its connection info or the MAC is
        // missing.
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    /**
     * 获取 Google 广告 id 需要在子线程进行，结果回到主线程
     */
    public static void getGoogleAdvertisingId(final Context context, final GetGAIDListener listener) {
        // Handler on the main looper, so both callbacks run on the UI thread whatever thread
        // called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(gaid);
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logE("获取广告id失败 : " + e, CommonUtils.class);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * MAC and advertising id are joined before hashing; with an empty MAC the hash covers the
     * advertising id alone.
     */
    public static String getCustomerId(String mac, String gaid) {
        return getMD5(mac + gaid);
    }

    public static int getLocalVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the package lookup fails.
            return 0;
        }
    }

    public static String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5,
        // plus 0.5 gives 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
