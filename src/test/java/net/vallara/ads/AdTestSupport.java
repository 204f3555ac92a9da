package net.vallara.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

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
import net.vallara.ads.splash.AcbSplashAdManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Running the main looper, its clock and animations included, while an ad's callbacks arrive;
 * placements loaded through the SDK's managers as a host does; finding and tapping an ad's views.
 */
final class AdTestSupport {
    /**
     * A device has an Android id; AdCaffe's device info, which every placement's config reads,
     * needs it.
     */
    static void setAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
    }

    /** Runs the main looper 50 ms at a time until the condition holds, for at most 20 s. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** What reaches the host's listeners, in order: displayed, clicked, disliked, rewarded, closed (or the splash's given word), failed. */
    static final class Events extends ArrayList<String> implements AcbInterstitialAd.IAcbInterstitialAdListener,
            AcbRewardAd.IAcbRewardAdListener, AcbNativeAd.AcbNativeClickListener,
            AcbExpressAdView.AcbExpressAdViewListener, AcbSplashAdListener {
        private final String dismissed;

        Events() {
            this("closed");
        }

        /** Events whose splash dismissal is recorded as the given word. */
        Events(String dismissed) {
            this.dismissed = dismissed;
        }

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
        @Override public void onAdDismissed(AcbSplashAd ad) { add(dismissed); }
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
            await(() -> finished || !ads.isEmpty());
            assertFalse("no ad: " + error, ads.isEmpty());
            return (T) ads.get(0);
        }
    }

    /** The first view under view (itself included) that passes the test, or null. */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the given type in the tree under view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    /** The view under root (itself included) showing a text that starts with prefix, or null. */
    static View findText(View root, String prefix) {
        return find(root, view -> view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix));
    }

    /** A tap on the text: the view showing it, or the nearest clickable one around it, takes the click. */
    static void click(View root, String prefix) {
        View view = findText(root, prefix);
        assertTrue("no view shows " + prefix, view != null);
        clickUp(view, View::isClickable);
    }

    /** Taps the text under root that holds the words, or the view around it that takes taps. */
    static void tap(View root, String words) {
        View view = find(root, found -> found instanceof TextView && ((TextView) found).getText().toString().contains(words));
        assertTrue("no \"" + words + "\" shown", view != null);
        clickUp(view, View::hasOnClickListeners);
    }

    /** Clicks the view, or the nearest view around it that takes clicks. */
    private static void clickUp(View view, Predicate<View> takesClicks) {
        while (!takesClicks.test(view) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The window of the dialog shown last, such as an ad network's full-screen page. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for the ad's page (a dialog over the host) to show, taps the ad in it and closes it; n events are then due. */
    static Events tapAndClosePage(Events events, String adText, int n) throws Exception {
        events.await(1);
        Dialog page = ShadowDialog.getLatestDialog();
        tap(page.getWindow().getDecorView(), adText);
        page.dismiss();
        return events.await(n);
    }

    /** Starts the activity that the SDK asked for, which must be of the given class. */
    static <T extends Activity> ActivityController<T> startRequested(Class<T> expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Shows the placement's express ad in an AcbExpressAdView on the host's screen; its events go to events. */
    static AcbExpressAdView showExpress(Activity host, String placement, Events events) throws Exception {
        AcbExpressAdView adView = new AcbExpressAdView(host, placement, "home");
        adView.setExpressAdViewListener(events);
        host.setContentView(adView);
        adView.switchAd();
        await(() -> !events.isEmpty());
        return adView;
    }

    /** The first ad the placement loads, its listener the given events. */
    static AcbNativeAd loadNative(String placement, Events events) throws Exception {
        Loaded loaded = new Loaded();
        AcbNativeAdManager.getInstance().createLoaderWithPlacement(placement).load(1, loaded);
        AcbNativeAd ad = loaded.first();
        ad.setNativeClickListener(events);
        return ad;
    }

    /** A host's native ad layout (title, image, action, and the dislike view if given) in a container on screen, filled with the ad. */
    static AcbNativeAdContainerView fill(Activity host, AcbNativeAd ad, ImageView dislike) {
        LinearLayout content = new LinearLayout(host);
        TextView title = new TextView(host);
        AcbNativeAdPrimaryView image = new AcbNativeAdPrimaryView(host);
        Button action = new Button(host);
        content.addView(title);
        content.addView(image);
        content.addView(action);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(host);
        if (dislike != null) {
            content.addView(dislike);
            container.setAdDislikeView(dislike);
        }
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdPrimaryView(image);
        container.setAdActionView(action);
        host.setContentView(container);
        container.fillNativeAd(ad, "home");
        return container;
    }

    /** Fills a host layout (title, image, action) on the host's screen with the placement's native ad, until its first event. */
    static AcbNativeAdContainerView showNative(Activity host, String placement, Events events) throws Exception {
        AcbNativeAdContainerView container = fill(host, loadNative(placement, events), null);
        await(() -> !events.isEmpty());
        return container;
    }

    /** Shows the placement's splash ad in a container on the host's screen, until its first event. */
    static ViewGroup showSplash(Activity host, String placement, Events events) throws Exception {
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        AcbSplashAdManager.show(host, container, placement, "launch", events);
        await(() -> !events.isEmpty());
        return container;
    }

    /** The placement's interstitial ad, its listener the given events. */
    static AcbInterstitialAd loadInterstitial(String placement, Events events) throws Exception {
        Loaded loaded = new Loaded();
        AcbInterstitialAdManager.getInstance().createLoaderWithPlacement(placement).load(1, loaded);
        AcbInterstitialAd ad = loaded.first();
        ad.setInterstitialAdListener(events);
        return ad;
    }

    /** The placement's rewarded ad, with no listener of the host's. */
    static AcbRewardAd loadRewarded(String placement) throws Exception {
        Loaded loaded = new Loaded();
        AcbRewardAdManager.getInstance().createLoaderWithPlacement(placement).load(1, loaded);
        return loaded.first();
    }

    /** The placement's rewarded ad, its listener the given events. */
    static AcbRewardAd loadRewarded(String placement, Events events) throws Exception {
        AcbRewardAd ad = loadRewarded(placement);
        ad.setRewardAdListener(events);
        return ad;
    }

    private AdTestSupport() {
    }
}
