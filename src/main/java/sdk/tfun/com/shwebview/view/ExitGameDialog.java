/*
 * A dialog assembled by its Builder: the constructor inflates the chosen layout, attaches each
 * recorded click listener to the view with that id, and sizes the window from dp values converted
 * to pixels. Every setting must be given before build, because the dialog reads them only once, in
 * its constructor.
 */
package sdk.tfun.com.shwebview.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import sdk.tfun.com.shwebview.utils.CommonUtils;

/**
 * 退出游戏的确认框
 */
public class ExitGameDialog extends Dialog {

    private ExitGameDialog(Builder builder) {
        super(builder.activity, builder.style);
        View view = LayoutInflater.from(builder.activity).inflate(builder.layoutId, null);
        // Every id given to addViewOnclick must exist in the layout; otherwise findViewById
        // returns null and setOnClickListener throws while the dialog is being built.
        for (int i = 0; i < builder.listeners.size(); i++) {
            view.findViewById(builder.listeners.keyAt(i)).setOnClickListener(builder.listeners.valueAt(i));
        }
        setContentView(view);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // widthdp and heightdp stay 0 when their Builder setters are not called, and both pass
        // through CommonUtils.dip2px before being applied.
        params.width = CommonUtils.dip2px(builder.activity, builder.widthdp);
        params.height = CommonUtils.dip2px(builder.activity, builder.heightdp);
        getWindow().setAttributes(params);
    }

    public static final class Builder {
        private Activity activity;
        private int layoutId;
        private int widthdp;
        private int heightdp;
        private int style;
        private SparseArray<View.OnClickListener> listeners = new SparseArray<>();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder view(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder widthdp(int widthdp) {
            this.widthdp = widthdp;
            return this;
        }

        public Builder heightdp(int heightdp) {
            this.heightdp = heightdp;
            return this;
        }

        public Builder style(int style) {
            this.style = style;
            return this;
        }

        public Builder addViewOnclick(int viewId, View.OnClickListener listener) {
            // SparseArray keeps one listener per id, so a second call for the same id replaces the
            // first.
            listeners.put(viewId, listener);
            return this;
        }

        public ExitGameDialog build() {
            return new ExitGameDialog(this);
        }
    }
}
