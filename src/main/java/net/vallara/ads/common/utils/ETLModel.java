/*
 * Vendor is a plain record with package-private fields that only the nested Builder fills.
 * newBuilder makes a Builder, and the Builder creates one Vendor up front. Each setter writes one
 * field of that Vendor and returns the Builder so calls chain, and build returns that same Vendor.
 * Fields never set keep Java defaults: null for the strings and 0 for the numbers.
 */
package net.vallara.ads.common.utils;

/**
 * Records of the ETL event log: what each vendor did in one ad request.
 */
public class ETLModel {

    /**
     * Field names are snake_case, unlike the setters. Nothing here checks that bid_start comes
     * before bid_end or that start comes before end.
     */
    public static class Vendor {
        String vendor;
        String ad_format;
        String id;
        float ecpm;
        long bid_start;
        long bid_end;
        String bid_result;
        float bid_price;
        String auction_result;
        long start;
        long end;
        String load_result;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            /**
             * Made once per Builder, so every build call on one Builder returns the same object. A
             * setter called after build changes the Vendor already handed out.
             */
            private final Vendor vendor = new Vendor();

            public Builder setVendor(String name) {
                vendor.vendor = name;
                return this;
            }

            public Builder setAdFormat(String adFormat) {
                vendor.ad_format = adFormat;
                return this;
            }

            public Builder setId(String id) {
                vendor.id = id;
                return this;
            }

            public Builder setEcpm(float ecpm) {
                vendor.ecpm = ecpm;
                return this;
            }

            public Builder setBidStart(long bidStart) {
                vendor.bid_start = bidStart;
                return this;
            }

            public Builder setBidEnd(long bidEnd) {
                vendor.bid_end = bidEnd;
                return this;
            }

            public Builder setBidResult(String bidResult) {
                vendor.bid_result = bidResult;
                return this;
            }

            public Builder setBidPrice(float bidPrice) {
                vendor.bid_price = bidPrice;
                return this;
            }

            public Builder setAuctionResult(String auctionResult) {
                vendor.auction_result = auctionResult;
                return this;
            }

            public Builder setStart(long start) {
                vendor.start = start;
                return this;
            }

            public Builder setEnd(long end) {
                vendor.end = end;
                return this;
            }

            public Builder setLoadResult(String loadResult) {
                vendor.load_result = loadResult;
                return this;
            }

            public Vendor build() {
                return vendor;
            }
        }
    }
}
