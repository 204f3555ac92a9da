// Stand-in for the Baidu ad SDK (com.baidu.mobads): a banner view; it loads itself once made.
package com.baidu.mobads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class AdView extends FrameLayout {
    private final String placeId;
    private AdViewListener listener;
    private boolean destroyed;

    /** The load answers on the main looper, after the caller has set its listener. */
    public AdView(Activity activity, String placeId) {
        super(activity);
        this.placeId = placeId;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 0);
    }

    public void setListener(AdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the Baidu SDK, no banner is fetched: a plain text view with a close button is added,
     * and the banner is reported ready.
     */
    private void load() {
        if (destroyed || listener == null) {
            return;
        }
        if (!StandIn.isPlacementId(placeId)) {
            listener.onAdFailed("invalid placement id: " + placeId);
            return;
        }
        addView(StandIn.playView(getContext(), "Baidu banner, placement " + placeId, "Close", new StandIn.Play() {
            @Override
            void onStart() {
                if (listener != null) {
                    listener.onAdShow(new JSONObject());
                }
            }

            @Override
            void onClick() {
                if (listener != null) {
                    listener.onAdClick(new JSONObject());
                }
            }

            @Override
            void onClose(boolean ended) {
                setVisibility(View.GONE);
                if (listener != null) {
                    listener.onAdClose(new JSONObject());
                }
            }
        }));
        listener.onAdReady(this);
    }

    public void destroy() {
        destroyed = true;
        listener = null;
        removeAllViews();
    }
}
