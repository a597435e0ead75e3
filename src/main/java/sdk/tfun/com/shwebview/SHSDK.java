/*
 * Turns a host activity into a full-screen WebView game shell and bridges the page to native
 * login, pay, share and tracking features. The host calls getInstance(activity) and then
 * initWebView, which sets the layout, finds the views, schedules a permission prompt, configures
 * the WebView and registers the JavaScript objects. It then starts an asynchronous advertising-ID
 * lookup, and only its callback builds the HTTP client and runs initGameUrl, which requests the
 * game URL and wires the share, login and pay callbacks. Native results go back to the page as
 * loadUrl("javascript:TFsdk.isMicroAppXxx(...)") calls carrying a quoted JSON string. The host
 * activity must forward its lifecycle and result events to the sdkOn* methods, and the
 * "hadLoading" preference decides whether the loading background shows across launches.
 */
package sdk.tfun.com.shwebview;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.login.LoginCallback;
import sdk.tfun.com.shwebview.login.LoginResult;
import sdk.tfun.com.shwebview.service.FloatViewService;
import sdk.tfun.com.shwebview.utils.CallbackUtil;
import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.utils.GooglePayCallback;
import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.utils.ParseJsonUtils;
import sdk.tfun.com.shwebview.utils.PreferencesUtils;
import sdk.tfun.com.shwebview.utils.ToastUtils;
import sdk.tfun.com.shwebview.utils.UploadUtils;
import sdk.tfun.com.shwebview.view.ExitGameDialog;
import sdk.tfun.com.shwebview.view.FBActivity;
import sdk.tfun.com.shwebview.view.LoginActivity;
import sdk.tfun.com.shwebview.view.SHProgress;
import sdk.tfun.com.shwebview.view.ThirdActivity;

/**
 * Description: sdk 封装入口类
 * <p>
 */

public class SHSDK {
    /**
     * Single shared instance; it is created once and never cleared.
     */
    private static SHSDK sSHSDK;
    /**
     * Static and overwritten on every getInstance call, so all instance methods and callbacks act
     * on the activity passed most recently.
     */
    private static Activity sActivity;
    private WebView mWebView;
    private SHProgress mPageLoadingProgressBar;
    private RelativeLayout mLoadingBg;
    private ExitGameDialog dialog;
    /**
     * Assigned only in parseJson, after a successful game-URL response with a non-empty game_url.
     */
    private String gameUrl;

    //fb
    private CallbackManager callbackManager;
    /**
     * Stays null until initFbShare runs, which happens only after the advertising-ID callback
     * returns.
     */
    private ShareDialog shareDialog;

    /**
     * Locks on the class, so only one instance is ever created. The activity reference is replaced
     * even when the instance already exists, so a second activity takes over the shared state.
     */
    public static SHSDK getInstance(Activity activity) {
        synchronized (SHSDK.class) {
            if (sSHSDK == null) {
                sSHSDK = new SHSDK();
            }
            sActivity = activity;
        }
        return sSHSDK;
    }

    /**
     * Must run before the activity adds any content, because Android only accepts
     * requestWindowFeature before setContentView. initViewsAndDatas has to come first because the
     * later steps dereference mWebView and mLoadingBg. initDeviceInfo comes last because it starts
     * the asynchronous chain that loads the game.
     */
    public void initWebView() {
        // 隐藏标题栏
        sActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏状态栏
        sActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout must provide the xWalkView, loading_bg and loadingProgressBar ids that the
        // following steps look up.
        sActivity.setContentView(R.layout.activity_main);

        initViewsAndDatas();
        initPermission();
        initLoadingBg();
        initLoadingProgressBar();
        initSettingWebView();
        initJavaScriptInterface();
        initDeviceInfo();
    }

    /**
     * Reached from both branches of the advertising-ID callback, so it always runs after
     * initOkHttp has installed the client, and the game-URL request goes through that client.
     */
    private void initGameUrl() {
        UploadUtils.uploadTf("app_becomeActive");
        getGameUrl();
        initFbShare();
        initListener();
    }

    private void initFbShare() {
        // sdkOnActivityResult forwards results to this manager only once it is non-null, so share
        // results that arrive earlier are not delivered here.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(sActivity);
        // Each outcome reports to the page through isMicroAppShare: code "0" means success, "1002"
        // means cancel and "1001" means error.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                try {
                    ToastUtils.showToast(sActivity, "fb分享成功 : " + result.getPostId());
                    LogUtils.logI("fb分享成功 : " + result.toString(), SHSDK.class);
                    // Reads back the options that fbshare.share saved before it opened the dialog,
                    // so the page gets its own request echoed. If the saved text is not valid
                    // JSON, a JSONException skips the callback to the page.
                    String strJson = PreferencesUtils.getString(sActivity, Constants.FB_SHARE_OPTIONS);
                    JSONObject jsonObject = new JSONObject();
                    JSONObject dataObject = new JSONObject();
                    JSONObject optionsObject = new JSONObject(strJson);
                    dataObject.put("response", result.getPostId());
                    dataObject.put("options", optionsObject);
                    dataObject.put("msg", "Posting completed");
                    jsonObject.put("code", "0");
                    jsonObject.put("data", dataObject);
                    ToastUtils.showToast(sActivity, "fb分享成功,传给后台数据 : " + jsonObject.toString());
                    LogUtils.logI("fb分享成功,传给后台数据 : " + jsonObject.toString(), SHSDK.class);

                    // JSONObject.quote turns the JSON text into a JavaScript string literal and
                    // escapes its quotes, so the page receives a string rather than an object. For
                    // example, {"code":"0"} becomes "{\"code\":\"0\"}".
                    mWebView.loadUrl("javascript:TFsdk.isMicroAppShare(" + JSONObject.quote(jsonObject.toString()) + ")");
                } catch (JSONException e) {
                    ToastUtils.showToast(sActivity, "fb分享成功出现异常 : " + result.getPostId());
                    LogUtils.logI("fb分享成功出现异常 : " + result.getPostId(), SHSDK.class);
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(sActivity, "fb取消分享");
                LogUtils.logI("fb取消分享 ", SHSDK.class);
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("msg", "oncancle");
                    errorObject.put("req", "onShare");
                    jsonObject.put("code", "1002");
                    jsonObject.put("error", errorObject);

                    mWebView.loadUrl("javascript:TFsdk.isMicroAppShare(" + JSONObject.quote(jsonObject.toString()) + ")");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(FacebookException e) {
                ToastUtils.showToast(sActivity, "fb分享错误 : " + e.toString());
                LogUtils.logI("fb分享错误 : " + e.toString(), SHSDK.class);
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject errorObject = new JSONObject();
                    errorObject.put("msg", e.toString());
                    errorObject.put("req", "onShare");
                    jsonObject.put("code", "1001");
                    jsonObject.put("error", errorObject);

                    mWebView.loadUrl("javascript:TFsdk.isMicroAppShare(" + JSONObject.quote(jsonObject.toString()) + ")");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the MAC address synchronously and then waits for the advertising ID. Both branches
     * record the ID, build the client and load the game, so the game still opens when the lookup
     * fails. Only the success branch sets the AppsFlyer customer user id.
     */
    private void initDeviceInfo() {
        final String mac = CommonUtils.getLocalMacAddress(sActivity);

        CommonUtils.getGoogleAdvertisingId(sActivity, new CommonUtils.GetGAIDListener() {
            @Override
            public void onSuccess(String gaid) {
                Constants.GOOGLE_ADVERTISING_ID = gaid;
                String customerId = CommonUtils.getCustomerId(mac, gaid);
                AppsFlyerLib.getInstance().setCustomerUserId(customerId);
                initOkHttp(mac, gaid, customerId);
                initGameUrl();
            }

            @Override
            public void onFail() {
                //失败也要获取游戏地址
                Constants.GOOGLE_ADVERTISING_ID = "";
                // On failure the customer id is derived from the MAC address and an empty
                // advertising ID.
                String customerId = CommonUtils.getCustomerId(mac, "");
                initOkHttp(mac, "", customerId);
                initGameUrl();
            }
        });
    }

    /**
     * Builds a client with 10-second connect, write and read timeouts. It serialises the device
     * fields once, stores the text in Constants.DEVICE_INFO for the page's device.getInfo, and
     * adds it as a header to every request. Each call replaces the client held by SHHttpUtils.
     */
    public void initOkHttp(final String mac, final String gaid, final String customerId) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(10000L, TimeUnit.MILLISECONDS);

        final StringBuilder devicesInfo = new StringBuilder();
        JSONObject jsonObject = new JSONObject();
        try {
            // device_id and advertising_id both carry the advertising ID, which is an empty string
            // on the failure path.
            jsonObject.put("device_id", gaid);
            jsonObject.put("mac", mac);
            jsonObject.put("advertising_id", gaid);
            jsonObject.put("customer_id", customerId);
            jsonObject.put("version_code", String.valueOf(CommonUtils.getLocalVersion(sActivity)));
            devicesInfo.append(jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // The append on the try path only happens after every put succeeds, so on failure the
            // builder stays empty. The finally block then stores that empty text and the header
            // carries it too.
            devicesInfo.append("");
        } finally {
            Constants.DEVICE_INFO = devicesInfo.toString();
        }

        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The interceptor reads the same builder on every request, so each request is sent
                // with the header "device-info" set to the stored JSON text.
                Request newRequest = chain.request().newBuilder().addHeader("device-info", devicesInfo.toString()).build();
                return chain.proceed(newRequest);
            }
        });

        SHHttpUtils.setOkHttpClient(builder.build());
    }

    /**
     * Runtime permission requests exist only from API 23 on. The task runs 500 ms later on the
     * Timer's own background thread, not on the UI thread.
     */
    private void initPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Timer permission_timer = new Timer();
            TimerTask permission_task = new PermissionTask(sActivity);
            permission_timer.schedule(permission_task, 500);// 延时启动 获取权限
        }
    }

    /**
     * Checks each listed permission, and on the first denied one requests the whole array with
     * request code 0 and stops. The list holds only GET_ACCOUNTS. The grant result goes to the
     * host activity's onRequestPermissionsResult, and this class does not handle it.
     */
    class PermissionTask extends TimerTask {
        Activity activity_instance;  // 调用此类的Activity实例

        public PermissionTask(Activity activity_instance) {
            this.activity_instance = activity_instance;
        }

        @Override
        public void run() {
            String[] permissionArrays = new String[]{
                    Manifest.permission.GET_ACCOUNTS,
            };
            for (String permission : permissionArrays) {
                if (ContextCompat.checkSelfPermission(activity_instance, permission) == PackageManager.PERMISSION_DENIED) {

                    ActivityCompat.requestPermissions(activity_instance, permissionArrays, 0);
                    break;

                }
            }
        }

    }

    /**
     * Registers the process-wide login and pay callbacks in CallbackUtil. A successful login
     * clears OPEN_LOGIN_WINDOW, converts the result to JSON for isMicroAppLogin, and then updates
     * the FCM token. A failed login or a login error only shows a toast and logs it, and the page
     * is not told.
     */
    private void initListener() {
        CallbackUtil.setLoginCallback(new LoginCallback() {
            @Override
            public void onLoginSuccess(int gameId, LoginResult result) {
                ToastUtils.showToast(sActivity, "登录成功 : " + result);
                LogUtils.logI("登录成功 : " + result, SHSDK.class);
                Constants.OPEN_LOGIN_WINDOW = false;
                final String strResult = ParseJsonUtils.parseLoginResult(result);
                LogUtils.logI("将结果传递给游戏端 : " + strResult, SHSDK.class);

                // WebView methods must be called on the UI thread, and this callback is not
                // guaranteed to arrive there, so the JavaScript call is posted to it.
                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:TFsdk.isMicroAppLogin(" + JSONObject.quote(strResult) + ")");
                        LogUtils.logI("传递完成", SHSDK.class);
                    }
                });

                UploadUtils.updateFCMToken(sActivity.getApplicationContext(), result);
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                ToastUtils.showToast(sActivity, "登录失败 : " + msg);
                LogUtils.logI("登录失败 : " + msg, SHSDK.class);
            }

            @Override
            public void onLoginError(String error) {
                ToastUtils.showToast(sActivity, "登录错误 : " + error);
                LogUtils.logI("登录失败 : " + error, SHSDK.class);
            }
        });

        // Both pay outcomes call the page's isMicroAppPay. The success payload is built without
        // arguments, while the failure payload wraps the error text.
        CallbackUtil.setGooglePayCallback(new GooglePayCallback() {
            @Override
            public void onPaySuccess() {
                final String strPaySuccess = ParseJsonUtils.parsePaySuccessResult();
                LogUtils.logI("充值成功，将数据回调给游戏端: " + strPaySuccess, SHSDK.class);
                ToastUtils.showToast(sActivity, "充值成功，将数据回调给游戏端: " + strPaySuccess);

                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:TFsdk.isMicroAppPay(" + JSONObject.quote(strPaySuccess) + ")");
                        LogUtils.logI("传递完成", SHSDK.class);
                    }
                });
            }

            @Override
            public void onPayFail(String error) {
                final String strPayFail = ParseJsonUtils.parsePayFailResult(error);
                LogUtils.logI("充值失败，将数据回调给游戏端: " + strPayFail, SHSDK.class);
                ToastUtils.showToast(sActivity, "充值失败，将数据回调给游戏端: " + strPayFail);

                sActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.loadUrl("javascript:TFsdk.isMicroAppPay(" + JSONObject.quote(strPayFail) + ")");
                        LogUtils.logI("传递完成", SHSDK.class);
                    }
                });
            }
        });
    }

    /**
     * 找到WebView
     */
    private void initViewsAndDatas() {
        // Both views must exist in activity_main; the loading background and WebView handling
        // below assume they are non-null.
        mWebView = sActivity.findViewById(R.id.xWalkView);
        mLoadingBg = sActivity.findViewById(R.id.loading_bg);
        // The Facebook event logger is initialised here, before any upload events are sent.
        UploadUtils.initFacebookLogger(sActivity);
    }

    /**
     * 设置一个背景使图片在加载的时候不会白屏
     */
    private void initLoadingBg() {
        // The flag is false on a fresh install and after sdkOnDestroy resets it. In that case the
        // background stays visible until the first page finishes loading.
        boolean hadLoading = PreferencesUtils.getBoolean(sActivity, "hadLoading");
        if (!hadLoading) {
            mLoadingBg.setVisibility(View.VISIBLE);
            LogUtils.logI("初始化背景图", SHSDK.class);
        }
    }

    /**
     * 访问网络获取游戏地址
     */
    private void getGameUrl() {
        // The query carries game_code, package_name and sys_type=android, plus a sign that is the
        // MD5 of a fixed key prefix concatenated with the package name. The package name is
        // appended without URL encoding.
        String packageName = sActivity.getPackageName();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("https://asia.sdk-host.example/api/mini_games.php").append("?game_code=YOUR_GAME_CODE").append("&package_name=").append(packageName).
                append("&sys_type=android").append("&sign=").append(CommonUtils.getMD5("YOUR_SIGN_KEY" + packageName));
        String gameUrlString = stringBuilder.toString();
        LogUtils.logW("获取小游戏的地址 : " + gameUrlString, SHSDK.class);
        // The request is asynchronous. A null JSON response does nothing, and a failure only shows
        // a toast with the status code and message, so the game never loads in either case.
        SHHttpUtils.getInstance().get().url(gameUrlString).enqueue(
                new JsonResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response, JSONArray array) {
                        if (response != null) {
                            parseJson(response);
                        }
                    }

                    @Override
                    public void onFailed(int statusCode, String msg) {
                        ToastUtils.showRToast(sActivity, "code=" + statusCode + ";msg=" + msg);
                    }
                });
    }

    /**
     * 获取游戏地址的回调
     */
    private void parseJson(JSONObject response) {
        try {
            LogUtils.logI("获取游戏地址的结果 : " + response, SHSDK.class);
            // Expects "ret" to be the string "0" and "msg" to hold JSON text that is parsed a
            // second time. An example is
            // {"ret":"0","msg":"{\"game_url\":\"...\",\"collection\":\"SUCCESS\"}"}. A missing key
            // throws, is caught and logged, and skips every later step.
            if(response.getString("ret").equals("0")) {

                String strGame = response.getString("msg");
                JSONObject msgObject = new JSONObject(strGame);
                // An empty game_url skips loading, but the collection flag is still checked.
                if (!msgObject.getString("game_url").equals("")) {
                    gameUrl = msgObject.getString("game_url");
                    LogUtils.logI("游戏链接 : " + gameUrl, SHSDK.class);

                    UploadUtils.uploadTf("load_initialize");
                    mWebView.loadUrl(gameUrl);
                }

                if("SUCCESS".equals(msgObject.getString("collection"))) {
                    // Set to true only here, and it is never reset in this class.
                    Constants.COLLECTIONFB = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.logI("获取游戏地址的结果 : " + response, SHSDK.class);
        }
    }

    /**
     * 初始化加载界面
     */
    private void initLoadingProgressBar() {
        // The bar starts at 10 out of 100, and onProgressChanged later moves it into the 50 to 99
        // band.
        mPageLoadingProgressBar = sActivity.findViewById(R.id.loadingProgressBar);
        mPageLoadingProgressBar.setMax(100);
        mPageLoadingProgressBar.setProgressDrawable(sActivity.getResources().getDrawable(R.drawable.color_progressbar));
        mPageLoadingProgressBar.setProgress(10);
    }

    /**
     * WebView 的参数设置
     */
    @SuppressLint("NewApi")
    private void initSettingWebView() {
        LogUtils.logI("执行到这里3", SHSDK.class);
        WebSettings webSettings = mWebView.getSettings();


        webSettings.setUseWideViewPort(true);// 解析屏幕大小
        webSettings.setJavaScriptEnabled(true);// 开启javaScript支持
        webSettings.setDomStorageEnabled(true);// 允许DOM存储
        webSettings.setAllowFileAccess(true);// 允许访问文件
        webSettings.setSupportZoom(true);// 支持缩放
        webSettings.setBuiltInZoomControls (true);
        webSettings.setLoadWithOverviewMode(true);

        webSettings.setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is enabled only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((sActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);// 根据cache-control
        // This overload of onReceivedError is called for subresource failures as well as the main
        // page, so the failure event can be sent several times per load.
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                UploadUtils.uploadTf("load_initialize_failure");
            }

        });
        // Uses the hadLoading flag to decide whether this load is the first-launch load. Until the
        // flag is set, the background stays visible and the bar tracks the page. Once it is set,
        // the background is hidden at any progress.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int progress) {
                super.onProgressChanged(webView, progress);
                boolean hadLoading = PreferencesUtils.getBoolean(sActivity, "hadLoading");
                if(progress < 100) {
                    if(!hadLoading) {
                        mLoadingBg.setVisibility(View.VISIBLE);
                        // Maps page progress p to p/2+50, so 0 gives 50, 30 gives 65 and 99 gives
                        // 99. Progress 100 is handled by the else branch.
                        mPageLoadingProgressBar.setProgress(progress / 2 + 50);// 设置进度值
                    } else {
                        mLoadingBg.setVisibility(View.GONE);
                    }

                } else {
                    if(!hadLoading) {
                        // The first time a load reaches 100, the flag is saved and the success
                        // event is uploaded. Later loads skip this until sdkOnDestroy clears the
                        // flag.
                        PreferencesUtils.putBoolean(sActivity, "hadLoading", true);
                        LogUtils.logI("启动加载结束,修改 HADLOADING 为true", SHSDK.class);
                        UploadUtils.uploadTf("load_initialize_success");
                    }

                    mLoadingBg.setVisibility(View.GONE);
                }


            }

        });

    }

    private void initJavaScriptInterface() {
        mWebView.addJavascriptInterface(new Object() {

            // 返回设备信息（json格式）
            @JavascriptInterface
            public String getInfo() {
                LogUtils.logI("获取设备信息 : " + Constants.DEVICE_INFO, SHSDK.class);
                // Returns the text stored by initOkHttp, so its value depends on whether the
                // advertising-ID callback has already run.
                return Constants.DEVICE_INFO;
            }

        }, "device");

        mWebView.addJavascriptInterface(new Object() {

            // 打开登录界面
            @JavascriptInterface
            public void opensdk() {
                ToastUtils.showToast(sActivity, "即将打开登录界面 initsdk");
                // Set before the login screen opens; a successful login callback clears it again.
                Constants.OPEN_LOGIN_WINDOW = true;
                Intent intent = new Intent(sActivity, LoginActivity.class);
                sActivity.startActivity(intent);
            }

        }, "initsdk");

        // This is the same PayInterface instance that receives results in sdkOnActivityResult.
        mWebView.addJavascriptInterface(PayInterface.getInstance(sActivity), "sdk");

        mWebView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void openPay(String thirdPayUrl) {
                Intent intent = new Intent(sActivity, ThirdActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("thirdPayUrl", thirdPayUrl);
                intent.putExtras(bundle);
                // Uses request code 101. The result reaches the host activity's onActivityResult,
                // which should call sdkOnActivityResult.
                sActivity.startActivityForResult(intent, 101);
            }

        }, "thirdPay");

        mWebView.addJavascriptInterface(new Object() {

            // fb分享链接
            @JavascriptInterface
            public void share(String dataJson) {
                ToastUtils.showToast(sActivity, "fb分享 : " + dataJson);
                LogUtils.logI("fb分享信息 : " + dataJson, SHSDK.class);
                try {
                    JSONObject jsonObject = new JSONObject(dataJson);
                    // The whole request is saved before the dialog opens, so the success callback
                    // can echo it back. It is saved even when the dialog cannot be shown.
                    PreferencesUtils.putString(sActivity, Constants.FB_SHARE_OPTIONS, jsonObject.toString());
                    String strHref = jsonObject.getString("href");
                    // When the share dialog cannot be shown, nothing happens and the page receives
                    // no callback.
                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(strHref))
                                .build();
                        // The dialog reports its result through the callbacks registered in
                        // initFbShare, which need the host to forward onActivityResult to
                        // sdkOnActivityResult.
                        shareDialog.show(linkContent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, "fbshare");

        mWebView.addJavascriptInterface(new Object() {
            // 打开FB主页，参数原样作为 link 传给 FBActivity
            @JavascriptInterface
            public void open(String jsonString) {
                LogUtils.logI("去FB主页 ", SHSDK.class);
                ToastUtils.showToast(sActivity, "去FB主页");
                Intent intent = new Intent(sActivity, FBActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("link", jsonString);
                intent.putExtras(bundle);
                sActivity.startActivity(intent);
            }
        }, "fbpage");
    }

    /**
     * Uses whichever activity was passed to getInstance last. Starting the service and setting up
     * the popup manager are posted to the UI thread, so it can be called from any thread.
     */
    public static void createFloatViewService() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent FloatLogoService = new Intent(sActivity, FloatViewService.class);//悬浮窗的logo
                sActivity.startService(FloatLogoService);
                FloatViewService.initPopupWindowManager(sActivity);
            }
        });
    }

    /**
     * Events are uploaded only once initOkHttp has installed a client, so a stop before the
     * advertising-ID callback returns sends nothing.
     */
    public void sdkOnStop(){
        if(SHHttpUtils.getOkHttpClient() != null) {
            UploadUtils.uploadTf("app_enterBackground");
        }
    }

    public void sdkOnResume() {
        if(SHHttpUtils.getOkHttpClient() != null) {
            UploadUtils.uploadTf("app_enterForeground");
        }
    }

    /**
     * Clears the first-load flag, so the next launch shows the loading background and uploads the
     * success event again.
     */
    public void sdkOnDestroy() {
        PreferencesUtils.putBoolean(sActivity, "hadLoading", false);
        LogUtils.logI("OnDestroy,修改 HADLOADING 为false", SHSDK.class);
    }

    /**
     * Every result goes to PayInterface whatever its request code. It then goes to the Facebook
     * manager, once initFbShare has created it.
     */
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.logI("sdkOnActivityResult,SHSDK的sdkOnActivityResult", SHSDK.class);
        PayInterface.getInstance(sActivity).onActivityResult(requestCode, resultCode, data);

        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Intentionally empty hook; the host may call it but nothing is done.
     */
    public void sdkOnNewIntent(Intent intent) {
    }

    /**
     * Intentionally empty hook, kept so the host can forward onPause without effect.
     */
    public void sdkOnPause() {

    }

    /**
     * Builds a new dialog on each call and keeps it in the field, so the No button dismisses the
     * dialog shown most recently. The Yes button kills the process at once, without finishing the
     * activity or calling sdkOnDestroy.
     */
    public void showExitDialog() {
        dialog = new ExitGameDialog.Builder(sActivity)
                .view(R.layout.dialog_exitgame_protrait)
                .widthdp(300)
                .heightdp(200)
                .style(R.style.exit_dialog)
                .addViewOnclick(R.id.btn_yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //游戏退出逻辑
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                })
                .addViewOnclick(R.id.btn_no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //游戏中返回按钮时候的取消逻辑
                        LogUtils.logI("sdk exitGame cancle", SHSDK.class);
                        dialog.dismiss();
                    }
                }).build();
        dialog.show();

    }

}
