/*
 * Contract for the effect used when one ad view replaces another.
 */
package net.vallara.ads.expressad.animation;

import android.view.View;

import net.vallara.ads.expressad.AcbExpressAdView;

interface SwitchAnimator {
    void startSwitchAnimation(AcbExpressAdView acbExpressAdView, View view, View view2, Runnable runnable);
}
