package net.vallara;

import static net.vallara.SdkTestSupport.await;

import android.app.Activity;

import java.util.concurrent.Callable;

import net.vallara.ads.common.session.AcbSessionMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The SDK's sessions: a session starts with the first started activity and ends when it is left. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static Callable<Boolean> sessionStarted(final boolean started) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AcbSessionMgr.isSessionStarted() == started;
            }
        };
    }

    @Test
    public void sessionStartsAndEndsWithTheActivities() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();
        await(sessionStarted(true));

        // Leaving by back press ends the session at once.
        controller.get().finish();
        controller.pause().stop();
        await(sessionStarted(false));
    }
}
