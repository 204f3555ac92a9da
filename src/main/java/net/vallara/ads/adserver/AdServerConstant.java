package net.vallara.ads.adserver;

import net.vallara.ads.R;
import net.vallara.ads.common.utils.AcbApplicationHelper;

/**
 * The SDK's service URLs. They are settings (string resources, pointing at this machine), read once
 * when this class is first used, which is after AcbAds has given AcbApplicationHelper its context.
 */
public class AdServerConstant {
    public static final String AD_SERVER_URL = setting(R.string.acb_ad_server_url);
    public static final String WATERFALL_URL = setting(R.string.acb_waterfall_url);
    public static final String CONFIG_URL = setting(R.string.acb_config_url);
    public static final String EVENT_URL = setting(R.string.acb_event_url);

    private static String setting(int resId) {
        return AcbApplicationHelper.getContext().getString(resId);
    }
}
