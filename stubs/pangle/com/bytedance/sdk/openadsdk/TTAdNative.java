// Stand-in for the Pangle ad SDK's loader (com.bytedance.sdk.openadsdk): answers each request on the main looper.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    /** The code onError gives when a request can't be served; the message says why. */
    static final int ERROR_REFUSED = 1;

    /** What every load listener has: the error a refused request gets. */
    interface ErrorListener {
        void onError(int code, String message);
    }

    public interface NativeExpressAdListener extends ErrorListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    public interface NativeAdListener extends ErrorListener {
        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface DrawFeedAdListener extends ErrorListener {
        void onDrawFeedAdLoad(List<TTDrawFeedAd> ads);
    }

    public interface FeedAdListener extends ErrorListener {
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface SplashAdListener extends ErrorListener {
        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        loadExpress(slot, listener);
    }

    private void loadExpress(final AdSlot slot, final NativeExpressAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                List<TTNativeExpressAd> ads = new ArrayList<>();
                for (int i = 0; i < count(slot); i++) {
                    ads.add(new TTNativeExpressAd(context, slot, title(slot, i)));
                }
                listener.onNativeExpressAdLoad(ads);
            }
        });
    }

    public void loadFullScreenVideoAd(final AdSlot slot, final FullScreenVideoAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(title(slot, 0)));
                // The cached callback follows the load at once here, while the real SDK calls it
                // only after the video has been downloaded.
                listener.onFullScreenVideoCached();
            }
        });
    }

    public void loadNativeAd(final AdSlot slot, final NativeAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                List<TTNativeAd> ads = new ArrayList<>();
                for (int i = 0; i < count(slot); i++) {
                    ads.add(new TTNativeAd(title(slot, i), 0));
                }
                listener.onNativeAdLoad(ads);
            }
        });
    }

    public void loadDrawFeedAd(final AdSlot slot, final DrawFeedAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                List<TTDrawFeedAd> ads = new ArrayList<>();
                for (int i = 0; i < count(slot); i++) {
                    ads.add(new TTDrawFeedAd(context, title(slot, i)));
                }
                listener.onDrawFeedAdLoad(ads);
            }
        });
    }

    public void loadFeedAd(final AdSlot slot, final FeedAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                List<TTFeedAd> ads = new ArrayList<>();
                for (int i = 0; i < count(slot); i++) {
                    ads.add(new TTFeedAd(context, title(slot, i)));
                }
                listener.onFeedAdLoad(ads);
            }
        });
    }

    public void loadRewardVideoAd(final AdSlot slot, final RewardVideoAdListener listener) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(title(slot, 0)));
                // As with full screen video, cached comes at once here, not after a real download
                // of the video.
                listener.onRewardVideoCached();
            }
        });
    }

    /** The stand-in answers at once, so the timeout is never reached. */
    public void loadSplashAd(final AdSlot slot, final SplashAdListener listener, int timeout) {
        answer(slot, listener, new Runnable() {
            @Override
            public void run() {
                listener.onSplashAdLoad(new TTSplashAd(context, title(slot, 0)));
            }
        });
    }

    /** On the main looper: the listener's error when the request can't be served, else load. */
    private static void answer(final AdSlot slot, final ErrorListener listener, final Runnable load) {
        post(new Runnable() {
            @Override
            public void run() {
                String refusal = refusal(slot);
                if (refusal != null) {
                    // Both kinds of refusal share the one code ERROR_REFUSED in this stub, while
                    // the real SDK reports its failures with codes of their own.
                    listener.onError(ERROR_REFUSED, refusal);
                    return;
                }
                load.run();
            }
        });
    }

    /** Why the request can't be served, or null when it can. */
    private static String refusal(AdSlot slot) {
        if (TTAdSdk.config == null || TextUtils.isEmpty(TTAdSdk.config.appId)) {
            return "SDK not initialized";
        }
        return TextUtils.isEmpty(slot.codeId) ? "no code id" : null;
    }

    /**
     * Each request here gets exactly max(1, adCount) ads, so adCount 0 or a negative count still
     * yields one and 3 yields three, while the real SDK may return fewer ads than asked.
     */
    private static int count(AdSlot slot) {
        return Math.max(1, slot.adCount);
    }

    private static String title(AdSlot slot, int index) {
        return "Ad " + (index + 1) + " for code id " + slot.codeId;
    }

    // Plumbing shared by the stand-in's ads.

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** A frame showing the ad's text, the plain view every stand-in ad carries. */
    static FrameLayout adView(Context context, String text) {
        FrameLayout frame = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setText(text);
        frame.addView(title);
        return frame;
    }

    /** A small text control at the frame's top right corner, e.g. a close or skip button. */
    static TextView cornerButton(FrameLayout frame, String text, View.OnClickListener onClick) {
        TextView button = new TextView(frame.getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        frame.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END));
        return button;
    }

    /** Runs report once, on the main looper, when the view is first on screen (attached to a window). */
    static void whenShown(final View view, final Runnable report) {
        if (view.isAttachedToWindow()) {
            post(report);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                view.removeOnAttachStateChangeListener(this);
                post(report);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Opens the view full screen over the activity; closed runs when the user closes it. */
    static Dialog showFullScreen(Activity activity, View view, final Runnable closed) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                closed.run();
            }
        });
        dialog.show();
        return dialog;
    }
}
