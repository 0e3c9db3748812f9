/*
 * Draws a transparent overlay with a rule-of-thirds grid and, for each configured aspect ratio, a
 * centred rectangle inset from the view's edges. refresh and the show methods only store flags and
 * settings and request a layout. onDraw reads them and calls drawGrid and drawSafeMargins, which
 * calls drawSafeMargin once per ratio. All drawing shares one Paint, and each helper sets its
 * color and alpha before drawing.
 */
package cn.renridex.streamer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GridOverlay extends View {
    private final String TAG = "GridOverlay";
    private final Paint mPaint = new Paint();

    /**
     * Ratios are strings parsed on every draw; entries that fail to parse are skipped.
     */
    private Set<String> mSafeMarginsRatios = new HashSet<>();
    /**
     * Percent of the fitted side kept clear at each end of a safe-margin rectangle.
     */
    private int mSafeMarginIndent = 5;

    private boolean mDrawGrid;
    private boolean mDrawSafeMargins;

    public GridOverlay(Context context) {
        super(context);
        init(context);
    }

    public GridOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // 2dp
        float thickness = 2 * context.getResources().getDisplayMetrics().density + 0.5f;
        mPaint.setStrokeWidth(thickness);
    }

    public void refresh(boolean showGrid,
                        boolean showSafeMargins,
                        Set<String> ratiosSet,
                        int indentPercentage) {

        mDrawGrid = showGrid;
        mDrawSafeMargins = showSafeMargins;
        // The caller's set is stored by reference.
        mSafeMarginsRatios = ratiosSet;
        mSafeMarginIndent = indentPercentage;

        requestLayout();
    }

    public void showGrid(boolean showGrid) {
        mDrawGrid = showGrid;
        requestLayout();
    }

    public void showSafeMargins(boolean showSafeMargins) {
        mDrawSafeMargins = showSafeMargins;
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        if (mDrawGrid) {
            drawGrid(canvas);
        }

        // An empty ratio set draws nothing even when margins are enabled.
        if (mDrawSafeMargins && !mSafeMarginsRatios.isEmpty()) {
            drawSafeMargins(canvas);
        }
    }

    private void drawGrid(Canvas canvas) {
        mPaint.setColor(Color.WHITE);
        mPaint.setAlpha(100);
        int height = getHeight();
        int width = getWidth();

        // Integer division puts lines at 360 and 720 for a 1080-px width; any remainder makes the
        // last third slightly wider.
        int width_third = width / 3;
        int height_third = height / 3;

        for (int i = 1; i < 3; i++) {
            // horizontal
            canvas.drawLine(0, height_third * i, width, height_third * i, mPaint);
            // vertical
            canvas.drawLine(width_third * i, 0, width_third * i, height, mPaint);
        }
    }

    private void drawSafeMargins(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        double screenAspectRatio;

        // Long side over short side, so the ratio is at least 1 in either orientation; 1920x1080
        // gives 1.7778.
        if (width > height) {
            screenAspectRatio = width / (double) height;
        } else {
            screenAspectRatio = height / (double) width;
        }

        boolean gotTwoRatioForCurrentScreenAspect = false;

        for (String sRatio : mSafeMarginsRatios) {
            try {
                double parsedRatio = Double.parseDouble(sRatio);
                double delta = 0.01;
                // A ratio within 0.01 of the screen's own is skipped here and drawn once in red
                // after the loop, even if several entries match.
                if (Math.abs(parsedRatio - screenAspectRatio) < delta) {
                    gotTwoRatioForCurrentScreenAspect = true;
                } else {
                    drawSafeMargin(canvas,
                            parsedRatio, screenAspectRatio, Color.YELLOW, 100);
                }
            } catch (NumberFormatException ignore) {
            }
        }

        if (gotTwoRatioForCurrentScreenAspect) {
            // RED
            drawSafeMargin(canvas, screenAspectRatio, screenAspectRatio, Color.RED, 150);
        }
    }

    /**
     * Fits a rectangle of aspect ratioTo inside the view, inset by mSafeMarginIndent percent and
     * centred on the other axis; ratioFrom is the screen's long-over-short ratio.
     */
    private void drawSafeMargin(Canvas canvas,
                                double ratioTo,
                                double ratioFrom,
                                int color,
                                int alpha) {

        mPaint.setColor(color);
        mPaint.setAlpha(alpha);

        int height = getHeight();
        int width = getWidth();

        int x;
        int y;
        int w;
        int h;

        // A target narrower than or equal to the screen is fitted to the short side: at 1920x1080,
        // indent 5 and ratio 4/3, y = 54, h = 972, w = 1296, x = 312.
        if (ratioTo < ratioFrom || Math.abs(ratioTo - ratioFrom) < 0.01) {

            if (width > height) {
                y = (int) Math.round(mSafeMarginIndent * height / 100.0);
                h = height - 2 * y;

                w = (int) Math.round(h * ratioTo);
                x = (width - w) / 2;
            } else {

                x = (int) Math.round(mSafeMarginIndent * width / 100.0);
                w = width - 2 * x;

                h = (int) Math.round(w * ratioTo);
                y = (height - h) / 2;
            }

        } else {

            // A wider target is fitted to the long side: at 1920x1080, indent 5 and ratio 2.0, x =
            // 96, w = 1728, h = 864, y = 108.
            if (width > height) {
                x = (int) Math.round(mSafeMarginIndent * width / 100.0);
                w = width - 2 * x;

                h = (int) Math.round(w / ratioTo);
                y = (height - h) / 2;
            } else {

                y = (int) Math.round(mSafeMarginIndent * height / 100.0);
                h = height - 2 * y;

                w = (int) Math.round(h / ratioTo);
                x = (width - w) / 2;
            }
        }

        canvas.drawLine(x, y, x + w, y, mPaint);
        canvas.drawLine(x, y, x, y + h, mPaint);
        canvas.drawLine(x + w, y, x + w, y + h, mPaint);
        canvas.drawLine(x, y + h, x + w, y + h, mPaint);
    }
}
