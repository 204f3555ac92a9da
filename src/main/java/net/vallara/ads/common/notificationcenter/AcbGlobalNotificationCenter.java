/*
 * Exposes one process-wide AcbNotificationCenter, built in the static initializer, through static
 * methods. Observer registration and removal are synchronized on the class, so they run one at a
 * time. Sending is not locked and goes straight to the shared center, with the main-thread
 * variants using its main-looper delivery.
 */
package net.vallara.ads.common.notificationcenter;

import android.content.BroadcastReceiver;

import net.vallara.ads.common.utils.AcbBundle;

/**
 * AcbGlobalNotificationCenter.java <br/>
 * <p/>
 * 全局通知中心的简单封装<br>
 * 调用sendNotificationOnMainThread时，通过 sendNotificationOnMainLooper 分发消息
 */
public class AcbGlobalNotificationCenter {

    /**
     * Private, so the class is used only through its static methods.
     */
    private AcbGlobalNotificationCenter() {
    }

    private final static AcbNotificationCenter defaultNotificationCenter;

    private static BroadcastReceiver receiver;

    static {
        defaultNotificationCenter = new AcbNotificationCenter();
    }

    /**
     * Locks the class object, the same lock removeObserver takes, but the send methods do not take
     * it.
     */
    public synchronized static void addObserver(String notificationName, INotificationObserver observer) {
        defaultNotificationCenter.addObserver(notificationName, observer);
    }

    public synchronized static void removeObserver(INotificationObserver observer) {
        defaultNotificationCenter.removeObserver(observer);
    }

    public static void sendNotification(String notificationName) {
        defaultNotificationCenter.sendNotification(notificationName);
    }

    public static void sendNotification(String notificationName, AcbBundle bundle) {
        defaultNotificationCenter.sendNotification(notificationName, bundle);
    }

    public static void sendNotificationOnMainThread(String notificationName) {
        defaultNotificationCenter.sendNotificationOnMainLooper(notificationName);
    }

    public static void sendNotificationOnMainThread(String notificationName, AcbBundle bundle) {
        defaultNotificationCenter.sendNotificationOnMainLooper(notificationName, bundle);
    }

}
