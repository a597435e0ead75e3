/*
 * Shows a popup banner that greets the user and offers a switch-account button, an optional
 * bind-email button and a countdown label that ticks down from 4s once per second. The constructor
 * inflates the layout, sizes the popup from the device dimensions and orientation, and wires both
 * buttons to listeners. Those listeners are read only when a button is clicked, so the setters can
 * be called any time before that. showView places the popup at the top-left and starts the
 * countdown through the handler. dismiss closes and releases the popup.
 */
package sdk.tfun.com.shwebview.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sdk.tfun.com.shwebview.R;
import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.utils.PreferencesUtils;

/**
 * 切换view管理者
 *
 */

public class SwitchViewManager {

    private View mRootView;

    private PopupWindow mPopupWindow;
    private Context mContext;
    private boolean isViewShowing;
    private int deviceWidth;
    private int deviceHeight;
    private BindEmailClickListener mBindEmailClickListener;
    private SwitchAccountClickListener mSwitchAccountClickListener;
    private ImageButton ib_switch;
    private Button btn_bind;
    private String userName;
    private boolean isLandscape;
    /**
     * Seconds left on the countdown. It starts at 4 to match the initial label text.
     */
    private int showingTime = 4;
    private TextView tv_time;
    /**
     * Each message decrements the count, rewrites the label and, while the count is above zero,
     * schedules the next message one second later. Starting from 4, ticks at 1, 2, 3 and 4 seconds
     * show 3s, 2s, 1s and 0s, and the last tick ends the chain. The decrement happens before the
     * null check.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showingTime--;
            if (tv_time == null) {
                return;
            }
            tv_time.setText("    " + showingTime + "s...");
            if (showingTime > 0) {
                Message msg1 = handler.obtainMessage(1);
                handler.sendMessageDelayed(msg1, 1000);
            }

            super.handleMessage(msg);
        }
    };

    /**
     * The two init steps must run in this order, because createView assigns the buttons that
     * initViewEvent attaches listeners to.
     */
    public SwitchViewManager(Context context, boolean isLandscape, String userName) {
        this.mContext = context;
        this.userName = userName;
        this.isLandscape = isLandscape;
        //初始化view
        initViewsAndDatas();
        // 初始化view点击事件
        initViewEvent();

    }

    /**
     * 初始化view
     */
    private void initViewsAndDatas() {
        // PopupWindow中的View
        deviceHeight = CommonUtils.getDeviceHeight(mContext);
        deviceWidth = CommonUtils.getDeviceWidth(mContext);
        mRootView = createView();

        mPopupWindow = new PopupWindow(mContext);
        //设置根布局
        mPopupWindow.setContentView(mRootView);
        // Landscape uses half the device height and portrait uses two fifths. For example, a
        // portrait height of 1920 gives 768, and a landscape height of 1080 gives 540. The width
        // is always the full device width.
        if (isLandscape) {
            mPopupWindow.setHeight(deviceHeight / 2);
        } else {
            mPopupWindow.setHeight(deviceHeight * 2 / 5);
        }
        mPopupWindow.setWidth(deviceWidth);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Reflects only calls to showView and dismiss on this manager.
     */
    public boolean isShowing() {
        return isViewShowing;
    }

    private void initViewEvent() {
        btn_bind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击【绑定邮箱】按钮后的事件
                mBindEmailClickListener.click();
            }
        });
        ib_switch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击【切换账号】按钮后的事件
                mSwitchAccountClickListener.click();
            }
        });
    }

    /**
     * 创建切换view
     */
    private View createView() {

        // 空间初始化
        View view = LayoutInflater.from(mContext).inflate(R.layout.switch_view, null);

        RelativeLayout rl_switch = view.findViewById(R.id.rl_switch);

        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) rl_switch.getLayoutParams();
        TextView tv_user = view.findViewById(R.id.tv_user);
        tv_time = view.findViewById(R.id.tv_time);
        btn_bind = view.findViewById(R.id.btn_bind);
        tv_user.setMaxEms(7);
        tv_user.setSingleLine(true);
        tv_user.setEllipsize(TextUtils.TruncateAt.END);
        // The login method "tf" shows the user name and the bind button. Any other stored value
        // shows a plain greeting and hides the button.
        if (PreferencesUtils.getString(mContext, "loginMethod").equals("tf")) {
            tv_user.setText("Hello, " + userName);
            btn_bind.setVisibility(View.VISIBLE);
        } else {
            tv_user.setText("Hello");
            btn_bind.setVisibility(View.GONE);
        }
        tv_time.setText("    4s...");
        // A stored "1" under userName + "bindEmail" hides and disables the bind button whatever
        // the login method is.
        if (PreferencesUtils.getString(mContext, userName + "bindEmail").equals("1")) {
            btn_bind.setVisibility(View.GONE);
            btn_bind.setClickable(false);
        }
        ib_switch = view.findViewById(R.id.ib_switch);
        if (isLandscape) {
            // The inner panel is 400dp wide in landscape and 300dp in portrait, converted to
            // pixels for the layout params.
            param.width = CommonUtils.dip2px(mContext, 400);
        } else {
            param.width = CommonUtils.dip2px(mContext, 300);
        }
        rl_switch.setLayoutParams(param);
        return view;

    }

    /**
     * 展示切换view
     */
    public void showView() {
        //展示PopupWindow，位于左上角
        mPopupWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.TOP, 0, 0);
        isViewShowing = true;
        // The first tick arrives one second after the popup appears.
        Message msg1 = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg1, 1000);
    }

    /**
     * 关闭当前切换view
     */
    public void dismiss() {
        //关闭PopupWindow
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
            isViewShowing = false;
        }
    }

    /**
     * Callback for the bind-email button; register it with setOnBindEmailClickListener.
     */
    public interface BindEmailClickListener {
        void click();
    }

    public void setOnBindEmailClickListener(BindEmailClickListener bindEmailClickListener) {
        this.mBindEmailClickListener = bindEmailClickListener;
    }

    /**
     * Callback for the switch-account button; register it with setOnSwitchAccountClickListener.
     */
    public interface SwitchAccountClickListener {
        void click();
    }

    public void setOnSwitchAccountClickListener(SwitchAccountClickListener switchAccountClickListener) {
        this.mSwitchAccountClickListener = switchAccountClickListener;
    }
}
