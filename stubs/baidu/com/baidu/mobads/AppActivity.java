// Stand-in for the Baidu ad SDK (com.baidu.mobads): holds the landing-page setting; it opens no page.
package com.baidu.mobads;

public class AppActivity {
    private static boolean lpShowWhenLocked;

    public static void canLpShowWhenLocked(boolean can) {
        lpShowWhenLocked = can;
    }
}
