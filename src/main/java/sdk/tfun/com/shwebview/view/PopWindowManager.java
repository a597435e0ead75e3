/*
 * Shows a draggable floating ball over the activity's decor view, which opens a menu of items
 * fetched from a server. The constructor posts a signed request, and each recognised icon key in a
 * successful reply adds a named item with its jump URL. Only then are views sized, listeners wired
 * and the ball shown. With two to five items, tapping the ball opens a separate menu window; with
 * one item, the ball window swaps its own content to the wider view. One Handler runs the idle
 * timers that tuck the ball away, collapse the menu and re-show the ball, and every touch or
 * transition first cancels all pending timers.
 */
package sdk.tfun.com.shwebview.view;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.builder.PostBuilder;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.utils.AnimatorUtils;
import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.utils.ResourceUtil;
import sdk.tfun.com.shwebview.utils.ToastUtils;

public class PopWindowManager {
    private Activity mActivity;
    /**
     * Set during a drag; while false, the touch handler returns false so the button's own click
     * and long-click handling still run.
     */
    private boolean mIsMoving;
    private PopupWindow mPopupFloatBall;
    /**
     * Used only when there is more than one item; in single-item mode the ball window shows the
     * big view itself.
     */
    private PopupWindow mPopupFloatMenu;
    /**
     * Bottom strip shown while a long-pressed ball is being dragged; dropping the ball on it
     * removes the ball for good.
     */
    private PopupWindow mPopupCloseWindow;
    private View rootView;
    /**
     * Top-left window position in pixels, used with TOP|LEFT gravity; mFloatWindowY persists
     * across collapse, expand and show.
     */
    private int mFloatWindowX;
    private int mFloatWindowY;
    private int deviceWidth; // 设备屏幕宽度
    private int deviceHeight; // 设备屏幕高度
    /**
     * 55dp in pixels, used as both width and height of the ball window.
     */
    private int bigBallWidth;
    /**
     * Square side of the menu window in pixels; stays 0 in single-item mode, where no menu window
     * exists.
     */
    private int bigViewWidth;
    private int halfBigViewWidth;
    private int halfSmallBallWidth;
    /**
     * Set by a long click; cleared on ACTION_UP or when the menu opens.
     */
    private boolean isLongClick = false;
    private boolean singleItem = false;
    /**
     * Item name to jump URL, handed to BigViewFactory; a repeated name overwrites the earlier URL.
     */
    Map<String, String> itemActionMap = new HashMap<>();
    List<FloatItem> mFloatItemList = new ArrayList<>();

    private View mSmallView;
    private View mBigView;
    private RelativeLayout mCloseView;
    private Button btn_small;
    private Button btn_big;
    private Button btn_close;

    /**卡屏客户端按钮触点起始坐标*/
    int mTouchStartX;
    /**
     * Touch offset inside the button at ACTION_DOWN; subtracting it from raw screen coordinates
     * keeps the grabbed point under the finger while dragging.
     */
    int mTouchStartY;

    /**
     * Cleared around dismisses that this class starts itself, so the dismiss listeners react only
     * to taps outside the window.
     */
    private boolean isOutsideTouch = true;
    private boolean isBigViewShowing = false; // 单个item情况下，大框是否显示

    private static final int HIDE_SMALL_VIEW = 1;
    private static final int HIDE_BIG_VIEW = 2;
    private static final int SHOW_SMALL_VIEW = 3;
    /**
     * Delays are in milliseconds: 2 s idle before hiding the ball, 4 s before collapsing the menu,
     * 200 ms before re-showing the ball.
     */
    private static final int HIDE_SMALL_TIME = 2 * 1000;
    private static final int HIDE_BIG_TIME = 4 * 1000;
    private static final int SHOW_SMALL_TIME = 200;

    /**
     * Both widths are in dp and are converted with dip2px before use.
     */
    public static final int BIG_VIEW4_WIDTH = 230;
    public static final int SMALL_BALL_WIDTH= 50;

    private AnimatorUtils mAnimatorUtils;

    private String floatWindowServiceUrlRq = "https://float.example/api/float_ball_init.php"; // url

    /**
     * Only stores the activity and starts the item request; views, windows and listeners are
     * created later in the request's success callback.
     */
    public PopWindowManager(Activity activity) {
        this.mActivity = activity;

        initItems();
    }

    /** 初始化所有的view和数据 */
    private void initViewsAndDatas() {
        deviceHeight = CommonUtils.getDeviceHeight(mActivity);
        deviceWidth = CommonUtils.getDeviceWidth(mActivity);
        bigBallWidth = CommonUtils.dip2px(mActivity, 55);
        // Half the 50dp ball in pixels, used as the hide offset; at density 2, 50dp is 100px, so
        // the offset is 50.
        halfSmallBallWidth = CommonUtils.dip2px(mActivity, SMALL_BALL_WIDTH) / 2;
        rootView = mActivity.getWindow().getDecorView();

        // 1 to 5 items set the sizes; three to five share the widest menu. initItems builds no
        // views for 0 items.
        switch (mFloatItemList.size()) {
            // One item leaves bigViewWidth at 0, because changeToFloatMenu then resizes the ball
            // window instead of using a menu window.
            case 1:
                singleItem = true;
                break;
            case 2:
                // For example, at density 3 this is 540px, so the half width is 270.
                bigViewWidth = CommonUtils.dip2px(mActivity, 180);
                halfBigViewWidth = bigViewWidth / 2;
                singleItem = false;
                break;
            case 3:
            case 4:
            case 5:
                bigViewWidth = CommonUtils.dip2px(mActivity, BIG_VIEW4_WIDTH);
                halfBigViewWidth = bigViewWidth / 2;
                singleItem = false;
                break;
        }

        // Both views are built once and reused for every expand and collapse until destroy nulls
        // them.
        mSmallView = createSmallView();
        mBigView = createBigView();

        mAnimatorUtils = new AnimatorUtils(mActivity);
    }

    /** 创建大悬浮窗的内的view */
    private View createBigView() {
        // The factory must receive the list and the action map before loadViews, which builds its
        // content from them.
        BigViewFactory.getInstance(mActivity).setItemList(mFloatItemList);
        BigViewFactory.getInstance(mActivity).setItemAction(itemActionMap);

        View bigView = BigViewFactory.getInstance(mActivity).loadViews();

        // Clicking btn_big collapses the menu back to the ball.
        btn_big = bigView.findViewById(ResourceUtil.getId(mActivity, "btn_big"));
        return bigView;

    }

    /** 创建小悬浮球的内的view */
    private View createSmallView() {
        // Inflated with no parent, so the window size comes from the setWidth and setHeight calls
        // on the popup, not from the layout.
        View smallView = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "small_view"), null);

        btn_small = smallView.findViewById(ResourceUtil.getId(mActivity, "btn_small"));
        return smallView;
    }

    /** 初始化大悬浮窗内容和监听 */
    private void initEvents() {
        // Touch events reach this listener before the view's click and long-click detection; when
        // dealWithOnTouchEvent returns true, those are skipped for that event.
        btn_small.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dealWithOnTouchEvent(event);
            }
        });
        btn_small.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToFloatMenu();
            }
        });
        btn_big.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeToFloatBall();
            }
        });

        // item点击监听
        BigViewFactory.getInstance(mActivity).setOnItemClickListener(new BigViewFactory.OnItemClickListener() {
            @Override
            public void click(String action) {
                LogUtils.logI("jump url : " + action, PopWindowManager.class);

                // The item's action string is its jump URL, passed under the "url" extra; the menu
                // collapses even when the activity is finishing and nothing is started.
                if (!mActivity.isFinishing()) {
                    Intent intent = new Intent(mActivity, SHWebViewActivity.class);
                    intent.putExtra("url", action);
                    mActivity.startActivity(intent);
                }

                changeToFloatBall();
            }
        });

        btn_small.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Marks the long press so that later touch events open the close strip and
                // ACTION_UP checks whether the ball was dropped on it.
                btn_small.setBackgroundResource(ResourceUtil.getDrawableId(mActivity, "tf_seletor"));
                isLongClick = true;
                return false;
            }
        });
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs this manager.
     */
    private Handler mTimeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDE_SMALL_VIEW:
                    // destroy nulls mSmallView, so a hide message that fires late does nothing.
                    if (mSmallView != null && btn_small != null) {
                        hideSmallView();
                    }
                    break;
                case HIDE_BIG_VIEW:
                    changeToFloatBall();
                    break;
                case SHOW_SMALL_VIEW:
                    if (!mActivity.isFinishing()) {
                        // Re-shows the ball at the left edge and the stored Y, 200 ms after a menu
                        // collapse dismissed it.
                        mPopupFloatBall.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, mFloatWindowY);
                    }
                    btn_small.setBackgroundResource(ResourceUtil.getDrawableId(mActivity, "tf_seletor"));
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Collapses the menu or big view back to the ball. setX(0) undoes any hide offset, and the
     * pending timers are cancelled before new ones are queued.
     */
    private void changeToFloatBall() {
        mSmallView.setX(0);
        removeTimer();

        if (!singleItem) { // 悬浮框由大变小
            if (mFloatWindowY <= CommonUtils.dip2px(mActivity, 10)) {
                // 如果在最顶端的情况
                mFloatWindowY = 0;
                mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationTop"));
            } else {
                // Example for the middle case below, at density 2 with two items: half width 180
                // and 25dp equals 50, so a menu at Y=400 puts the ball at 530. changeToFloatMenu
                // subtracts the same 130, so an expand followed by a collapse returns the ball to
                // its starting Y.
                if (mFloatWindowY >= deviceHeight - bigViewWidth - 30) {
                    // 如果在最底端的情况
                    mFloatWindowY = deviceHeight - bigBallWidth;
                    mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationBottom"));
                } else {
                    // 中间任意位置
                    mFloatWindowY = mFloatWindowY + (halfBigViewWidth - CommonUtils.dip2px(mActivity, 25));
                    mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationMiddle"));
                }
            }

            // Clearing isOutsideTouch keeps the dismiss listeners from repositioning the ball and
            // queuing timers a second time. They act only on dismisses this code did not start.
            isOutsideTouch = false;
            if (!mActivity.isFinishing()) {
                mPopupFloatMenu.dismiss();
            }
            isOutsideTouch = true;

            // The ball reappears after 200 ms and starts hiding after a further idle period,
            // measured from this call.
            startTimer(SHOW_SMALL_VIEW, SHOW_SMALL_TIME);
            startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
        } else {
            isOutsideTouch = false;
            if (!mActivity.isFinishing()) {
                mPopupFloatBall.dismiss();
            }
            isOutsideTouch = true;

            // Single-item collapse: the same window swaps back to the small content and ball size
            // at the left edge.
            mPopupFloatBall.setContentView(mSmallView);
            mPopupFloatBall.setWidth(bigBallWidth);
            mPopupFloatBall.setHeight(bigBallWidth);
            mFloatWindowX = 0;
            // With outside touch off, taps elsewhere no longer dismiss the small ball.
            mPopupFloatBall.setOutsideTouchable(false);
            if (!mActivity.isFinishing()) {
                mPopupFloatBall.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, mFloatWindowX, mFloatWindowY);
            }
            // Cleared so that the single-item dismiss listener ignores later dismisses of the
            // small ball.
            isBigViewShowing = false;
            startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
        }
    }

    /** 页面隐藏 */
    public void dismiss() {
        // As in changeToFloatBall, the dismiss listeners must not show the ball again.
        isOutsideTouch = false;
        if (mPopupFloatBall != null && !mActivity.isFinishing()) {
            mPopupFloatBall.dismiss();
        }
        if (mPopupFloatMenu != null && !mActivity.isFinishing()) {
            mPopupFloatMenu.dismiss();
        }
        if (mPopupCloseWindow != null && !mActivity.isFinishing()) {
            mPopupCloseWindow.dismiss();
        }
        isOutsideTouch = true;
        removeTimer();
    }

    /** 页面彻底销毁 */
    public void destroy() {
        // Views are released but the windows are kept; a later show() rebuilds only the small
        // view.
        dismiss();
        mSmallView = null;
        mBigView = null;
        mCloseView = null;
    }

    /**
     * Expands the ball. With several items the ball window is dismissed and the menu is shown;
     * with one item the ball window itself is refilled with the big view.
     */
    private void changeToFloatMenu() {
        btn_small.setBackgroundResource(ResourceUtil.getDrawableId(mActivity,"tf_seletor"));
        isLongClick = false;

        removeTimer();

        if (!singleItem) {
            // 悬浮框由小变大
            if (!mActivity.isFinishing()) {
                mPopupFloatBall.dismiss();
            }

            // Near the top, the menu is pinned 30px from the top edge.
            if (mFloatWindowY < halfBigViewWidth) {
                mFloatWindowY = 30;
                mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationTop"));
            } else if (mFloatWindowY >= halfBigViewWidth && (mFloatWindowY < (deviceHeight - halfBigViewWidth - CommonUtils.dip2px(mActivity, 25) - CommonUtils.dip2px(mActivity, 30)))){
                mFloatWindowY = mFloatWindowY - (halfBigViewWidth - CommonUtils.dip2px(mActivity, 25));
                mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationMiddle"));
            } else {
                // In the bottom case, the menu's bottom edge lands 30px above the screen bottom.
                mFloatWindowY = deviceHeight - bigViewWidth - 30;
                mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationBottom"));
            }

            if (!mActivity.isFinishing()) {
                // The menu is inset 30px from the left edge.
                mPopupFloatMenu.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 30, mFloatWindowY);
            }

            startTimer(HIDE_BIG_VIEW, HIDE_BIG_TIME);
        } else {
            // 悬浮框由小变大
            if (!mActivity.isFinishing()) {
                mPopupFloatBall.dismiss();
            }
            mPopupFloatBall.setContentView(mBigView);
            // Single-item mode: a 130dp-wide, ball-high window, shown 10dp from the left.
            mPopupFloatBall.setWidth(CommonUtils.dip2px(mActivity, 130));
            mPopupFloatBall.setHeight(bigBallWidth);
            isBigViewShowing = true;
            mPopupFloatBall.setOutsideTouchable(true);
            if (!mActivity.isFinishing()) {
                mPopupFloatBall.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, CommonUtils.dip2px(mActivity,10), mFloatWindowY);
            }
            startTimer(HIDE_BIG_VIEW, HIDE_BIG_TIME);
        }
    }

    /**
     * Handles drag, snap and drop for the ball. It returns true only while a real move is in
     * progress, so taps still reach the click listeners.
     */
    private boolean dealWithOnTouchEvent(MotionEvent event) {
        removeTimer();

        // Runs on every event while the long-press flag is set; showCloseWindow creates the strip
        // only once because it checks mCloseView.
        if (isLongClick) {
            showCloseWindow();
        }

        boolean isCaptureEvent = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                mTouchStartX = (int) event.getX();
                mTouchStartY = (int) event.getY();
                mIsMoving = false;
                break;
            case MotionEvent.ACTION_MOVE :
                // Raw screen position minus the grab offset gives the window's new top-left
                // corner.
                int mCurrentX = (int) event.getRawX() - mTouchStartX;
                int mCurrentY = (int) event.getRawY() - mTouchStartY;
                mFloatWindowX = mCurrentX;
                mFloatWindowY = mCurrentY;

                // Y is kept within 0 to deviceHeight minus the ball height; X is not clamped here.
                if (mFloatWindowY < 0) {
                    mFloatWindowY = 0;
                } else if (mFloatWindowY >= deviceHeight - bigBallWidth) {
                    mFloatWindowY = deviceHeight - bigBallWidth;
                }

                // These are absolute positions, not deltas, so the window moves only when both
                // coordinates are more than 3px away from 0.
                if (Math.abs(mCurrentX) > 3 && Math.abs(mCurrentY) > 3) {


                    // A position right of the edge counts as a drag and consumes the event; at or
                    // left of the edge the event is passed on.
                    if (mFloatWindowX > 0) {
                        mIsMoving = true;
                        isCaptureEvent = true;
                    } else {
                        mIsMoving = false;
                        isCaptureEvent = false;
                    }

                    // Passing -1 for width and height keeps the current size, and true forces the
                    // update.
                    mPopupFloatBall.update(mFloatWindowX, mFloatWindowY, -1, -1, true);

                }

                break;
            case MotionEvent.ACTION_UP :
                if (isLongClick && mCloseView != null) {
                    // 如果是长按并且按住不松手
                    if (shouldRemoveView()) {
                        // 如果是移动到悬浮框的位置
                        if (!mActivity.isFinishing()) {
                            mPopupFloatBall.dismiss();
                        }
                        // Blocks every later show() call for the life of this manager.
                        isRemoved = true;
                    } else {
                        // 否则松开后直接撤销删除框，同时吸附至最外围
                        mFloatWindowX = 0;
                        mPopupFloatBall.update(mFloatWindowX, mFloatWindowY, -1, -1);
                    }
                    if (!mActivity.isFinishing()) {
                        mPopupCloseWindow.dismiss();
                    }
                    isLongClick = false;
                    mCloseView = null;
                } else {
                    // 直接松手
                    mFloatWindowX = 0;
                    mPopupFloatBall.update(mFloatWindowX, mFloatWindowY, -1, -1);
                }
                // Any release restarts the 2 s countdown to hide the ball.
                startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
                break;
            default :
                break;
        }

        // When not dragging, the ball is reset to fully visible and any running hide animation is
        // cancelled, so the press shows the full button.
        if (!mIsMoving) {
            // 如果不是滑动，即静止
            if (mFloatWindowX <= 0 || mAnimatorUtils.isSmallViewAnimRunning()) {
                mSmallView.setX(0);
                mAnimatorUtils.cancleSmallViewAnim();
                btn_small.setBackgroundResource(ResourceUtil.getDrawableId(mActivity,"tf_seletor"));
            }
            isCaptureEvent = false;
        }
        return isCaptureEvent;
    }

    /**
     * 创建删除框
     */
    private void showCloseWindow() {
        // The strip is created once per long press, because ACTION_UP sets mCloseView back to
        // null.
        if (mCloseView == null) {
            int mCloseWindowX = 0;
            mCloseView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "close_view"), null);
            mCloseView.setLayoutParams(new ViewGroup.LayoutParams(deviceWidth, CommonUtils.dip2px(mActivity, 120)));
            btn_close = mCloseView.findViewById(ResourceUtil.getId(mActivity,"btn_close"));
            mPopupCloseWindow = new PopupWindow(mActivity);
            mPopupCloseWindow.setContentView(mCloseView);
            mPopupCloseWindow.setWidth(deviceWidth);
            mPopupCloseWindow.setHeight(CommonUtils.dip2px(mActivity, 120));
            mPopupCloseWindow.setBackgroundDrawable(new BitmapDrawable());
            // The strip is the full screen width and 120dp tall, anchored at the bottom of the
            // screen.
            int mCloseWindowY = deviceHeight - CommonUtils.dip2px(mActivity, 120);
            if (!mActivity.isFinishing()) {
                mPopupCloseWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, mCloseWindowX, mCloseWindowY);
            }
        }
    }

    /**
     * 判断当前位置俩个是否靠近的很近
     */
    private boolean shouldRemoveView() {
        // True when btn_close and the ball are within 25dp of each other on both axes, which is
        // 50px at density 2. btn_close's X and bottom are measured inside the strip's layout.
        float deltaX = Math.abs(btn_close.getX() - mFloatWindowX);
        float deltaY = Math.abs(deviceHeight - mFloatWindowY - btn_close.getBottom());

        if (deltaX < CommonUtils.dip2px(mActivity, 25) && deltaY < CommonUtils.dip2px(mActivity, 25)) {
            return true;
        }

        return false;
    }

    /**
     * Set only when the ball is dropped on the close strip; nothing here resets it.
     */
    private boolean isRemoved = false; // 是否移除了悬浮框

    /**
     * Shows the ball at the left edge unless the user removed it, then starts the hide timer.
     */
    public void show() {
        if (!isRemoved) {
            initWindowParams();
            if (!mActivity.isFinishing()) {
                mPopupFloatBall.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 0, mFloatWindowY);
            }
            startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
        }
    }

    private void initWindowParams() {
        if (mSmallView == null) {
            mSmallView = createSmallView();
        }

        mSmallView.setX(0);
        btn_small.setBackgroundResource(ResourceUtil.getDrawableId(mActivity,"tf_seletor"));

        mFloatWindowX = 0;
        // Only on the first show, before any window exists, the ball starts at two thirds of the
        // screen height, e.g. 1280 on a 1920px screen; later shows keep the stored Y.
        if (mFloatWindowY == 0 && mPopupFloatBall == null) {
            mFloatWindowY = deviceHeight * 2 / 3;
        }

       // The window is reused across shows, so its position and listener setup survive a dismiss.
       if (mPopupFloatBall == null) {
            mPopupFloatBall = new PopupWindow(mActivity);
        }
        mPopupFloatBall.setContentView(mSmallView);
        mPopupFloatBall.setWidth(bigBallWidth);
        mPopupFloatBall.setHeight(bigBallWidth);
        mPopupFloatBall.setBackgroundDrawable(new BitmapDrawable());

        // In single-item mode, an outside tap that dismisses the big content brings back the small
        // ball.
        if (singleItem) {
            mPopupFloatBall.setOutsideTouchable(true);
            mPopupFloatBall.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                    // Acts only for a dismiss this class did not start, and only while the big
                    // content is displayed.
                    if (isOutsideTouch && isBigViewShowing) {
                        mPopupFloatBall.setContentView(mSmallView);
                        mPopupFloatBall.setWidth(bigBallWidth);
                        mPopupFloatBall.setHeight(bigBallWidth);
                        mFloatWindowX = 0;
                        if (!mActivity.isFinishing()) {
                            mPopupFloatBall.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, mFloatWindowX, mFloatWindowY);
                        }
                        isBigViewShowing = false;
                        mPopupFloatBall.setOutsideTouchable(false);
                        startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
                    }
                }
            });
        }

        // Here the menu is a square window of bigViewWidth that closes on an outside tap.
        if (!singleItem) {
            if (mPopupFloatMenu == null) {
                mPopupFloatMenu = new PopupWindow(mActivity);
            }
            mPopupFloatMenu.setContentView(mBigView);
            mPopupFloatMenu.setWidth(bigViewWidth);
            mPopupFloatMenu.setHeight(bigViewWidth);
            mPopupFloatMenu.setBackgroundDrawable(new BitmapDrawable());
            mPopupFloatMenu.setOutsideTouchable(true); // 点击外边自动消失
            mPopupFloatMenu.setAnimationStyle(ResourceUtil.getStyleId(mActivity, "PopupAnimationMiddle")); // popupWindow中心出现动画

            mPopupFloatMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                    // Repositions the ball the same way changeToFloatBall does, but with a 10dp
                    // bottom threshold instead of 30px.
                    if (isOutsideTouch) {
                        if (mFloatWindowY <= CommonUtils.dip2px(mActivity, 10)) {
                            // 如果在最顶端的情况
                            mFloatWindowY = 0;
                        } else {
                            if (mFloatWindowY >= deviceHeight - bigViewWidth - CommonUtils.dip2px(mActivity, 10)) {
                                // 如果在最底端的情况
                                mFloatWindowY = deviceHeight - bigBallWidth;
                            } else {
                                // 中间任意位置
                                mFloatWindowY = mFloatWindowY + (halfBigViewWidth - CommonUtils.dip2px(mActivity, 25));
                            }
                        }

                        startTimer(SHOW_SMALL_VIEW, SHOW_SMALL_TIME);
                        startTimer(HIDE_SMALL_VIEW, HIDE_SMALL_TIME);
                    }

                }
            });
        }
    }

    /**
     * Each call queues a new message; repeated calls can queue duplicates until removeTimer clears
     * all three ids.
     */
    private void startTimer(int msgId, int time) {
        Message msg = new Message();
        msg.what = msgId;
        mTimeHandler.sendMessageDelayed(msg, time);
    }

    /**
     * Every message type is removed, so any transition resets all pending timers at once.
     */
    private void removeTimer() {
        mTimeHandler.removeMessages(HIDE_BIG_VIEW);
        mTimeHandler.removeMessages(HIDE_SMALL_VIEW);
        mTimeHandler.removeMessages(SHOW_SMALL_VIEW);
    }

    /**
     * The animator shifts the small view by minus half the ball width and then switches to the
     * hidden background. The window update then re-applies the stored position.
     */
    private void hideSmallView() {
        // 开始动画
        mAnimatorUtils.doHideSmallView(mSmallView, -halfSmallBallWidth, new AnimatorUtils.ViewAnimListener() {
            @Override
            public void end() {
                btn_small.setBackgroundResource(ResourceUtil.getDrawableId(mActivity,"tf_hide"));
            }
        });
        // 实际隐藏
        mPopupFloatBall.update(mFloatWindowX, mFloatWindowY, -1, -1);
    }

    private void initItems() {
        Map<String, String> params = new HashMap<>();

        // The sign is the MD5 of the user name, game code and timestamp, which are the same values
        // sent as separate parameters.
        String sign = CommonUtils.getMD5(Constants.UNAME + "GAME_CODE_PLACEHOLDER" + Constants.TIMESTAMP);
        params.put("uname", Constants.UNAME);
        params.put("game_code", "GAME_CODE_PLACEHOLDER");
        params.put("timestamp", Constants.TIMESTAMP);
        params.put("extra", "icon_cha");
        params.put("sign", sign);

        LogUtils.logI("uid : " + Constants.UID, PopWindowManager.class);
        LogUtils.logI("url : " + floatWindowServiceUrlRq, PopWindowManager.class);
        ((PostBuilder) SHHttpUtils.getInstance().post()
                .url(floatWindowServiceUrlRq))
                .params(params)
                .enqueue(new JsonResponseListener() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject jsonObject, JSONArray jsonArray) {
                        LogUtils.logI("json : " + jsonObject, PopWindowManager.class);
                        try {
                            // Any ret other than the string "0" is ignored, and no ball is shown.
                            if (jsonObject.getString("ret").equals("0")) {
                                JSONObject prodObj = jsonObject.getJSONObject("msg");
                                if (prodObj != null) {
                                    // The keys are checked in a fixed order, so the list holds at
                                    // most five items, matching the 1 to 5 cases in
                                    // initViewsAndDatas.
                                    if (prodObj.has("icon_usr")) {
                                        addItem("Account", prodObj, "icon_usr");
                                    }

                                    if (prodObj.has("icon_que")) {
                                        addItem("Help", prodObj, "icon_que");
                                    }

                                    if (prodObj.has("icon_fb")) {
                                        addItem("FB fans", prodObj, "icon_fb");
                                    }

                                    if (prodObj.has("icon_msg")) {
                                        addItem("News", prodObj, "icon_msg");
                                    }

                                    if (prodObj.has("icon_cha")) {
                                        addItem("Recharge", prodObj, "icon_cha");
                                    }

                                    // Views are built only after the list is filled, because the
                                    // sizes and singleItem depend on its count. With no known
                                    // item there is no menu, so no ball is shown.
                                    if (mFloatItemList.isEmpty()) {
                                        return;
                                    }
                                    initViewsAndDatas();
                                    initEvents();
                                    show();
                                }
                            }
                        } catch (JSONException e) {
                            // A missing "ret" or "msg" field, or one of the wrong type, lands
                            // here, so no views are built.
                            ToastUtils.showRToast(mActivity, e.getMessage());
                            LogUtils.logI(e.getMessage(), PopWindowManager.class);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(int statusCode, String errMsg) {
                        // On a failed request, only a toast and a log entry follow, and no ball
                        // appears.
                        ToastUtils.showToast(mActivity, errMsg);
                        LogUtils.logI(errMsg, PopWindowManager.class);
                    }
                });
    }

    /**
     * Adds the item only when its entry has a "jump_url" string; if that lookup throws, nothing is
     * added to the list or the map.
     */
    private void addItem(String name, JSONObject jsonObject, String key) {
        try {
            FloatItem floatItem = new FloatItem(name, jsonObject.getJSONObject(key).getString("jump_url"));
            mFloatItemList.add(floatItem);
            itemActionMap.put(name, jsonObject.getJSONObject(key).getString("jump_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
