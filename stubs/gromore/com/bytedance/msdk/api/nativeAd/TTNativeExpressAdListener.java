// Stand-in for the GroMore mediation SDK's express ad listener (com.bytedance.msdk.api.nativeAd).
package com.bytedance.msdk.api.nativeAd;

import android.view.View;

public interface TTNativeExpressAdListener extends TTNativeAdListener {
    void onRenderFail(View view, String msg, int code);

    void onRenderSuccess(View view, float width, float height);
}
