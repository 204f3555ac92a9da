/*
 * Turns a loosely typed config map into two display settings, the native_reminder mode and the
 * adcorner_mode, each parsed into its enum. Instances come only from createPolicyConfig, whose
 * private constructor reads both keys through AcbMapUtils.optString. Each enum's get falls back to
 * its default when the value is missing or unknown, so the getters never return null.
 */
package net.vallara.ads.base;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.common.utils.AcbMapUtils;

public class AcbPolicyConfig {
    private PolicyBreakingMode policyBreakingMode = PolicyBreakingMode.NONE;
    private AdCornerShowMode adCornerShowMode = AdCornerShowMode.POLICY;

    private AcbPolicyConfig(Map<String, ?> config) {
        this.policyBreakingMode = PolicyBreakingMode.get(AcbMapUtils.optString(config, "", "native_reminder"));
        this.adCornerShowMode = AdCornerShowMode.get(AcbMapUtils.optString(config, "", "adcorner_mode"));
    }

    public PolicyBreakingMode getPolicyBreakingMode() {
        return policyBreakingMode;
    }

    public AdCornerShowMode getAdCornerShowMode() {
        return adCornerShowMode;
    }


    /**
     * Callers must handle the null returned for a null map; a non-null map always yields an
     * instance.
     */
    public static AcbPolicyConfig createPolicyConfig(Map<String, ?> config) {
        return (config == null ? null : new AcbPolicyConfig(config));
    }

    @Override
    public String toString() {
        return super.toString() + ": { \n" +
                "\tnative_reminder=" + policyBreakingMode.toString() + "\n" +
                "\tadcorner_mode=" + adCornerShowMode.toString() + "\n" +
                "}";
    }

    public enum AdCornerShowMode {
        POLICY, ALLSHOW, ALLHIDE;

        /**
         * Keyed by the upper-cased constant name and filled once when the enum class loads.
         */
        private static final HashMap<String, AdCornerShowMode> modeMap = new HashMap<>();

        static {
            AdCornerShowMode[] modes = AdCornerShowMode.values();
            for (AdCornerShowMode mode : modes) {
                modeMap.put(mode.toString().toUpperCase(Locale.ENGLISH), mode);
            }
        }

        /**
         * Matching ignores case: "allShow" is upper-cased to "ALLSHOW" and finds ALLSHOW, while
         * null or unmatched text such as "hide" returns POLICY.
         */
        public static AdCornerShowMode get(String modeString) {
            AdCornerShowMode defaultMode = AdCornerShowMode.POLICY;
            if (modeString == null) {
                return defaultMode;
            }

            AdCornerShowMode ret = modeMap.get(modeString.toUpperCase(Locale.ENGLISH));
            return (ret == null ? defaultMode : ret);
        }
    }

    public enum PolicyBreakingMode {
        TOAST, MIDDLEPAGE, NONE;

        private static final HashMap<String, PolicyBreakingMode> modeMap = new HashMap<>();

        static {
            PolicyBreakingMode[] modes = PolicyBreakingMode.values();
            for (PolicyBreakingMode mode : modes) {
                modeMap.put(mode.toString().toUpperCase(Locale.ENGLISH), mode);
            }
        }

        /**
         * Same lookup as AdCornerShowMode.get but with NONE as the fallback: "Toast" maps to TOAST
         * and "popup" maps to NONE.
         */
        public static PolicyBreakingMode get(String modeString) {
            PolicyBreakingMode defaultMode = PolicyBreakingMode.NONE;
            if (modeString == null) {
                return defaultMode;
            }

            PolicyBreakingMode ret = modeMap.get(modeString.toUpperCase(Locale.ENGLISH));
            return (ret == null ? defaultMode : ret);
        }
    }
}
