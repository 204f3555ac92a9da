/*
 * Base for list screens that mix ads into their rows. When first shown, it asks the ad SDK for ten
 * native express ads, renders each one as it arrives and keeps it in adViewList. Adapters ask
 * getAdView for a slot number and get the loaded ads in rotation, or null before any arrive.
 * onDestroy releases every kept ad view and empties the list.
 */
package com.mh.cookbook.ad;

import android.os.Bundle;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

/**
 * A swipe-back list screen that loads native express ads when first shown and hands them to its
 * list adapter through getAdView.
 */
public class NativeAdViewListFragment extends SwipeBackFragment implements IExpressAdViewProvider {
    /**
     * Filled only by onADLoaded and emptied by onDestroy; its order decides which ad each slot
     * gets.
     */
    List<NativeExpressADView> adViewList = new ArrayList<NativeExpressADView>();

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        NativeExpressAD nativeExpressAD = new NativeExpressAD(getContext(), adSize,
                "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                for (NativeExpressADView adView : list) {
                    // Views are rendered as soon as they arrive, before any adapter can fetch
                    // them.
                    adView.render();
                }
                adViewList.addAll(list);
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
            }

            @Override
            public void onNoAD(AdError adError) {
            }
        });
        // Ads arrive later than the list may ask for them; until then getAdView returns null.
        nativeExpressAD.loadAD(10);
    }

    @Override
    public NativeExpressADView getAdView(int index) {
        int length = adViewList.size();
        if (length > 0) {
            // Slots wrap around the loaded ads. With 3 ads, slot 4 gets ad 4 % 3 = 1, so two slots
            // can ask for the same view; this is why fillAdSlot first detaches the view from its
            // old parent.
            return adViewList.get(index % length);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ad views are destroyed after the fragment's own teardown, and the list is cleared so
        // getAdView returns null afterwards.
        for (NativeExpressADView adView : adViewList) {
            adView.destroy();
        }
        adViewList.clear();
    }
}
