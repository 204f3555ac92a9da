// Stand-in for the GroMore mediation SDK's banner load callback (com.bytedance.msdk.api.banner).
package com.bytedance.msdk.api.banner;

import com.bytedance.msdk.api.AdError;

public interface TTAdBannerLoadCallBack {
    void onAdFailedToLoad(AdError adError);

    void onAdLoaded();
}
