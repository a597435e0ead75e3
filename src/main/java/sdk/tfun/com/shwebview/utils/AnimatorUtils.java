/*
 * Slides the floating ball horizontally to a target x over 300 ms and calls a listener when the
 * slide ends normally. One animator is kept, so starting a new slide cancels the previous one.
 */
package sdk.tfun.com.shwebview.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

/**
 * 悬浮球的隐藏动画
 */
public class AnimatorUtils {
    private static final long HIDE_DURATION = 300;
    private Activity mActivity;
    private ObjectAnimator mSmallViewAnim;

    public interface ViewAnimListener {
        void end();
    }

    public AnimatorUtils(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * 把悬浮球平移到 x 位置，结束后回调
     */
    public void doHideSmallView(View view, int x, final ViewAnimListener listener) {
        // Cancelling the old animator fires its onAnimationCancel, so the old listener's end() is
        // skipped.
        cancleSmallViewAnim();
        mSmallViewAnim = ObjectAnimator.ofFloat(view, "x", view.getX(), x);
        mSmallViewAnim.setDuration(HIDE_DURATION);
        mSmallViewAnim.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well; this flag keeps a
            // cancelled slide from calling end(), which is also skipped while the activity is
            // finishing.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!canceled && !mActivity.isFinishing()) {
                    listener.end();
                }
            }
        });
        mSmallViewAnim.start();
    }

    public boolean isSmallViewAnimRunning() {
        return mSmallViewAnim != null && mSmallViewAnim.isRunning();
    }

    public void cancleSmallViewAnim() {
        if (mSmallViewAnim != null) {
            mSmallViewAnim.cancel();
        }
    }
}
