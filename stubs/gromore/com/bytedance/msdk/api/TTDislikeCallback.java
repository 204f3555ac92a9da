// Stand-in for the GroMore mediation SDK's dislike callback (com.bytedance.msdk).
package com.bytedance.msdk.api;

public interface TTDislikeCallback {
    void onShow();

    void onSelected(int position, String value);

    void onCancel();

    void onRefuse();
}
