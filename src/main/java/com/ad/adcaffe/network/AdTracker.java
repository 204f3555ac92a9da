/*
 * Reports ad events by sending GET requests to the tracking URLs an Ad carries: video break, end
 * and reward tracers, deep-link tracers, and impression, click, reach and win URLs. Every request
 * goes through trackByOkHttp, which sends it asynchronously and, on a network failure, saves the
 * URL into shared preferences for a later retry. Saved entries are keyed by nextDelayKey, a shared
 * millisecond counter whose values never repeat within the process. The methods that take an Ad,
 * apart from trackDisplay, return quietly when the ad or its tracer list is null or empty.
 */
package com.ad.adcaffe.network;

import android.content.Context;
import android.os.Handler;

import com.ad.adcaffe.Model.Ad;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.vallara.ads.common.utils.AcbLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AdTracker {

    private Context mContext;

    public static final int EVENT_TYPE_IMP = 1;
    public static final int EVENT_TYPE_CLICK = 2;

    private static final AtomicLong sLastDelayKey = new AtomicLong();

    /**
     * Returns the current time, or the last key plus one when the time is not above it: calls at
     * 1000, 1000 and 1001 ms give 1000, 1001 and 1002. The compare-and-set loop retries if another
     * thread moved the counter in between.
     */
    private static long nextDelayKey() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = sLastDelayKey.get();
            long next = Math.max(now, last + 1);
            if (sLastDelayKey.compareAndSet(last, next)) {
                return next;
            }
        }
    }



    public AdTracker(Context context) {
        // Only the application context is kept, so the tracker does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }


    public void trackVideoBreak(Ad ad) {
        if (ad == null) {
            return;
        }

        if (ad.videotracers == null) {
            return;
        }

        if (ad.videotracers.breaktracer == null || ad.videotracers.breaktracer.isEmpty()) {
            return;
        }

        // One timestamp is taken for the whole list, so every break URL carries the same value.
        long timeStamp = System.currentTimeMillis();
        for (String track_url : ad.videotracers.breaktracer) {
            if (track_url.length() > 19) {
                track_url = track_url.replace("${CLIENT_TIMESTAMP}", "" + timeStamp);
            }
            trackByOkHttp(track_url);
        }
    }

    public void trackVideoEnd(Ad ad) {
        if (ad == null) {
            return;
        }

        if (ad.videotracers == null) {
            return;
        }

        if (ad.videotracers.endtracer == null || ad.videotracers.endtracer.isEmpty()) {
            return;
        }
        trace(ad.videotracers.endtracer);
    }

    public void trackVideoReward(Ad ad) {
        if (ad == null) {
            return;
        }

        if (ad.videotracers == null) {
            return;
        }

        if (ad.videotracers.rewardtracer == null || ad.videotracers.rewardtracer.isEmpty()) {
            return;
        }
        trace(ad.videotracers.rewardtracer);
    }


    public void trackDeepLinkSuccess(final Ad ad) {
        if (ad == null) {
            return;
        }

        if (ad.deeplinktracers == null) {
            return;
        }

        if (ad.deeplinktracers.open_url_app == null || ad.deeplinktracers.open_url_app.isEmpty()) {
            return;
        }
        trace(ad.deeplinktracers.open_url_app);

        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, normally the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {

            @Override
            public void run() {

                // Five seconds after the open tracers fire, the app being in the background counts
                // as the deep link having opened, reported through dpl_success; still being in the
                // foreground is reported through dpl_failed.
                AdCaffeManager manager = AdCaffeManager.getInstance(mContext);
                if (manager.isAppBackground()) {
                    trace(ad.deeplinktracers.dpl_success);
                } else {
                    trace(ad.deeplinktracers.dpl_failed);
                }
            }
        };

        handler.postDelayed(runnable, 5000);
    }

    public void trackDeepLinkFailed(Ad ad) {
        if (ad == null) {
            return;
        }

        if (ad.deeplinktracers == null) {
            return;
        }

        if (ad.deeplinktracers.open_fallback_url == null || ad.deeplinktracers.open_fallback_url.isEmpty()) {
            return;
        }
        trace(ad.deeplinktracers.open_fallback_url);
    }

    private void trace(ArrayList<String> container) {
        if (container == null || container.isEmpty()) {
            return;
        }

        for (String ad_url : container) {
            trackByOkHttp(ad_url);
        }
    }

    public void trackClick(final String click_track_url, boolean hasReDirectListener) {
        AcbLog.i(Constant.LOG_TAG, "click_track_url: " + click_track_url + "; needRedirect=" + hasReDirectListener);
        // An empty URL is skipped; click_track_url must be non-null or length() throws.
        // hasReDirectListener is only logged.
        if (click_track_url.length() < 1) {
            return;
        }
        trackByOkHttp(click_track_url);
    }

    public void trackShow(int type, float width, float height, String requestId, String placementId) {
    }


    public void trackReach(String reachUrl, int resultCode, String placementId) {

        String reachTime = "" + System.currentTimeMillis();
        // Fills the {resultcode}, {reachtime} and {placementid} placeholders; placementId must be
        // non-null, because String.replace rejects a null replacement.
        reachUrl = reachUrl.replace("{resultcode}", "" + resultCode)
                .replace("{reachtime}", "" + reachTime).replace("{placementid}", placementId);
        trackByOkHttp(reachUrl);
    }


    public void trackDisplay(Ad ad, String requestId, String placementId) {
        for (String track : StringURLBuilder.generateImpID(ad, mContext.getApplicationContext(), placementId)) {
            trackByOkHttp(track);
        }
    }

    public void trackWin(Ad ad) {
        if (ad == null) {
            return;
        }

        // Win notices are sent only for buyertype 2; any other buyer type returns here.
        if (ad.buyertype != 2) {
            return;
        }

        if (ad.nurls == null) {
            return;
        }
        for (String winner_url : ad.nurls) {
            trackByOkHttp(winner_url);
        }
    }

    public void trackBug(StringURLBuilder url) {
    }


    public void addToDelayTrack(String track_url) {
        AcbLog.i(Constant.LOG_TAG, "track delay:" + track_url);
        AdSharedPreferenceManager.init(mContext);

        // When getSize reports more than 19 saved entries, all of them are cleared before this one
        // is saved, which keeps the stored retry queue bounded.
        if (AdSharedPreferenceManager.getInstance(mContext).getSize() > 19) {
            AdSharedPreferenceManager.getInstance(mContext).clearData();
        }

        // The current time in milliseconds is the key, moved forward when needed so that each
        // failure gets its own key.
        AdSharedPreferenceManager.getInstance(mContext).saveData(nextDelayKey() + "", track_url);
    }

    private void trackByOkHttp(final String track_url) {

        AdCaffeOkHttp.getInstance().get(track_url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AcbLog.i(Constant.LOG_TAG, "okhttp report failed,url: " + track_url + "; e" + e.toString());
                // Only transport failures are queued; a response with any status code counts as
                // delivered.
                addToDelayTrack(track_url);
            }

            @Override
            public void onResponse(Call call, Response response) {
                AcbLog.i(Constant.LOG_TAG, "okhttp report success,url: " + track_url);
                // The response is closed to release its connection, since the body is never read.
                response.close();
            }
        });
    }

}
