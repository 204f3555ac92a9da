/*
 * Presents an Adcaffe native ad through the framework's native-ad interface. The text getters read
 * straight from the wrapped AdCaffeNativeAd. The display hooks fill the icon and primary views and
 * keep the resulting image, web and progress views, and onRegister passes those views and the
 * clickable views to the SDK. The stored views stay null until their display hook has run.
 */
package net.vallara.ads.adadapter.AdcaffepandaNativeAdapter;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.native_ad.AdCaffeNativeAd;
import com.ad.adcaffe.adview.native_ad.NativeAdManager;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

public class AcbAdcaffepandaNativeAd extends AcbNativeAd {
    private static final String TAG = "AcbAdcaffepandaNativeAd";

    private AdCaffeNativeAd adCaffeNativeAd;

    /**
     * Only click and show are forwarded. The load callbacks are empty because the adapter builds
     * this object inside its own onAdLoaded.
     */
    private NativeAdManager.NativeAdListener nativeAdListener = new NativeAdManager.NativeAdListener() {

        @Override
        public void onAdLoaded(AdCaffeNativeAd adCaffeNativeAd) {

        }

        @Override
        public void onAdClick() {
            // The outer class is named because the listener declares its own onAdClick, and an
            // unqualified call would recurse into it.
            AcbAdcaffepandaNativeAd.this.onAdClick();
        }

        @Override
        public void onShow() {
            onAdShow();
        }

        @Override
        public void onNoAdAvailable() {

        }

        @Override
        public void onFail(Exception e) {

        }

    };

    public AcbAdcaffepandaNativeAd(AcbVendorConfig vendorConfig, AdCaffeNativeAd adCaffeNativeAd) {
        super(vendorConfig);

        this.adCaffeNativeAd = adCaffeNativeAd;
        this.adCaffeNativeAd.setListener(nativeAdListener);
    }

    @Override
    public String getPackageName() {
        // Always null, while getSubtitle returns an empty string, so callers must handle both.
        return null;
    }

    @Override
    public String getTitle() {
        return adCaffeNativeAd.getAdTitle();
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getBody() {
        return adCaffeNativeAd.getDesc();
    }

    @Override
    public String getCallToAction() {
        return adCaffeNativeAd.getCall_to_action();
    }

    @Override
    public String getImageUrl() {
        return adCaffeNativeAd.getImageUrl();
    }

    @Override
    public String getIconUrl() {
        return adCaffeNativeAd.getIconUrl();
    }


    private ImageView imageView;
    private ImageView iconView;
    private WebView mWebView;
    private ImageView mProgressBar;

    @Override
    protected void handleAdIconDisplay(Context context, AcbNativeAdIconView iconView) {
        iconView.fillIconImageView(context, getIconUrl());
        // The filled ImageView is kept for onRegister.
        this.iconView = iconView.getImageView();
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView nativeAdPrimaryView) {
        // If the SDK ad's isadm equals 1, its getAdm markup goes into a web view that has a
        // progress view. Otherwise the image URL fills a normal image view, and a null Ad also
        // takes this branch. Only the chosen branch's fields are assigned.
        Ad adM = adCaffeNativeAd.getAd();
        if (adM != null && 1 == adM.isadm) {
            nativeAdPrimaryView.fillWebView(context, adM.getAdm());
            mWebView = nativeAdPrimaryView.getWebView();
            mProgressBar = nativeAdPrimaryView.getProgressBar();
        } else {
            nativeAdPrimaryView.fillNormalImageView(context, getImageUrl());
            imageView = nativeAdPrimaryView.getNormalImageView();
        }
    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView acbNativeAdContainerView) {
        return false;
    }

    @Override
    protected void onRegister(View containerView, List<View> clickableViews) {
        // clickableViews must be an ArrayList: the cast throws ClassCastException for any other
        // List type.
        adCaffeNativeAd.registerViewForInteraction(containerView, imageView, iconView, mWebView, mProgressBar, (ArrayList<View>) clickableViews);
    }

    @Override
    public void unregister() {

    }

    @Override
    public boolean needComplyPolicy() {
        return true;
    }

}
