// Stand-in for GDT's NativeExpressADView: a plain ad slot view, a coloured block that is labelled
// once rendered.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context, ADSize adSize) {
        super(context);
        setLayoutParams(new LayoutParams(adSize.width == ADSize.FULL_WIDTH ? LayoutParams.MATCH_PARENT : adSize.width,
                adSize.height == ADSize.AUTO_HEIGHT ? LayoutParams.WRAP_CONTENT : adSize.height));
        setBackgroundColor(0xFFFFE0B2);
    }

    /** Draws the ad into the slot; until then the slot stays empty. */
    public void render() {
        TextView label = new TextView(getContext());
        label.setText("AD");
        label.setTextColor(0xFF5D4037);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 48, 0, 48);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Lets go of the slot's content. */
    public void destroy() {
        removeAllViews();
    }
}
