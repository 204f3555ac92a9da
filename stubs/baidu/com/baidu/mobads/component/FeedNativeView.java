// Stand-in for the Baidu ad SDK (com.baidu.mobads.component): a plain view of a feed ad's texts.
package com.baidu.mobads.component;

import android.content.Context;
import android.widget.FrameLayout;

import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.StandIn;

public class FeedNativeView extends FrameLayout {
    public FeedNativeView(Context context) {
        super(context);
    }

    public void setAdData(XAdNativeResponse response) {
        removeAllViews();
        addView(StandIn.text(getContext(), response.getTitle() + "\n" + response.getDesc()));
    }
}
