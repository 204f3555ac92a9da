package net.vallara.ads.common.notificationcenter;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.utils.AcbBundle;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.MultiHashMap;

/**
 * Delivers named notifications to the observers added for each name, in the order they were added.
 */
public class AcbNotificationCenter {

    private final MultiHashMap<String, INotificationObserver> observers = new MultiHashMap<>();

    /**
     * An observer already added for the name is not added again.
     */
    public synchronized void addObserver(String name, INotificationObserver observer) {
        List<INotificationObserver> list = observers.get(name);
        if (list == null || !list.contains(observer)) {
            observers.putToList(name, observer);
        }
    }

    /**
     * Removes the observer from every name.
     */
    public synchronized void removeObserver(INotificationObserver observer) {
        for (List<INotificationObserver> list : observers.values()) {
            list.remove(observer);
        }
    }

    public void sendNotification(String name) {
        sendNotification(name, null);
    }

    /**
     * Observers are called on this thread. They may add or remove observers while called.
     */
    public void sendNotification(String name, AcbBundle bundle) {
        List<INotificationObserver> list;
        synchronized (this) {
            List<INotificationObserver> current = observers.get(name);
            if (current == null) {
                return;
            }
            list = new ArrayList<>(current);
        }
        for (INotificationObserver observer : list) {
            observer.onReceive(name, bundle);
        }
    }

    public void sendNotificationOnMainLooper(String name) {
        sendNotificationOnMainLooper(name, null);
    }

    /**
     * Posted to the main thread, even when called there.
     */
    public void sendNotificationOnMainLooper(final String name, final AcbBundle bundle) {
        AcbHandlerManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                sendNotification(name, bundle);
            }
        });
    }
}
