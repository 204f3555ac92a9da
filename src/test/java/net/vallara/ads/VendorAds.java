package net.vallara.ads;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbRewardAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.rewardad.AcbRewardAdLoader;
import net.vallara.ads.rewardad.AcbRewardAdManager;
import net.vallara.ads.splash.AcbSplashAdListener;

import org.robolectric.shadows.ShadowDialog;

/** A vendor's placements loaded through the SDK's managers as a host does, and the user's taps on the ads' views. */
final class VendorAds {

    /** What reaches the host's listeners, in order: displayed, clicked, disliked, rewarded, closed, failed. */
    static final class Events extends ArrayList<String> implements AcbInterstitialAd.IAcbInterstitialAdListener,
            AcbRewardAd.IAcbRewardAdListener, AcbNativeAd.AcbNativeClickListener,
            AcbExpressAdView.AcbExpressAdViewListener, AcbSplashAdListener {
        @Override public void onAdDisplayed() { add("displayed"); }
        @Override public void onAdDisplay() { add("displayed"); }
        @Override public void onAdShow() { add("displayed"); }
        @Override public void onAdShown(AcbExpressAdView view) { add("displayed"); }
        @Override public void onAdDisplayed(AcbSplashAd ad) { add("displayed"); }
        @Override public void onAdClicked() { add("clicked"); }
        @Override public void onAdClick(AcbAd ad) { add("clicked"); }
        @Override public void onAdClicked(AcbExpressAdView view) { add("clicked"); }
        @Override public void onAdClick(AcbSplashAd ad) { add("clicked"); }
        @Override public void onAdDislike(AcbAd ad) { add("disliked"); }
        @Override public void onAdDislike(AcbExpressAdView view) { add("disliked"); }
        @Override public void onRewarded(int coinCount) { add("rewarded"); }
        @Override public void onAdClosed() { add("closed"); }
        @Override public void onAdDismissed(AcbSplashAd ad) { add("closed"); }
        @Override public void onAdDisplayFailed(AcbError error) { add("failed " + error); }
        @Override public void onAdFailed(AcbError error) { add("failed " + error); }

        /** Waits until n events have arrived. */
        Events await(int n) throws Exception {
            AdTestSupport.await(() -> size() >= n);
            return this;
        }
    }

    /** The ads a loader answers with, and how it finished. */
    private static final class Loaded implements AcbNativeAdLoader.AcbNativeAdLoadListener,
            AcbInterstitialAdLoader.AcbInterstitialAdLoadListener, AcbRewardAdLoader.AcbRewardAdLoadListener {
        final List<Object> ads = new ArrayList<>();
        AcbError error;
        boolean finished;

        @Override public void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> received) { ads.addAll(received); }
        @Override public void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> received) { ads.addAll(received); }
        @Override public void onAdReceived(AcbRewardAdLoader loader, List<AcbRewardAd> received) { ads.addAll(received); }
        @Override public void onAdFinished(AcbNativeAdLoader loader, AcbError e) { finish(e); }
        @Override public void onAdFinished(AcbInterstitialAdLoader loader, AcbError e) { finish(e); }
        @Override public void onAdFinished(AcbRewardAdLoader loader, AcbError e) { finish(e); }

        private void finish(AcbError e) {
            error = e;
            finished = true;
        }

        @SuppressWarnings("unchecked")
        <T> T first() throws Exception {
            AdTestSupport.await(() -> finished || !ads.isEmpty());
            assertFalse("no ad: " + error, ads.isEmpty());
            return (T) ads.get(0);
        }
    }

    /** The first ad the placement loads, its listener the given events. */
    static AcbNativeAd nativeAd(String placement, Events events) throws Exception {
        Loaded loaded = new Loaded();
        AcbNativeAdManager.getInstance().createLoaderWithPlacement(placement).load(1, loaded);
        AcbNativeAd ad = loaded.first();
        ad.setNativeClickListener(events);
        return ad;
    }

    static AcbInterstitialAd interstitialAd(String placement, Events events) throws Exception {
        Loaded loaded = new Loaded();
        AcbInterstitialAdManager.getInstance().createLoaderWithPlacement(placement).load(1, loaded);
        AcbInterstitialAd ad = loaded.first();
        ad.setInterstitialAdListener(events);
        return ad;
    }

    static AcbRewardAd rewardAd(String placement, Events events) throws Exception {
        Loaded loaded = new Loaded();
        AcbRewardAdManager.getInstance().createLoaderWithPlacement(placement).load(1, loaded);
        AcbRewardAd ad = loaded.first();
        ad.setRewardAdListener(events);
        return ad;
    }

    /** Waits for the ad's page (a dialog over the host) to show, taps the ad in it and closes it; n events are then due. */
    static Events tapAndClosePage(Events events, String adText, int n) throws Exception {
        events.await(1);
        Dialog page = ShadowDialog.getLatestDialog();
        tap(page.getWindow().getDecorView(), adText);
        page.dismiss();
        return events.await(n);
    }

    /** A host's native ad layout (title, media, action, and the dislike view if given) in a container on screen, filled with the ad. */
    static AcbNativeAdContainerView fill(Activity activity, AcbNativeAd ad, ImageView dislike) {
        LinearLayout content = new LinearLayout(activity);
        TextView title = new TextView(activity);
        AcbNativeAdPrimaryView media = new AcbNativeAdPrimaryView(activity);
        Button action = new Button(activity);
        content.addView(title);
        content.addView(media);
        content.addView(action);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(activity);
        if (dislike != null) {
            content.addView(dislike);
            container.setAdDislikeView(dislike);
        }
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdPrimaryView(media);
        container.setAdActionView(action);
        activity.setContentView(container);
        container.fillNativeAd(ad, "home");
        return container;
    }

    /** Taps the text under root that holds the words, or the view around it that takes taps. */
    static void tap(View root, String words) {
        View view = find(root, words);
        if (view == null) {
            throw new AssertionError("no \"" + words + "\" shown");
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String words) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(words)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), words);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private VendorAds() {
    }
}
