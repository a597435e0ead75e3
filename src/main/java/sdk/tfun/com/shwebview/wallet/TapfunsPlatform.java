/*
 * Process-wide singleton that decides how a purchase is paid. tapfunsInitGoogleBill asks a remote
 * service, with an MD5-signed request, whether the external wallet app should be used, and stores
 * the answer in mSwitchWallet. tapfunsGooogleBill then chooses one of three paths: the caller pays
 * natively, the wallet APK is downloaded and its installer launched when it is missing or
 * outdated, or the wallet's billing activity is started with the order details. The wallet's
 * package name, download URL and version come from JsonUtil.googleBean after the init response has
 * been handed to JsonUtil.
 */
package sdk.tfun.com.shwebview.wallet;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.tapfuns.utils.task.RequestFileCallBack;
import com.tapfuns.utils.task.TapfunsCommandExecute;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.utils.ToastUtils;
import sdk.tfun.com.shwebview.wallet.callback.GooglePurchPlugCallBack;
import sdk.tfun.com.shwebview.wallet.callback.GoogleWalletInitCallBack;
import sdk.tfun.com.shwebview.wallet.util.APKinfoUtil;
import sdk.tfun.com.shwebview.wallet.util.JsonUtil;

public class TapfunsPlatform {

	private TapfunsPlatform() {

	}

	/**
	 * Created lazily by getIntance and kept for the life of the process.
	 */
	public static TapfunsPlatform platform;

	private GooglePurchPlugCallBack googlePurchPlugCallBack;

	public GooglePurchPlugCallBack getGooglePurchPlugCallBack() {
		return googlePurchPlugCallBack;
	}

	public void setGooglePurchPlugCallBack(
			GooglePurchPlugCallBack googlePurchPlugCallBack) {
		this.googlePurchPlugCallBack = googlePurchPlugCallBack;
	}

	/**
	 * Set once a download completes, after which later purchases no longer report downloading().
	 */
	public boolean isdownload = false;
	/**
	 * Stays false until an init response with code 0 arrives. While it is false, every purchase
	 * goes to nativePurch().
	 */
	public boolean mSwitchWallet = false;

	public static TapfunsPlatform getIntance() {
		if (platform == null) {
			platform = new TapfunsPlatform();
			return platform;
		} else {
			return platform;
		}
	}

	/**
	 * 支付方法
	 *
	 * @param context
	 *            上下文
	 * @param purchPlugCallBack
	 *            google支付调用接口
	 *
	 */
	@SuppressLint("NewApi")
	public void tapfunsGooogleBill(Context context,
								   GooglePurchPlugCallBack purchPlugCallBack, boolean isYaTai,
								   double price, String productId, String orderNo, String sdkOrderNo) {

		// The latest callback replaces any earlier one, so the getter returns the one from the
		// most recent purchase.
		googlePurchPlugCallBack = purchPlugCallBack;

		// 判断是否需要走google 钱包
		if (mSwitchWallet) {
			// 下载判断
			if (downloadApk(context, JsonUtil.googleBean.getWallet_package_name())) {

				if (!isdownload) {
					purchPlugCallBack.downloading();
					LogUtils.logI("开始下载", TapfunsPlatform.class);
				}
				APKinfoUtil.getIntance().delete(context.getPackageName());
				// 下载
				LogUtils.logI("下载链接 ： " + JsonUtil.googleBean.getDownloadurl(),
						TapfunsPlatform.class);
				TapfunsCommandExecute.getInstance().executeDownload(context,
						JsonUtil.googleBean.getDownloadurl(),
						context.getPackageName(), new RequestFileCallBack() {

							@Override
							public void getRequestResult(File mFile) {
								isdownload = true;
								LogUtils.logI("下载完成!\uFF0C"
										+ " 文件 : "
										+ mFile.getAbsolutePath()
										+ ", 文件名 : "
										+ mFile.getName(), TapfunsPlatform.class);
								purchPlugCallBack.installing();
								Intent completeIntent = new Intent(Intent.ACTION_VIEW);
								Uri uri;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", mFile);
									completeIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								} else {
									uri = Uri.fromFile(mFile);
								}
								// NEW_TASK lets the installer start even when the context is not
								// an activity.
								completeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								completeIntent.setDataAndType(uri, "application/vnd.android.package-archive");
								context.startActivity(completeIntent);

							}
						});

			} else {
				Bundle b = new Bundle();
				b.putDouble("price", price);
				b.putString("productId", productId);
				b.putString("orderNo", orderNo);
				b.putString("sdkOrderNo", sdkOrderNo);
				// The isYaTai flag travels under the key "idYaTai", which is the key the receiving
				// activity must read.
				b.putBoolean("idYaTai", isYaTai);
				Intent intent = new Intent();
				intent.putExtras(b);
				// Explicit target: the configured wallet package plus the fixed activity class
				// name.
				ComponentName cp = new ComponentName(JsonUtil.googleBean.getWallet_package_name(), "com.from.funs.googlebilling");
				intent.setComponent(cp);
				intent.setAction(Intent.ACTION_VIEW);
				context.startActivity(intent);
			}

		} else {

			// 直接走游戏的接口
			purchPlugCallBack.nativePurch();

		}
	}

	/**
	 * 初始化钱包参数
	 *
	 */
	public void tapfunsInitGoogleBill(Context context, String usename,
                                      GoogleWalletInitCallBack walletInitCallBack) {

		String packname = context.getPackageName();
		String gamecode = "YOUR_GAME_CODE";
		String md5key = "YOUR_SIGN_KEY";
		String md5 = gamecode + packname;
		// The signature is the MD5 of the key followed by game code then package name, so the
		// concatenation order must match the server's.
		String sign = CommonUtils.getMD5(md5key + md5);
		String url = "https://wallet.api.example/api/google_wallet.php?";//正式
		// The game code, package name and sign are appended directly as query parameters.
		url = url + "game_code=" + gamecode;
		url = url + "&package_name=" + packname;
		url = url + "&sign=" + sign;
		LogUtils.logI("google_wallet.php request:" + url, TapfunsPlatform.class);
		SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {
			@Override
			public void onSuccess(int i, JSONObject jsonObject, JSONArray jsonArray) {
				LogUtils.logI("i --> " + i + " jsonObject --> " + jsonObject + " jsonArray-->" + jsonArray, TapfunsPlatform.class);
				// Neither callback runs when the body is null or the code is not 0.
				if (jsonObject != null) {
					JsonUtil.getIntance().getJsonBean(jsonObject.toString());
					if (JsonUtil.code == 0) {
						// A switch value of 1 enables the wallet only for listed users: the name
						// field is split on '|', and the flag turns true only when a non-empty
						// entry equals usename. For example, "a|b" with user "b" gives true and
						// with user "c" gives false. Any other value enables the wallet for
						// everyone.
						if (JsonUtil.getIntance().getGoogleBean()
								.isTapfunSwitch() == 1) {
							ToastUtils.showToast(context, "不开启钱包");
							LogUtils.logI("不开启钱包", TapfunsPlatform.class);
							String[] mStringArray = JsonUtil.googleBean
									.getName().split("\\|");
							mSwitchWallet = false;
							for (String name : mStringArray) {
								if (name.equals(usename) && !name.equals("")) {
									mSwitchWallet = true;
									break;
								}
							}
						} else {
							ToastUtils.showToast(context, "开启钱包");
							LogUtils.logI("开启钱包", TapfunsPlatform.class);
							mSwitchWallet = true;
						}

						walletInitCallBack.initSuccess();
					}
				}
			}

			@Override
			public void onFailed(int i, String s) {
				// Network or parse failures pass the message to initFail, and mSwitchWallet keeps
				// its previous value.
				walletInitCallBack.initFail(s);
			}
		});
	}

	/**
	 * 判断当前钱包是否需要更新
	 */
	public boolean downloadApk(Context context, String wallet_package_name) {
		// Returns true when the package is not installed, or when its installed version code is
		// below the server's. For example, installed 5 against server 6 gives true, and an equal
		// or higher version gives false.
		if (APKinfoUtil.getIntance().isPkgInstalled(context,
				wallet_package_name)) {

			long code = APKinfoUtil.getIntance()
					.getAPPVersionCodeFromAPP(context, wallet_package_name);

			if (code < JsonUtil.googleBean.getVersionCode()) {
				return true;
			} else {
				return false;
			}

		} else {
			return true;

		}

	}

	/**
	 * 判断数据
	 *
	 * @param source
	 *            数据元素
	 * @param value
	 *            数据
	 */
	private boolean isContains(String source, String value) {
		if (source == null || "".equals(source.trim()) || value == null
				|| "".equals(value.trim())) {
			return false;
		}
		String[] arrary = source.split("\\|");
		if (arrary != null && arrary.length > 0) {
			List<String> list = Arrays.asList(arrary);
			return list != null ? list.contains(value) : false;
		}
		return false;
	}

}
