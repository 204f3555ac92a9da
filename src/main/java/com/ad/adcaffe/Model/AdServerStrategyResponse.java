/*
 * Carries a server reply: a response code, refresh and waterfall values, an AdResponse and a
 * nested strategy bean. All fields are private and reached only through their getters and setters,
 * with no checks or derived values.
 */
package com.ad.adcaffe.Model;

public class AdServerStrategyResponse {

    private int respcode;
    private int refresh_config;
    private long waterfall_ts;
    private AdResponse adResp;
    private StrategyBean strategy;

    public int getRespcode() {
        return respcode;
    }

    public void setRespcode(int respcode) {
        this.respcode = respcode;
    }

    public int getRefresh_config() {
        return refresh_config;
    }

    public void setRefresh_config(int refresh_config) {
        this.refresh_config = refresh_config;
    }

    public long getWaterfall_ts() {
        return waterfall_ts;
    }

    /**
     * Takes an int and widens it into the long field. Through this setter the stored value can be
     * at most 2147483647.
     */
    public void setWaterfall_ts(int waterfall_ts) {
        this.waterfall_ts = waterfall_ts;
    }

    public AdResponse getAdResp() {
        return adResp;
    }

    public void setAdResp(AdResponse adResp) {
        this.adResp = adResp;
    }

    public StrategyBean getStrategy() {
        return strategy;
    }

    public void setStrategy(StrategyBean strategy) {
        this.strategy = strategy;
    }

    public static class StrategyBean {

        private long strategy_ts;
        private int strategy_id;
        private int flag;
        /**
         * The waterfall is kept as a raw String. Nothing here parses or validates it.
         */
        private String waterfall;

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getStrategy_id() {
            return strategy_id;
        }

        public void setStrategy_id(int strategy_id) {
            this.strategy_id = strategy_id;
        }

        public long getStrategy_ts() {
            return strategy_ts;
        }

        /**
         * Widens an int into the long strategy_ts, so values set this way stay within int range,
         * just as with waterfall_ts.
         */
        public void setStrategy_ts(int strategy_ts) {
            this.strategy_ts = strategy_ts;
        }

        public String getWaterfall() {
            return waterfall;
        }

        public void setWaterfall(String waterfall) {
            this.waterfall = waterfall;
        }
    }
}
