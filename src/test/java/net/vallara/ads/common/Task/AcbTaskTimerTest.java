/*
 * Tests AcbTaskTimer on Robolectric's main looper. idleFor advances virtual time, so delayed tasks
 * run without real waiting. The runs counters record how often each task ran.
 */
package net.vallara.ads.common.Task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcbTaskTimerTest {

    /**
     * runs[0] and runs[1] count the two tasks; each test gets a fresh instance, so both start at
     * zero.
     */
    private final int[] runs = new int[2];

    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void cancelAndRestartDropThePendingTask() {
        AcbTaskTimer timer = new AcbTaskTimer();
        timer.runAsync(() -> runs[0]++, 1000);
        // Cancelled before its 1000 ms delay, so even 2000 ms later nothing has run.
        timer.cancel();
        idleFor(2000);
        assertEquals(0, runs[0]);

        timer.runAsync(() -> runs[0]++, 100);
        // The second runAsync drops the pending first task: after 200 ms runs[0] is 0 and runs[1]
        // is 1.
        timer.runAsync(() -> runs[1]++, 100);
        idleFor(200);
        assertEquals(0, runs[0]);
        assertEquals(1, runs[1]);
    }

    @Test
    public void repeatingTaskStopsWhenItCancelsItself() {
        final AcbTaskTimer timer = new AcbTaskTimer();
        timer.schedule(100, () -> {
            if (++runs[0] == 3) {
                // Cancelling from inside the task on its third run stops further repeats.
                timer.cancel();
            }
        });
        // At 50 ms the 100 ms interval has not passed, so nothing has run; the next 1000 ms would
        // fit many intervals, but cancel stops it at 3.
        idleFor(50);
        assertEquals(0, runs[0]);
        idleFor(1000);
        assertEquals(3, runs[0]);
    }
}
