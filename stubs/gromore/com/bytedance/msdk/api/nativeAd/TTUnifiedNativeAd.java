// Stand-in for the GroMore mediation SDK's native loader (com.bytedance.msdk.api.nativeAd): answers on the main looper.
package com.bytedance.msdk.api.nativeAd;

import android.content.Context;

import com.bytedance.msdk.adapter.util.UIUtils;
import com.bytedance.msdk.api.AdError;
import com.bytedance.msdk.api.AdSlot;
import com.bytedance.msdk.api.TTAdsSdk;

import java.util.ArrayList;
import java.util.List;

public class TTUnifiedNativeAd {
    private final Context context;
    private final String adUnitId;

    public TTUnifiedNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    public void loadAd(final AdSlot slot, final TTNativeAdLoadCallback callback) {
        UIUtils.post(new Runnable() {
            @Override
            public void run() {
                AdError refusal = TTAdsSdk.refusal(adUnitId);
                if (refusal != null) {
                    callback.onAdLoadedFial(refusal);
                    return;
                }
                List<TTNativeAd> ads = new ArrayList<>();
                // All getAdCount ads are built locally with no request, whereas the real SDK
                // fetches native ads over the network.
                for (int i = 0; i < slot.getAdCount(); i++) {
                    ads.add(new TTNativeAd(context, adUnitId, slot, "Ad " + (i + 1) + " for ad unit " + adUnitId));
                }
                callback.onAdLoaded(ads);
            }
        });
    }
}
