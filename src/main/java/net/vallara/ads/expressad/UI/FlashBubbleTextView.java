/*
 * startAnimation builds a new AnimatorSet for each run and keeps it in running. A call while that
 * set is still running is dropped, so runs never overlap. needBubble is read when a run is built,
 * so changing it affects only the next run, while the listener field is read when a run ends.
 */
package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Call-to-action text of an express ad that flashes (fades out and back) and, with the bubble on,
 * swells and shrinks back at the same time. Each run tells the listener when it ends.
 */
public class FlashBubbleTextView extends TextView {
    /**
     * Set on the whole AnimatorSet, so it applies to each child: the fade and both scales take 600
     * ms each and reach their middle value at 300 ms.
     */
    private static final long DURATION = 600;

    public interface AnimationStateListener {
        void onAnimationEnd();
    }

    private boolean needBubble;
    private AnimationStateListener animationStateListener;
    private AnimatorSet running;

    public FlashBubbleTextView(Context context) {
        super(context);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
    }

    public void setAnimationStateListener(AnimationStateListener listener) {
        this.animationStateListener = listener;
    }

    public void startAnimation() {
        if (running != null && running.isRunning()) {
            return;
        }
        running = new AnimatorSet();
        AnimatorSet.Builder builder = running.play(ObjectAnimator.ofFloat(this, "alpha", 1f, 0.4f, 1f));
        // Calling with on the same builder ties both scales to the alpha animator, so all three
        // start together.
        if (needBubble) {
            builder.with(ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.15f, 1f))
                    .with(ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.15f, 1f));
        }
        running.setDuration(DURATION);
        running.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationStateListener != null) {
                    animationStateListener.onAnimationEnd();
                }
            }
        });
        running.start();
    }
}
