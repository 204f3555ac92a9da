package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.interstitialad.ExpressInterstitial.UI.ExpressAdViewFactory;

/**
 * Full-screen page of an express interstitial, in the layout that the vendor config's ui style
 * names. Reports display when shown, clicks on the express ad, and close when the page goes away;
 * a dislike closes it.
 */
public class AcbExpressInterstitialActivity extends Activity {
    private static AcbExpressInterstitialAd pendingAd;

    private AcbExpressInterstitialAd ad;

    static void setAd(AcbExpressInterstitialAd ad) {
        pendingAd = ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = pendingAd;
        pendingAd = null;
        if (ad == null) {
            finish();
            return;
        }
        ad.getExpressAd().setOnClickListener(new AcbExpressAd.AcbExpressAdOnClickListener() {
            @Override
            public void onExpressAdClicked(AcbExpressAd expressAd) {
                ad.notifyAdClicked();
            }

            @Override
            public void onExpressAdDislike(AcbExpressAd expressAd) {
                finish();
            }
        });
        ViewGroup parent = (ViewGroup) findViewById(android.R.id.content);
        setContentView(ExpressAdViewFactory.createExpressAdView(this, parent,
                ExpressAdViewFactory.ViewType.get(ad.getVendorConfig().getUiStyle()), ad));
        ad.onAdDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ad != null) {
            ad.notifyAdClosed();
        }
    }
}
