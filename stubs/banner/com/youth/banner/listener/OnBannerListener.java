// Stand-in for Banner 1.4's OnBannerListener: the tapped page's index.
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
