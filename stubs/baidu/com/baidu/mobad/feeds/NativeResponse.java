// Stand-in for the Baidu ad SDK (com.baidu.mobad.feeds): one feed ad, as the adapters read it.
package com.baidu.mobad.feeds;

import android.view.View;

public interface NativeResponse {
    interface AdInteractionListener {
        void onAdUnionClick();

        void onAdClick();

        void onADStatusChanged();

        void onADExposed();
    }

    void handleClick(View view);

    String getDesc();

    String getTitle();

    String getImageUrl();

    String getIconUrl();

    boolean isDownloadApp();

    String getAppPackage();

    String getBaiduLogoUrl();

    void registerViewForInteraction(View view, AdInteractionListener listener);
}
