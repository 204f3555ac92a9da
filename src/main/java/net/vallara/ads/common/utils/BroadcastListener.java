/*
 * Callback that BroadcastCenter invokes for each broadcast matching an action it registered for.
 */
package net.vallara.ads.common.utils;

import android.content.Context;
import android.content.Intent;

public interface BroadcastListener {
	void onReceive(Context context, Intent intent);
}
