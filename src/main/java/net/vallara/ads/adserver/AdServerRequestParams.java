package net.vallara.ads.adserver;

import android.content.Context;

import com.ad.adcaffe.Model.Ext;

import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

/**
 * What a strategy request tells the ad service besides the placement: the cached strategy and its
 * timestamps, the test group and the install channel. It travels as the request's ext object.
 */
public class AdServerRequestParams extends Ext {
    transient Context context;
    transient AcbAdPlacementConfig placementConfig;
    private final long waterfall_ts;
    private final int strategy_id;
    private final long strategy_ts;
    private final int test_percentage;
    private final String media;
    private final String channel;
    private final String store;
    private final String campaign_id;
    private final String adset_id;

    public AdServerRequestParams(Context context, long waterfallTs, int strategyId, long strategyTs,
                                 int testPercentage, String media, String channel, String store,
                                 String campaignId, String adSetId, AcbAdPlacementConfig placementConfig) {
        this.context = context;
        this.waterfall_ts = waterfallTs;
        this.strategy_id = strategyId;
        this.strategy_ts = strategyTs;
        this.test_percentage = testPercentage;
        this.media = media;
        this.channel = channel;
        this.store = store;
        this.campaign_id = campaignId;
        this.adset_id = adSetId;
        this.placementConfig = placementConfig;
    }
}
