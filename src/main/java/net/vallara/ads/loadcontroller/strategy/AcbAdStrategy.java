/*
 * Runs one ad-loading attempt for a placement as rounds, each a list of MixAdTaskDispatcher groups
 * that run one after another. startLoad resets the per-attempt state and starts a round.
 * startDispatcher then chains each group's finish callback to the next group, and after the last
 * group onRoundFinished hands control to the subclass through handleRoundFinished. Bidder tasks
 * that return a price become load tasks placed in a later group, ahead of cheaper waterfall
 * entries. Load results go to handleTaskFinish, and onAdLoadFinished puts the strategy back to
 * IDLE, logs analytics and notifies the listener. Subclasses supply prepareDispatcherList, the
 * per-round decision and an optional start delay.
 */
package net.vallara.ads.loadcontroller.strategy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.AcbAdAdapter;
import net.vallara.ads.base.AcbAdError;
import net.vallara.ads.base.AcbVendorConfig;
import net.vallara.ads.base.LogEvent.AcbAdsAnalyticsUtils;
import net.vallara.ads.common.Task.AcbTask;
import net.vallara.ads.common.Task.AcbTaskOperationListener;
import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbApplicationHelper;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.ETLModel;
import net.vallara.ads.common.utils.ETLParamsUtils;
import net.vallara.ads.loadcontroller.AcbAdPlacementConfig;

public abstract class AcbAdStrategy {

	public enum StrategyStatus {
		RUNNING, IDLE, DESTROYED
	}

	public interface StrategyListener {
		public void onAdLoaded(AcbAdStrategy strategy, List<AcbAd> adList);

		public void onAdLoadFinished(AcbAdStrategy strategy, AcbError error);
	}

	// input
	protected String waterfallId;
	protected int strategyId = 0;
	/**
	 * Vendors whose CPM is at or below this value get no tasks in addTasksToDispatcher. A negative
	 * value makes startLoad begin the first round at once instead of going through the start
	 * delay.
	 */
	protected float floorTaskCPM;
	protected AcbAdPlacementConfig.AcbAdPoolConfig poolConfig;
	protected AcbAdPlacementConfig placementConfig;
	protected Context context;

	// input + output
	protected long strategyStartTime = -1;
	protected boolean hasAdLoaded = false;
	protected AcbVendorConfig bestWinnerVendorConfig; //the final bidder which win the price, real Vendor
	protected float bestWinnerEcpm = 0; //the final bidder which win the price, eCPM

	// output
	protected ArrayList<ETLModel.Vendor> requestETLVendorList;

	// state variable
	protected StrategyStatus status;


	//real state
	protected List<MixAdTaskDispatcher> dispatcherList;
	/**
	 * Bid-won load tasks whose vendor name has the ADCAFFE prefix, collected as they are inserted
	 * into a later group; replaced with an empty list on each startLoad.
	 */
	protected List<SingleVendorLoadTask> bidLoadTaskList;
	protected List<AcbAdPlacementConfig.WaterfallItemConfig> configList;
	/**
	 * Reported as strategy_type in the start, success and failed analytics events.
	 */
	protected String requestType;

	//setting per round
	protected int currentRound;
	/**
	 * Most recent task error; onRoundFinished passes it to onAdLoadFinished when the round ends
	 * after a stop.
	 */
	protected AcbError lastError;
	/**
	 * Starts true and becomes false only in startLoad. Bid and round callbacks check it so that
	 * results arriving after stopLoad are dropped.
	 */
	protected boolean isStopped;
	protected AcbTaskTimer delayStartRoundTimer;

	/**
	 * Replaced by the constructor's logTag, so each subclass logs under its own tag.
	 */
	private String TAG = "AcbAdStrategy";
	private StrategyListener listener;

	protected AcbAdStrategy(AcbAdPlacementConfig.AcbAdPoolConfig poolConfig, String logTag) {
		TAG = logTag;
		this.context = AcbApplicationHelper.getContext();
		this.poolConfig = poolConfig;
		this.status = StrategyStatus.IDLE;
		this.isStopped = true;
	}

	public void setListener(StrategyListener listener) {
		this.listener = listener;
	}

	public void setWaterfallIdAndStrategyId(String waterfallId, int strategyId) {
		this.waterfallId = waterfallId;
		this.strategyId = strategyId;
	}

	/**
	 * current_round is logged as currentRound - 1 because startLoadRound increments before
	 * dispatching, so ads from the first round report 0.
	 */
	protected void onAdLoaded(List<AcbAd> adList) {
		hasAdLoaded = true;
		if (adList != null) {
			for (AcbAd ad : adList) {
				Map<String, String> params = AcbAdsAnalyticsUtils.buildVendorEventInfo(ad.getVendorConfig());
				params.put("current_round", String.valueOf(currentRound - 1));
				AcbAdsAnalyticsUtils.logEvent("strategy_ad_loaded", params, 1);
			}
		}
		if (listener != null) {
			listener.onAdLoaded(this, adList);
		}
	}

	/**
	 * Called once per attempt. It resets isStopped and status so that startLoad can run again.
	 */
	protected void onAdLoadFinished(AcbError error) {
		AcbLog.d(TAG, "onAdLoadFinished : " + (error == null ? null : error.getMessage()));

		isStopped = true;
		status = StrategyStatus.IDLE;

		// strategyStartTime is -1 unless startLoad set it, so the success or failure event fires
		// at most once per started attempt, while the ETL request log below is written on every
		// call.
		if (strategyStartTime != -1) {
			if (hasAdLoaded) {
				Map<String, String> params = new HashMap<>();
				params.put("placement_name", placementConfig.getPlacementName());
				params.put("elapsed_time", AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - strategyStartTime));
				params.put("strategy_type", requestType);
				AcbAdsAnalyticsUtils.logEvent("strategy_success", params, 1);
			} else {
				Map<String, String> params = new HashMap<>();
				params.put("placement_name", placementConfig.getPlacementName());
				params.put("elapsed_time", AcbAdsAnalyticsUtils.getLoadTimeString(System.currentTimeMillis() - strategyStartTime));
				if (error != null && !TextUtils.isEmpty(error.getMessage())) {
					params.put("reason", AcbAdError.getReasonString(error));
				}
				params.put("strategy_type", requestType);
				AcbAdsAnalyticsUtils.logEvent("strategy_failed", params, 1);
			}
			strategyStartTime = -1;
		}
		ETLParamsUtils.logRequest(placementConfig, waterfallId, requestETLVendorList, strategyId);

		if (listener != null) {
			listener.onAdLoadFinished(this, error);
		}
	}

	// Inserts the bid result as a load task into the first later group that holds a task it outbids,
	// or appends it as a new group when the bid came from the last group.
	protected void addBidLoadTaskInWaitList(int index, AcbAdAdapter acbAdAdapter, AcbTaskOperationListener acbTaskOperationListener) {
		// index is the group whose bid task produced acbAdAdapter.
		int dispatcherCount = dispatcherList.size();
		int lastDispatcherIndex = dispatcherCount - 1;
		boolean isLastDispatcher = (index == lastDispatcherIndex);
		SingleVendorLoadTask bidLoadTask = new SingleVendorLoadTask(acbAdAdapter);
		bidLoadTask.setOperationListener(acbTaskOperationListener);
		for (int i = 0; i < dispatcherList.size(); i++) {
			MixAdTaskDispatcher dispatcher = dispatcherList.get(i);
			List<AcbTask> pendingTasks = dispatcher.getPendingTasks();
			for (int j = 0; j < pendingTasks.size(); j++) {
				AcbTask task = pendingTasks.get(j);
				if (!(task instanceof SingleVendorLoadTask))
					continue;

				// When an ADCAFFE-prefixed bidder wins a price, every pending non-ADCAFFE load
				// task in all groups, earlier ones included, gets that price as its realtime
				// bidding price.
				if (bidLoadTask.getVendorConfig().name().startsWith("ADCAFFE") &&
						!((SingleVendorLoadTask) task).getVendorConfig().name().startsWith("ADCAFFE")) {
					((SingleVendorLoadTask) task).setRealtimeBiddingPrice((float) acbAdAdapter.getBidPrice());
				}
			}
		}
		if (!isLastDispatcher) {
			for (int i = index + 1; i < dispatcherList.size(); i++) {
				MixAdTaskDispatcher dispatcher = dispatcherList.get(i);
				List<AcbTask> pendingTasks = dispatcher.getPendingTasks();
				// Counts the tasks before the first outbid one, so it ends as the insertion point.
				// If nothing is outbid, it equals the list size and the bid task goes last.
				int bidLoadTaskIndex = 0;
				boolean replacePendingTasks = false;
				for (int j = 0; j < pendingTasks.size(); j++) {
					AcbTask task = pendingTasks.get(j);
					SingleVendorLoadTask loadTask;
					try {
						loadTask = (SingleVendorLoadTask) task;
						// Example: bid 2.0 with multiplier 1.5 gives a threshold of 3.0, so a
						// pending task with eCPM 2.5 is outbid, while one with eCPM 0 never
						// qualifies.
						if (loadTask.getECPM() > 0 && loadTask.getECPM() <= acbAdAdapter.getBidPrice() * placementConfig.getBidPriceMultiplier()) {
							replacePendingTasks = true;
							break;
						}
					} catch (ClassCastException e) {
						if (AcbLog.isDebugging()) {
							throw new AssertionError("check ad config: ID #" + j + " of group #" + i + " is NOT expected to be a bidder ID");
						}
					}
					bidLoadTaskIndex++;
				}

				// The last group always takes the bid task, even when it outbids nothing there, so
				// a price from an earlier group is never dropped.
				boolean curWaterfall = (i == lastDispatcherIndex);
				if (curWaterfall && !replacePendingTasks) {
					replacePendingTasks = true;
				}
				if (replacePendingTasks) {
					// The group's pending queue is rebuilt so that the bid task sits before the
					// outbid entry and runs ahead of it.
					dispatcher.cleanPendingTasks();
					pendingTasks.add(bidLoadTaskIndex, bidLoadTask);

					if (bidLoadTask.getVendorConfig().name().startsWith("ADCAFFE")) {
						bidLoadTaskList.add(bidLoadTask);
					}
					for (AcbTask task : pendingTasks) {
						dispatcher.addTask(task);
					}
					break;
				}
			}
		} else {
			// A bid from the last group gets a new one-slot group at the end. startDispatcher
			// reads dispatcherList.size() when each group finishes, so this group still runs in
			// the current round, with no timeout because getLoadTimeOut returns -1 past
			// configList.
			MixAdTaskDispatcher loadTaskDispatcher = new MixAdTaskDispatcher(1);
			loadTaskDispatcher.addTask(bidLoadTask);
			dispatcherList.add(loadTaskDispatcher);
		}
	}

	/**
	 * Cancels queued work and blocks delayed or later rounds. Tasks that are already running still
	 * report back, and their callbacks see isStopped.
	 */
	public void stopLoad() {
		AcbLog.d(TAG, "stopLoad");
		cleanPendingTask();
		isStopped = true;
		if (delayStartRoundTimer != null) {
			delayStartRoundTimer.cancel();
			delayStartRoundTimer = null;
		}
	}

	public void cleanPendingTask() {
		AcbLog.d(TAG, "cleanPendingTask");
		if (dispatcherList == null) {
			status = StrategyStatus.IDLE;
			return;
		}

		// Only the first cancelled load or bid task found is logged as strategy_cancel, weighted
		// by its vendor's count per load. Status becomes IDLE only when every group's total count
		// is zero.
		boolean allDispatchersAreIdle = true;
		boolean hasCleared = false;
		for (int i = 0; i < dispatcherList.size(); i++) {
			List<AcbTask> pendingTasks = dispatcherList.get(i).getPendingTasks();
			if (!pendingTasks.isEmpty()) {
				if (!hasCleared) {
					AcbTask task = pendingTasks.get(0);
					AcbVendorConfig config = null;
					if (task instanceof SingleVendorLoadTask) {
						config = ((SingleVendorLoadTask) task).getVendorConfig();
					}
					if (task instanceof SingleVendorBidPriceTask) {
						config = ((SingleVendorBidPriceTask) task).getVendorConfig();
					}
					if (config != null) {
						AcbAdsAnalyticsUtils.logEvent("strategy_cancel", AcbAdsAnalyticsUtils.buildVendorEventInfo(config), config.getCountPerLoad());
						hasCleared = true;
					}
				}
				dispatcherList.get(i).cleanAndCancelPendingTasks();
			}
			if (dispatcherList.get(i).getTotalCount() != 0) {
				allDispatchersAreIdle = false;
			}
		}
		if (allDispatchersAreIdle) {
			status = StrategyStatus.IDLE;
		}
	}

	/**
	 * After this, startLoad returns at once, because DESTROYED is checked before canStart.
	 */
	public void destroy() {
		if (dispatcherList != null) {
			for (int i = 0; i < dispatcherList.size(); ++i) {

				dispatcherList.get(i).cleanDispatcher();
			}
		}
		status = StrategyStatus.DESTROYED;
		if (delayStartRoundTimer != null) {
			delayStartRoundTimer.cancel();
			delayStartRoundTimer = null;
		}
	}

	public void setPlacementConfig(AcbAdPlacementConfig placementConfig) {
		this.placementConfig = placementConfig;
	}

	public StrategyStatus getStatus() {
		return status;
	}

	public void startLoad() {
		startLoad(-1);
	}

	/**
	 * If delayInMills is zero or negative, the round starts synchronously. The timer field is
	 * cleared before startLoadRound, so a nested delayStartRound does not trip the debug
	 * assertion.
	 */
	protected void delayStartRound(long delayInMills) {
		if (delayStartRoundTimer != null) {
			if (AcbLog.isDebugging()) {
				throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
			}
			delayStartRoundTimer.cancel();
		}
		if (delayInMills > 0) {
			delayStartRoundTimer = new AcbTaskTimer();
			delayStartRoundTimer.runAsync(new Runnable() {
				@Override
				public void run() {
					delayStartRoundTimer = null;
					startLoadRound();
				}
			}, delayInMills);
		} else {
			startLoadRound();
		}
	}

	/**
	 * Subclasses may widen this; the base allows a start only from IDLE.
	 */
	protected boolean canStart() {
		return getStatus() == StrategyStatus.IDLE;
	}

	//WATERFALL INTERFACE
	public void startLoad(float floorTaskCPM) {
		if (getStatus() == StrategyStatus.DESTROYED) {
			return;
		}
		if (canStart()) {
			status = StrategyStatus.RUNNING;
			Map<String, String> params = new HashMap<>();
			params.put("placement_name", placementConfig.getPlacementName());
			params.put("strategy_type", requestType);
			AcbAdsAnalyticsUtils.logEvent("strategy_start", params, 1);

			if (delayStartRoundTimer != null) {
				delayStartRoundTimer.cancel();
				delayStartRoundTimer = null;
			}

			strategyStartTime = System.currentTimeMillis();
			hasAdLoaded = false;
			this.floorTaskCPM = floorTaskCPM;
			lastError = null;
			bidLoadTaskList = new ArrayList<SingleVendorLoadTask>();
			requestETLVendorList = new ArrayList<ETLModel.Vendor>();
			currentRound = 0;
			isStopped = false;
			// The no-argument startLoad passes -1 and starts immediately. A floor of 0 or more
			// goes through getStartDelayInMs, which is 0 in this class.
			if (this.floorTaskCPM < 0)
				startLoadRound();
			else
				delayStartRound(getStartDelayInMs());
		} else {
			this.floorTaskCPM = floorTaskCPM;
		}
	}

	protected void startLoadRound() {
		// Reached when a delayed round fires after stopLoad; the attempt ends with a custom
		// "StopLoad" error.
		if (isStopped) {
			if (AcbLog.isDebugging()) {
				throw new AssertionError("should not be stopped");
			}
			onAdLoadFinished(AcbAdError.createCustomMsgError(
					0,
					"StopLoad has been called"));
			return;
		}

		currentRound++;
		AcbLog.d(TAG, "Start one round : " + currentRound);

		if (!prepareDispatcherList()) {
			AcbLog.d(TAG, "No load task started");
			status = StrategyStatus.IDLE;
			// The failure is posted through a Handler on the current thread's Looper, so the
			// listener is called after startLoad has returned.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					onAdLoadFinished(AcbAdError.createError(AcbAdError.INVALID_POOL_CONFIG));
				}
			});
		} else {
			startDispatcher(0);
		}
	}

	/**
	 * An index outside configList gives -1, which the dispatcher treats as having no timeout.
	 */
	protected long getLoadTimeOut(int index) {
		if (index < configList.size() && index>=0) {
			return configList.get(index).getLoadTimeoutInMillisecond();
		} else {
			return -1;
		}
	}

	/**
	 * Groups run strictly in sequence: the next group starts only from the previous group's finish
	 * callback, after its tasks finish or its timeout fires.
	 */
	protected void startDispatcher(final int index) {

		dispatcherList.get(index).start(getLoadTimeOut(index), new MixAdTaskDispatcher.MixAdTaskDispatcherFinishListener() {
			@Override
			public void onDispatcherFinished() {
				AcbLog.i(TAG, "onDispacherFinished   " + index + "   dispatcherList size   " + dispatcherList.size());
				if (index + 1 < dispatcherList.size()) {
					startDispatcher(index + 1);
				} else {
					onRoundFinished();
				}
			}
		});
	}

	protected synchronized boolean addTasksToDispatcher(Context context, final int index, AcbAdPlacementConfig.WaterfallItemConfig waterfallItemConfig) {
		MixAdTaskDispatcher dispatcher = dispatcherList.get(index);
		boolean hasAddTaskInWaterfall = false;
		for (AcbVendorConfig acbVendorConfig : waterfallItemConfig.getParallelList()) {
			// Each vendor gets getLoadCount tasks. A CPM at or below the floor breaks on the first
			// pass, so that vendor adds none; with a floor of 1.0, a vendor at CPM 1.0 is skipped.
			for (int m = 0; m < acbVendorConfig.getLoadCount(); m++) {
				AcbLog.logGEAd("[" + TAG + ":addtask] add vendor whose CPM is greater than  " + floorTaskCPM + ": " + acbVendorConfig.toShortString());
				if (acbVendorConfig.getCpmInfo() <= floorTaskCPM) {
					break;
				}
				if (acbVendorConfig.isBidding()) {
					final SingleVendorBidPriceTask bidPriceTask = new SingleVendorBidPriceTask(context, acbVendorConfig, waterfallId, strategyId);
					bidPriceTask.setOperationListener(new AcbTaskOperationListener() {
						@Override
						public void onSuccess(AcbTask task) {
							// A price that arrives after stopLoad is ignored, so no load task is
							// created for it.
							if (isStopped) {
								return;
							}
							AcbAdAdapter acbAdAdapter = bidPriceTask.getAdAdapter();
							addBidLoadTaskInWaitList(index, acbAdAdapter, createVendorLoadListener());
						}

						@Override
						public void onFail(AcbTask task, AcbError error) {
							AcbVendorConfig bidVendorConfig = bidPriceTask.getVendorConfig();
							for (int i = 0; i < dispatcherList.size(); i++) {
								MixAdTaskDispatcher dispatcher = dispatcherList.get(i);
								List<AcbTask> pendingTasks = dispatcher.getPendingTasks();
								for (int j = 0; j < pendingTasks.size(); j++) {
									AcbTask task1 = pendingTasks.get(j);
									if (!(task1 instanceof SingleVendorLoadTask)) {
										continue;
									}
									if (bidVendorConfig.name().startsWith("ADCAFFE") &&
											!((SingleVendorLoadTask) task1).getVendorConfig().name().startsWith("ADCAFFE")) {
										((SingleVendorLoadTask) task1).setRealtimeBiddingPrice((float) -1);
									}
								}

							}
							if (isStopped) {
								return;
							}
							lastError = error;
							if (bidPriceTask.getAdAdapter() != null && bidPriceTask.getAdAdapter().getETLVendor() != null) {
								requestETLVendorList.add(bidPriceTask.getAdAdapter().getETLVendor());
							}
						}

						@Override
						public void onCancel(AcbTask task) {
							if (bidPriceTask.getAdAdapter() != null && bidPriceTask.getAdAdapter().getETLVendor() != null) {
								requestETLVendorList.add(bidPriceTask.getAdAdapter().getETLVendor());
							}
						}
					});
					dispatcher.addTask(bidPriceTask);
				} else {
					SingleVendorLoadTask task = new SingleVendorLoadTask(context, acbVendorConfig, waterfallId, strategyId);
					task.setOperationListener(createVendorLoadListener());
					dispatcher.addTask(task);

				}
				hasAddTaskInWaterfall = true;
			}
		}
		// False tells prepareDispatcherList implementations that this waterfall item added no
		// task.
		return hasAddTaskInWaterfall;
	}

	protected void onRoundFinished() {

		AcbLog.d(TAG, "adLoadFinish : " + lastError);

		if (AcbLog.isDebugging()) {
			AcbLog.d(TAG, "adLoadFinish : " + lastError);
		}

		// After a stop, the round ends the attempt; otherwise the subclass decides between another
		// round and finishing.
		if (isStopped) {
			onAdLoadFinished(lastError);
		} else {
			handleRoundFinished();
		}
	}

	/**
	 * Each outcome adds the adapter's ETL vendor to requestETLVendorList before calling
	 * releaseAdAdapter, so onAdLoadFinished can report every vendor that was tried.
	 */
	private AcbTaskOperationListener createVendorLoadListener() {
		return new AcbTaskOperationListener() {
			@Override
			public void onSuccess(AcbTask task) {
				SingleVendorLoadTask loadTask = (SingleVendorLoadTask) task;
				List<AcbAd> adList = loadTask.getLoadedAds();
				handleTaskFinish(loadTask, adList, null, this);
				if (loadTask.getAdAdapter() != null && loadTask.getAdAdapter().getETLVendor() != null) {
					requestETLVendorList.add(loadTask.getAdAdapter().getETLVendor());
				}
				loadTask.releaseAdAdapter();
			}

			@Override
			public void onFail(AcbTask task, AcbError error) {
				SingleVendorLoadTask loadTask = (SingleVendorLoadTask) task;
				AcbLog.d(TAG, "load Ad(" + loadTask.getVendorConfig().name() + ") fail : " + error);
				handleTaskFinish(loadTask, null, error, this);
				// A null error keeps the earlier lastError instead of erasing it.
				if (error != null) {
					lastError = error;
				}
				if (loadTask.getAdAdapter() != null && loadTask.getAdAdapter().getETLVendor() != null) {
					requestETLVendorList.add(loadTask.getAdAdapter().getETLVendor());
				}
				loadTask.releaseAdAdapter();
			}

			@Override
			public void onCancel(AcbTask task) {
				SingleVendorLoadTask loadTask = (SingleVendorLoadTask) task;
				if (loadTask.getAdAdapter() != null && loadTask.getAdAdapter().getETLVendor() != null) {
					requestETLVendorList.add(loadTask.getAdAdapter().getETLVendor());
				}
				loadTask.releaseAdAdapter();
			}
		};
	}

	/**
	 * Subclasses can override this to wait before the first round when a floor was given.
	 */
	protected long getStartDelayInMs() {
		return 0;
	}

	/**
	 * Called when a round's last group finishes without a stop; it must start another round or
	 * call onAdLoadFinished, since nothing else ends the attempt.
	 */
	protected abstract void handleRoundFinished();


	protected abstract void handleTaskFinish(final SingleVendorLoadTask loadTask, List<AcbAd> adList,
											 AcbError error, AcbTaskOperationListener listener);

	/**
	 * Must fill dispatcherList and configList for the round and return false when no task was
	 * added. When it returns true, startDispatcher(0) needs at least one group.
	 */
	protected abstract boolean prepareDispatcherList();

}
