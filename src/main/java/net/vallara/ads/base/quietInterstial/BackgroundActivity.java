package net.vallara.ads.base.quietInterstial;

import android.app.Activity;
import android.os.Bundle;

import net.vallara.ads.base.AcbInterstitialAd;

/**
 * A bare activity that an interstitial shown quietly starts from when the host has no activity to
 * hand: it shows the ad registered by setInterstitialAd and goes away.
 */
public class BackgroundActivity extends Activity {
    private static AcbInterstitialAd interstitialAd;

    public static void setInterstitialAd(AcbInterstitialAd ad) {
        interstitialAd = ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AcbInterstitialAd ad = interstitialAd;
        interstitialAd = null;
        if (ad != null) {
            ad.doShowQuietly(this);
        }
        finish();
    }
}
