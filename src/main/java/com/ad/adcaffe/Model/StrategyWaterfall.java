package com.ad.adcaffe.Model;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One tier of the concise waterfall in an ad-server strategy: its vendor entries.
 */
public class StrategyWaterfall {
    private List<JsonObject> vendorIds = new ArrayList<>();

    public List<JsonObject> getVendorIds() {
        return vendorIds;
    }
}
