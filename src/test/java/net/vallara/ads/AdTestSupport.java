package net.vallara.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.expressad.AcbExpressAdView;
import net.vallara.ads.interstitialad.AcbInterstitialAdLoader;
import net.vallara.ads.interstitialad.AcbInterstitialAdManager;
import net.vallara.ads.nativead.AcbNativeAdLoader;
import net.vallara.ads.nativead.AcbNativeAdManager;
import net.vallara.ads.splash.AcbSplashAdListener;
import net.vallara.ads.splash.AcbSplashAdManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Running the main looper, its clock and animations included, while an ad's callbacks arrive;
 * finding an ad's view.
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

    /** The first view of the given type in the tree under view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The view under root (itself included) showing a text that starts with prefix, or null. */
    static View findText(View root, String prefix) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(prefix)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findText(((ViewGroup) root).getChildAt(i), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A tap on the text: the view showing it, or the nearest clickable one around it, takes the click. */
    static void click(View root, String prefix) {
        View view = findText(root, prefix);
        assertTrue("no view shows " + prefix, view != null);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The window of the dialog shown last, such as an ad network's full-screen page. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Shows the placement's express ad in an AcbExpressAdView on the host's screen; shows and clicks go to events. */
    static AcbExpressAdView showExpress(Activity host, String placement, final List<String> events) throws Exception {
        AcbExpressAdView adView = new AcbExpressAdView(host, placement, "home");
        adView.setExpressAdViewListener(new AcbExpressAdView.AcbExpressAdViewListener() {
            @Override
            public void onAdShown(AcbExpressAdView view) {
                events.add("displayed");
            }

            @Override
            public void onAdClicked(AcbExpressAdView view) {
                events.add("clicked");
            }

            @Override
            public void onAdDislike(AcbExpressAdView view) {
            }
        });
        host.setContentView(adView);
        adView.switchAd();
        await(() -> !events.isEmpty());
        return adView;
    }

    /** Fills a host layout (title, image, action) on the host's screen with the placement's native ad; shows and clicks go to events. */
    static AcbNativeAdContainerView showNative(Activity host, String placement, final List<String> events) throws Exception {
        final List<AcbNativeAd> received = new ArrayList<>();
        final List<AcbError> errors = new ArrayList<>();
        AcbNativeAdManager.getInstance().createLoaderWithPlacement(placement).load(1, new AcbNativeAdLoader.AcbNativeAdLoadListener() {
            @Override
            public void onAdReceived(AcbNativeAdLoader loader, List<AcbNativeAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbNativeAdLoader loader, AcbError error) {
                errors.add(error);
            }
        });
        await(() -> !received.isEmpty() || !errors.isEmpty());
        assertTrue("no ad: " + errors, !received.isEmpty());
        received.get(0).setNativeClickListener(new AcbNativeAd.AcbNativeClickListener() {
            @Override
            public void onAdShow() {
                events.add("displayed");
            }

            @Override
            public void onAdClick(AcbAd ad) {
                events.add("clicked");
            }

            @Override
            public void onAdDislike(AcbAd ad) {
            }
        });
        LinearLayout content = new LinearLayout(host);
        TextView title = new TextView(host);
        AcbNativeAdPrimaryView image = new AcbNativeAdPrimaryView(host);
        Button action = new Button(host);
        content.addView(title);
        content.addView(image);
        content.addView(action);
        AcbNativeAdContainerView container = new AcbNativeAdContainerView(host);
        container.addContentView(content);
        container.setAdTitleView(title);
        container.setAdPrimaryView(image);
        container.setAdActionView(action);
        host.setContentView(container);
        container.fillNativeAd(received.get(0), "home");
        await(() -> !events.isEmpty());
        return container;
    }

    /** Shows the placement's splash ad in a container on the host's screen; display, click and dismissal go to events. */
    static ViewGroup showSplash(Activity host, String placement, final List<String> events) throws Exception {
        FrameLayout container = new FrameLayout(host);
        host.setContentView(container);
        AcbSplashAdManager.show(host, container, placement, "launch", new AcbSplashAdListener() {
            @Override
            public void onAdDisplayed(AcbSplashAd ad) {
                events.add("displayed");
            }

            @Override
            public void onAdDismissed(AcbSplashAd ad) {
                events.add("dismissed");
            }

            @Override
            public void onAdClick(AcbSplashAd ad) {
                events.add("clicked");
            }

            @Override
            public void onAdFailed(AcbError error) {
                events.add("failed " + error);
            }
        });
        await(() -> !events.isEmpty());
        return container;
    }

    /** The placement's interstitial ad, its display, click and close going to events. */
    static AcbInterstitialAd loadInterstitial(String placement, final List<String> events) throws Exception {
        final List<AcbInterstitialAd> received = new ArrayList<>();
        final List<AcbError> errors = new ArrayList<>();
        AcbInterstitialAdManager.getInstance().createLoaderWithPlacement(placement).load(1, new AcbInterstitialAdLoader.AcbInterstitialAdLoadListener() {
            @Override
            public void onAdReceived(AcbInterstitialAdLoader loader, List<AcbInterstitialAd> ads) {
                received.addAll(ads);
            }

            @Override
            public void onAdFinished(AcbInterstitialAdLoader loader, AcbError error) {
                errors.add(error);
            }
        });
        await(() -> !received.isEmpty() || !errors.isEmpty());
        assertTrue("no ad: " + errors, !received.isEmpty());
        received.get(0).setInterstitialAdListener(new AcbInterstitialAd.IAcbInterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
                events.add("displayed");
            }

            @Override
            public void onAdDisplayFailed(AcbError error) {
                events.add("failed");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdClicked() {
                events.add("clicked");
            }
        });
        return received.get(0);
    }

    private AdTestSupport() {
    }
}
