/*
 * Throttles ad placement loads by sampling this app's own CPU use. Controllers queue through
 * addCpuWatcher, which starts a repeating sampler if none is running and re-sorts the queue. On
 * each tick the sampler turns the change in process CPU ticks into a load percentage. When few
 * controllers are running, the load is below the safe rate and enough time has passed since the
 * last load, it moves the head controller to exeListeners and calls freeLoad. Repeated heavy load
 * right after loads widens that spacing from 1 s to 3 s, and the sampler stops and resets all
 * counters once the queue is empty.
 */
package net.vallara.ads.loadcontroller;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.vallara.ads.common.Task.AcbTaskTimer;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;
import net.vallara.ads.common.utils.BroadcastListener;

public class LoadWatcher {
    // load intervals to reduce cpu rate
    private static final int LEVEL1_LOAD_INTERVALS = 1000;
    private static final int LEVEL2_LOAD_INTERVALS = 3000;
    private static final int SAMPLE_INTERVAL = 1000;
    private static final int TIME_INTERVALS_FOR_CHECK = 5 * 1000;
    private static final int OVER_CPULOAD_TIMES = 3;
    private static final int OVER_LOAD_MAX_NUM = 2;

    /**
     * Default kept if the reflective lookup below fails; it matches the usual 100 ticks per
     * second.
     */
    static private long jiffyMillis = 10; // 1 jiffy == 0.01 second == 10 millis

    static private int MAX_EXE_SIZE = 2;
    static private int MAX_SAFE_CPU_RATE = 60;

    private static final ArrayList<AcbAdPlacementController> waitListenerHolderList;
    private static final ArrayList<AcbAdPlacementController> exeListeners;

    static private float currentCPULoad = 0;
    private static int mRecentOverLoadTimes = 0;
    static private long mLastAdLoadTime = 0;
    private static int mCurrentAdsLoadIntervals = LEVEL1_LOAD_INTERVALS;
    private static int mOverLoadWithLoadIntervals = 0;
    private static AcbTaskTimer mCpuTimer;

    static {
        // 通过反射读取系统时钟频率，计算每个 jiffy 的毫秒数
        try {
            Field clkTckField = Class.forName("android.system.OsConstants").getField("_SC_CLK_TCK");
            int clkTck = clkTckField.getInt(null);
            Field osField = Class.forName("libcore.io.Libcore").getField("os");
            Object osObj = osField.get(null);
            Method sysconfMethod = osObj.getClass().getMethod("sysconf", int.class);
            // Milliseconds per clock tick equal 1000 divided by sysconf(_SC_CLK_TCK), in integer
            // division: 100 ticks per second gives 10.
            jiffyMillis = 1000 / ((Long) sysconfMethod.invoke(osObj, clkTck));
        } catch (Exception e) {
            e.printStackTrace();
        }

        waitListenerHolderList = new ArrayList<>();
        exeListeners = new ArrayList<>();
    }

    /**
     * Starts the sampler before queuing, so a newly added controller is always picked up. A
     * controller already queued is not added twice.
     */
    synchronized static void addCpuWatcher(AcbAdPlacementController listener) {
        watchCpu();
        if (!waitListenerHolderList.contains(listener)) {
            waitListenerHolderList.add(listener);
        }
        // sort the list; higher success rate and fewer fetch calls will be the first.
        Collections.sort(waitListenerHolderList, new Comparator<AcbAdPlacementController>() {
            @Override
            public int compare(AcbAdPlacementController lhs, AcbAdPlacementController rhs) {
                int less = Float.compare(lhs.callFetchCount(), rhs.callFetchCount());
                int more = Float.compare(rhs.fetchSuccessRate(), lhs.fetchSuccessRate());
                // Fewer fetch calls sorts first, and a higher success rate sorts first at double
                // weight, so the success rate wins when the two disagree. For example, lhs with
                // fewer fetches but a lower rate gives -1 + 1*2 = 1, so rhs goes first.
                return less + more * 2;
            }
        });
    }

    synchronized static void removeCpuWatcher(AcbAdPlacementController listener) {
        waitListenerHolderList.remove(listener);
    }

    synchronized static void removeExeListener(BroadcastListener listener) {
        exeListeners.remove(listener);
    }


    /**
     * Only one sampler exists at a time; mCpuTimer is cleared when it stops, so a later call
     * starts a fresh one.
     */
    private static void watchCpu() {
        //watch cpu if not started
        if (mCpuTimer != null) {
            return;
        }

        // Seeds the baseline so the first tick measures CPU use since this moment.
        lastAppCpuTime = getAppCpuTime();
        startTime = System.currentTimeMillis();

        final AcbTaskTimer acbTaskTimer = new AcbTaskTimer();
        mCpuTimer = acbTaskTimer;
        acbTaskTimer.schedule(SAMPLE_INTERVAL, new Runnable() {

            @Override
            public void run() {
                //avoid exception: if empty return
                if (waitListenerHolderList.isEmpty()) {
                    // Stops and restores the initial intervals and counters so the next queued
                    // controller starts from level 1 with no overload history.
                    acbTaskTimer.cancel();
                    mCpuTimer = null;
                    mRecentOverLoadTimes = 0;
                    mCurrentAdsLoadIntervals = LEVEL1_LOAD_INTERVALS;
                    mOverLoadWithLoadIntervals = 0;
                    mLastAdLoadTime = 0;
                    return;
                }

                //get current cpu load
                float cur = getAppCpuTime();
                long curTime = System.currentTimeMillis();
                // The share of wall time spent on CPU, in percent: 30 ticks over 1000 ms with 10
                // ms per tick gives 30*10*100/1000 = 30. It can exceed 100 on several cores.
                float load = (cur - lastAppCpuTime) * jiffyMillis * 100 / (curTime - startTime);

                startTime = curTime;
                lastAppCpuTime = cur;

                //cause inaccurate results the first time, abandon
                if (load > 0) {
                    // A zero or negative sample leaves the previous load in place.
                    currentCPULoad = load;
                }
                AcbLog.i("LoadWatcher", "currentCPULoad" + currentCPULoad + ",recent OverLoad Times:" + mRecentOverLoadTimes + ",CurrentAdsLoadIntervals:" + mCurrentAdsLoadIntervals + ",OverLoadWithLoadIntervals:" + mOverLoadWithLoadIntervals);

                boolean loadAds = false;
                // load one ad when last loaded time intervals > current ads loading intervals.
                if (AcbAdPlacementController.runningControllerCount <= MAX_EXE_SIZE && currentCPULoad < MAX_SAFE_CPU_RATE && mRecentOverLoadTimes < OVER_CPULOAD_TIMES && (curTime - mLastAdLoadTime) > mCurrentAdsLoadIntervals) {
                    AcbLog.i("LoadWatcher", "load ads,recent OverLoad Times:" + mRecentOverLoadTimes);
                    // The head is the best-ranked controller under the comparator in
                    // addCpuWatcher.
                    AcbAdPlacementController controller = waitListenerHolderList.get(0);
                    waitListenerHolderList.remove(0);
                    exeListeners.add(controller);
                    controller.freeLoad();
                    loadAds = true;

                }
                // reset OverLoadWithLoadIntervals when no ads load within TIME_INTERVALS_FOR_CHECK
                if ((curTime - mLastAdLoadTime) > TIME_INTERVALS_FOR_CHECK) {
                    // No load for over 5 s clears the heavy-load streak.
                    mOverLoadWithLoadIntervals = 0;
                }

                mRecentOverLoadTimes = 0;
                if (currentCPULoad > MAX_SAFE_CPU_RATE) {
                    // recode current cpu overload times to mRecentOverLoadTimes,and wait for next ads loading.
                    try {
                        // Counts how many multiples of the safe rate were used: 150% gives 2 and
                        // 190% gives 3, which reaches OVER_CPULOAD_TIMES and blocks the next tick.
                        mRecentOverLoadTimes += (int) (currentCPULoad / MAX_SAFE_CPU_RATE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only loads above 120% within 5 s of the last load count. The third such tick
                    // switches to the 3 s spacing, which stays until the queue empties.
                    if ((curTime - mLastAdLoadTime) <= TIME_INTERVALS_FOR_CHECK && currentCPULoad > (2 * MAX_SAFE_CPU_RATE)) {
                        mOverLoadWithLoadIntervals++;
                        //use LEVEL2_LOAD_INTERVALS if more than 2 times cause cpuload > (2 * MAX_SAFE_CPU_RATE) within TIME_INTERVALS_FOR_CHECK
                        if (mOverLoadWithLoadIntervals > OVER_LOAD_MAX_NUM) {
                            mCurrentAdsLoadIntervals = LEVEL2_LOAD_INTERVALS;
                            mOverLoadWithLoadIntervals = 0;
                        }
                    }
                }


                if (loadAds) {
                    // Set after the checks above, so they measure from the previous load, not this
                    // one.
                    mLastAdLoadTime = curTime;
                }


                // Rechecked after the head was taken, so the timer stops on the same tick that
                // drained the queue.
                if (waitListenerHolderList.isEmpty()) {
                    acbTaskTimer.cancel();
                    mCpuTimer = null;
                    mRecentOverLoadTimes = 0;
                    mCurrentAdsLoadIntervals = LEVEL1_LOAD_INTERVALS;
                    mOverLoadWithLoadIntervals = 0;
                    mLastAdLoadTime = 0;
                }
            }
        }, AcbHandlerManager.getInstance().getControllerHandler(), SAMPLE_INTERVAL);

    }


    private static long startTime;
    private static float lastAppCpuTime;

    /**
     * Reads utime, stime, cutime and cstime, the 14th to 17th fields of /proc/<pid>/stat. Their
     * sum is the process CPU time in clock ticks, including children that were waited for.
     */
    private static long getAppCpuTime() {

        // 获取应用占用的CPU时间
        String[] cpuInfos = null;
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader reader = null;
        try {
            int pid = android.os.Process.myPid();
            String load = "/proc/" + pid + "/stat";
            fis = new FileInputStream(load);
            isr = new InputStreamReader(fis);
            reader = new BufferedReader(isr, 1000);
            cpuInfos = reader.readLine().split(" ");
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }

        // Zero-based indexes 13 to 16 after splitting the stat line on single spaces.
        long appCpuTime = Long.parseLong(cpuInfos[13]) + Long.parseLong(cpuInfos[14])
                + Long.parseLong(cpuInfos[15]) + Long.parseLong(cpuInfos[16]);
        return appCpuTime;
    }

}
