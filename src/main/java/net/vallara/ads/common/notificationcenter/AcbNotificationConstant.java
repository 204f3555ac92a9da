package net.vallara.ads.common.notificationcenter;

/**
 * Mopub广播常量
 */
public class AcbNotificationConstant {
		
	/**
	 * Mopub初始化完成
	 */
	public static final String ACB_NOTIFICATION_MOPUB_FINISH = "net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH";
}
