/*
 * Ties the activity's life to one web dialog: the dialog is built from an intent extra, and
 * dismissing it finishes the activity.
 */
package sdk.tfun.com.shwebview.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * 在 SHWebDialog 中打开 extra "url" 的网页，网页关闭后结束
 */
public class SHWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SHWebDialog dialog = SHWebDialog.getInstance(this, getIntent().getStringExtra(getUrlKey()));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.showDialog();
    }

    /**
     * Called from onCreate before the URL is read; subclasses override it to read another extra,
     * as ThirdActivity does.
     */
    protected String getUrlKey() {
        return "url";
    }
}
