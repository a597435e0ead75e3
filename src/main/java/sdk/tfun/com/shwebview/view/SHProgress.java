/*
 * Progress bar that draws its own centred black label, "Loading... N%", over the bar. The label is
 * rebuilt from the current progress on every draw and on every setProgress call. Each constructor
 * creates the paint before any draw can happen.
 */
package sdk.tfun.com.shwebview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SHProgress extends ProgressBar {
    String text;
    Paint mPaint;

    public SHProgress(Context context) {
        super(context);
        initText();
    }

    public SHProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initText();
    }

    public SHProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText();
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The label is updated and a redraw is queued before the base class stores the new value.
        setText(progress);
        invalidate();
        super.setProgress(progress);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rebuilding from getProgress() here keeps the label right even when progress changes by a
        // path other than this setProgress override.
        setText();
        super.onDraw(canvas);
        Rect rect = new Rect();
        mPaint.setTextSize(30);
        // getTextBounds measures the text relative to its baseline origin, so rect.top is negative
        // and centerY() is usually below zero.
        mPaint.getTextBounds(this.text, 0, this.text.length(), rect);
        // Subtracting the bounds' centre puts the middle of the text at the middle of the view.
        // For example, with width 400 and a bounds centre x of 90, x is 200 - 90 = 110.
        int x = getWidth() / 2 - rect.centerX();
        int y = getHeight() / 2 - rect.centerY();
        canvas.drawText(this.text, x, y, this.mPaint);
    }

    private void initText() {
        this.mPaint = new Paint();
        this.mPaint.setColor(Color.BLACK);
    }

    private void setText() {
        setText(getProgress());
    }

    private void setText(int progress) {
        // Integer division truncates the percentage. For example, progress 37 with max 200 gives
        // 3700 / 200 = 18, so the label reads "Loading... 18%".
        int i = (progress * 100) / getMax();
        this.text = "Loading... " + String.valueOf(i) + "%";
    }
}
