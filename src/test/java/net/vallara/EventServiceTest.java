/*
 * Checks the custom-event path end to end. A first event must show up in the event service's list.
 * With the service set to fail, a second event must instead be kept in the SDK's local event
 * database. Once failing is switched off, uploading the cached events must deliver it. Every check
 * polls through SdkTestSupport.await.
 */
package net.vallara;

import static net.vallara.SdkTestSupport.await;
import static net.vallara.SdkTestSupport.http;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;

import net.vallara.ads.adserver.model.EventDao;
import net.vallara.ads.event.BasilEventRequestManager;
import net.vallara.ads.event.EventDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's custom events: needs stubs/server (started by stubs/server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {

    private static Callable<Boolean> serviceHas(final String source) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Matches the compact JSON text "source":"<name>", so the service's listing must
                // have no spaces around the colon.
                return http("GET", "/events/custom_event", null).contains("\"source\":\"" + source + "\"");
            }
        };
    }

    @Test
    public void customEventReachesTheServiceAndOneSentWhileItFailsIsCachedAndResent() throws Exception {
        BasilEventRequestManager events = BasilEventRequestManager.getInstance();
        // A random suffix keeps events left on the service by earlier runs from satisfying the
        // check.
        String first = "test_event_" + UUID.randomUUID();
        events.logCustomEvent(first, 3, "test_rule", Collections.<String, Object>singletonMap("recipe", "soup"));
        await(serviceHas(first));

        String second = "test_event_" + UUID.randomUUID();
        http("PUT", "/events/fail", "{\"fail\": true}");
        try {
            events.logCustomEvent(second, 3, "test_rule", null);
            final String cachedName = second;
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A new helper on each poll reads the database afresh; a cached event is found
                    // by its name inside the stored event JSON.
                    for (EventDao cached : new EventDBHelper(RuntimeEnvironment.getApplication()).getEvents()) {
                        if (cached.getColumn_event_json().contains(cachedName)) {
                            return true;
                        }
                    }
                    return false;
                }
            });
        } finally {
            // Failing is switched off in finally so that a timeout does not leave the service
            // rejecting events for later tests.
            http("PUT", "/events/fail", "{\"fail\": false}");
        }
        // Sent again with the cached events once the service takes events.
        events.uploadCachedEvent();
        await(serviceHas(second));
    }
}
