// Stand-in for the Pangle ad SDK's draw (full screen feed) ad (com.bytedance.sdk.openadsdk).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTDrawFeedAd extends TTFeedAd {
    TTDrawFeedAd(Context context, String title) {
        super(context, title);
    }

    /** The stand-in's media view plays nothing, so there is nothing to pause. */
    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }
}
