// Stand-in for GDT's NativeExpressAD (no ad service here): loadAD(n) answers, on the main thread,
// with n plain NativeExpressADViews, or with onNoAD when asked for none.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    public interface NativeExpressADListener {
        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);

        void onNoAD(AdError adError);
    }

    final Context context;
    final ADSize adSize;
    final NativeExpressADListener listener;

    /**
     * The app and placement ids are ignored, and no real request is made.
     */
    public NativeExpressAD(Context context, ADSize adSize, String appId, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.adSize = adSize;
        this.listener = listener;
    }

    public void loadAD(final int count) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (count <= 0) {
                    listener.onNoAD(new AdError(5004, "no ad"));
                    return;
                }
                List<NativeExpressADView> views = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    views.add(new NativeExpressADView(context, adSize));
                }
                // Only onADLoaded or onNoAD ever fire here. The real SDK also reports rendering,
                // exposure and clicks.
                listener.onADLoaded(views);
            }
        });
    }
}
