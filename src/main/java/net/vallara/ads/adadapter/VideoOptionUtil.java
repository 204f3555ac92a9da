/*
 * Builds the mediation SDK's video options from a single mute flag. The flag controls overall
 * muting and the GDT autoplay and detail-page muting, while the other settings are fixed: GDT
 * videos are limited to 5–15 seconds, detail pages are enabled without user control, Baidu caches
 * video only on Wi-Fi, and AdMob app volume stays at 1.0.
 */
package net.vallara.ads.adadapter;

import com.bytedance.msdk.api.BaiduExtraOptions;
import com.bytedance.msdk.api.GDTExtraOption;
import com.bytedance.msdk.api.TTVideoOption;

public class VideoOptionUtil {
    /**
     * Each call builds new option objects. For example, true yields muted autoplay, a muted detail
     * page and a muted overall option, while false unmutes all three.
     */
    public static TTVideoOption getTTVideoOption(boolean isMute) {
        GDTExtraOption gdtOptions =
                new GDTExtraOption.Builder()
                        .setGDTAutoPlayMuted(isMute)
                        .setGDTDetailPageMuted(isMute)
                        .setGDTEnableDetailPage(true)
                        .setGDTEnableUserControl(false)
                        // 限制广点通视频最长播放时间
                        .setGDTMaxVideoDuration(15)
                        // 限制gdt视频最小播放时间
                        .setGDTMinVideoDuration(5)
                        .setAutoPlayPolicy(0)
                        .build();

        BaiduExtraOptions baiduOptions =
                new BaiduExtraOptions.Builder()
                        .setGDTExtraOption(2)
                        // 是否仅在wifi网络下缓存视频
                        .setCacheVideoOnlyWifi(true)
                        .build();


        // The two network-specific option objects built above are attached here to the top-level
        // option, so one returned object carries all settings.
        TTVideoOption option =
                new TTVideoOption.Builder()
                        //视频是否静音
                        .setMuted(isMute)
                        .setAdmobAppVolume(1.0f)
                        .setGDTExtraOption(gdtOptions)
                        .setBaiduExtraOption(baiduOptions)
                        .build();
        return option;
    }
}
