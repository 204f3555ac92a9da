/*
 * startTracker clears the flag and registers a receiver for the close-system-dialogs broadcast on
 * the application context, and that receiver sets the flag only when the broadcast's reason extra
 * equals "homekey". stopTracker unregisters the receiver and drops it, but leaves the flag as it
 * was. This lets a caller stop tracking and then read the flag, as CommonSessionMgr does.
 */
package net.vallara.ads.common.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 通过监听系统对话框关闭广播来判断是否按下了Home键
 */
public class HomeKeyTracker {

    private Context context;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private boolean isHomeKeyPressed;

    public HomeKeyTracker(Context context) {
        this.context = context;
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void startTracker() {
        // Clearing the flag first means only a home press after this start can set it.
        isHomeKeyPressed = false;
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // A broadcast with no reason extra, or with a reason other than "homekey",
                    // leaves the flag unchanged.
                    if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        String reason = intent.getStringExtra("reason");
                        if (reason != null) {
                            //只处理home键效果
                            if (reason.equals("homekey")) {
                                isHomeKeyPressed = true;
                            }
                        }
                    }
                }
            };
        }
        try {
            // Registering on the application context keeps the receiver apart from any one
            // activity, and a failed registration is ignored, which leaves the flag false.
            context.getApplicationContext().registerReceiver(receiver, filter);
        } catch (Throwable e) {
        }

    }

    public void stopTracker() {
        if (receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, for example after a failed registration; the field is still set to
                // null, so the next start builds a fresh receiver.
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException except) {
                except.printStackTrace();
            }
            receiver = null;
        }


    }

    public boolean isHomeKeyPressed() {
        return isHomeKeyPressed;
    }
}
