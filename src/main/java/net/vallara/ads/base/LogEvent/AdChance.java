/*
 * Records an ad chance's name and placement type, stamped with System.currentTimeMillis() at
 * construction, in public fields.
 */
package net.vallara.ads.base.LogEvent;

public class AdChance {
    public String name;
    public long start;
    public String placementType;

    AdChance(String name, String placementType) {
        this.name = name;
        this.placementType = placementType;
        this.start = System.currentTimeMillis();
    }
}
