/*
 * Wraps one Kuaishou native ad in the framework's native-ad type. The text getters read the SDK ad
 * and fall back to an empty string or a default label once the ad is released. Media display
 * either builds the SDK video view or uses the base image path. Registration routes SDK click and
 * impression callbacks to the base class's onAdClick and onAdShow. doRelease clears the SDK
 * reference, and the getters and the SDK callbacks check that field, so events arriving after
 * release are dropped.
 */
package net.vallara.ads.adadapter.KuaishouNativeAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.Toast;

import com.kwad.sdk.api.KsAdVideoPlayConfig;
import com.kwad.sdk.api.KsAppDownloadListener;
import com.kwad.sdk.api.KsImage;
import com.kwad.sdk.api.KsNativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbKuaishouNativeAd extends AcbNativeAd{
    private static final String TAG = "AcbKuaishouNativeAd";
    /**
     * Label returned by getCallToAction when the ad has been released or the SDK gives a null or
     * empty action description.
     */
    private static final String CALL_TO_ACTION_DEFAULT = "开始下载";
    private KsNativeAd nativeAd;
    private Context mContext;
    /**
     * Built on the first video display and cached, so later displays reuse the same view instead
     * of asking the SDK again.
     */
    private View videoView;
    public AcbKuaishouNativeAd(AcbVendorConfig vendorConfig, KsNativeAd nativeAd,Context context) {
        super(vendorConfig);
        this.nativeAd = nativeAd;
        mContext = context;
        // The listener reads the field at event time rather than a captured reference, so once
        // doRelease clears it the download-started toast is skipped; every other download event is
        // only logged.
        nativeAd.setDownloadListener(new KsAppDownloadListener() {
            @Override
            public void onIdle() {
                AcbLog.i(TAG, "onIdle");
            }

            @Override
            public void onDownloadStarted() {
                KsNativeAd ad = AcbKuaishouNativeAd.this.nativeAd;
                if (ad == null){
                    return;
                }
                Toast.makeText(mContext,"正在下载 " + ad.getAppName(),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgressUpdate(int i) {
                AcbLog.i(TAG, "onProgressUpdate" + i);
            }

            @Override
            public void onDownloadFinished() {
                AcbLog.i(TAG, "onDownloadFinished");
            }

            @Override
            public void onInstalled() {
                AcbLog.i(TAG, "onInstalled");
            }

            @Override
            public void onDownloadFailed() {
                AcbLog.i(TAG, "onDownloadFailed");
            }
        });
    }

    @Override
    protected void handleAdMediaDisplay(Context context, AcbNativeAdPrimaryView adPrimaryView) {
        // material type 1 is a video ad
        if (nativeAd != null && nativeAd.getMaterialType() == 1) {
            if (videoView == null) {
                // The videoStartMuted flag defaults to true when absent, so sound is off unless
                // the special config sets it to false. For example, videoStartMuted=false gives
                // videoSoundEnable=true.
                boolean videoSoundEnable = !AcbMapUtils.optBoolean(config.getSpecialConfig(),true,"videoStartMuted");
                KsAdVideoPlayConfig playConfig = new KsAdVideoPlayConfig.Builder()
                        .videoSoundEnable(videoSoundEnable)
                        .dataFlowAutoStart(true)//非wifi环境下，是否自动播放
                        .build();
                //获取视频信息流view
                videoView = nativeAd.getVideoView(mContext, playConfig);
            }
            // If the SDK gives no video view, the method returns with the primary view unfilled,
            // and the base image path is not used as a fallback.
            if (videoView == null){
                return;
            }
            // A view can have only one parent, and adding an attached view throws
            // IllegalStateException. A cached video view still held by an earlier container is
            // therefore detached before it is filled again.
            ViewParent parent = videoView.getParent();
            if (parent != null && parent instanceof ViewGroup){
                ((ViewGroup) parent).removeView(videoView);
            }
            adPrimaryView.fillCustomView(videoView);
            return;
        }
        // Non-video ads load the image through the base class, then stretch it to the view's exact
        // bounds with FIT_XY.
        super.handleAdMediaDisplay(context,adPrimaryView);
        ImageView imageView = adPrimaryView.getNormalImageView();
        if (imageView != null){
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    @Override
    protected void doRelease() {
        super.doRelease();
        // Clearing the reference makes the getters return their fallbacks and turns the
        // interaction callbacks into no-ops.
        if (nativeAd!= null){
            nativeAd = null;
        }
    }

    @Override
    public String getTitle() {
        return (nativeAd == null ? "" : nativeAd.getAdSource());
    }

    @Override
    public String getBody() {
        return (nativeAd == null ? "" : nativeAd.getAdDescription());
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        if (nativeAd == null){
            return "";
        }
        String icon = nativeAd.getAppIconUrl();
        return icon == null ? "" : icon;
    }

    @Override
    public String getImageUrl() {
        if (nativeAd == null){
            return "";
        }

        String image = "";
        // Only the first image is used. A null or empty list, or a null URL on the first image,
        // gives an empty string.
        List<KsImage> imageList = nativeAd.getImageList();
        if (imageList != null && !imageList.isEmpty()) {
            String imageUrl = imageList.get(0).getImageUrl();
            if (imageUrl != null) {
                image = imageUrl;
            }
        }
        return image;
    }

    @Override
    public String getCallToAction() {
        if (nativeAd == null){
            return CALL_TO_ACTION_DEFAULT;
        }
        String callToAction = nativeAd.getActionDescription();
        return TextUtils.isEmpty(callToAction) ? CALL_TO_ACTION_DEFAULT : callToAction;
    }

    @Override
    public String getPackageName() {
        return "";
    }

    @Override
    public void unregister() {

    }

    @Override
    protected boolean needShowFullAd(AcbNativeAdContainerView containerView){
        return false;
    }

    /**
     * The view must be a ViewGroup or the cast throws ClassCastException. Only that root view is
     * registered as clickable. The method does nothing once the ad has been released.
     */
    @Override
    protected void onRegister(View view, List<View> list) {
        if (nativeAd == null) {
            return;
        }
        List<View> clickViewList = new ArrayList<>();
        clickViewList.add(view);
        nativeAd.registerViewForInteraction((ViewGroup) view, clickViewList, new KsNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, KsNativeAd ksNativeAd) {
                AcbLog.i(TAG,"onAdClicked");
                // This guard stops clicks reported after release from reaching onAdClick.
                if (AcbKuaishouNativeAd.this.nativeAd == null){
                    return;
                }
                onAdClick();
            }

            @Override
            public void onAdShow(KsNativeAd ksNativeAd) {
                // This guard keeps impressions reported after release from being counted.
                if (AcbKuaishouNativeAd.this.nativeAd == null){
                    return;
                }
                AcbLog.d(TAG,"onAdShow");
                AcbKuaishouNativeAd.this.onAdShow();
            }

            @Override
            public boolean handleDownloadDialog(DialogInterface.OnClickListener onClickListener) {
                return false;
            }
        });
    }



    @Override
    protected void fillContent(AcbNativeAdContainerView containerView) {
        super.fillContent(containerView);
        // The ad-choice slot is cleared and reused to show the SDK logo at wrap-content size.
        ViewGroup ksAdLogo = containerView.getAdChoiceView();
        if (ksAdLogo != null) {
            ksAdLogo.removeAllViews();
            ksAdLogo.setVisibility(View.VISIBLE);
            ImageView goView= new ImageView(containerView.getContext());
            goView.setImageBitmap(nativeAd.getSdkLogo());
            ksAdLogo.addView(goView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
