/*
 * Builds the view tree for a native interstitial in one of two ways: from a built-in ViewType,
 * whose outer and content layouts are fixed pairs, or from a caller-supplied AcbInterstitialLayout
 * with an AcbContentLayout. Both paths inflate the content layout and pass it to
 * createNativeAdContainerView. That method finds the ad's parts by ID, registers them on an
 * AcbNativeAdContainerView and fills it with the native ad. The container is then added to the
 * outer layout. Only the built-in path also styles the close button and dislike view and sets
 * per-effect layout percentages. The static test fields only take effect while AcbLog reports
 * debugging.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.app.Activity;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbContentLayout;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.interstitialad.NativeInterstitial.AcbNativeInterstitialAd;

public class NativeAdViewFactory {
    public enum ViewType {
        EFFECT_4(R.layout.acb_native_interstitial_effect_4, R.layout.acb_native_interstitial_effect_4_content),
        EFFECT_5(R.layout.acb_native_interstitial_effect_5, R.layout.acb_native_interstitial_effect_5_content),
        EFFECT_6(R.layout.acb_native_interstitial_effect_6, R.layout.acb_native_interstitial_effect_6_content),
        EFFECT_7(R.layout.acb_native_interstitial_effect_7, R.layout.acb_native_interstitial_effect_7_content),
        EFFECT_388_690_C(R.layout.acb_native_interstitial_effect_388_690_c, R.layout.acb_native_interstitial_effect_388_690_c_content),
        EFFECT_LAND(R.layout.acb_native_interstitial_effect_land, R.layout.acb_native_interstitial_effect_land_content),
        ;

        public int getResID() {
            return resID;
        }

        public int getContentResID() {
            return contentResID;
        }

        private int resID;
        private int contentResID;

        private static final HashMap<String, ViewType> stringMap = new HashMap<String, ViewType>();

        static {
            for (ViewType type : ViewType.values()) {
                stringMap.put(type.toString().toLowerCase(Locale.ENGLISH), type);
            }
        }

        ViewType(int resID, int contentResID) {
            this.resID = resID;
            this.contentResID = contentResID;
        }

        /**
         * Looks up the lower-cased name: "Effect_Land" gives EFFECT_LAND, and any unknown name
         * gives EFFECT_4. A null name throws NullPointerException.
         */
        public static ViewType get(final String s) {
            final ViewType value = stringMap.get(s.toLowerCase(Locale.ENGLISH));
            if (value == null) {
                return EFFECT_4; //default value is 4
            }
            return value;
        }
    }


    /**
     * imgResId 0 (TYPE_0) means no image; createNativeAdView then makes the close button invisible
     * instead of setting an image.
     */
    public enum CloseButtonType {
        TYPE_0(0),
        TYPE_1(R.mipmap.acb_native_interstitial_closebutton_translucent),
        TYPE_2(R.mipmap.acb_native_interstitial_closebutton),
        TYPE_3(R.mipmap.acb_native_interstitial_closebutton_gray),
        ;

        private int imgResId;
        private static final HashMap<String, CloseButtonType> stringMap = new HashMap<String, CloseButtonType>();

        static {
            for (CloseButtonType type : CloseButtonType.values()) {
                stringMap.put(type.toString().toLowerCase(Locale.ENGLISH), type);
            }
        }

        CloseButtonType(int imgResId) {
            this.imgResId = imgResId;
        }

        /**
         * An unknown name falls back by network: "FacebookNative" in any case gives TYPE_1, and
         * anything else gives TYPE_0. For example, get("type_9", "facebooknative") returns TYPE_1.
         * A null adNetwork throws only when the name is unknown.
         */
        public static CloseButtonType get(final String s, String adNetwork) {
            CloseButtonType value = stringMap.get(s.toLowerCase(Locale.ENGLISH));
            if (value == null) {
                if (adNetwork.equalsIgnoreCase("FacebookNative")) {
                    return TYPE_1;
                } else {
                    return TYPE_0;
                }
            }
            return value;
        }
    }


    //create AdView
    public static View createNativeAdView(final Activity activity, final ViewGroup parentView, ViewType viewType, CloseButtonType closeBtnType, final AcbNativeInterstitialAd ad) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        // Not attached; parentView only supplies layout params, and the caller adds the returned
        // root.
        ViewGroup rootView = (ViewGroup)layoutInflater.inflate(viewType.getResID(), parentView, false);

        // Inflated against rootView only to get matching layout params; the container view adopts
        // it below.
        ViewGroup contentView = (ViewGroup) layoutInflater.inflate(viewType.getContentResID(), rootView, false);

        /* ------ resolve AdContainerView ------ */
        AcbContentLayout acbContentLayout = new AcbContentLayout(viewType.getResID());
        // Every ViewType uses these same fixed IDs, so each effect's content layout must use them
        // for the parts it has. Parts that are missing or of the wrong type are skipped in
        // createNativeAdContainerView.
        acbContentLayout.setTitleId(R.id.title)
                .setDescriptionId(R.id.subtitle)
                .setActionId(R.id.action)
                .setChoiceId(R.id.choice)
                .setIconId(R.id.icon)
                .setPrimaryId(R.id.primary_view)
                .setDislikeId(R.id.ad_dislike);

        AcbNativeAdContainerView acbContainerView = createNativeAdContainerView(activity, contentView, acbContentLayout, ad);

        // Added without explicit params, so the container gets rootView's default params. The
        // EFFECT_4 to EFFECT_7 cases below cast these to PercentRelativeLayout.LayoutParams, so
        // those effects need a PercentRelativeLayout as their root.
        rootView.addView(acbContainerView);
        /* ------ resolve closeView ------ */
        ImageView closeView;
        ImageView dislikeView;
        // Searched after the container is added, so the search covers the ad content as well as
        // the outer layout.
        dislikeView = (ImageView) rootView.findViewById(R.id.ad_dislike);

        // For the 388_690 layouts the close button lives inside the ad content; for other layouts
        // it is looked up in the whole root. In both cases it must be an AppCompatImageView, or
        // the cast throws.
        if (viewType.name().equals("EFFECT_388_690_B") || viewType.name().equals("EFFECT_388_690_C")) {
            closeView = (AppCompatImageView) acbContainerView.findViewById(R.id.close_btn);
        } else {
            closeView = (AppCompatImageView) rootView.findViewById(R.id.close_btn);
        }

        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            // Debug only, and only reached when a close button was found; a container without a
            // title view would throw here.
            if (AcbLog.isDebugging()) {
                if (!TextUtils.isEmpty(testAdTitle)) {
                    TextView title = acbContainerView.findViewById(R.id.title);
                    title.setText(testAdTitle);
                }
            }
            // Moves the button to the end of rootView's drawing order so it draws above the ad.
            // This has no effect when the button is not a direct child of rootView, as in the
            // 388_690 layouts.
            rootView.bringChildToFront(closeView);
        }

        // TYPE_0 makes the button INVISIBLE rather than GONE, so it keeps its space but cannot be
        // seen or tapped. Any other type sets its image instead.
        if (closeView != null && closeBtnType.imgResId == 0) {
            closeView.setVisibility(View.INVISIBLE);
        } else if (closeView != null) {
            closeView.setImageResource(closeBtnType.imgResId);
        }

        //支持今日头条定制化Dislike
        if (dislikeView != null) {
            // Shown for vendors whose name starts with TOUTIAO; for every other vendor it is GONE
            // and takes no space.
            if (ad.getVendor().name().startsWith("TOUTIAOMD") || ad.getVendor().name().startsWith("TOUTIAO")) {
                dislikeView.setVisibility(View.VISIBLE);
            } else {
                dislikeView.setVisibility(View.GONE);
            }
        }

        /* ------ resolve custom Effect ------ */
        switch (viewType) {
            // Each percent case sets topMarginPercent plus heightPercent to 1.0, so the container
            // runs from that margin down to the bottom. For EFFECT_4, 0.2 + 0.8 means it starts
            // 20% down. EFFECT_388_690_C has no case and keeps its layout's values.
            case EFFECT_4: {
                // The EFFECT_4 layout must contain both custom_title and custom_subtitle, or
                // setText throws.
                TextView customTitle = rootView.findViewById(R.id.custom_title);
                TextView customSubTitle = rootView.findViewById(R.id.custom_subtitle);
                customTitle.setText(ad.getCustomTitle());
                customSubTitle.setText(ad.getCustomSubtitle());

                PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) acbContainerView.getLayoutParams();
                layoutParams.getPercentLayoutInfo().topMarginPercent = 0.2f;
                layoutParams.getPercentLayoutInfo().heightPercent = 0.8f;
                // The percent info is changed in place; setLayoutParams is what makes the view lay
                // out again with it.
                acbContainerView.setLayoutParams(layoutParams);
                break;
            }
            case EFFECT_5: {
                TextView customTitle = rootView.findViewById(R.id.custom_title);
                customTitle.setText(ad.getCustomTitle());

                PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) acbContainerView.getLayoutParams();
                layoutParams.getPercentLayoutInfo().topMarginPercent = 0.211f;
                layoutParams.getPercentLayoutInfo().heightPercent = 0.789f;
                acbContainerView.setLayoutParams(layoutParams);
                break;
            }
            case EFFECT_6: {

                TextView customTitle = rootView.findViewById(R.id.custom_title);
                customTitle.setText(ad.getCustomTitle());

                PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) acbContainerView.getLayoutParams();
                layoutParams.getPercentLayoutInfo().topMarginPercent = 0.28f;
                layoutParams.getPercentLayoutInfo().heightPercent = 0.72f;
                acbContainerView.setLayoutParams(layoutParams);
                break;
            }
            case EFFECT_7: {
                PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) acbContainerView.getLayoutParams();
                layoutParams.getPercentLayoutInfo().topMarginPercent = 0.11f;
                layoutParams.getPercentLayoutInfo().heightPercent = 0.89f;
                acbContainerView.setLayoutParams(layoutParams);
                break;
            }
            // EFFECT_LAND replaces the params with plain RelativeLayout ones that fill the parent,
            // with no percent margins.
            case EFFECT_LAND:{
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                acbContainerView.setLayoutParams(layoutParams);

                // nextInt(1000) gives 0 to 999, so the count lies between 4000 and 4999, for
                // example "4321 Reviews". A new number is drawn on each build.
                int reviews =  new Random().nextInt(1000) + 4000;
                View v =  rootView.findViewById(R.id.reviews);
                if(v != null && v instanceof TextView){
                    ((TextView)v).setText(reviews + " Reviews");
                }

                View customIcon = acbContainerView.findViewById(acbContentLayout.getIconId());

                // In debug mode, testNoIcon hides the icon and leaves the case before the icon URL
                // check.
                if (AcbLog.isDebugging()) {
                    if (testNoIcon) {
                        customIcon.setVisibility(View.GONE);
                        break;
                    }
                }

                // A null or empty icon URL hides the icon view, when one exists, so no blank icon
                // is shown.
                if (TextUtils.isEmpty(ad.getNativeAd().getIconUrl())) {
                    if (customIcon != null) {
                        customIcon.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
        return rootView;
    }

    /**
     * The caller picks all layouts and IDs here; no close-button image, dislike visibility or
     * percent changes are applied.
     */
    public static View createNativeAdView(final Activity activity, final ViewGroup parentView, AcbInterstitialLayout acbInterstitial, AcbContentLayout acbContentLayout, final AcbNativeInterstitialAd ad) {
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        ViewGroup rootView = (ViewGroup) layoutInflater.inflate(acbInterstitial.getLayoutId(), parentView, false);

        // The container ID must exist in the layout, or addView below throws NullPointerException.
        ViewGroup subRootView = rootView.findViewById(acbInterstitial.getContainerId());

        ViewGroup contentView = (ViewGroup) layoutInflater.inflate(acbContentLayout.getLayoutId(), subRootView, false);


        /* ------ resolve AcbContainer ------ */
        AcbNativeAdContainerView acbContainerView = createNativeAdContainerView(activity, contentView, acbContentLayout, ad);

        subRootView.addView(acbContainerView);

        /* ------ resolve closeView ------ */
        View closeView = rootView.findViewById(acbInterstitial.getInterstitialCloseId());
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            rootView.bringChildToFront(closeView);
        }

        /* ------ set customTitle & customSubtitle ------ */
        View titleView = rootView.findViewById(acbInterstitial.getInterstitialTitleId());
        if (titleView != null && titleView instanceof TextView) {
            ((TextView) titleView).setText(ad.getCustomTitle());
        }
        View subtitleView = rootView.findViewById(acbInterstitial.getInterstitialSubtitleId());
        if (subtitleView != null && subtitleView instanceof TextView) {
            ((TextView) subtitleView).setText(ad.getCustomSubtitle());
        }

        return rootView;
    }


    /**
     * Registers each part of the content layout by role on a new container view, then fills them
     * with the native ad. A part that is missing or of the wrong type is not registered.
     */
    public static AcbNativeAdContainerView createNativeAdContainerView(Activity activity, View contentView, AcbContentLayout acbContentLayout, final AcbNativeInterstitialAd ad) {
        AcbNativeAdContainerView acbContainerView = new AcbNativeAdContainerView(activity);
        // The content is added first, and every lookup below searches only inside contentView.
        acbContainerView.addContentView(contentView);


        // required ad component
        View titleView = contentView.findViewById(acbContentLayout.getTitleId());
        if (titleView != null && titleView instanceof TextView) {
            acbContainerView.setAdTitleView((TextView) titleView);
        }
        View bodyView = contentView.findViewById(acbContentLayout.getDescriptionId());
        if (bodyView != null && bodyView instanceof TextView) {
            acbContainerView.setAdSubTitleView((TextView) bodyView);
        }

        AcbNativeAd nativeAd = ad.getNativeAd();
        // When the subtitle is null, empty or only whitespace, the description view is registered
        // as the body instead and the subtitle slot is cleared. For example, "  " trims to "" and
        // takes this branch. A null subtitle stops at isEmpty, so trim is never called on null.
        if (TextUtils.isEmpty(nativeAd.getSubtitle()) || TextUtils.isEmpty(nativeAd.getSubtitle().trim())) {
            acbContainerView.setAdBodyView(bodyView instanceof TextView ? (TextView) bodyView : null);
            acbContainerView.setAdSubTitleView(null);
        }

        View actionView = contentView.findViewById(acbContentLayout.getActionId());
        if (actionView != null) {
            acbContainerView.setAdActionView(actionView);
        }

        View choiceView = contentView.findViewById(acbContentLayout.getChoiceId());
        // The choice slot is registered only when the view is a ViewGroup, so it can hold child
        // views.
        if (choiceView != null && choiceView instanceof ViewGroup) {
            acbContainerView.setAdChoiceView((ViewGroup) choiceView);
        }

        View iconView = contentView.findViewById(acbContentLayout.getIconId());
        if (iconView != null && iconView instanceof AcbNativeAdIconView) {
            acbContainerView.setAdIconView((AcbNativeAdIconView) iconView);
        }

        View primaryView = contentView.findViewById(acbContentLayout.getPrimaryId());
        if (primaryView != null && primaryView instanceof AcbNativeAdPrimaryView) {
            acbContainerView.setAdPrimaryView((AcbNativeAdPrimaryView) primaryView);
        }

        //支持今日头条定制化Dislike
        View dislikeView = contentView.findViewById(acbContentLayout.getDislikeId());
        // The dislike view is registered only for vendors whose name starts with TOUTIAO; for
        // other vendors it stays unregistered.
        if (dislikeView != null && dislikeView instanceof ImageView) {
            if (ad.getVendor().name().startsWith("TOUTIAOMD") || ad.getVendor().name().startsWith("TOUTIAO")) {
                acbContainerView.setAdDislikeView((ImageView) dislikeView);
            }
        }

        // A vendor config named facebooknative gets FIT_CENTER, which shows the whole image and
        // may leave bars. Every other vendor gets CENTER_CROP, which fills the view and crops the
        // edges.
        if (primaryView != null && primaryView instanceof AcbNativeAdPrimaryView) {
            if (nativeAd.getVendorConfig().name().equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) primaryView).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                ((AcbNativeAdPrimaryView) primaryView).setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }

        // Flashing runs only when the ad's vendor config enables it and the action view is one of
        // the two flash button types.
        if (ad.getVendorConfig().isFlashEnable()) {
            if (actionView instanceof FlashButton) {
                final FlashButton flashbtn = (FlashButton) actionView;
                // Starts after layout, once the button has a size. The listener stays registered,
                // so startFlash runs again on each later global layout of this tree.
                acbContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        flashbtn.startFlash(ad.getVendorConfig().getFlashCount(), ad.getVendorConfig().getFlashInterval());
                    }
                });
            } else if (actionView instanceof FlashButtonForEffect7) {
                final FlashButtonForEffect7 flashBtnForEffec7 = (FlashButtonForEffect7) actionView;
                acbContainerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        flashBtnForEffec7.startFlash();
                    }
                });
            }
        }

        // Filling comes last, after every view has been registered on the container.
        acbContainerView.hideAdCorner();
        acbContainerView.fillNativeAd(nativeAd, ad.getAdChance());

        return acbContainerView;
    }


    //for debug
    public static String testAdTitle = null;
    public static String testAdBody = null;

    private static boolean testNoIcon = false;
}
