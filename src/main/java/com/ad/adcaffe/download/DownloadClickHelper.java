/*
 * Turns an ad click into one landing action: a deep link, an in-app web view, or an APK download
 * handed to DownloadAppManager, and records click tracking URLs through AdTracker along the way.
 * dealImageViewDownLoadClick picks the action from the ad's ctatype, buyertype and buyerid fields,
 * and dealWebViewClick handles later URL loads inside the web view. When no activity can handle a
 * deep link, the code falls back to a web URL. For a direct download the ad's ctaurl is first
 * resolved over OkHttp, and the resolved URL is posted back to the main thread before the download
 * is queued.
 */
package com.ad.adcaffe.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.adview.customtabs.WebviewActivity;
import com.ad.adcaffe.network.AdCaffeOkHttp;
import com.ad.adcaffe.network.AdTracker;
import com.ad.adcaffe.network.Constant;
import com.ad.adcaffe.network.StringURLBuilder;

import java.io.IOException;
import java.util.Locale;

import net.vallara.ads.common.utils.AcbLog;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadClickHelper {

    /**
     * Called only by the buyertype 3 branch, just before its web view opens.
     */
    public interface IvClickListener {
        void onBuyerTypeThreeClick();
    }

    /**
     * Makes landWebUrl track the click only on its first call for this helper instance; it is
     * never reset.
     */
    private int web_click_count = 0;

    private Context mContext;
    private AdTracker mTracker;
    /**
     * Bound to the main looper so the OkHttp callback can queue the download, which shows a Toast,
     * on the UI thread.
     */
    private android.os.Handler mHandler;


    public DownloadClickHelper(Context context, AdTracker tracker) {
        mContext = context;
        mTracker = tracker;
        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Checks run in order. ctatype 2 with storage read permission wins; without that permission a
     * ctatype 2 ad falls through to the buyer checks. buyertype 3 with buyerid 1 is tested before
     * plain buyertype 3, and any buyertype other than 1, 2 or 3 does nothing.
     */
    public void dealImageViewDownLoadClick(final Ad ad, IvClickListener listener) {
        if (ad == null) {
            return;
        }
        AcbLog.i(Constant.LOG_TAG,"dealImageViewDownLoadClick ctatype ="+ ad.ctatype +"; buyertype" + ad.buyertype + "; buyerid"+ ad.buyerid);
        if (ad.ctatype == 2
                && PermissionUtils.isGrantSDCardReadPermission(mContext)) {
            dealCtaTypeTwoDownload(ad);
        }
        else if (ad.buyertype == 3 && ad.buyerid == 1) {
            // This branch does not call the listener that the other buyertype 3 branch calls.
            if (ad.ad.ctaurl != null && ad.ad.ctaurl.length() > 0) {
                Intent mIntent = new Intent(mContext, WebviewActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.putExtra(WebviewActivity.EXTRA_URL, Uri.parse(ad.ad.ctaurl).toString());
                mContext.startActivity(mIntent);
                trackClick(ad);
            }
        }
        else if (ad.buyertype == 3){
            if ((ad.ad.ctaurl != null && URLUtil.isHttpUrl(ad.ad.ctaurl))
                    || URLUtil.isHttpsUrl(ad.ad.ctaurl)) {

                if (null != listener) {
                    listener.onBuyerTypeThreeClick();
                }

                Intent mIntent = new Intent(mContext, WebviewActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.putExtra(WebviewActivity.EXTRA_URL, Uri.parse(ad.ad.ctaurl).toString());
                mContext.startActivity(mIntent);
                trackClick(ad);
            }
        }
        else if (ad.buyertype == 1) {
            // A deeplink of one character counts as absent, so e.g. "x" goes to the web view.
            if (ad.ad.deeplink != null && ad.ad.deeplink.length() > 1) {
                landByDeepLink(ad);
            }
            else {
                landByUrl(ad);
            }
        }
        else if (ad.buyertype == 2) {
            if (ad.ad.deeplink != null && ad.ad.deeplink.length() > 1) {
                landByDeepLink(ad);
            }
            else {
                landByUrl(ad);
            }
        }
    }

    private void dealCtaTypeTwoDownload(Ad ad) {
        AcbLog.i(Constant.LOG_TAG, "dealCtaTypeTwoDownload  ");
        // The click is tracked only after startActivity returns, so a failed deep link leads to
        // exactly one trackClick, made in the direct-download path.
        if (!TextUtils.isEmpty(ad.ad.deeplink)) {
            try {
                AcbLog.i(Constant.LOG_TAG,"handle deep link.");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.ad.deeplink));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                trackClick(ad);
                mTracker.trackDeepLinkSuccess(ad);
            } catch (Exception e) {
                mTracker.trackDeepLinkFailed(ad);
                AcbLog.i(Constant.LOG_TAG, "No app can handle deep link.");
                e.printStackTrace();

                ctaTypeTwoDirectDownload(ad);
            }

            // Returning here keeps a successful deep link from also starting a download.
            return;
        }

        ctaTypeTwoDirectDownload(ad);
    }

    private void ctaTypeTwoDirectDownload(Ad ad) {
        // Tracked before the URL is resolved, so the click counts even if resolution fails.
        trackClick(ad);

        getDownloadFinalURL(ad);
    }

    /**
     * Resolves ctaurl asynchronously and downloads from the URL of the request that produced the
     * final response; description and appname become the notification text and title.
     */
    private void getDownloadFinalURL(final Ad adDisplayed) {
        AdCaffeOkHttp.getInstance()
                .getRedirectFinalUrl(adDisplayed.ad.ctaurl, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On failure nothing is downloaded and no retry happens.
                        Log.i(Constant.LOG_TAG, "GET apk URL error: " + e.toString());
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // OkHttp calls back on a worker thread, so the download is queued from the
                        // main thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                DownloadAppManager.downloadApk(mContext, response.request().url().toString(), adDisplayed.ad.description, adDisplayed.ad.appname);
                            }
                        });
                    }
                });
    }

    private void trackClick(Ad ad) {
        // One tracking call per URL from generateClickID, each with the ad's redirect value.
        for (String url : StringURLBuilder.generateClickID(ad)) {
            mTracker.trackClick(url, ad.redirect);
        }
    }

    private void landByDeepLink(Ad ad) {
        landByDeepLink(ad, "");
    }

    /**
     * If the deep link fails, an empty webUrl falls back to landByUrl with the ad's ctaurl, and a
     * non-empty one is opened through landWebUrl. Deep-link success and failure are each reported
     * to the tracker.
     */
    private void landByDeepLink(Ad ad, String webUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.ad.deeplink));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            trackClick(ad);
            mTracker.trackDeepLinkSuccess(ad);
        } catch (Exception e) {
            mTracker.trackDeepLinkFailed(ad);
            Log.e(Constant.LOG_TAG, "No app can handle deep link.");
            e.printStackTrace();

            if (TextUtils.isEmpty(webUrl)) {
                landByUrl(ad);
            }
            else {
                landWebUrl(ad, webUrl);
            }
        }

    }

    /**
     * Unlike landByUrl, which tracks every time, this tracks at most once per helper.
     */
    private void landWebUrl(Ad ad, String webUrl) {
        AcbLog.i(Constant.LOG_TAG,"landWebUrl = " + webUrl);
        if (web_click_count == 0) {

            trackClick(ad);
            web_click_count++;
        }
        Intent mIntent = new Intent(mContext, WebviewActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra(WebviewActivity.EXTRA_URL, webUrl);
        mContext.startActivity(mIntent);
    }

    private void landByUrl(Ad ad) {
        AcbLog.i(Constant.LOG_TAG, "landByUrl  ");
        Intent mIntent = new Intent(mContext, WebviewActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra(WebviewActivity.EXTRA_URL, Uri.parse(ad.ad.ctaurl).toString());
        mContext.startActivity(mIntent);
        trackClick(ad);
    }

    /**
     * Returns false when the ad is null, or when a permitted ctatype 2 ad gets a URL that is not
     * an APK. Otherwise the URL is handled here and true is returned. isFirst only matters in the
     * ctatype 2 branch, where it tracks the click.
     */
    public boolean dealWebViewClick(Ad ad, String url, boolean isFirst) {
        if (ad == null) {
            return false;
        }
        AcbLog.i(Constant.LOG_TAG,"dealWebViewClick = "+ url + "isFirst =" + isFirst);
        if (ad.ctatype == 2
                && PermissionUtils.isGrantSDCardReadPermission(mContext)) {
            if (isFirst) {
                AcbLog.i(Constant.LOG_TAG, " track click ");
                trackClick(ad);
            }
            if (!url.toLowerCase(Locale.ENGLISH).split("\\?")[0].endsWith(".apk")) {
                return false;
            }

            Log.d("DownloadTest", "url:" + ad.ad.ctaurl);
            DownloadAppManager.downloadApk(mContext, url, ad.ad.description, ad.ad.appname);
        }
        else {

            // Other ads try the deep link first, with the loaded URL as the web fallback.
            if (ad.ad.deeplink != null && ad.ad.deeplink.length() > 1) {
                landByDeepLink(ad, url);
            }
            else {
                landWebUrl(ad, url);
            }
        }
        return true;
    }
}
