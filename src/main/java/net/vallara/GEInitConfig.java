/*
 * Holds the SDK start-up options: a debug flag, an ads auto-activation flag, an auto-attribute
 * flag, and two free-form strings, store and custom. Callers can fill an instance through its
 * setters or assemble one with the nested Builder, whose build() copies every builder field into a
 * new instance in one pass. Defaults are the same in both places: debug off, both auto flags on,
 * and both strings null.
 */
package net.vallara;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class GEInitConfig {
    private boolean isDebug = false;
    private boolean isAutoActiveAds = true;
    private String store;
    private String custom;
    private boolean isAutoAttribute = true;

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public boolean isAutoActiveAds() {
        return isAutoActiveAds;
    }

    public void setAutoActiveAds(boolean autoActiveAds) {
        isAutoActiveAds = autoActiveAds;
    }


    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public boolean isAutoAttribute() {
        return isAutoAttribute;
    }

    public void setAutoAttribute(boolean autoAttribute) {
        isAutoAttribute = autoAttribute;
    }


    // Its fields repeat the outer class's defaults, so an option the builder never sets ends up
    // with the same value as on an instance made with new GEInitConfig().
    public static class Builder {
        private boolean isDebug = false;
        private boolean isAutoActiveAds = true;
        private String store;
        private String custom;
        private boolean isAutoAttribute = true;

        public Builder() {
        }

        public Builder isDebug(boolean debug) {
            isDebug = debug;
            return this;
        }

        public Builder store(String store) {
            this.store = store;
            return this;
        }

        public Builder custom(String custom) {
            this.custom = custom;
            return this;
        }

        /**
         * Takes a boxed Boolean that is unboxed on assignment, so a null argument throws
         * NullPointerException here rather than in build().
         */
        public Builder isAutoActiveAds(Boolean autoActiveAds) {
            isAutoActiveAds = autoActiveAds;
            return this;
        }

        /**
         * As with isAutoActiveAds, a null argument fails with NullPointerException while it is
         * unboxed.
         */
        public Builder isAutoAttribute(Boolean autoAttribute) {
            isAutoAttribute = autoAttribute;
            return this;
        }

        /**
         * Each call creates a new instance, so one builder can produce several configs, and later
         * builder calls leave already built configs unchanged.
         */
        public GEInitConfig build() {
            GEInitConfig geInitConfig = new GEInitConfig();
            geInitConfig.setDebug(isDebug);
            geInitConfig.setAutoActiveAds(isAutoActiveAds);
            geInitConfig.setStore(store);
            geInitConfig.setCustom(custom);
            geInitConfig.setAutoAttribute(isAutoAttribute);

            return geInitConfig;
        }
    }
}
