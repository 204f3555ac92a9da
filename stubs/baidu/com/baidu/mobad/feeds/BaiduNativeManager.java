// Stand-in for the Baidu ad SDK (com.baidu.mobad.feeds): loads feed ads for one placement.
package com.baidu.mobad.feeds;

import android.content.Context;

import com.baidu.mobads.StandIn;

import java.util.Collections;
import java.util.List;

public class BaiduNativeManager {
    public interface NativeLoadListener {
        void onLoadFail(String reason, String errorCode);

        void onLpClosed();

        void onNativeLoad(List<NativeResponse> list);

        void onNativeFail(NativeErrorCode errorCode);

        void onVideoDownloadSuccess();

        void onVideoDownloadFailed();
    }

    private final String placeId;

    public BaiduNativeManager(Context context, String placeId) {
        this.placeId = placeId;
    }

    /**
     * Fetches nothing, unlike the Baidu SDK: parameters are ignored, one fixed ad answers, and no
     * video callback ever fires.
     */
    public void loadFeedAd(RequestParameters parameters, final NativeLoadListener listener) {
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (!StandIn.isPlacementId(placeId)) {
                    listener.onLoadFail("invalid placement id: " + placeId, NativeErrorCode.INVALID_PLACEMENT_ID.name());
                    return;
                }
                listener.onNativeLoad(Collections.<NativeResponse>singletonList(new XAdNativeResponse(placeId)));
            }
        }, 0);
    }
}
