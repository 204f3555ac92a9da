/*
 * Holds the string event names and attribute keys that the ad analytics helpers put into event
 * maps. It also declares two source-only marker annotations for parameters that take these
 * strings. An event name such as "ad_load" is sent together with a map whose keys come from the
 * ATTR_KEY constants.
 */
package net.vallara.ads.base.LogEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AcbAdEventConstant {
    public static final String ACB_AD_EVENT_CLICK_TO_RETURN_TIME = "ad_return";

    /**
     * The placement-name key is filled from the vendor or placement config when vendor info and
     * dead-ad discard events are built.
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_PLACEMENT_NAME = "placement_name";
    public static final String ACB_AD_EVENT_ATTR_KEY_ELAPSED_TIME = "elapsed_time";

    public static final String ACB_AD_EVENT_CHANNEL_REPORT = "channel_report";

    public static final String ACB_AD_EVENT_ADAPTER_REQUEST = "adapter_request";
    public static final String ACB_AD_EVENT_ADAPTER_SUCCESS = "adapter_success";
    public static final String ACB_AD_EVENT_ADAPTER_FAILED = "adapter_failed";
    public static final String ACB_AD_EVENT_ADAPTER_CANCEL = "adapter_cancel";
    public static final String ACB_AD_EVENT_ADAPTER_BID = "bid";
    public static final String ACB_AD_EVENT_ADAPTER_BID_SUCCESS = "bid_success";
    public static final String ACB_AD_EVENT_ADAPTER_BID_FAILED = "bid_failed";
    public static final String ACB_AD_EVENT_ATTR_KEY_VENDOR = "vendor";
    public static final String ACB_AD_EVENT_ATTR_KEY_PLC_TYPE = "ad_type";
    public static final String ACB_AD_EVENT_ATTR_KEY_BID_PRICE = "bid_price";
    public static final String ACB_AD_EVENT_ATTR_KEY_REASON_DESCRIPTION = "reason_description";
    public static final String ACB_AD_EVENT_ATTR_KEY_UI_TAG = "ui_tag";

    /**
     * The reason key is set to "dead" when stale stored ad counts are reported as discard events.
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_REASON = "reason";

    public static final String ACB_AD_EVENT_STRATEGY_START = "strategy_start";
    public static final String ACB_AD_EVENT_STRATEGY_CANCEL = "strategy_cancel";
    public static final String ACB_AD_EVENT_STRATEGY_FAILED = "strategy_failed";
    public static final String ACB_AD_EVENT_STRATEGY_SUCCESS = "strategy_success";
    public static final String ACB_AD_EVENT_STRATEGY_LOADED_AD = "strategy_ad_loaded";

    public static final String ACB_AD_EVENT_ATTR_KEY_STRATEGY_TYPE = "strategy_type";
    public static final String ACB_AD_EVENT_ATTR_KEY_STRATEGY_CURRENT_ROUND = "current_round";

    public static final String ACB_AD_EVENT_AD_PRELOAD = "ad_preload";
    public static final String ACB_AD_EVENT_AD_FETCH = "ad_fetch";
    public static final String ACB_AD_EVENT_AD_FETCH_SUCCESS = "ad_fetch_success";
    public static final String ACB_AD_EVENT_AD_FETCH_FAILED = "ad_fetch_failed";
    public static final String ACB_AD_EVENT_AD_REWARD = "ad_reward";
    public static final String ACB_AD_EVENT_AD_LOAD = "ad_load";
    public static final String ACB_AD_EVENT_AD_LOAD_CANCEL = "ad_load_cancel";
    public static final String ACB_AD_EVENT_AD_LOAD_FAILED = "ad_load_failed";
    public static final String ACB_AD_EVENT_AD_LOAD_SUCCESS = "ad_load_success";
    public static final String ACB_AD_EVENT_AD_CLICK = "ad_click";
    public static final String ACB_AD_EVENT_AD_CHANCE = "ad_chance";
    public static final String ACB_AD_EVENT_AD_DISCARD = "ad_discard";
    public static final String ACB_AD_EVENT_AD_SHOW_IMPRESSION = "ad_show_impression";
    public static final String ACB_AD_EVENT_AD_SHOW_SUCCESS_CALLBACK = "ad_show_success_callback";
    public static final String ACB_AD_EVENT_AD_SHOW_SUCCESS = "ad_show_success";
    public static final String ACB_AD_EVENT_AD_SHOW_FAILED = "ad_show_failed";
    public static final String ACB_AD_EVENT_AD_CLOSE = "ad_close";

    /**
     * This has the same string as ACB_AD_EVENT_AD_CHANCE. That event constant is passed as the
     * attribute name in Firebase ad-chance logs, while this key stores the chance name in a map
     * built from an AdChance.
     */
    public static final String ACB_AD_EVENT_ATTR_AD_CHANCE = "ad_chance";
    public static final String ACB_AD_EVENT_ATTR_AD_CHANCE_DURATION = "ad_chance_duration";

    /**
     * takeRecordIds fills these keys with the first, second and third placement ids, and puts
     * "defaultId" under id0 when there are no ids.
     */
    public static final String ACB_AD_EVENT_ATTR_KEY_ID_0 = "id0";
    public static final String ACB_AD_EVENT_ATTR_KEY_ID_1 = "id1";
    public static final String ACB_AD_EVENT_ATTR_KEY_ID_2 = "id2";

    /**
     * With SOURCE retention and no members, this annotation is dropped at compile time and only
     * marks parameters meant for attribute keys; nothing checks values at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventInfoKey {
    }

    /**
     * This annotation is also source-only; it marks logEvent's event parameter as meant for the
     * event names above without restricting what is passed.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface EventType {
    }
}
