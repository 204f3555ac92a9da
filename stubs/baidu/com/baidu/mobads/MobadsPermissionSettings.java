// Stand-in for the Baidu ad SDK (com.baidu.mobads): what the SDK may read; it reads nothing.
package com.baidu.mobads;

public class MobadsPermissionSettings {
    private static boolean readDeviceID;
    private static boolean appList;

    public static void setPermissionReadDeviceID(boolean allowed) {
        readDeviceID = allowed;
    }

    public static void setPermissionAppList(boolean allowed) {
        appList = allowed;
    }
}
