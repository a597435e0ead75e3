/*
 * Runs a full-screen login screen inside a WebView that shows bundled HTML pages and exposes a
 * JavaScript bridge named "sdk". Through the bridge the pages ask for account, Google or Facebook
 * login, quick registration, password reset, email binding and help. onCreate configures the
 * WebView and calls initLogin, whose server reply either starts Google login or lets initLayout
 * show the page or replay the saved login method. Logins built with autoLoginListener report
 * success by showing a SwitchViewManager banner and scheduling callbackSuccessAfterSwitchView
 * after a delay. Fields such as mLoginResult, loginMethod and isShowConfirmWeb carry state between
 * network callbacks, bridge calls and back presses.
 */
package sdk.tfun.com.shwebview.view;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.R;
import sdk.tfun.com.shwebview.SHSDK;
import sdk.tfun.com.shwebview.login.AutoLoginListener;
import sdk.tfun.com.shwebview.login.FacebookLoginCallback;
import sdk.tfun.com.shwebview.login.LoginCallback;
import sdk.tfun.com.shwebview.login.LoginMethod;
import sdk.tfun.com.shwebview.login.LoginResult;
import sdk.tfun.com.shwebview.login.LoginWith921;
import sdk.tfun.com.shwebview.login.LoginWithFacebook;
import sdk.tfun.com.shwebview.login.LoginWithGoogle;
import sdk.tfun.com.shwebview.utils.CallbackUtil;
import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.utils.ParseJsonUtils;
import sdk.tfun.com.shwebview.utils.PreferencesUtils;
import sdk.tfun.com.shwebview.utils.ToastUtils;
import sdk.tfun.com.shwebview.utils.UploadUtils;

public class LoginActivity extends Activity {
	private WebView webView;
	private WebSettings ws = null;
	private Context context;
	/**
	 * Endpoint bases for the GET requests built below; each request appends its query string and
	 * an MD5 sign to one of these.
	 */
	private String registBaseUrl = "https://api.gameportal.example/api/register.php";
	private String loginInitUrl = "https://api.gameportal.example/api/login_ini.php";
	private String quickRegistUrl = "https://api.gameportal.example/api/quick_register.php";
	private String bindEmailUrl = "https://api.gameportal.example/api/mail_bind.php";
	private String forgetPwdUrl = "https://api.gameportal.example//api/forget_pwd/forget_pwd.php";
	private String checkOrderUrl = "https://api.gameportal.example/api/check_order.php";
	/**
	 * Sent as ad_channel_code in the quick-register request only.
	 */
	private String ad_channel_id = "aaa";
	/**
	 * Passed unchanged to LoginWithGoogle under the key "webAppClientIdValue".
	 */
	private String webAppClientIdValue = "";
	/**
	 * Credentials of the last quick-registered account, filled by quickRegistLogic and later
	 * passed as the old account when the page calls quickRegist with isChange 1.
	 */
	private String oldAccount;
	private String oldPwd ;
	/**
	 * Saved credentials read in initLayout; reused to refill the login page after a failed login
	 * or a switch of account.
	 */
	private String name; 
	private String pwd;
	private LoginCallback callback;
	private LoginMethod loginMethod;
	/**
	 * True while the bind-email confirmation page is shown; while it is set, a back press at the
	 * root of the WebView history does not finish the activity.
	 */
	private boolean isShowConfirmWeb;
	private SwitchViewManager mSwitchViewManager;
	/**
	 * Result and code of the last successful login, kept so later paths (delayed message, email
	 * binding, back press) can report them to callback.
	 */
	private LoginResult mLoginResult;
	private int loginResultCode;
	/**
	 * Every message it receives ends the login through callbackSuccessAfterSwitchView; senders use
	 * what 1, which is what removeMessages(1) cancels elsewhere.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			callbackSuccessAfterSwitchView();
		};
	};

	/**
	 * Receives Facebook credentials and passes them to the page's loginFbSuccess function together
	 * with a base URL.
	 */
	private FacebookLoginCallback facebookLoginCallback = new FacebookLoginCallback() {

		@Override
		public void onSuccess(String appId, String token) {
			JSONObject res;
			try {
				res = new JSONObject();
				res.put("fbid", appId);
				res.put("access_token", token);
				res.put("game_code", "YOUR_GAME_CODE");
				res.put("channel_code", "YOUR_CHANNEL_CODE");

				// The JSON is built on the calling thread, but loadUrl must run on the UI thread,
				// so the page call is posted there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String url = "https://api.gameportal.example/";
						if (url.endsWith("/")) {
							int endIndex = url.length() - 1;
							url = url.substring(0, endIndex);
						}
						if (url.startsWith("http://")) {
							url = url.replace("http://", "https://");
						}

						LogUtils.logI("javascript:loginFbSuccess('" + url + "', ...)",
								LoginActivity.class);
						// JSONObject.quote turns the JSON text into a quoted, escaped JavaScript
						// string literal, so the page receives one string argument rather than raw
						// code.
						webView.loadUrl("javascript:loginFbSuccess('" + url + "', " + JSONObject.quote(res.toString()) + ")");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Target of auto, Google and Facebook logins; success holds the result and starts the banner,
	 * while failure returns the user to the login page.
	 */
	AutoLoginListener autoLoginListener = new AutoLoginListener() {

		@Override
		public void onLoginSuccess(int responseCode, LoginResult loginResult) {
			// The banner is shown with the user name from the result before the delayed finishing
			// message is queued.
			mSwitchViewManager = new SwitchViewManager(context, false, loginResult.getUname());
			mSwitchViewManager.showView();
			mLoginResult = loginResult;
			loginResultCode = responseCode;
			Message msg = new Message();
			msg.obj = loginResult;
			msg.what = 1;
			msg.arg1 = responseCode;
			// callbackSuccessAfterSwitchView方法将在4秒后被调用
			handler.sendMessageDelayed(msg, 4000);
			// 处理切换事件
			LoginActivity.this.initSwitchEvent();
		}

		@Override
		public void onLoginFailed(int responseCode, String msg) {
			// Reloads the login page prefilled with the saved name and password, asks the page to
			// display the error, then forwards the failure to the SDK callback.
			webView.loadUrl("file:///android_asset/html/login.html?type=login" + "&account=" + name
					+ "&pwd=" + pwd);
			webView.loadUrl("javascript:reportLoginError('login' , " + JSONObject.quote(msg) + ")");
			callback.onLoginFailed(responseCode, msg);
		}

		@Override
		public void onLoginError(String errorMsg) {
			webView.loadUrl("file:///android_asset/html/login.html?type=login" + "&account=" + name
					+ "&pwd=" + pwd);
			webView.loadUrl("javascript:reportLoginError('login' , " + JSONObject.quote(errorMsg) + ")");
			callback.onLoginError(errorMsg);
		}
	};

	@Override
	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// requestWindowFeature has to come before setContentView, which follows below; Android
		// throws if the order is reversed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Keeps the keyboard hidden on entry and resizes the window when it opens, so the HTML
		// form stays visible.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		context = LoginActivity.this;
		setContentView(R.layout.activity_login);
		
		callback = CallbackUtil.getLoginCallback();

		webView = findViewById(R.id.webview);
		// Colour 0 is fully transparent, letting the activity's layout show through behind the
		// HTML.
		webView.setBackgroundColor(0);
		ws = webView.getSettings();
		
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		// With LOAD_NO_CACHE each page and request is fetched again instead of being served from
		// the WebView cache.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(false);
		ws.setSupportZoom(true);
		ws.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
		ws.setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setSavePassword(false);

		// On any certificate error a dialog is shown, and both of its buttons cancel the pending
		// load, so such a page is never continued.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Tips").setMessage(message).setPositiveButton("Confirm", new AlertDialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				});
				builder.setCancelable(false);
				builder.create();
				builder.show();
				return true;
			}
		});

		// Bridge methods are called from a WebView background thread, which is why the ones that
		// touch the WebView directly post work with runOnUiThread.
		webView.addJavascriptInterface(new Object() {

				@JavascriptInterface
				public void rememberAccount(boolean remember) {
					// The flag is read by initLayout to decide whether saved credentials prefill
					// the page, and by quickRegist.
					Constants.REMEMBER_ACCOUNT = remember;
				}

				@JavascriptInterface
				public void forgetPasswd(String account) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							webView.loadUrl("file:///android_asset/html/forget-pwd.html");
						}
					});

				}

				@JavascriptInterface
				public void quickRegist(String newUname, String newPwd, int isChange) {
					// isChange 0 asks the server for a fresh quick account; 1 logs in with the
					// stored quick account and the user's new name and password, forcing remember
					// on; other values do nothing.
					if (isChange == 0) {
						quickRegistLogic();
					} else if (isChange == 1) {
						Constants.REMEMBER_ACCOUNT = true;
						loginLogic(oldAccount, oldPwd, newUname, newPwd, 1);
					}

				}

				@JavascriptInterface
				public void forgetPwd(final String uname, final String umail) {

					forgetPassword(uname, umail);
				}

				/**
				 * 绑定邮箱的确认的方法
				 */
				@JavascriptInterface
				public void bindEmailConfirm() {
					// Clearing the flag before finishing keeps onBackPressed from treating the
					// confirmation page as still open.
					isShowConfirmWeb = false;
					callbackSuccessAfterSwitchView();
				}

				/**
				 * 点击取消绑定邮箱的方法
				 */
				@JavascriptInterface
				public void cancleBindEmail() {
					// Closes the banner if it is up, reports the stored login result, starts the
					// float view service and closes the activity with a fade.
					if (mSwitchViewManager.isShowing()) {
						mSwitchViewManager.dismiss();
					}

					if (mLoginResult != null) {
						callback.onLoginSuccess(loginResultCode, mLoginResult);
					}
					SHSDK.createFloatViewService();
					finish();
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}

				@JavascriptInterface
				public void bindMail(String submitEmail) {

					// The sign is MD5 of the first 20 hex characters of MD5(email) followed by the
					// current user name, the same scheme forgetPassword uses with the typed user
					// name.
					String md5Temp = CommonUtils.getMD5(submitEmail);
					String sub = md5Temp.substring(0, 20);
					String sign = CommonUtils.getMD5(sub + Constants.UNAME);

					LogUtils.logI("to bind email ,uname : " + Constants.UNAME + ", sign, : " + sign, LoginActivity.class);
					bindEmail(sign, submitEmail);
				}

				@JavascriptInterface
				public void backToLoginHtml() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (webView.canGoBack()) {
								webView.goBack();
							}
						}
					});

				}

				@JavascriptInterface
				public void getHelp() {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							LogUtils.logI("getHelp , the url is : " + webView.getUrl(), LoginActivity.class);
							getForHelp();
						}
					});

				}

				@JavascriptInterface
				public void login(String account, String password, int LoginType) {

					LogUtils.logI("loginType:" + LoginType, LoginActivity.class);
					// Type 1 is name and password login, 2 Google, 3 Facebook; any other type is
					// logged and ignored.
					if (LoginType == 1) {
						loginLogic(account, password, LoginType, false);
					} else if (LoginType == 2) {// google
						googleLogin(false);
					} else if (LoginType == 3) { // Facebook
						facebookLogin(false);
					}
				}

				@JavascriptInterface
				public void loginGame(String info) {
					LogUtils.logI("loginGame gameInfo --> " + info, LoginActivity.class);
					// Only acts when the current login method is Facebook: empty info restarts its
					// login logic, any other info is passed to verifyFbAccounts.
					if (loginMethod instanceof LoginWithFacebook) { // facebook
																	// login
						try {
							LoginWithFacebook facebook = (LoginWithFacebook) loginMethod;
							if (TextUtils.isEmpty(info)) {
								facebook.loginLogic();
							} else {
								facebook.verifyFbAccounts(info);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}, "sdk");
		initLogin();
	}

	/**
	 * Requests a password reset for the given name and email; on HTTP 200 it stores true under the
	 * user name in preferences and shows the page's confirmation, otherwise it shows the reply and
	 * code through showError.
	 */
	protected void forgetPassword(final String uname, final String umail) {

		String umailMd5 = CommonUtils.getMD5(umail);
		String sign = CommonUtils.getMD5(umailMd5.substring(0, 20) + uname);
		// Uri.encode percent-escapes name and email, so characters such as "&" or "@" cannot split
		// or alter the query string.
		String url = forgetPwdUrl + ("?uname=" + Uri.encode(uname) + "&umail=" + Uri.encode(umail) + "&sign=" + sign);
		LogUtils.logW("忘记密码的请求链接 : " + url, LoginActivity.class);
		SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {

			@Override
			public void onSuccess(int responseCode, JSONObject response, JSONArray json) {
				LogUtils.logW("忘记密码的请求结果 : " + response, LoginActivity.class);
				if (responseCode == 200) {
					PreferencesUtils.putBoolean(context, uname, true);
					webView.loadUrl("javascript:showConfirmWeb()");
				} else {
					webView.loadUrl("javascript:showError(" + JSONObject.quote(String.valueOf(response)) + ",'" + responseCode + "')");
				}
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {

				webView.loadUrl("javascript:showError(" + JSONObject.quote(errorMsg) + ",'" + errorCode + "')");
				
			}
		});
	}

	/**
	 * Binds an email to the account in Constants.UNAME; only HTTP 200 with ret 0 shows the
	 * confirmation and sets isShowConfirmWeb.
	 */
	protected void bindEmail(String sign, String umail) {
		String url = bindEmailUrl + ("?uname=" + Uri.encode(Constants.UNAME) + "&umail=" + Uri.encode(umail) + "&sign=" + sign);
		LogUtils.logW("绑定邮箱的请求地址 : " + url, LoginActivity.class);
		SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {

			@Override
			public void onSuccess(int responseCode, JSONObject response, JSONArray json) {
				LogUtils.logW("绑定邮箱的请求结果 : " + response, LoginActivity.class);
				if (responseCode == 200) {
					int ret = ParseJsonUtils.getRet(responseCode, response);
                    if (ret == 0) {
                        webView.loadUrl("javascript:showConfirm()");
                        isShowConfirmWeb = true;
					} else{
					    String msg = null;
                        try {
                            msg = response.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ToastUtils.showRToast(LoginActivity.this, msg);
					}
				}
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				ToastUtils.showRToast(LoginActivity.this, "binding email fail msg : " + errorMsg);
				webView.loadUrl("javascript:reportMailError(" + JSONObject.quote(errorMsg) + ")");
			}
		});
	}

	/**
	 * Creates a quick account for this device; the sign is MD5 of channel code followed by game
	 * code.
	 */
	private void quickRegistLogic() {
		String devid = Constants.GOOGLE_ADVERTISING_ID;
	
		String key = "YOUR_CHANNEL_CODE" + "YOUR_GAME_CODE";
		String sign = CommonUtils.getMD5(key);
		String url = quickRegistUrl + ("?game_code=" + "YOUR_GAME_CODE" + "&channel_code=" + "YOUR_CHANNEL_CODE" + "&device_id="
				+ devid + "&sys_type=android" + "&device_version=" + CommonUtils.getDeviceVersion() + "&ad_channel_code=" + ad_channel_id + "&sign="
				+ sign);
		LogUtils.logW("注册的请求链接 : " + url, LoginActivity.class);

		SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {

			@Override
			public void onSuccess(int responseCode, JSONObject response, JSONArray json) {

				JSONObject message = ParseJsonUtils.getMessage(responseCode, response);
				// A null message means the reply carried no usable payload, so only the server's
				// msg is shown and nothing is sent to the page.
				if (message == null) {
					String msg = null;
                    try {
                        msg = response.getString("msg");
                        ToastUtils.showRToast(LoginActivity.this, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
					return;
				}
				
				LogUtils.logW("注册的请求结果 : " + responseCode, LoginActivity.class);
				
				try {
					// uid 必须存在，否则视为解析失败
					message.getString("uid");
					String uname = message.getString("uname");
					String pwd = message.getString("pwd");

					// Kept so a later quickRegist call with isChange 1 can name this account as
					// the old one.
					oldAccount = uname;
					oldPwd = pwd;
					LogUtils.logI("registerResult uname=" + uname, LoginActivity.class);

					webView.loadUrl("javascript:registSuccess(" + JSONObject.quote(uname) + "," + JSONObject.quote(pwd) + ")");

				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				// A transport failure here is also reported to the SDK callback as a login error.
				ToastUtils.showRToast(context, "code=" + errorCode + ";msg=" + errorMsg);
				callback.onLoginError(errorMsg);
			}
		});

	}

	/**
	 * Fetches the help configuration for the current user; the sign is MD5 of user name, game code
	 * and timestamp, and a reply with ret 0 is handed to goToFBFuns.
	 */
	private void getForHelp() {
		Map<String, String> map = new HashMap<String, String>();
		String key = Constants.UNAME + "YOUR_GAME_CODE" + Constants.TIMESTAMP;
		String sign = CommonUtils.getMD5(key);
		String url = "https://api.gameportal.example/" + "api/float_ball_init.php?uname=" + Constants.UNAME + "&game_code=" + "YOUR_GAME_CODE"
				+ "&timestamp=" + Constants.TIMESTAMP + "&sign=" + sign;
		LogUtils.logW("悬浮窗初始化链接 : " + url, LoginActivity.class);
		SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {

			@Override
			public void onSuccess(int responseCode, JSONObject json, JSONArray dataJson) {

				LogUtils.logW("悬浮窗初始化请求结果 : " + json, LoginActivity.class);
				int ret = ParseJsonUtils.getRet(responseCode, json);
				if (ret == 0) {
					Object obj = ParseJsonUtils.getMessage(responseCode, json);
					String message = obj.toString();
					goToFBFuns(message);
				} else {
					String msg = null;
                    try {
                        msg = json.getString("msg");
                        ToastUtils.showRToast(LoginActivity.this, "getForHelp : " + msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
				}
			}

			@Override
			public void onFailed(int responseCode, String error) {
				ToastUtils.showToast(LoginActivity.this, "Please ask the operational staff to deploy the Suspension box in the background!\ncode="
						+ responseCode + ";msg=" + error);
			}
		});

	}

	/**
	 * 前往脸书粉丝页的方法
	 */
	protected void goToFBFuns(String message) {
		try {
			JSONObject obj = new JSONObject(message);
			String fb = obj.getJSONObject(Constants.FLAG_FLOAT_Fb).toString();
			JSONObject fbJson = new JSONObject(fb);
			String jumpUrl = fbJson.optString(Constants.JUMP_URL, "");
			Intent intent = new Intent(LoginActivity.this, SHWebViewActivity.class);
			intent.putExtra("url", jumpUrl);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void initLogin() {
		// The sign covers game code, channel code, advertising id and game code again, in that
		// order, matching the query parameters sent.
		String key = "YOUR_GAME_CODE" + "YOUR_CHANNEL_CODE" + Constants.GOOGLE_ADVERTISING_ID + "YOUR_GAME_CODE";
		String sign = CommonUtils.getMD5(key);
		String url = loginInitUrl + "?game_code=" + "YOUR_GAME_CODE" + "&channel_code=" + "YOUR_CHANNEL_CODE" + "&device_id="
				+ Constants.GOOGLE_ADVERTISING_ID + "&sys_type=android" + "&device_version=" + CommonUtils.getDeviceVersion()
				+ "&sign=" + sign;
		LogUtils.logW("登录初始化是地址  : " + url, LoginActivity.class);
		// "sign_init" is uploaded before the request, and either a success or a failure event
		// follows from the callbacks below.
		UploadUtils.uploadTf("sign_init");
		SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {

			@Override
			public void onSuccess(int responseCode, JSONObject response, JSONArray json) {
				LogUtils.logW("登录初始化的请求结果  : " + response, LoginActivity.class);
				JSONObject message = ParseJsonUtils.getMessage(responseCode, response);
				if (message == null) {
					String msg = null;
					try {
						msg = response.getString("msg");
						ToastUtils.showRToast(LoginActivity.this, msg);
						UploadUtils.uploadTf("sign_init_failure");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					return;
				}

				try {
					// google_key is read first; if it or login_mode is missing, the catch below
					// swallows the error and neither Google login nor the page is started.
					Constants.GOOGLE_KEY = message.getString("google_key");
					UploadUtils.uploadTf("sign_init_success");
					String loginMode = message.getString("login_mode");
					
					// Google mode clears the saved login method so initLayout's replay cannot pick
					// a different one, then starts a manual Google login.
					if ("google".equals(loginMode)) {

						PreferencesUtils.putString(context, "loginMethod", "");
						Constants.IS_GOOGLE_LOGIN = true;
						googleLogin(false);
					} else {
						initLayout();
					}
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(int errorCode, String errorMsg) {
				ToastUtils.showRToast(LoginActivity.this, "login init fail : " + errorMsg);
				UploadUtils.uploadTf("sign_init_failure");
				callback.onLoginError(errorMsg);
			}
		});
	}

	private void initLayout() {
		// Posted to the UI thread because it is reached from a network callback and loads pages
		// into the WebView.
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					name = PreferencesUtils.getString(context, "username");
					pwd = PreferencesUtils.getString(context, "password");
					String url = "file:///android_asset/html/login.html?type=login";
					// Prefill happens only when both saved values are non-empty and remembering is
					// on; otherwise the bare login page URL is used.
					if (!name.equals("") && !pwd.equals("") && Constants.REMEMBER_ACCOUNT) {
						Constants.HAS_ACCOUNT = true;
						url = "file:///android_asset/html/login.html?type=login" + "&account=" + name + "&pwd=" + pwd;
					}
	
					String method = PreferencesUtils.getString(context, "loginMethod");
					// The saved method decides the start: empty shows the page, "tf" replays
					// account login, "fb" and "google" replay social login, and any other value
					// loads nothing.
					if (method.equals("")) {
						webView.loadUrl(url);
					} else if (method.equals("tf")) {
						loginLogic(name, pwd, 1, true);
					} else if (method.equals("fb")) {
						facebookLogin(true);
					} else if (method.equals("google")) {
						googleLogin(true);
					}
	
				}

			});

	}

	/**
	 * The activity itself goes into the map under "loginDialog", and autoLoginListener receives
	 * the outcome whether or not this is an auto login.
	 */
	private void googleLogin(boolean isAutoLogin) {
		loginMethod = new LoginWithGoogle(autoLoginListener, isAutoLogin);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("webAppClientIdValue", webAppClientIdValue);
		map.put("loginDialog", LoginActivity.this);
		loginMethod.login(map, context, callback);
	}

	/**
	 * 处理切换事件
	 */
	private void initSwitchEvent() {
		// 绑定邮箱点击事件，跳转到html/bind-email.html
		mSwitchViewManager.setOnBindEmailClickListener(new SwitchViewManager.BindEmailClickListener() {
			
			@Override
			public void click() {
				// 在登录成功后会调用handler.sendMessageDelayed，在这里消除该Message
				handler.removeMessages(1);
				webView.loadUrl("file:///android_asset/html/bind-email.html");
				mSwitchViewManager.dismiss();
			}
		});
		// 切换账号时，跳转到html/login.html
		mSwitchViewManager.setOnSwitchAccountClickListener(new SwitchViewManager.SwitchAccountClickListener() {
			
			@Override
			public void click() {
				// 在登录成功后会调用handler.sendMessageDelayed，在这里消除该Message
				handler.removeMessages(1);
				webView.loadUrl("file:///android_asset/html/login.html?type=login"
						+ "&account=" + name
						+ "&pwd=" + pwd);	
				mSwitchViewManager.dismiss();
				// For a non-"tf" method the current provider is logged out; for "fb" the saved
				// token and uid are also cleared.
				if (!PreferencesUtils.getString(context, "loginMethod").equals("tf")) {
					loginMethod.logOut();
					if (PreferencesUtils.getString(context, "loginMethod").equals("fb")) {
						PreferencesUtils.putString(LoginActivity.this, "fb_token", "");
						PreferencesUtils.putString(LoginActivity.this, "uid", "");
					}
				}
                // Clearing the method means the next initLayout shows the login page instead of
                // replaying a login.
                PreferencesUtils.putString(context, "loginMethod", "");
			}
		});
	}
	/**
	 * 绑定邮箱或者切换账号
	 */
	public void callbackSuccessAfterSwitchView() {
		if (mSwitchViewManager != null && mSwitchViewManager.isShowing()) {
			mSwitchViewManager.dismiss();
		}
		ToastUtils.showToast(this, "关闭LoginActivity，回调成功结果");
		finish();
		if (mLoginResult != null) {
			callback.onLoginSuccess(loginResultCode, mLoginResult);
		}
		// Called after finish so the fade applies to this activity's closing transition.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		SHSDK.createFloatViewService();
	}
	/**
	 * 默认登录
	 */
	private void loginLogic(String uname, String pwd, int loginType,
			boolean isAutoLogin) {
		if (isAutoLogin) {
			loginMethod = new LoginWith921(autoLoginListener);
		} else {
			loginMethod = new LoginWith921();
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("uname", uname);
		map.put("pwd", pwd);
		map.put("loginType", loginType + "");
		map.put("from", "login");
		map.put("isAutoLogin", isAutoLogin);
		map.put("webview", webView);
		loginMethod.login(map, context, callback);
	}

	/**
	 * Variant used after quick registration: the map carries the old and new name and password,
	 * "from" is "quickRegist", and auto login is off.
	 */
	private void loginLogic(String oldUname, String oldPwd, String newUname,
			String newPwd, int loginType) {
		loginMethod = new LoginWith921();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("oldUname", oldUname);
		map.put("oldPwd", oldPwd);
		map.put("newUname", newUname);
		map.put("newPwd", newPwd);
		map.put("loginType", loginType + "");
		map.put("from", "quickRegist");
		map.put("isAutoLogin", false);
		map.put("webview", webView);
		loginMethod.login(map, context, callback);
	}

	private boolean isLegal(String newUname) {
		// Accepts 6 to 20 letters, digits or underscores, for example "user_01" (7 characters)
		// passes while "abc" (too short) and "user-01" (hyphen) fail.
		String regex = "^[a-zA-Z0-9_]{6,20}$";
		Pattern pat = Pattern.compile(regex);
		Matcher match = pat.matcher(newUname);
		if (match.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Facebook 登录
	 */
	private void facebookLogin(boolean isAutoLogin) {
		// Both callbacks are passed: facebookLoginCallback forwards the token to the page, and
		// autoLoginListener receives the login outcome.
		loginMethod = new LoginWithFacebook(facebookLoginCallback,
				autoLoginListener, isAutoLogin);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginDialog", LoginActivity.this);
		loginMethod.login(map, context, callback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (loginMethod != null) {
			// Forwards results to whichever login method was created last, so it can finish flows
			// that returned through this activity.
			loginMethod.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (loginMethod != null) {
			// Lets the current login method release its resources together with the activity.
			loginMethod.onDestroy();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (loginMethod != null) {
			loginMethod.onStop();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses the banner, then walks the WebView history; only at its root, and
		// only while no confirmation page is open, does it finish.
		if (mSwitchViewManager != null && mSwitchViewManager.isShowing()) {
			mSwitchViewManager.dismiss();
		}
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			if (!isShowConfirmWeb) {
				// Removing the pending message keeps the delayed callback from reporting success a
				// second time after this finish.
				handler.removeMessages(1);
				finish();
				if (mLoginResult != null) {
					callback.onLoginSuccess(loginResultCode, mLoginResult);	
					SHSDK.createFloatViewService();
				}
			}
		}
	}
}
