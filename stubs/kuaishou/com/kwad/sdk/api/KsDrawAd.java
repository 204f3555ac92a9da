// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): a draw (full-height video) ad.
package com.kwad.sdk.api;

import android.content.Context;
import android.view.View;

public class KsDrawAd {
    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onVideoPlayStart();

        void onVideoPlayPause();

        void onVideoPlayResume();

        void onVideoPlayEnd();

        void onVideoPlayError();
    }

    private final long posId;
    private AdInteractionListener listener;

    KsDrawAd(long posId) {
        this.posId = posId;
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** Events go to the listener set at the time they happen. */
    public View getDrawView(Context context) {
        return StandIn.playView(context, "Kuaishou draw ad, pos id " + posId, null, new StandIn.Play() {
            @Override
            void onStart() {
                if (listener != null) {
                    listener.onAdShow();
                    listener.onVideoPlayStart();
                }
            }

            @Override
            void onClick() {
                if (listener != null) {
                    listener.onAdClicked();
                }
            }

            @Override
            void onEnd() {
                if (listener != null) {
                    listener.onVideoPlayEnd();
                }
            }
        });
    }
}
