// Stand-in for the GroMore mediation SDK's Pangle request info (com.bytedance.msdk.adapter.pangle).
package com.bytedance.msdk.adapter.pangle;

/** The stand-in serves splash ads from the ad unit id alone, so it needs nothing from these ids. */
public class PangleNetworkRequestInfo {
    public PangleNetworkRequestInfo(String appId, String adId) {
    }
}
