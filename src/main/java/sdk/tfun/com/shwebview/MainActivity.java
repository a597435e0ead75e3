/*
 * Hands each lifecycle event of this launch activity to the SHSDK object for the activity, always
 * after the superclass call, and builds the web view on creation. The back key is consumed and
 * turned into the SHSDK exit dialog instead of closing the activity.
 */
package sdk.tfun.com.shwebview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * 游戏的启动 Activity，把生命周期交给 SHSDK
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the activity is set up before the SDK builds its web view
        // on it.
        SHSDK.getInstance(this).initWebView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SHSDK.getInstance(this).sdkOnStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SHSDK.getInstance(this).sdkOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SHSDK.getInstance(this).sdkOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SHSDK.getInstance(this).sdkOnDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SHSDK.getInstance(this).sdkOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SHSDK.getInstance(this).sdkOnNewIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the back press as handled, so the default finish does not run;
        // every other key falls through to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SHSDK.getInstance(this).showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
