/*
 * Measures a FrameLayout so that its content area keeps a requested width-to-height ratio.
 * setAspectRatio stores the ratio and asks for a new layout. onMeasure then shrinks one dimension
 * of the size offered by the parent to fit that ratio and hands exact specs to the normal
 * FrameLayout measure.
 */
package cn.renridex.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout with aspect ratio functionality.
 */
public final class AspectFrameLayout extends FrameLayout {
    private static final String TAG = "AFL";
    private double mTargetAspect = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Negative values collapse to -1. Both -1 and 0 switch the ratio off, because onMeasure needs
     * a positive value. A new layout is requested only when the stored value changes.
     */
    public void setAspectRatio(double targetAspect) {
        if (targetAspect < 0) {
            targetAspect = -1.0;
        }
        if (mTargetAspect != targetAspect) {
            mTargetAspect = targetAspect;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mTargetAspect > 0) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int paddingHorizontal = getPaddingLeft() + getPaddingRight();
            int paddingVertical = getPaddingTop() + getPaddingBottom();
            widthSize -= paddingHorizontal;
            heightSize -= paddingVertical;

            // Example: a 1000x500 content area gives an actual ratio of 2.0, and a target of about
            // 1.778 gives a diff of about -0.111, so the width shrinks to (int)(500*1.778) = 888.
            // A zero height makes actualAspect infinite, so the diff is -1 and the width becomes
            // 0.
            double actualAspect = (double) (widthSize) / (double) (heightSize);
            double aspectDiff = mTargetAspect / actualAspect - 1.0;
            // Within 1% of the target, the incoming specs pass through with their original modes.
            if (Math.abs(aspectDiff) < 0.01) {
                // Close enough already; keep the requested size.
            } else {
                if (aspectDiff > 0) {
                    // limited by narrow width; restrict height
                    heightSize = (int) (widthSize / mTargetAspect);
                } else {
                    // limited by short height; restrict width
                    widthSize = (int) (heightSize * mTargetAspect);
                }
                // Padding is added back because the specs describe the whole view, while the ratio
                // applies only to the content inside the padding.
                widthSize += paddingHorizontal;
                heightSize += paddingVertical;

                // EXACTLY makes FrameLayout use these sizes as they are instead of treating them
                // as upper limits.
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
