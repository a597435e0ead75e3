/*
 * Full-screen dialog that shows one web page. getInstance reuses a cached dialog unless the URL or
 * the activity differs. showDialog then wires the WebView settings, the page and alert callbacks
 * and a JavaScript bridge named "sdk", shows the window and loads the URL. A progress bar appears
 * when a page starts and is hidden when it finishes. Page script can close the dialog through
 * sdk.back2game(), and the back key steps through web history before the dialog handles it.
 */
package sdk.tfun.com.shwebview.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import sdk.tfun.com.shwebview.R;

public class SHWebDialog extends Dialog {
    private ProgressBar progressBar;
    private WebView webView;
    private WebSettings ws = null;
    private Activity activity;
    private String url;
    /**
     * Shared cache for getInstance; it keeps a reference to the activity the dialog was built for.
     */
    private static SHWebDialog mDialog;

    private SHWebDialog(Activity context, String url) {
        super(context, R.style.progress_dialog);
        this.activity = context;
        this.url = url;
        // The layout is set at construction so the views that showDialog looks up already exist.
        setContentView(R.layout.sh_web_dialog);
    }

    public static SHWebDialog getInstance(Activity context, String url) {
        // The activity is compared by reference and the URL by equals. The same URL opened from a
        // different activity object therefore builds a fresh dialog.
        if (mDialog == null || !(mDialog.url.equals(url)) || mDialog.activity != context) {
            mDialog = new SHWebDialog(context, url);
        }
        return mDialog;
    }

    /**
     * Call this after getInstance. Calling it again on a reused dialog installs new clients and a
     * new bridge, then reloads the URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void showDialog() {
        webView = findViewById(R.id.sh_webview);
        progressBar = findViewById(R.id.sh_progressBar);
        ws = webView.getSettings();
        ws.setAllowFileAccess(true);
        ws.setJavaScriptEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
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

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hidden after each finished page and shown again in onPageStarted, so the bar
                // tracks in-page navigations too.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder b = new AlertDialog.Builder(activity)
                        .setTitle("Tips")
                        .setMessage(message)
                        .setPositiveButton("Confirm",
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface arg0,
                                            int arg1) {
                                        result.confirm();
                                    }
                                });
                b.setCancelable(false);
                b.create();
                b.show();
                return true;
            }

        });
        // An anonymous object exposed to page script as sdk.back2game(). Only methods marked
        // @JavascriptInterface are callable from the page.
        Object javascriptBridge = new Object() {
            @JavascriptInterface
            public void back2game() {
                dismiss();
            }
        };
        webView.addJavascriptInterface(javascriptBridge, "sdk");
        show();
        // The window size is set after show(), making the dialog fill the screen, and the decor
        // padding is cleared so no inset is left around the content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(params);
        this.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        // Loading comes last so the clients, the bridge and the progress bar are all in place
        // before the first page callback.
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves one step back in web history while there is history. Otherwise the event goes
        // to Dialog's default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
