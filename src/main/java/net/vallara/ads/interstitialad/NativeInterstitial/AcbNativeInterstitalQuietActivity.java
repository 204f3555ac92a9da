package net.vallara.ads.interstitialad.NativeInterstitial;

/**
 * The native interstitial page for a quiet show: the same page, started in a task of its own that
 * stays out of the recent apps (see the manifest).
 */
public class AcbNativeInterstitalQuietActivity extends AcbNativeInterstitialActivity {
}
