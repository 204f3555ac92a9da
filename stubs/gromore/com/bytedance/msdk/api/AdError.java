// Stand-in for the GroMore mediation SDK's error (com.bytedance.msdk).
package com.bytedance.msdk.api;

public class AdError {
    /** The code of a request that can't be served; the message says why. */
    public static final int ERROR_REFUSED = 1;

    public int code;
    public String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
