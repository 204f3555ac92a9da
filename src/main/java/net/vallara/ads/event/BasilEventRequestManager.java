/*
 * Sends custom analytics events as JSON POST requests and keeps ones that fail in a local SQLite
 * cache so they can be retried. logCustomEvent and uploadCachedEvent do no network work
 * themselves: they pass a method name, plus the Gson-serialized parameters for a new event,
 * through a content provider call. The OnMainProcess methods do the HTTP work on the default work
 * handler. init must run first, because every public entry point returns early until isInit is
 * set. A new event that fails is inserted into the cache, and a cached event that uploads with a
 * 200 response is deleted by its id.
 */
package net.vallara.ads.event;

import android.content.Context;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import net.vallara.AcbAdsProvider;
import net.vallara.ads.adserver.model.CustomEventRequestParams;
import net.vallara.ads.adserver.model.EventDao;
import net.vallara.ads.common.connection.AcbHttpConnection;
import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbContentProviderUtils;
import net.vallara.ads.common.utils.AcbError;
import net.vallara.ads.common.utils.AcbHandlerManager;
import net.vallara.ads.common.utils.AcbLog;

public class BasilEventRequestManager {
    private static final String TAG = "BasilEventRequestManager";
    private final String DEBUG_URL = "http://203.0.113.10:8012/api/v1/custom_event";
    private final String RELEASE_URL = "http://events.example/api/v1/custom_event";
    /**
     * Batch size for re-sending cached events; the interval below is the gap in seconds between
     * batches.
     */
    private static final int CACHE_MSG_UPLOAD_MAX = 8;
    private static final int CACHE_MSG_UPLOAD_MAX_INTERVAL = 5;
    private final Gson gson = new Gson();
    /**
     * Endpoint for every upload; setTestUrl replaces it, and insertEvent stores it alongside each
     * cached body.
     */
    private String logUrl = RELEASE_URL;

    private boolean isInit;
    private EventDBHelper mEventDBHelper;
    private Context context;

    /**
     * Holder idiom: the JVM initializes this nested class once, on the first getInstance call, so
     * a single manager is built lazily.
     */
    private static class InnerClass {
        public static final BasilEventRequestManager INSTANCE = new BasilEventRequestManager();

        private InnerClass() {
        }
    }

    private BasilEventRequestManager() {

    }

    public static BasilEventRequestManager getInstance() {
        return InnerClass.INSTANCE;
    }

    /**
     * Repeat calls do nothing. The application context is kept because it lives as long as the
     * process.
     */
    public void init(Context context) {
        if (isInit) {
            return;
        }
        this.context = context.getApplicationContext();
        if (mEventDBHelper != null) {
            mEventDBHelper.close();
        }
        mEventDBHelper = new EventDBHelper(this.context);

        // Must be set before uploadCachedEvent, which returns at once while isInit is false.
        isInit = true;
        uploadCachedEvent();
        AcbLog.i(TAG, "init BasilEventRequestManager");
    }

    public void setTestUrl(String url) {
        logUrl = url;
    }

    /**
     * Needs init to have run first; before that mEventDBHelper is null and this throws
     * NullPointerException.
     */
    public void setMaxCacheCount(int maxCacheCount) {
        mEventDBHelper.setMaxCacheCount(maxCacheCount);
    }

    /**
     * Builds the request parameters and hands their JSON to the content provider; no upload
     * happens here. Events logged before init are dropped.
     */
    public void logCustomEvent(String eventName, int ruleId, String ruleName, Map<String, Object> eventMeta) {

        AcbLog.i(TAG, "logCustomEvent");

        if (!isInit) {
            return;
        }
        CustomEventRequestParams customEventRequestParams = new CustomEventRequestParams.Builder().context(context)
                .source(eventName)
                .roasId(ruleId)
                .roasName(ruleName)
                .eventMeta(eventMeta).build();

        AcbContentProviderUtils.call(context, AcbAdsProvider.createRemoteConfigContentUri(context),
                "METHOD_LOG_CUSTOM_EVENT", gson.toJson(customEventRequestParams), null);
    }

    /**
     * Treats the body as a new event: on failure it is cached, and on success nothing is deleted.
     */
    public void uploadCustomEventOnMainProcess(final String requestParams) {
        uploadCustomEventOnMainProcess(requestParams, true, null);
    }

    /**
     * isNewEvent and eventDao tell the callbacks which case applies: a fresh event to cache on
     * failure, or an existing cache row to delete on success.
     */
    public void uploadCustomEventOnMainProcess(final String requestParams, final boolean isNewEvent, final EventDao eventDao) {
        AcbLog.i(TAG, "uploadCustomEventOnMainProcess");

        if (!isInit) {
            return;
        }

        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                AcbHttpConnection loggerConnection = new AcbHttpConnection(logUrl, HttpRequest.Method.POST);
                loggerConnection.addHeader("Content-Type", "application/json");
                loggerConnection.setRequestBody(requestParams);
                loggerConnection.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
                    @Override
                    public void onConnectionFinished(AcbHttpConnection connection) {
                        AcbLog.i(TAG, "onConnectionFinished");
                        // Only HTTP 200 counts as success; for a cached retry the matching row is
                        // removed.
                        if (connection != null && 200 == connection.getResponseCode()) {
                            if (!isNewEvent && mEventDBHelper != null && eventDao != null) {
                                mEventDBHelper.deleteEvents(eventDao);
                            }
                        }

                        // Any other status goes through onConnectionFailed, so non-200 replies get
                        // the same caching as network errors.
                        if (connection != null && connection.getResponseCode() != 200) {
                            this.onConnectionFailed(connection, new AcbError(connection.getResponseCode(), connection.getResponseMessage()));
                        }

                    }

                    @Override
                    public void onConnectionFailed(AcbHttpConnection connection, AcbError acbError) {
                        // Only new events are inserted. A failing cached event keeps its existing
                        // row, so retries do not duplicate it.
                        if (isNewEvent && mEventDBHelper != null) {
                            mEventDBHelper.insertEvent(logUrl, requestParams);
                        }
                        AcbLog.i(TAG, "onConnectionFailed" + "   " + connection + "  AcbError  " + acbError);
                    }
                });

                loggerConnection.startAsync();
            }
        });
    }


    /**
     * Requests the cached-event upload through the content provider under a method name; the
     * upload runs wherever that name is handled.
     */
    public void uploadCachedEvent() {
        if (!isInit) {
            return;
        }
        AcbContentProviderUtils.call(context, AcbAdsProvider.createRemoteConfigContentUri(context),
                "METHOD_LOG_CACHED_EVENT", null, null);
        AcbLog.i(TAG, "uploadCachedEvent");
    }


    public void uploadCachedEventOnMainProcess() {

        if (!isInit) {
            return;
        }
        AcbLog.i(TAG, "uploadCachedEventOnMainProcess");

        AcbHandlerManager.getInstance().getDefaultWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Trimming first means the count and list below already respect the cache limit.
                mEventDBHelper.deleteExpiredData();
                int cachedCount = mEventDBHelper.getEventCount();
                AcbLog.i(TAG, "uploadCachedEventOnMainProcess cached count =" + cachedCount);
                if (cachedCount <= 0) {
                    return;
                }
                // getEvents returns at most 60 rows, newest first.
                final List<EventDao> events = mEventDBHelper.getEvents();
                final int size = events.size();
                // Upload at most 8 cached events every 5 seconds
                int times = size / CACHE_MSG_UPLOAD_MAX;
                // Runs times + 1 batches. For example, 20 events give times = 2, so batches start
                // at 0 s, 5 s and 10 s.
                for (int i = 0; i <= times; i++) {
                    final int finalI = i;
                    AcbHandlerManager.getInstance().getDefaultWorkHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Batch i covers indexes i*8 up to i*8+7, capped by size. With 20
                            // events, batch 2 covers 16 to 19.
                            int end = (finalI + 1) * CACHE_MSG_UPLOAD_MAX;
                            for (int j = finalI * CACHE_MSG_UPLOAD_MAX; j < end && j < size; j++) {
                                uploadCustomEventOnMainProcess(events.get(j).getColumn_event_json(), false, events.get(j));
                            }
                        }
                    }, i * CACHE_MSG_UPLOAD_MAX_INTERVAL * 1000);

                }

            }
        });
    }

}
