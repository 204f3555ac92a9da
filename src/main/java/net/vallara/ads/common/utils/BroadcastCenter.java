/*
 * Lets many in-process listeners share one system BroadcastReceiver per action. register and
 * unregister post their work to the default work handler, and each system receiver is registered
 * to deliver on that same handler, so list updates and dispatch run on that handler. For each
 * action, the first listener creates and registers the system receiver, and a count of zero tears
 * it down. Incoming intents are routed by action to every listener in sListeners.
 */
package net.vallara.ads.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 一般来说，可通过自建的 broadcast listeners 可以减少向系统 broadcast receivers 的注册，
 * 这样可以节省资源，并提高 broadcasts 的派发效率。
 *
 * 且本类会按照 action 保存一对一注册的 broadcast receivers。
 */
public class BroadcastCenter {
	private static final String TAG = "BroadcastCenter";
	public final static String ACB_DIVERSE_SESSION_START = "net.acb.diverse.session.SESSION_START";
	public final static String ACB_DIVERSE_SESSION_END = "net.acb.diverse.session.SESSION_END";

	private static final MultiHashMap<String, BroadcastListener> sPlacementControllers = new MultiHashMap<>();
	/**
	 * Maps each action to its listeners. The code treats the value returned by putToList as the
	 * list size after the add.
	 */
	private static final MultiHashMap<String, BroadcastListener> sListeners = new MultiHashMap<>();
	/**
	 * Holds the one system receiver per action. Entries are added when an action gets its first
	 * listener and removed when its last listener goes.
	 */
	private static final HashMap<String, BroadcastReceiver> sSystemReceivers = new HashMap<>();

	/**
	 * 尽量不要在 BroadcastListener 的回调里进行 register 或 unregister 操作。
	 */
	public static void register(final BroadcastListener listener, final IntentFilter filter) {
		AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
			@Override
			public void run() {
				// The filter's data schemes are copied once and applied to every action's system
				// filter. They only take effect when that action's first listener registers; later
				// listeners for the same action do not change the system filter.
				int actionCount = filter.countActions();
				int dataSchemeCount = filter.countDataSchemes();
				String[] dataSchemes = new String[dataSchemeCount];
				for (int i = 0; i < dataSchemeCount; i ++)
					dataSchemes[i] = filter.getDataScheme(i);

				for (int i = 0; i < actionCount; i ++) {
					String action = filter.getAction(i);

					// For example, a second listener for action X gets a count of 2, so no new
					// system receiver is created and it simply joins the dispatch list.
					int listenerCount = sListeners.putToList(action, listener);
					AcbLog.d(TAG, "Register, listener count for action " + action + ": " + listenerCount);
					if (listenerCount == 1) { // 该 action 的第一位订阅者
						registerReceiver(AcbApplicationHelper.getContext(), action, dataSchemes);
					}
				}
			}
		});
	}

	/**
	 * 尽量不要在 BroadcastListener 的回调里进行 register 或 unregister 操作。
	 */
	public static void unregister(final BroadcastListener listenerToRemove) {
		AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
			@Override
			public void run() {
				// Walks every action, not only those in the listener's original filter, and
				// removes each reference-equal occurrence.
				for (Map.Entry<String, List<BroadcastListener>> entry : sListeners.entrySet()) {
					String action = entry.getKey();
					List<BroadcastListener> listeners = entry.getValue();
					for (Iterator<BroadcastListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
						BroadcastListener listener = iterator.next();
						if (listener == listenerToRemove)
							iterator.remove();
					}

					int listenerCount = listeners.size();
					AcbLog.d(TAG, "Unregister, listener count for action " + action + ": " + listenerCount);
					// Lists that are emptied stay in sListeners, so later unregister calls reach
					// this branch again. The map lookup then finds no receiver, and
					// unregisterReceiverSafely returns early.
					if (listenerCount == 0) { // 该 action 的最后一位订阅者
						unregisterReceiver(AcbApplicationHelper.getContext(), action);
					}
				}
			}
		});
	}

	private static void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			// Dispatch runs synchronously, in list order, on the work handler thread.
			List<BroadcastListener> listeners = sListeners.get(action);
			if (listeners != null) {
				for (BroadcastListener listener : listeners) {
					if (listener != null)
						listener.onReceive(context, intent);
				}
			}
		} else AcbLog.w(TAG, "Broadcast with no action");
	}

	/**
	 * 每个 action 对应一个系统 broadcast receiver。
	 */
	private static void registerReceiver(Context context, String action, String[] dataSchemes) {
		// A fresh receiver per action, which simply forwards non-null intents to the shared
		// dispatch.
		BroadcastReceiver systemReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					AcbLog.i(TAG, "onPostReceive: intent is null.");
					return ;
				}

				BroadcastCenter.onReceive(context, intent);
			}
		};

		sSystemReceivers.put(action, systemReceiver);
		AcbLog.i(TAG, "Register system receiver for action " + action + ", system receiver count: " + sSystemReceivers.size());

		// The filter holds exactly one action plus the copied schemes.
		IntentFilter systemFilter = new IntentFilter(action);
		for(int i = 0; i < dataSchemes.length; i++) {
			systemFilter.addDataScheme(dataSchemes[i]);
		}

		registerReceiverSafely(context, systemReceiver, systemFilter);
	}

	private static void unregisterReceiver(Context context, String action) {
		BroadcastReceiver systemReceiver = sSystemReceivers.remove(action);
		AcbLog.i(TAG, "Unregister system receiver for action " + action + ", system receiver count: " + sSystemReceivers.size());

		unregisterReceiverSafely(context, systemReceiver);
	}

	private static void registerReceiverSafely(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		try {
			// The action is read only for the log line.
			String action = filter.getAction(0);
			AcbLog.d(TAG, "Registering action: " + action);
			// There is no permission, and callbacks go to the default work handler. If
			// registration throws, the error is logged and the receiver stays in sSystemReceivers;
			// a later unregister of it is caught in unregisterReceiverSafely.
			context.registerReceiver(receiver, filter, null, AcbHandlerManager.getInstance().getDefaultWorkHandler());
		} catch (Exception e) {
			AcbLog.e(TAG, "Error registering broadcast receiver: " + receiver);
			e.printStackTrace();
		}
	}

	private static void unregisterReceiverSafely(Context context, BroadcastReceiver receiver) {
		// The receiver is null when no system receiver is recorded for the action.
		if(receiver == null)
			return;

		try {
			context.unregisterReceiver(receiver);
		} catch (Exception e) {
			AcbLog.e(TAG, "Error unregistering broadcast receiver: " + receiver);
			e.printStackTrace();
		}
	}
}
