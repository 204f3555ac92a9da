// Stand-in for the Pangle ad SDK's constants (com.bytedance.sdk.openadsdk).
package com.bytedance.sdk.openadsdk;

public class TTAdConstant {
    /** A native ad whose media is a view (getAdView), not an image. */
    public static final int IMAGE_MODE_VIDEO = 5;
}
