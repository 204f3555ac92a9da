/*
 * Switches with no animation: it removes the outgoing view at once and runs the callback
 * synchronously, leaving nextAdView untouched.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

class Style2Animator implements SwitchAnimator {
    Style2Animator() {
    }

    public void startSwitchAnimation(AcbExpressAdView acbExpressAdView, View view, View nextAdView, Runnable runnable) {
        if (view != null) {
            acbExpressAdView.removeView(view);
        }
        runnable.run();
    }
}
