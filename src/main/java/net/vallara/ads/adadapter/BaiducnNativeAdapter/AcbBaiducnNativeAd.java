/*
 * Adapts one Baidu feed NativeResponse to the framework's AcbNativeAd. The text, image, icon and
 * package getters read straight from the response, and the call to action is picked from two local
 * labels. onRegister wires the clickable views to both the SDK and the framework, turning SDK
 * exposure into onAdShow and view clicks into onAdClick. fillContent adds the Baidu logo to the
 * ad-choice slot.
 */
package net.vallara.ads.adadapter.BaiducnNativeAdapter;

import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobad.feeds.NativeResponse;

import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.common.utils.AcbLog;

public class AcbBaiducnNativeAd extends AcbNativeAd {
    private NativeResponse nativeResponse;

    public AcbBaiducnNativeAd(AcbVendorConfig vendorConfig, NativeResponse nativeResponse) {
        super(vendorConfig);
        this.nativeResponse=nativeResponse;
    }
    @Override
    public String getBody() {
        return nativeResponse.getDesc();
    }

    @Override
    public String getTitle() {
        return nativeResponse.getTitle();
    }

    @Override
    public String getSubtitle() {
        // No subtitle is mapped, so callers always get null.
        return null;
    }

    @Override
    public String getImageUrl() {
        return nativeResponse.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        return nativeResponse.getIconUrl();
    }

    @Override
    public String getCallToAction() {
        // Ads where isDownloadApp is true get the download label; all others get the view label.
        return nativeResponse.isDownloadApp() ? DOWNLOAD_APP_AD_CALL_TO_ACTION
                : OTHER_AD_CALL_TO_ACTION;
    }

    @Override
    public String getPackageName() {
        return nativeResponse.getAppPackage();
    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView acbNativeAdContainerView) {
        return false;
    }

    @Override
    protected void onRegister(View adView, List<View> clickableViews) {
        // 为View注册点击事件
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View clickedView) {
                nativeResponse.handleClick(clickedView);
                onNativeAdClick();
            }
        };
        for (View view : clickableViews) {
            view.setOnClickListener(listener);
            // Each view is also registered with the SDK, and only the exposure callback is
            // forwarded, as the show event. The other SDK callbacks stay empty because clicks
            // arrive through the listener above.
            nativeResponse.registerViewForInteraction(view,
                    new NativeResponse.AdInteractionListener() {
						
						@Override
						public void onAdUnionClick() {
						}
						
						@Override
						public void onAdClick() {
						}
						
						@Override
						public void onADStatusChanged() {
						}
						
						@Override
						public void onADExposed() {
							onNativeAdShow();					
						}
					});
        }
    }

    @Override
    public void unregister() {

    }

    protected void onNativeAdClick() {
        AcbLog.d("testOnShow:", "onAdClick");
        onAdClick();
    }

    protected void onNativeAdShow() {
        AcbLog.d("testOnShow:", "onShow");
        onAdShow();
    }

    @Override
    protected void fillContent(AcbNativeAdContainerView acbNativeAdContainerView) {
        super.fillContent(acbNativeAdContainerView);
        ViewGroup adChoiceViewGroup = acbNativeAdContainerView.getAdChoiceView();
        if (adChoiceViewGroup != null) {
            // Clearing the slot first keeps a repeated fill from stacking several logo icons.
            adChoiceViewGroup.removeAllViews();
            adChoiceViewGroup.setVisibility(View.VISIBLE);
            AcbNativeAdIconView acbNativeAdIconView = new AcbNativeAdIconView(acbNativeAdContainerView.getContext());
            acbNativeAdIconView.fillIconImageView(acbNativeAdContainerView.getContext(),nativeResponse.getBaiduLogoUrl());
            adChoiceViewGroup.addView(acbNativeAdIconView);
        }
    }
    
    /**
     * Chinese labels meaning download and view.
     */
    private static final String DOWNLOAD_APP_AD_CALL_TO_ACTION = "下载";
    private static final String OTHER_AD_CALL_TO_ACTION = "查看";
}
