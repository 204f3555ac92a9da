/*
 * startFlash starts one endless scale animation and keeps it in pulse. onDetachedFromWindow
 * cancels it, and because pulse stays set, later calls never restart it, even after the view is
 * attached again.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Call-to-action button of the effect 7 interstitial: it swells and shrinks back, over and over,
 * while it is attached. Later calls to startFlash are ignored.
 */
public class FlashButtonForEffect7 extends Button {
    private ObjectAnimator pulse;

    public FlashButtonForEffect7(Context context) {
        super(context);
    }

    public FlashButtonForEffect7(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFlash() {
        if (pulse != null) {
            return;
        }
        pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.08f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.08f));
        // Each 500 ms leg grows the button to 1.08 or, reversed, shrinks it back, so one full
        // pulse takes a second.
        pulse.setDuration(500);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pulse != null) {
            pulse.cancel();
        }
    }
}
