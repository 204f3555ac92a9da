/*
 * Holds one ad server strategy (its id, its timestamps, a concise waterfall, a detailed waterfall
 * and the merged waterfall built from both) and decides whether the strategy has enough data to be
 * used. The merge is lazy. checkMergeWaterfall runs from the constructor, from
 * resetMergedWaterfall and from isMergedWaterfallValid, and it caches its outcome in validityFlag
 * until a source waterfall is replaced or release clears it. doMergeWaterfall walks the concise
 * tiers and, through searchCorrespondingIdFromDetail and the DetailHelper index over the detailed
 * waterfall, pairs each concise vendor with one unused detailed vendor entry.
 */
package net.vallara.ads.loadcontroller.adserver;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServerStrategyInfo {
    /**
     * A zero in this field, in strategyts or in strategyId counts as missing in isBasicInfoEnough
     * and isInfoEnough.
     */
    private long detailedWaterfallts;
    private int strategyId;
    private long strategyts;
    private JSONArray conciseWaterfall;
    private JSONArray detailedWaterfall;
    /**
     * Cached merge result: either passed in ready-made or built by doMergeWaterfall, and cleared
     * whenever a source waterfall is replaced.
     */
    private JSONArray mergedWaterfall;
    private boolean serverBiddingFlag;

    /**
     * Only checkMergeWaterfall moves it off 0, and once it is 1 or 2 no merge is tried again until
     * a reset or release puts it back to 0.
     */
    private int validityFlag;//{0:unknow, 1: have  2: none}
    /**
     * Index over detailedWaterfall with a used mark per entry; it is built on the first search and
     * dropped with the merge state, so the marks never carry over into a later merge.
     */
    private DetailHelper detailHelper;

    long getDetailedWaterfallts() {
        return detailedWaterfallts;
    }

    AdServerStrategyInfo(int strategyId, long strategyts, JSONArray conciseWaterfall, long detailedWaterfallts, JSONArray detailedWaterfall, JSONArray mergedWaterfall) {
        this.detailedWaterfallts = detailedWaterfallts;
        this.strategyId = strategyId;
        this.strategyts = strategyts;
        this.conciseWaterfall = conciseWaterfall;
        this.detailedWaterfall = detailedWaterfall;
        this.mergedWaterfall = mergedWaterfall;

        validityFlag = 0;
        detailHelper = null;

        // Runs the validity check at once, so a non-empty mergedWaterfall argument is accepted as
        // valid without any merging.
        checkMergeWaterfall();
    }


    /**
     * 该策略是否是服务端竞价
     */
    public boolean isServerBidding() {
        return serverBiddingFlag;
    }

    public void setServerBidding() {
        serverBiddingFlag = true;
    }

    public void setNoneServerBidding() {
        serverBiddingFlag = false;
    }

    public void setServerBiddingFlag(Boolean isServerBiddingFlag){
        serverBiddingFlag = isServerBiddingFlag;
    }

    public void setStrategyId(int strategyId) {
        this.strategyId = strategyId;
    }

    public void setStrategyts(long strategyts) {
        this.strategyts = strategyts;
    }

    public void setDetailedWaterfallts(long detailedWaterfallts) {
        this.detailedWaterfallts = detailedWaterfallts;
    }

    public int getStrategyId() {
        return strategyId;
    }

    public long getStrategyts() {
        return strategyts;
    }

    JSONArray getDetailedWaterfall() {
        return detailedWaterfall;
    }

    void setDetailedWaterfall(JSONArray detailedWaterfall) {
        // The same reference returns early, so an array that was changed in place and then set
        // again keeps the old merge result.
        if (detailedWaterfall == this.detailedWaterfall) {
            return;
        }
        this.detailedWaterfall = detailedWaterfall;
        resetMergedWaterfall();
    }

    public void setConciseWaterfall(JSONArray conciseWaterfall) {
        if (conciseWaterfall == this.conciseWaterfall) {
            return;
        }

        this.conciseWaterfall = conciseWaterfall;
        resetMergedWaterfall();
    }

    JSONArray getConciseWaterfall() {
        return conciseWaterfall;
    }

    public boolean isHaveConciseWaterfall() {
        return conciseWaterfall != null && conciseWaterfall.length() > 0;
    }

    public boolean isStrategyServerBidding() {
        // True when the flag was set, or when the id and both timestamps are present but there are
        // no concise tiers to merge; for example, strategyId 5 with both timestamps non-zero and
        // an empty concise array gives true.
        return (isBasicInfoEnough() && (!isHaveConciseWaterfall())) || serverBiddingFlag;
    }

    public boolean isBasicInfoEnough() {
            return detailedWaterfallts != 0 && strategyts != 0 && strategyId != 0 ;
    }

    private void resetMergedWaterfall() {
        validityFlag = 0;
        detailHelper = null;
        mergedWaterfall = null;
        // The check then merges again from the current concise and detailed arrays, using a
        // freshly built DetailHelper.
        checkMergeWaterfall();
    }

    boolean isMergedWaterfallValid() {
        checkMergeWaterfall();

        return validityFlag == 1;
    }

    public boolean isInfoEnough() {
        // Server-bidding strategies need only the id and timestamps; the others also need a valid
        // merged waterfall, and checking that may trigger the merge.
        if(isStrategyServerBidding()){
            return detailedWaterfallts != 0 && strategyts != 0 && strategyId != 0 ;
        }
        return detailedWaterfallts != 0 && strategyts != 0 && strategyId != 0 && isMergedWaterfallValid();
    }


    private void checkMergeWaterfall() {

        if (validityFlag != 0) {
            return;
        }
        // Set before trying, so a failed or skipped merge is not retried on later calls; only a
        // reset or release puts it back to 0.
        validityFlag = 2;

        // A negative id leaves the strategy marked as having no merged waterfall.
        if (strategyId < 0) {
            return;
        }

        if (mergedWaterfall != null && mergedWaterfall.length() > 0) {
            validityFlag = 1;
            return;
        }

        // If either source is missing, no merge happens and the check below records the failure.
        if (conciseWaterfall != null && detailedWaterfall != null) {
            doMergeWaterfall();
        }

        if (mergedWaterfall == null || mergedWaterfall.length() == 0) {
            AcbLog.logGEAd("ge-strategy merge failed");
        } else {
                validityFlag = 1;
        }
    }

    /**
     * Builds one merged tier for each concise tier that has at least one vendor matched in the
     * detailed waterfall; tiers with no match are dropped, and priority and pc (renamed
     * parallelCount) are copied only when present.
     */
    private void doMergeWaterfall() {
        if (conciseWaterfall == null || detailedWaterfall == null) {
            return;
        }

        List<JSONObject> tiers = new ArrayList<>();

        for (int i = 0; i < conciseWaterfall.length(); i++) {
            if (conciseWaterfall.isNull(i)) {
                continue;
            }
            JSONObject tier = conciseWaterfall.optJSONObject(i);
            if (tier == null) {
                continue;
            }

            JSONObject newTier = new JSONObject();

            try {
                int prior = tier.optInt("priority", -1);
                if (prior != -1) {
                    newTier.put("priority", prior);
                }

                int pc = tier.optInt("pc", -1);
                if (pc != -1) {
                    newTier.put("parallelCount", pc);
                }

                JSONArray idArray = tier.optJSONArray("vendorIds");
                if (idArray == null || idArray.length() == 0) {
                    continue;
                }

                List<JSONObject> vendorList = new ArrayList<>();
                for (int j = 0; j < idArray.length(); j++) {
                    JSONObject vendor = idArray.optJSONObject(j);
                    if (vendor == null) {
                        continue;
                    }
                    DetailHelper.DetailVendorID matchItem = searchCorrespondingIdFromDetail(vendor);
                    if (matchItem == null) {
                        continue;
                    }

                    // Marking the entry used makes a second concise vendor with the same adapter
                    // and ids take the next matching detailed entry instead of this one.
                    matchItem.used = true;
                    JSONObject detailedVendor = matchItem.detailedVendorId;

                    // The matched detailed entry itself receives the concise prices: for example,
                    // ecpm 1.5 and weight 3 become "ecpm":{"others":1.5} and
                    // "cpmInfo":{"others":3}, while a missing or negative ecpm leaves ecpm
                    // untouched and a missing weight writes 0.
                    double ecpm = vendor.optDouble("ecpm", -1);
                    if (ecpm >= 0) {
                        JSONObject ecpmJson = new JSONObject();
                        ecpmJson.put("others", ecpm);
                        detailedVendor.put("ecpm", ecpmJson);
                    }

                    int weight = vendor.optInt("weight", 0);
                    JSONObject weightJson = new JSONObject();
                    weightJson.put("others", weight);
                    detailedVendor.put("cpmInfo", weightJson);

                    vendorList.add(detailedVendor);
                }

                if (vendorList.size() > 0) {
                    JSONArray vendorArray = new JSONArray(vendorList);
                    newTier.put("vendorIds", vendorArray);
                    tiers.add(newTier);
                }
            } catch (Exception e) {
                // An exception here stops the whole loop, keeping the tiers built so far.
                break;
            }
        }

        // If no tier matched, mergedWaterfall keeps its previous value and the caller logs the
        // failure.
        if (tiers.size() > 0) {
            mergedWaterfall = new JSONArray(tiers);
        }
    }


    /**
     * Returns the first unused detailed entry, scanning groups and entries in order, whose adType
     * equals the adapter type derived from the concise vendor and adformat (-1 when absent) and
     * whose id list equals the concise id array element by element. For example, concise ids
     * ["a","b"] match ["a","b"] but not ["b","a"] or ["a"], and empty lists never match. Returns
     * null when nothing fits.
     */
    private DetailHelper.DetailVendorID searchCorrespondingIdFromDetail(JSONObject concise) {
        if (detailHelper == null) {
            detailHelper = new DetailHelper(detailedWaterfall);
        }

        String vendor = concise.optString("vendor");
        int adFormat = concise.optInt("adformat", -1);
        String adapter = AcbAdServerStrategyUtils.getAdapterType(vendor, adFormat);
        for (int i = 0; i < detailHelper.vendorGroups.size(); i++) {
            DetailHelper.DetailVendorGroup vendorGroup = detailHelper.vendorGroups.get(i);
            for (int j = 0; j < vendorGroup.vendorIdList.size(); j++) {
                DetailHelper.DetailVendorID vendorID = vendorGroup.vendorIdList.get(j);
                if (vendorID.used) {
                    continue;
                }

                if (!adapter.equals(vendorID.adType)) {
                    continue;
                }

                JSONArray id = concise.optJSONArray("id");
                ArrayList<String> adids = vendorID.adIds;
                if (id == null || adids == null) {
                    continue;
                }

                if (id.length() != adids.size()) {
                    continue;
                }

                boolean allMatch = !adids.isEmpty();
                for (int k = 0; k < adids.size(); k++) {
                    if (!id.optString(k).equals(adids.get(k))) {
                        allMatch = false;
                        break;
                    }
                }
                if (allMatch) {
                    return vendorID;
                }
            }
        }

        return null;
    }

    public JSONArray getMergedWaterfall() {
        // Returns null unless the check marks the merged waterfall valid.
        return isMergedWaterfallValid() ? mergedWaterfall : null;
    }



    /**
     * Clears the id, timestamps, waterfalls and merge state but leaves serverBiddingFlag
     * unchanged; a later validity check then finds no sources and marks the strategy invalid.
     */
    public void release() {
        detailedWaterfallts = 0;

        strategyId = 0;
        strategyts = 0;

        mergedWaterfall = null;
        conciseWaterfall = null;
        detailedWaterfall = null;

        detailHelper = null;
        validityFlag = 0;
    }


    /**
     * Flattens detailedWaterfall into groups of DetailVendorID records, one for each object in
     * each group's vendorIds array, and keeps the JSON object itself so the merge can place it in
     * the merged output.
     */
    protected class DetailHelper {
        DetailHelper(JSONArray detailedWaterfallJSON) {
            buildHelper(detailedWaterfallJSON);
        }

        public ArrayList<DetailVendorGroup> vendorGroups;

        private void buildHelper(JSONArray detailedWaterfallJSON) {
            ArrayList<DetailVendorGroup> groups = new ArrayList<>();
            for (int i = 0; i < detailedWaterfallJSON.length(); i++) {
                JSONObject groupJSON = detailedWaterfallJSON.optJSONObject(i);
                if (groupJSON == null) {
                    continue;
                }

                JSONArray vendorIdArray = groupJSON.optJSONArray("vendorIds");
                if (vendorIdArray == null) {
                    continue;
                }

                DetailVendorGroup vendorGroup = new DetailVendorGroup();
                ArrayList<DetailVendorID> vendorIDList = new ArrayList<>();

                for (int j = 0; j < vendorIdArray.length(); j++) {
                    JSONObject vendorID = vendorIdArray.optJSONObject(j);
                    if (vendorID == null) {
                        continue;
                    }

                    DetailVendorID vendorId = new DetailVendorID();
                    vendorId.used = false;
                    // adType is lower-cased before it is compared with the adapter type; a missing
                    // adType becomes an empty string.
                    vendorId.adType = vendorID.optString("adType").toLowerCase();
                    vendorId.detailedVendorId = vendorID;

                    ArrayList<String> adids = new ArrayList<>();
                    JSONArray ids = vendorID.optJSONArray("id");
                    // Without an id array, adIds stays null and the entry can never be matched.
                    if (ids != null) {
                        for (int k = 0; k < ids.length(); k++) {
                            String adID = ids.optString(k);
                            if (adID != null) {
                                adids.add(adID);
                            }
                        }
                        vendorId.adIds = adids;
                    }

                    vendorIDList.add(vendorId);
                }

                vendorGroup.vendorIdList = vendorIDList;

                groups.add(vendorGroup);
            }

            vendorGroups = groups;
        }


        public class DetailVendorGroup {
            public ArrayList<DetailVendorID> vendorIdList;
        }


        public class DetailVendorID {
            public String adType;
            public boolean used;
            public ArrayList<String> adIds;
            public JSONObject detailedVendorId;
        }
    }
}
