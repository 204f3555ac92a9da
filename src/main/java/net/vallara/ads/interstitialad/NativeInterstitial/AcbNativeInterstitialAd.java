/*
 * Wraps a native ad as an interstitial and shows it by starting a full-screen activity from the
 * application context. The normal and quiet show paths differ only in the activity class they
 * launch. Before launching, both hand this ad to the activity through the static
 * AcbNativeInterstitialActivity.setAd. The package-private notify methods report close and click
 * to the base-class callbacks. Custom title and subtitle are stored here for NativeAdViewFactory
 * to place in its layouts. release frees the wrapped native ad before the base release.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

public class AcbNativeInterstitialAd extends AcbInterstitialAd {

	private static final String TAG = "AcbNativeInterstitialAd";

	private AcbNativeAd nativeAd;

	private String customTitle;
	private String customSubtitle;

	public AcbNativeInterstitialAd(AcbVendorConfig acbVendorConfig, AcbNativeAd nativeAd) {
		super(acbVendorConfig);
		this.nativeAd = nativeAd;
	}

	public AcbNativeAd getNativeAd(){
		return nativeAd;
	}

	@Override
	public void onShow(Activity controller) {
		showWithActivity(AcbNativeInterstitialActivity.class);
	}

    @Override
    public void doShowQuietly(Activity controller) {
	    showWithActivity(AcbNativeInterstitalQuietActivity.class);
    }

    /**
     * If the intent cannot be built or started, the failure goes to onAdDisplayFailed instead of
     * propagating to the caller.
     */
    private void showWithActivity(Class activity) {
        try {
            final Intent intent = new Intent(AcbApplicationHelper.getContext(), activity);
            // The application context starts the activity, so NEW_TASK is needed. The ad is
            // registered before the launch, and a launch failure is a failed display.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            AcbNativeInterstitialActivity.setAd(this);
            AcbApplicationHelper.getContext().startActivity(intent);
        } catch (Throwable throwable) {
            onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "start activity failed: " + throwable));
        }
    }

    /**
     * Package-private, so only code in this package can report a close or a click.
     */
    void notifyAdClosed() {
        AcbLog.i(TAG, "user closed the Ad");
        onAdClosed();
    }

    void notifyAdClicked(){
    	onAdClicked();
    }

	public String getCustomTitle() {
		return customTitle;
	}

	@Override
	public void setCustomTitle(String title) {
		this.customTitle = title;
	}

	public String getCustomSubtitle() {
		return customSubtitle;
	}

	@Override
	public void setCustomSubtitle(String subtitle) {
		this.customSubtitle = subtitle;
	}

	@Override
	public void release() {
		// A null native ad is skipped, but the base release always runs.
		if(nativeAd != null){
			nativeAd.release();
		}
		super.release();
	}
}
