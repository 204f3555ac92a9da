package net.vallara.ads.common.notificationcenter;

import net.vallara.ads.common.utils.AcbBundle;

public interface INotificationObserver {

    /**
     * bundle is null when the notification was sent without one.
     */
    void onReceive(String name, AcbBundle bundle);
}
