/*
 * Wraps one banner result as an express ad: either an SDK AdView or a native feed response. The
 * constructor used sets isNativeAd, and internalGetExpressView uses it to choose a path. On the
 * native path it builds a FeedNativeView bound to the response; on the banner path it detaches the
 * AdView from the adapter's holding layout and returns it. Clicks on the native view go to the
 * response and then to onAdClick. For banners, the adapter's listener calls onAdClick and
 * onAdDisplayed. Release clears both references on the main thread.
 */
package net.vallara.ads.adadapter.BaiducnBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobad.feeds.NativeResponse;
import com.baidu.mobad.feeds.XAdNativeResponse;
import com.baidu.mobads.AdView;
import com.baidu.mobads.component.FeedNativeView;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class AcbBaiducnBannerAd extends AcbExpressAd {
    private AdView adView;
    /**
     * Fixed by the constructor. The banner constructor sets only adView, and the native
     * constructor sets only nativeResponse.
     */
    private boolean isNativeAd;
    private NativeResponse nativeResponse;
    private Activity activity;


    public AcbBaiducnBannerAd(AcbVendorConfig config, AdView ad, Activity activity) {
        super(config);
        adView = ad;
        this.activity = activity;
        isNativeAd = false;
    }

    public AcbBaiducnBannerAd(AcbVendorConfig config, NativeResponse response, Activity activity) {
        super(config);
        nativeResponse = response;
        isNativeAd = true;
        this.activity = activity;
    }

    @Override
    public View internalGetExpressView(Context context) {
        AcbLog.d("AcbBaiducn : isNativeAd" + isNativeAd);
        if (isNativeAd) {
            // content ad
            AcbLog.d("AcbBaiducn : native : onAdShow");
            // A new view is built on each call, using the activity captured when the ad was
            // loaded.
            FeedNativeView mFeedNativeView = new FeedNativeView(activity);
            if (mFeedNativeView.getParent() != null) {
                ((ViewGroup) mFeedNativeView.getParent()).removeView(mFeedNativeView);
            }
            if (nativeResponse != null) {
                // setAdData takes the SDK's XAdNativeResponse type, so the response is cast. If
                // there is no response, binding is skipped.
                mFeedNativeView.setAdData( (XAdNativeResponse)nativeResponse);
            }
            mFeedNativeView.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AcbLog.d("AcbBaiducn : onAdClick");
                    // The click goes to the response first and is then reported through the base
                    // class.
                    nativeResponse.handleClick(v);
                    AcbBaiducnBannerAd.this.onAdClick();
                }
            }));
            return mFeedNativeView;

        } else {
            AcbLog.d("AcbBaiducn : banner : onAdShow");
            if (adView != null) {
                // The adapter loaded it inside its own layout; the express view is its place now.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                return adView;
            }
        }
        // Reached on the banner path when adView is null, for example after doRelease has run.
        return null;
    }
    /**
     * Public so the adapter's AdViewListener can report banner clicks through the base class.
     */
    public void onAdClick() {
        super.onExpressAdClicked();
    }

    @Override
    public Activity getLoadActivity() {
        return activity;
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        Handler handler = AcbHandlerManager.getInstance().getMainHandler();
        // Both references are cleared through the main handler, the thread on which the adapter
        // builds and loads the views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adView != null) {
                    adView = null;
                }
                if (nativeResponse != null) {
                    nativeResponse = null;
                }
            }
        });
    }
    @Override
    public boolean isExpired() {
        return super.isExpired();
    }
}
