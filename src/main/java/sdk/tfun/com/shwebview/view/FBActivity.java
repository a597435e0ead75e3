/*
 * Hands the link extra to an ACTION_VIEW intent and calls finish within the same onCreate, so the
 * activity lasts only long enough to start that intent; the extra must be present, since Uri.parse
 * rejects null.
 */
package sdk.tfun.com.shwebview.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 打开 extra "link" 的 Facebook 主页
 */
public class FBActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("link"))));
        finish();
    }
}
