/*
 * Test native ad that fills the icon and media slots with bundled images, returns fixed texts, and
 * wires its own clicks. onRegister records which child views may be clickable and creates one
 * shared listener that calls onAdClick. getAdContainerView attaches that listener to each
 * qualifying title, body, action, icon image and primary image view, and remembers each one in
 * listenedViews, which unregister later empties. If getAdContainerView runs before onRegister, the
 * listener it sets is null and there is no filter.
 */
package net.vallara.ads.fake;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

public class AcbFakeNativeAd extends AcbNativeAd {

    /**
     * Shared by getTitle and getPackageName, so both show the same test label.
     */
    public static final String AD_TEXT = "GoldenEye Test Ad";
    private View.OnClickListener listener;
    /**
     * Stays null until onRegister runs. While it is null there is no filter, so every slot view
     * that exists gets the listener.
     */
    private Set<View> clickableViews;
    /**
     * Holds every view that received the listener, so unregister can clear exactly those views. As
     * a set, it does not record a view twice when getAdContainerView is called again.
     */
    private final Set<View> listenedViews = new HashSet<>();

    public AcbFakeNativeAd(AcbVendorConfig vendorConfig) {
        super(vendorConfig);
    }

    @Override
    protected void handleAdIconDisplay(Context context, AcbNativeAdIconView iconView) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.goldeneye_test_ad_icon);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        iconView.fillCustomView(imageView);
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView primaryView) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.goldeneye_test_ad_image);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        primaryView.fillCustomView(imageView);
    }

    @Override
    protected void onRegister(View view, List<View> clickableChildren) {
        // Copied into a set so the contains checks in getAdContainerView are hash lookups. An
        // empty list lets no view through, unlike a null filter.
        this.clickableViews = new HashSet<>(clickableChildren);
        this.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAdClick();
            }
        };
    }

    @Override
    public void unregister() {
        // Listeners already set on views are removed, and a later
        // getAdContainerView passes null, which clears the listener on each view it touches.
        for (View v : listenedViews) {
            v.setOnClickListener(null);
        }
        listenedViews.clear();
        this.listener = null;
    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView containerView) {
        return false;
    }

    @Override
    public View getAdContainerView(AcbNativeAdContainerView adContainerView, Context context, View containerParent) {
        // Every slot is tested the same way: it must exist, and either there is no filter or the
        // filter holds that exact view object. For example, if clickableChildren holds only the
        // action view, the title and body get no listener.
        if (adContainerView.getAdTitleView() != null && (clickableViews == null || clickableViews.contains(adContainerView.getAdTitleView()))) {
            adContainerView.getAdTitleView().setClickable(true);
            adContainerView.getAdTitleView().setOnClickListener(listener);
            listenedViews.add(adContainerView.getAdTitleView());
        }

        if (adContainerView.getAdBodyView() != null && (clickableViews == null || clickableViews.contains(adContainerView.getAdBodyView()))) {
            adContainerView.getAdBodyView().setClickable(true);
            adContainerView.getAdBodyView().setOnClickListener(listener);
            listenedViews.add(adContainerView.getAdBodyView());
        }

        if (adContainerView.getAdActionView() != null && (clickableViews == null || clickableViews.contains(adContainerView.getAdActionView()))) {
            adContainerView.getAdActionView().setClickable(true);
            adContainerView.getAdActionView().setOnClickListener(listener);
            listenedViews.add(adContainerView.getAdActionView());
        }

        AcbNativeAdIconView iconView = adContainerView.getAdIconView();
        // For the icon and primary slots, the filter is checked against the wrapper view but the
        // listener goes on the inner ImageView, so the wrapper is what must appear in
        // clickableChildren.
        if (iconView != null && (clickableViews == null || clickableViews.contains(iconView)) && iconView.getImageView() != null) {
            iconView.getImageView().setClickable(true);
            iconView.getImageView().setOnClickListener(listener);
            listenedViews.add(iconView.getImageView());
        }

        AcbNativeAdPrimaryView primaryView = adContainerView.getAdPrimaryView();
        if (primaryView != null && (clickableViews == null || clickableViews.contains(primaryView))) {
            ImageView imageView = primaryView.getNormalImageView();
            if (imageView != null) {
                imageView.setClickable(true);
                imageView.setOnClickListener(listener);
                listenedViews.add(imageView);
            }
        }

        // The base class builds and returns the container; this override only adds the click
        // wiring first.
        return super.getAdContainerView(adContainerView, context, containerParent);
    }

    @Override
    public String getBody() {
        return "This is a test ad.";
    }

    @Override
    public String getCallToAction() {
        return "Click";
    }

    @Override
    public String getIconUrl() {
        // Both URLs are empty because the images come from bundled resources in
        // handleAdIconDisplay and handleAdMediaDisplay.
        return "";
    }

    @Override
    public String getImageUrl() {
        return "";
    }

    @Override
    public String getPackageName() {
        return AD_TEXT;
    }

    @Override
    public String getSubtitle() {
        return "This is a test ad.";
    }

    @Override
    public String getTitle() {
        return AD_TEXT;
    }
}
