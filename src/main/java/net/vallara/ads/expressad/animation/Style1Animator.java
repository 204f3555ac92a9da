/*
 * Slides ads horizontally across the express ad view over 500 ms each. The outgoing view moves
 * left by the container's measured width and is removed from the container once it finishes. The
 * incoming view starts one width to the right and slides to zero offset. The callback runs when
 * the incoming slide ends.
 */
package net.vallara.ads.expressad.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import net.vallara.ads.expressad.AcbExpressAdView;

class Style1Animator implements SwitchAnimator {
    private static final int DURATION_ADS_APPEAR = 500;
    private static final int DURATION_ADS_DISAPPEAR = 500;

    Style1Animator() {
    }

    public void startSwitchAnimation(final AcbExpressAdView acbExpressAdView, final View view, View nextAdView, final Runnable runnable) {
        if (view != null) {
            // The slide distance is the container's measured width, so the container must already
            // be measured; at width 0 neither view moves. Removal happens only in this end
            // listener.
            view.animate().translationX(-((float) acbExpressAdView.getMeasuredWidth())).setDuration(DURATION_ADS_DISAPPEAR).setListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    acbExpressAdView.removeView(view);
                }
            }).start();
        }
        // The incoming view is placed fully off-screen on the right before its animator starts, so
        // it enters from the edge rather than from its current position.
        nextAdView.setTranslationX((float) acbExpressAdView.getMeasuredWidth());
        final ViewPropertyAnimator animator = nextAdView.animate();
        animator.translationX(0.0f).setDuration(DURATION_ADS_APPEAR).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                runnable.run();
                // View.animate() returns the same animator object for a view each time, so the
                // listener is cleared to keep it from firing on later animations of the same view.
                animator.setListener(null);
            }

            public void onAnimationCancel(Animator animation) {
                animator.setListener(null);
            }
        }).start();
    }
}
