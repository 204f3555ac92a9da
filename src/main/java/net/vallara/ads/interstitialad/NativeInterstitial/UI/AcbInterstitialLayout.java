/*
 * Holds resource IDs that describe a caller-supplied interstitial layout for NativeAdViewFactory.
 * The outer layout and the container that receives the ad content are required in the constructor.
 * The close, title and subtitle view IDs are optional; they are set through setters that return
 * this so calls can be chained. Any ID left unset stays 0, and the factory skips any view it
 * cannot find.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

public class AcbInterstitialLayout {
    private int layoutId;
    private int containerId;

    private int interstitialCloseId;
    private int interstitialTitleId;
    private int interstitialSubtitleId;

    public AcbInterstitialLayout(int layoutId, int containerId) {
        this.layoutId = layoutId;
        this.containerId = containerId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getContainerId() {
        return containerId;
    }

    public AcbInterstitialLayout setInterstitialCloseId(int interstitialCloseId) {
        this.interstitialCloseId = interstitialCloseId;
        return this;
    }

    public AcbInterstitialLayout setInterstitialTitleId(int interstitialTitleId) {
        this.interstitialTitleId = interstitialTitleId;
        return this;
    }

    public AcbInterstitialLayout setInterstitialSubtitleId(int interstitialSubtitleId) {
        this.interstitialSubtitleId = interstitialSubtitleId;
        return this;
    }

    public int getInterstitialCloseId() {
        return interstitialCloseId;
    }

    public int getInterstitialTitleId() {
        return interstitialTitleId;
    }

    public int getInterstitialSubtitleId() {
        return interstitialSubtitleId;
    }
}
