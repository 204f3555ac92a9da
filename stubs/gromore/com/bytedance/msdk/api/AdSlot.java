// Stand-in for the GroMore mediation SDK's ad request (com.bytedance.msdk).
package com.bytedance.msdk.api;

public class AdSlot {
    /** The style the native request asks for: 1 a rendered (express) ad, anything else a native ad. */
    public static final int STYLE_EXPRESS = 1;

    private int adCount = 1;
    private int imageWidth;
    private int imageHeight;
    private int adStyleType = STYLE_EXPRESS;

    private AdSlot() {
    }

    public int getAdCount() {
        return Math.max(1, adCount);
    }

    public int getImgAcceptedWidth() {
        return imageWidth;
    }

    public int getImgAcceptedHeight() {
        return imageHeight;
    }

    public int getAdStyleType() {
        return adStyleType;
    }

    /** Banner size, video options, orientation and deep links change nothing in the stand-in's plain views. */
    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setAdCount(int count) {
            slot.adCount = count;
            return this;
        }

        public Builder setBannerSize(int size) {
            return this;
        }

        public Builder setTTVideoOption(TTVideoOption option) {
            return this;
        }

        public Builder setImageAdSize(int width, int height) {
            slot.imageWidth = width;
            slot.imageHeight = height;
            return this;
        }

        public Builder setAdStyleType(int type) {
            slot.adStyleType = type;
            return this;
        }

        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
