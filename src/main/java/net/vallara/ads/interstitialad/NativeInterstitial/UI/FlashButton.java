/*
 * startFlash starts a chain of sweeps, once per view. Each sweep animates flashX across the button
 * over 700 ms while onDraw paints a translucent white band at that position. When a sweep ends it
 * clears the band and, if the view is still attached, posts the next sweep after interval ms with
 * one fewer remaining.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Call-to-action button of the native interstitials: a band of light sweeps across it count
 * times (a negative count: without end), interval ms apart. It flashes once per view: later calls
 * are ignored.
 */
public class FlashButton extends Button {
    private static final long SWEEP_DURATION = 700;

    private final Paint flashPaint = new Paint();
    private float flashX = Float.NaN;
    private boolean started;

    public FlashButton(Context context) {
        this(context, null);
    }

    public FlashButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        flashPaint.setColor(Color.argb(110, 255, 255, 255));
    }

    public void startFlash(int count, long interval) {
        // A count of 0 returns before started is set, so a later call can still start flashing.
        if (started || count == 0) {
            return;
        }
        started = true;
        sweep(count, interval);
    }

    private void sweep(final int remaining, final long interval) {
        // The band is height/2 wide, and width and height are read as each sweep starts. On a 200
        // by 60 button the band's left edge runs from -60 to 200, so it begins and ends fully off
        // the button.
        ValueAnimator animator = ValueAnimator.ofFloat(-getHeight(), getWidth());
        animator.setDuration(SWEEP_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                flashX = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flashX = Float.NaN;
                invalidate();
                // A count of 3 runs sweeps with remaining 3, 2 and 1, then stops. A negative count
                // goes -1, -2 and so on, never reaching 1.
                if (remaining != 1 && isAttachedToWindow()) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sweep(remaining - 1, interval);
                        }
                    }, interval);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!Float.isNaN(flashX)) {
            canvas.drawRect(flashX, 0, flashX + getHeight() / 2f, getHeight(), flashPaint);
        }
    }
}
