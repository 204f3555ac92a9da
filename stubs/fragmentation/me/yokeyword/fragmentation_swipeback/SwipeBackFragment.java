// Stand-in for Fragmentation's SwipeBackFragment: a rightward fling over the screen pops it.
package me.yokeyword.fragmentation_swipeback;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import me.yokeyword.fragmentation.SupportFragment;

public class SwipeBackFragment extends SupportFragment {
    protected View attachToSwipeBack(View view) {
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // Any rightward fling over 100 px pops the screen at once. Fragmentation's
                // swipe-back instead drags the screen from its left edge.
                if (down != null && velocityX > Math.abs(velocityY) && up.getX() - down.getX() > 100) {
                    pop();
                    return true;
                }
                return false;
            }
        });
        FrameLayout layout = new FrameLayout(view.getContext()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                detector.onTouchEvent(event);
                return super.dispatchTouchEvent(event);
            }
        };
        layout.addView(view);
        return layout;
    }
}
