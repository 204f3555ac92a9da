/*
 * Builds a comma-separated "key:value" keyword string for one placement and saves it in the
 * default preference store under the placement name, where the static getKeywords reads it back.
 */
package net.vallara.ads.base;

import android.text.TextUtils;

import net.vallara.ads.common.preference.AcbPreferenceHelper;

public class AcbPlacementKeywordsBuilder {
    /**
     * Each entry is added with a trailing comma, which buildAndSave strips.
     */
    private String keywords = "";
    private String placementName;

    private String age;
    private String gender;

    public AcbPlacementKeywordsBuilder(String placementName) {
        this.placementName = placementName;
    }

    public AcbPlacementKeywordsBuilder withAge(String age) {
        this.age = age;
        return this;
    }

    public AcbPlacementKeywordsBuilder withGender(String gender) {
        this.gender = gender;
        return this;
    }

    /**
     * Pairs with an empty key or value are ignored; ':' and ',' inside values are not escaped.
     */
    public AcbPlacementKeywordsBuilder addKeyword(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            this.keywords += key + ":" + value + ",";
        }
        return this;
    }

    /**
     * Age and gender are appended after the custom keywords. Example: addKeyword("a","1") and
     * withAge("20") give "a:1,m_age:20," and then, after stripping, "a:1,m_age:20".
     */
    public String buildAndSave() {
        if (!TextUtils.isEmpty(age)) {
            this.keywords += "m_age:" + age + ",";
        }

        if (!TextUtils.isEmpty(gender)) {
            this.keywords += "m_gender:" + gender + ",";
        }

        // When nothing was added, nothing is saved, so any value stored earlier for the placement
        // stays.
        if (!TextUtils.isEmpty(keywords)) {
            this.keywords = keywords.substring(0, keywords.length() - 1);
            AcbPreferenceHelper.getDefault().putString(placementName, keywords);
        }

        return keywords;
    }

    /**
     * Removes only the stored value; the builder's fields keep what was added.
     */
    public void clear() {
        if (AcbPreferenceHelper.getDefault().contains(placementName)) {
            AcbPreferenceHelper.getDefault().remove(placementName);
        }
    }

    /**
     * Returns "" when nothing is stored for the placement.
     */
    public static String getKeywords(String placementName) {
        return AcbPreferenceHelper.getDefault().getString(placementName, "");
    }
}
