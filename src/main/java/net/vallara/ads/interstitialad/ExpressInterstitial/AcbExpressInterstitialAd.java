/*
 * Wraps an express ad as an interstitial and shows it by starting a full-screen activity from the
 * application context. onShow and doShowQuietly differ only in which activity class they launch.
 * Before launching, both pass this ad to the activity through a static setter. The notify methods
 * send close and click to the base-class callbacks and send dislike to the wrapped ad. Custom
 * title and subtitle are only stored here for the view to read.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.content.Intent;

import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbLog;

public class AcbExpressInterstitialAd extends AcbInterstitialAd {

	private static final String TAG = "AcbExpressInterstitialAd";

	private AcbExpressAd expressAd;

	private String customTitle;
	private String customSubtitle;

	public AcbExpressInterstitialAd(AcbVendorConfig acbVendorConfig, AcbExpressAd expressAd) {
		super(acbVendorConfig);
		this.expressAd = expressAd;
	}

	public AcbExpressAd getExpressAd(){
		return expressAd;
	}

	@Override
	public void onShow(Activity controller) {
		showWithActivity(AcbExpressInterstitialActivity.class);
	}

    @Override
    public void doShowQuietly(Activity controller) {
	    showWithActivity(AcbExpressInterstitalQuietActivity.class);
    }

	/**
	 * Shared by the normal and the quiet path; only the launched class changes between them.
	 */
	public void showWithActivity(Class activity) {
		try {
			final Intent intent = new Intent(AcbApplicationHelper.getContext(), activity);
			// The application context starts the activity, not an activity, so NEW_TASK is needed.
			// A launch failure is reported as a failed display.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			// The ad is handed over before startActivity, so it is already in place when the
			// activity is created. The same static setter on AcbExpressInterstitialActivity is
			// used for both activity classes.
			AcbExpressInterstitialActivity.setAd(this);
			AcbApplicationHelper.getContext().startActivity(intent);
		} catch (Throwable throwable) {
			onAdDisplayFailed(AcbAdError.createCustomMsgError(AcbAdError.UNEXPECTED_EXCEPTION, "start activity failed: " + throwable));
		}
	}

	public void notifyAdClosed() {
		AcbLog.i(TAG, "user closed the Ad");
		onAdClosed();
	}

	public void notifyAdDislike(){
    	expressAd.onAdDislike();
	}

	public void notifyAdClicked(){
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
		// A null wrapped ad is skipped, but the base release always runs afterwards.
		if(expressAd != null){
			expressAd.release();
		}
		super.release();
	}
}
