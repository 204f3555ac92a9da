/*
 * Holds an ad adapter's local defaults for live time, minimum show time, frequency cap and
 * frequency window. Each getter resolves its value at read time from remote config under
 * "adAdapter", the lowercased ad type and a key, passing the local field as the default. The class
 * is Serializable, which lets FrequencyCapUtils put it into a Bundle.
 */
package net.vallara.ads.base;

import java.io.Serializable;
import java.util.Locale;

import net.vallara.ads.base.config.AdConfig;

public class AdapterConfig implements Serializable {
    private int liveTime;
    private int frequencyCap;
    private int frequencyTime;
    /**
     * Stays 3 unless the four-argument update is called; the deprecated three-argument form leaves
     * it unchanged.
     */
    private int defaultMinShowTime = 3;

    private String adType;

    /**
     * The type is stored uppercased, for example "Facebook" becomes "FACEBOOK"; the lookups
     * lowercase it again, to "facebook". A null type throws here.
     */
    public AdapterConfig(String adType) {
        this.adType = adType.toUpperCase(Locale.ENGLISH);
    }

    @Deprecated
    protected void updateAdapterConfig(int liveTime, int frequencyCap, int frequencyTime) {
        this.liveTime = liveTime;
        this.frequencyCap = frequencyCap;
        this.frequencyTime = frequencyTime;
    }

    protected void updateAdapterConfig(int liveTime, int frequencyCap, int frequencyTime, int defaultMinShowTime) {
        this.liveTime = liveTime;
        this.frequencyCap = frequencyCap;
        this.frequencyTime = frequencyTime;
        this.defaultMinShowTime = defaultMinShowTime;
    }

    public int getLiveTime() {
        int cloudValue = AdConfig.optInteger(liveTime, "adAdapter", adType.toLowerCase(Locale.ENGLISH), "expireTime");
        // A negative remote value falls back to the local field, for example -1 gives liveTime.
        return cloudValue < 0 ? liveTime : cloudValue;
    }

    public int getMinShowTime() {
        int cloudValue = AdConfig.optInteger(defaultMinShowTime, "adAdapter", adType.toLowerCase(Locale.ENGLISH), "minShowTime");
        return cloudValue < 0 ? defaultMinShowTime : cloudValue;
    }

    public int getFrequencyCap() {
        // Unlike the other getters, this one has no negative check, so whatever optInteger returns
        // is passed through.
        return AdConfig.optInteger(frequencyCap, "adAdapter", adType.toLowerCase(Locale.ENGLISH), "frequencyCap");
    }

    public int getFrequencyTime() {
        int cloudValue = AdConfig.optInteger(frequencyTime, "adAdapter", adType.toLowerCase(Locale.ENGLISH), "frequencyTime");
        return cloudValue < 0 ? frequencyTime : cloudValue;
    }

    public String name() {
        return adType;
    }

    @Override
    public String toString() {
        // Entries are concatenated with no separator between them.
        String str = "name  " + name();
        str += "liveTime  " + getLiveTime();
        str += "frequencyCap  " + this.getFrequencyCap();
        str += "frequencyTime  " + this.getFrequencyTime();
        return str;
    }

    /**
     * Uppercases the type like the constructor and returns the stored value.
     */
    public String setAdType(String adType) {
        return this.adType = adType.toUpperCase(Locale.ENGLISH);
    }
}
