/*
 * Locates a named APK under a googleWallet folder on external storage and reads package details
 * from it, and also checks installed packages by name. One shared instance comes from getIntance,
 * and init must run first to store the context, the PackageManager and the APK path that
 * getPackageName, getVersionName and getVersionCode read. The apkFile helper is shared by init,
 * exist and delete, and each treats a null result or a missing file as absent. isPkgInstalled and
 * getAPPVersionCodeFromAPP use the context passed to them, not the stored one.
 */
package sdk.tfun.com.shwebview.wallet.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import sdk.tfun.com.shwebview.utils.LogUtils;

public class APKinfoUtil {
    /**
     * Absolute APK path set by init; it keeps its previous value, or null, when init finds no
     * file.
     */
    private String apkPath;
    public Context context;
    public PackageManager pm;

    public static APKinfoUtil apKinfoUtil;

    private APKinfoUtil() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static APKinfoUtil getIntance() {
        if (apKinfoUtil == null) {
            apKinfoUtil = new APKinfoUtil();
        }
        return apKinfoUtil;
    }

    /**
     * Builds googleWallet/<name>.apk under external storage and returns null when resolving throws
     * IOException or the canonical path leaves googleWallet; for example a name of ../x resolves
     * one level up and fails the prefix check.
     */
    private File apkFile(String name) {
        File baseDir = new File(Environment.getExternalStorageDirectory(), "googleWallet");
        File appDir = new File(Environment.getExternalStorageDirectory(), "/googleWallet/" + name + ".apk");
        try {
            // The trailing separator keeps a sibling folder such as googleWallet2 from matching
            // the prefix.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            if (!appDir.getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return appDir;
    }

    public void init(Context context, String name) {
        this.context = context;
        pm = context.getPackageManager();
        File appDir = apkFile(name);
        if (appDir == null || !appDir.exists()) {
            LogUtils.logI("SD没有改路径", APKinfoUtil.class);
            return;
        }
        apkPath = appDir.getAbsolutePath();
    }

    public String getPackageName() {
        PackageInfo info = pm
                .getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        String packagename = null;
        if (info != null) {
            packagename = info.packageName;
        }
        return packagename;
    }

    public String getVersionName() {
        PackageInfo info = pm
                .getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        String versionname = null;
        if (info != null) {
            versionname = info.versionName;
        }
        return versionname;
    }

    public long getVersionCode() {
        PackageInfo info = pm
                .getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        // Returns 1, not 0, when the archive at apkPath cannot be parsed.
        long versionname = 1;
        if (info != null) {
            versionname = info.versionCode;
        }
        return versionname;
    }

    /**
     * 检测该包名所对应的应用是否存在
     */
    public boolean isPkgInstalled(Context context, String packageName) {

        // Null and empty names return false without querying the PackageManager.
        if (null == packageName || "".equals(packageName))


            return false;
        // getApplicationInfo throws NameNotFoundException for a package that is not installed,
        // which is reported as false.
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(packageName, 0);
            if (info == null) {
                return false;
            }
            return true;
        } catch (NameNotFoundException e) {
            return false;
        }
    }

    public int getAPPVersionCodeFromAPP(Context context, String PackageName) {
        PackageManager pm = context.getPackageManager();
        // Stays 0 when the package is not installed, since the exception is caught below.
        int version = 0;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(PackageName, 0);
            String versionName = packageInfo.versionName;
            version = packageInfo.versionCode;
            System.out.println(version + " " + versionName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;

    }


    public boolean exist(String name) {
        File appDir = apkFile(name);
        if (appDir == null || !appDir.exists()) {
            LogUtils.logI("SD没有改路径", APKinfoUtil.class);
            return false;
        }
        return true;
    }

    public void delete(String name) {
        File appDir = apkFile(name);
        if (appDir == null || !appDir.exists()) {
            LogUtils.logI("SD没有改路径", APKinfoUtil.class);
            return;
        }
        // The boolean result of delete is not checked, so a failed delete produces no log.
        appDir.delete();
    }



}
