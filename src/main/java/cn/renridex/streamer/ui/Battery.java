/*
 * Draws a battery outline, its terminal, and a fill bar whose width follows mLevel. setProgress
 * stores the clamped level and the charging flag and invalidates, so onDraw repaints with them.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery icon: an outline with a terminal, filled to the level. The fill is green while
 * charging and red at 15 % or less; the percentage text is a separate view.
 */
public class Battery extends View {
    private static final int LOW_LEVEL = 15;

    private final Paint mOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLevel;
    private boolean mCharging;

    public Battery(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOutline.setStyle(Paint.Style.STROKE);
        mOutline.setColor(Color.WHITE);
        // The stroke is 2 dp converted to pixels, so it keeps its look across screen densities.
        mOutline.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mFill.setStyle(Paint.Style.FILL);
    }

    /**
     * level is a percentage, clamped to 0..100.
     */
    public void setProgress(int level, boolean charging) {
        // For example, 120 becomes 100 and -5 becomes 0, so the fill never runs past the outline.
        mLevel = Math.max(0, Math.min(100, level));
        mCharging = charging;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mOutline.getStrokeWidth();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The terminal takes a tenth of the content width, to the right of the body.
        float nub = width / 10;
        // A half-stroke inset keeps the whole outline stroke inside the padding box.
        float left = getPaddingLeft() + stroke / 2;
        float top = getPaddingTop() + stroke / 2;
        float right = getPaddingLeft() + width - nub - stroke / 2;
        float bottom = getPaddingTop() + height - stroke / 2;

        canvas.drawRect(left, top, right, bottom, mOutline);
        mFill.setColor(Color.WHITE);
        canvas.drawRect(right, top + height / 4, right + nub, bottom - height / 4, mFill);

        // Charging wins over low: a charging battery at 10 % is green.
        mFill.setColor(mCharging ? Color.GREEN : mLevel <= LOW_LEVEL ? Color.RED : Color.WHITE);
        float inset = stroke * 1.5f;
        float full = right - left - 2 * inset;
        // With full = 100 px and a level of 42, the bar is 42 px wide, inset 1.5 strokes from the
        // outline.
        canvas.drawRect(left + inset, top + inset, left + inset + full * mLevel / 100, bottom - inset, mFill);
    }
}
