// Stand-in for the Baidu ad SDK (com.baidu.mobad.feeds): requests feed ads for one placement.
package com.baidu.mobad.feeds;

import android.content.Context;

import com.baidu.mobads.StandIn;

import java.util.Collections;
import java.util.List;

public class BaiduNative {
    public interface BaiduNativeNetworkListener {
        void onNativeLoad(List<NativeResponse> list);

        void onNativeFail(NativeErrorCode reason);
    }

    private final String placeId;
    private final BaiduNativeNetworkListener listener;

    public BaiduNative(Context context, String placeId, BaiduNativeNetworkListener listener) {
        this.placeId = placeId;
        this.listener = listener;
    }

    /**
     * Ignores parameters and, unlike the Baidu SDK, fetches nothing: one fixed ad answers on the
     * main looper.
     */
    public void makeRequest(RequestParameters parameters) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!StandIn.isPlacementId(placeId)) {
                    listener.onNativeFail(NativeErrorCode.INVALID_PLACEMENT_ID);
                    return;
                }
                listener.onNativeLoad(Collections.<NativeResponse>singletonList(new XAdNativeResponse(placeId)));
            }
        }, 0);
    }
}
