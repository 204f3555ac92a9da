package com.ad.adcaffe.adview.mraid;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame around an expanded or resized MRAID ad that carries its close control.
 */
public class CloseableLayout extends FrameLayout {

    /**
     * Where the close control sits, by MRAID's customClosePosition values.
     */
    public enum ClosePosition {
        TOP_LEFT("top-left"),
        TOP_CENTER("top-center"),
        TOP_RIGHT("top-right"),
        CENTER("center"),
        BOTTOM_LEFT("bottom-left"),
        BOTTOM_CENTER("bottom-center"),
        BOTTOM_RIGHT("bottom-right");

        private final String mraidName;

        ClosePosition(String mraidName) {
            this.mraidName = mraidName;
        }

        public static ClosePosition fromMraidName(String name) throws MraidCommandException {
            for (ClosePosition position : values()) {
                if (position.mraidName.equals(name)) {
                    return position;
                }
            }
            throw new MraidCommandException("Invalid close position: " + name);
        }
    }

    public CloseableLayout(Context context) {
        super(context);
    }
}
