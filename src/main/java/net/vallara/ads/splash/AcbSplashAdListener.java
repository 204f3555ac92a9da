/*
 * Callbacks from a splash show for display, dismissal and click, while failure carries only an
 * `AcbError` and no ad.
 */
package net.vallara.ads.splash;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.utils.AcbError;

public interface AcbSplashAdListener {
    void onAdDisplayed(AcbSplashAd ad);

    void onAdDismissed(AcbSplashAd ad);

    void onAdClick(AcbSplashAd ad);

    /**
     * @param error 开屏广告失败的错误原因
     */
    void onAdFailed(AcbError error);
}
