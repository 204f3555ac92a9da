/*
 * Logs a user in with a mobile number in zone 86 and an SMS code. The get-code button checks the
 * number, asks SMSSDK to send a code and starts a 60-second countdown that keeps the button
 * disabled. An SMSSDK event handler, registered in onCreate and unregistered in onDestroy, shows
 * the send result as a toast on the main thread. The login button checks both fields and calls the
 * Parse Cloud function loginWithPhoneNumberAndCode. It passes the returned string to
 * ParseUser.becomeInBackground, closes the screen on success, and in every case posts
 * UpdateMyInfoEvent.
 */
package com.mh.cookbook.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import bolts.Continuation;
import bolts.Task;

import cn.smssdk.EventHandler;
import cn.smssdk.OnSendMessageHandler;
import cn.smssdk.SMSSDK;

import com.mh.cookbook.R;
import com.mh.cookbook.event.UpdateMyInfoEvent;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

import org.greenrobot.eventbus.EventBus;

public class LoginFragment extends SwipeBackFragment {
    EditText mobileEditText;
    EditText codeEditText;
    Button getCodeButton;
    Button loginButton;

    /**
     * Created and registered in onCreate and unregistered in onDestroy, once per fragment.
     */
    EventHandler eventHandler;

    /**
     * Current countdown timer; null before the first code request and after onDestroy, and
     * replaced on each request.
     */
    Timer regetCodeTimer;
    /**
     * Seconds left, as shown on the button; read and changed only on the UI thread.
     */
    int regetCodeInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        ImageButton backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        mobileEditText = view.findViewById(R.id.mobile_edit_text);
        codeEditText = view.findViewById(R.id.code_edit_text);

        getCodeButton = view.findViewById(R.id.get_code_button);
        getCodeButton.setOnClickListener(onGetCodeClicked);

        loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(onLoginClicked);

        // Wrapped so the screen can also be closed with a swipe-back gesture.
        return attachToSwipeBack(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        eventHandler = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // The values are packed into a Message and handled on a Handler bound to the main
                // looper, so the toasts are shown on the UI thread whichever thread afterEvent
                // runs on.
                Message msg = new Message();
                msg.arg1 = event;
                msg.arg2 = result;
                msg.obj = data;
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;

                        // Only the code-request event is reported; other SMSSDK events are
                        // ignored.
                        if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
                            if (result == SMSSDK.RESULT_COMPLETE) {
                                Toasty.normal(_mActivity, _mActivity.getString(R.string.GET_CODE_SUCCESS)).show();
                            }
                            else {
                                Toasty.normal(_mActivity, _mActivity.getString(R.string.GET_CODE_FAILURE)).show();
                            }
                        }
                        return false;
                    }
                }).sendMessage(msg);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SMSSDK.unregisterEventHandler(eventHandler);
        // Stops the countdown; a tick that the timer has already posted finds it stopped and does
        // nothing, so the button and activity are not touched after the fragment is destroyed.
        if (regetCodeTimer != null) {
            regetCodeTimer.cancel();
            regetCodeTimer = null;
        }
    }

    View.OnClickListener onGetCodeClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed before the check, so spaces around the number are accepted.
            String mobile = mobileEditText.getText().toString().trim();
            if (!isMobile(mobile)) {
                Toasty.normal(_mActivity, getString(R.string.ERROR_MOBILE_TIPS)).show();
                return;
            }

            // The send result comes back later through eventHandler, not through this call.
            SMSSDK.getVerificationCode("86", mobile, new OnSendMessageHandler() {
                @Override
                public boolean onSendMessage(String s, String s1) {
                    return false;
                }
            });

            // Countdown of 60 ticks. The first tick shows 60 and the last shows 1; then the button
            // is re-enabled, reset to GET_CODE, and the timer stops. A second tap replaces the
            // countdown, and ticks that the replaced timer has posted do nothing.
            if (regetCodeTimer != null) {
                regetCodeTimer.cancel();
            }
            regetCodeTimer = new Timer();
            final Timer timer = regetCodeTimer;
            regetCodeInterval = 60;
            TimerTask regetCodeTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's own thread, so each tick moves to the UI
                    // thread before touching the button.
                    _mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (regetCodeTimer != timer) {
                                return;
                            }
                            // Shows the value before decrementing it, so the first tick, which
                            // runs at once, shows 60.
                            getCodeButton.setText(String.format(Locale.getDefault(), getString(R.string.RE_SEND_FORMATION), regetCodeInterval));
                            regetCodeInterval--;

                            if (regetCodeInterval > 0) {
                                getCodeButton.setEnabled(false);
                            }
                            else {
                                getCodeButton.setEnabled(true);
                                getCodeButton.setText(getString(R.string.GET_CODE));
                                regetCodeTimer.cancel();
                            }
                        }
                    });
                }
            };

            // First tick with no delay, then one every 1000 ms.
            regetCodeTimer.schedule(regetCodeTask, 0, 1000);
        }
    };

    View.OnClickListener onLoginClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mobile = mobileEditText.getText().toString().trim();
            String code = codeEditText.getText().toString().trim();

            if (!isMobile(mobile)) {
                Toasty.normal(_mActivity, getString(R.string.ERROR_MOBILE_TIPS)).show();
                return;
            }
            if (!isCode(code)) {
                Toasty.normal(_mActivity, getString(R.string.ERROR_CODE_TIPS)).show();
                return;
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("zone", "86");
            params.put("phoneNumber", mobile);
            params.put("code", code);
            // The function's result is later cast to String and used as a session token.
            Task<Object> task = ParseCloud.callFunctionInBackground("loginWithPhoneNumberAndCode", params);

            task.continueWithTask(new Continuation<Object, Task<ParseUser>>() {
                @Override
                public Task<ParseUser> then(Task<Object> task) throws Exception {
                    // A failure is passed on as a faulted task, so the next step shows its
                    // message.
                    if (task.isFaulted()) {
                        return Task.forError(task.getError());
                    }
                    else {
                        // becomeInBackground takes a session token and makes that user the current
                        // ParseUser.
                        return ParseUser.becomeInBackground((String) task.getResult());
                    }
                }
            }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<ParseUser, Void>() {
                @Override
                public Void then(Task<ParseUser> task) throws Exception {
                    if (task.isFaulted()) {
                        // Shows the message of whichever step failed, the cloud call or
                        // becomeInBackground.
                        Toasty.normal(_mActivity, task.getError().getLocalizedMessage()).show();
                    }
                    else {
                        // A screen that the user has left already is not popped again.
                        if (isAdded()) {
                            pop();
                        }
                        Toasty.normal(_mActivity, _mActivity.getString(R.string.LOGIN_SUCCESS)).show();
                    }

                    // Posted after success and failure alike; MineFragment rereads
                    // ParseUser.getCurrentUser when it receives the event.
                    EventBus.getDefault().post(new UpdateMyInfoEvent());

                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    };

    /**
     * Uses matches(), so the whole string must fit: one or more 1s, then one or more of 3, 5, 7 or
     * 8, then exactly nine digits. For example, 13812345678 passes as 1, 3 and 812345678. Because
     * of the + quantifiers, a longer run such as 113812345678 also passes.
     */
    public boolean isMobile(String mobile) {
        String REGEX_MOBILE = "^1+[3578]+\\d{9}";
        return Pattern.compile(REGEX_MOBILE).matcher(mobile).matches();
    }

    /**
     * Exactly four digits, e.g. 0427 passes while 12345 and 12a4 fail.
     */
    private boolean isCode(String code) {
        String REGEX_CODE = "\\d{4}";
        return Pattern.compile(REGEX_CODE).matcher(code).matches();
    }
}
