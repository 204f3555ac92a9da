/*
 * Shows a preloaded rewarded video ad full screen and manages its close button, countdown, reward
 * and tracking. The ad view reaches the activity through a static field that must be set before
 * launch. onCreate attaches that view, wires its close button and starts the ad. The view then
 * calls showCloseBtn, onPlayEnd, onReward and startCountDownCloseButton as playback goes on.
 * onStop pauses the video and freezes the countdown, onRestart resumes both from the saved
 * remainder, and onDestroy releases the view and clears the static field.
 */
package com.ad.adcaffe.adview.rewardedvideo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

public class RewardedVideoActivity extends Activity {

    /**
     * Static hand-off slot shared with the RedirectHandler; onDestroy sets it back to null, so
     * each launch needs a view stored here again.
     */
    public static RewardedVideoView rewardedVideoView;
    public Context mContext;
    Handler closeHandler = new Handler();
    private CountDownTimer closeButtonTimer;
    /**
     * Milliseconds left at the last countdown tick; 0 means no tick has happened yet, and both
     * onRestart and startCountDownCloseButton use that to tell a fresh countdown from a resumed
     * one.
     */
    private long timeRemaining = 0;
    /**
     * Whole seconds shown on the timer when the activity last stopped; closeButtonRunnable
     * compares the live timer text with it.
     */
    private int currentCountDownTimeCursor = 0;
    private boolean isTimerStarted = false;
    boolean videoPlayEnd = false;
    /**
     * Keeps the break event to one report even if the close button is tapped more than once.
     */
    boolean trackBreaked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewardedvideo);
        try {
            mContext = this;

            // If the static view is null, this call throws and the outer catch finishes the
            // activity, so the later null check is only reached with a view present.
            rewardedVideoView.setActivity(this);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.container);
            // for this ad type the close button is hidden;
            // otherwise it is shown after 10 s
            if (rewardedVideoView.getAdDisplayed().isadm == 1 && rewardedVideoView.getAdDisplayed().admtype == 1) {
                rewardedVideoView.getCloseButton().setVisibility(View.GONE);
            }
            if (rewardedVideoView != null) {
                rewardedVideoView.getCloseButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (rewardedVideoView != null && rewardedVideoView.getRewardedvideoAdListener() != null) {
                                rewardedVideoView.getRewardedvideoAdListener().onDismiss(rewardedVideoView);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Closing before onPlayEnd has run counts as leaving the video early and
                        // is reported as a break before the activity finishes.
                        finishActivity();
                    }
                });

                // A view can have only one parent, and addView throws if it is still attached
                // elsewhere, so it is detached first.
                if (rewardedVideoView.getParent() != null) {
                    ((ViewGroup) rewardedVideoView.getParent()).removeView(rewardedVideoView);
                }
                frameLayout.addView(rewardedVideoView);
                rewardedVideoView.showPreloadedAd(rewardedVideoView.getmPlacementID());
            } else {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(Constant.LOG_TAG, "Failed when create RewardedVideoActivity");
            finish();
        }
    }

    /**
     * Goes through runOnUiThread so the view can call it from any thread; visibility changes must
     * happen on the UI thread.
     */
    public void showCloseBtn() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    /**
     * Marking the end makes finishActivity skip the break report, and cancelling the timer means
     * its onFinish will not run.
     */
    public void onPlayEnd() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        videoPlayEnd = true;
                        if (closeButtonTimer != null) {
                            closeButtonTimer.cancel();
                            isTimerStarted = false;
                        }
                    }
                }
        );
    }

    /**
     * isRewarded is set at once on the calling thread, before the posted work runs, so a countdown
     * finishing at the same moment does not call onReward a second time; failures in tracking or
     * the listener are only logged.
     */
    public void onReward() {

        if (rewardedVideoView != null) {
            rewardedVideoView.isRewarded = true;
        }
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            rewardedVideoView.getTracker().trackVideoReward(rewardedVideoView.getAdDisplayed());
                            rewardedVideoView.getRewardedvideoAdListener().onReward(rewardedVideoView);
                            rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
                            rewardedVideoView.getTimer_image().setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.i(Constant.LOG_TAG, "Failed to get Reward. Ad error");
                        }
                    }
                }
        );
    }

    /**
     * Ignored while a countdown is already running, so repeated calls do not stack timers; the
     * close button stays hidden until onFinish or onReward shows it.
     */
    public void startCountDownCloseButton(final long millisInFuture) {
        // display time left until the close button is shown
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isTimerStarted) {
                                return;
                            }
                            isTimerStarted = true;
                            rewardedVideoView.getCloseButton().setVisibility(View.GONE);
                            rewardedVideoView.getTimer_image().setVisibility(View.VISIBLE);

                            // Integer division gives whole seconds, so 15000 ms shows "15" before
                            // the first tick.
                            rewardedVideoView.getTimer_image().setText(millisInFuture / 1000 + "");
                            Log.i("adcaffe", "on timer start " + millisInFuture);
                            // With no tick recorded yet the full requested duration is used;
                            // otherwise the saved remainder from a stopped run decides the length.
                            if (timeRemaining == 0) {
                                closeButtonTimer = new CountDownTimer(millisInFuture, 1000L) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        try {
                                            rewardedVideoView.getTimer_image().setText(millisUntilFinished / 1000 + "");
                                            // Saving each remainder lets onRestart continue the
                                            // countdown after the activity was stopped.
                                            timeRemaining = millisUntilFinished;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        try {
                                            Log.i("adcaffe", "on finish ");
                                            rewardedVideoView.getTimer_image().setVisibility(View.GONE);
                                            rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
                                            isTimerStarted = false;
                                            // If the ad was clicked but no reward was granted yet,
                                            // letting the countdown run out grants it.
                                            if (rewardedVideoView.isAdClicked && !rewardedVideoView.isRewarded) {
                                                onReward();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            } else {
                                // Adds one tick interval to the saved remainder: stopping with
                                // 4300 ms left resumes with 5300 ms, so the first tick shows 5.
                                closeButtonTimer = new CountDownTimer(timeRemaining + 1000, 1000L) {
                                    @Override
                                    public void onTick(long millisUntilFinished) {
                                        try {
                                            rewardedVideoView.getTimer_image().setText(millisUntilFinished / 1000 + "");
                                            timeRemaining = millisUntilFinished;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFinish() {
                                        try {
                                            Log.i("adcaffe", "on finish ");
                                            rewardedVideoView.getTimer_image().setVisibility(View.GONE);
                                            rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
                                            isTimerStarted = false;
                                            if (rewardedVideoView.isAdClicked && !rewardedVideoView.isRewarded) {
                                                onReward();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.start();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(Constant.LOG_TAG, "Resume");
    }

    /**
     * Shows the close button only when it is hidden and the timer text still equals the seconds
     * saved at the last stop. For example, if "7" was showing when the activity stopped and still
     * reads "7" ten seconds after the restart, the countdown has not moved, so the button appears.
     */
    Runnable closeButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (rewardedVideoView != null) {
                if (rewardedVideoView.getCloseButton().getVisibility() != View.VISIBLE
                        && Integer.parseInt(rewardedVideoView.getTimer_image().getText().toString()) == currentCountDownTimeCursor) {
                    rewardedVideoView.getCloseButton().setVisibility(View.VISIBLE);
                }
            }
        }
    };


    /**
     * Left empty so the back key does nothing and the user can leave only through the close
     * button.
     */
    @Override
    public void onBackPressed() {

    }


    @Override
    protected void onStart() {
        // Arms the ten-second close check on every start; onStop removes it, so it never fires
        // while the activity is stopped.
        closeHandler.postDelayed(closeButtonRunnable, 10000);
        super.onStart();
    }


    /**
     * The break is reported at most once and only when playback had not ended; the activity
     * finishes in every case.
     */
    private void finishActivity() {
        if (!videoPlayEnd && !trackBreaked) {
            trackBreaked = true;
            if (rewardedVideoView != null) {
                rewardedVideoView.getTracker().trackVideoBreak(rewardedVideoView.getAdDisplayed());
            }
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onRestart() {
        try {

            // a non-zero timeRemaining means the video has started;
            // if the close button is not shown, resume the video
            if (timeRemaining != 0 && rewardedVideoView.getCloseButton().getVisibility() != View.VISIBLE) {
                rewardedVideoView.resumeVideo();
            }
            if (rewardedVideoView.isAdClicked && rewardedVideoView.getCloseButton().getVisibility() != View.VISIBLE) {
                startCountDownCloseButton(timeRemaining);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        try {
            if (rewardedVideoView != null) {
                // Pausing here pairs with resumeVideo in onRestart.
                rewardedVideoView.pasueVideo();
            }
            if (closeHandler != null) {
                closeHandler.removeCallbacks(closeButtonRunnable);
            }
            try {
                // Records the seconds on screen for closeButtonRunnable; a non-numeric text is
                // only logged.
                currentCountDownTimeCursor = Integer.parseInt(rewardedVideoView.getTimer_image().getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("Adcaffe", "RewardVidewActivity currentCountDownTimerCursor error");
            }
            if (this.closeButtonTimer != null) {
                // Cancelling freezes timeRemaining at its last tick, and clearing the flag lets
                // startCountDownCloseButton build a new timer on restart.
                closeButtonTimer.cancel();
                isTimerStarted = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
        Log.i(Constant.LOG_TAG, "RewardedVideoActivity Stop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (closeButtonTimer != null) {
                closeButtonTimer.cancel();
                isTimerStarted = false;
            }
            if (rewardedVideoView != null) {
                // Releases the view's playback resources before the static reference is cleared.
                rewardedVideoView.release();
            }
            Log.i(Constant.LOG_TAG, "RewardedVideoActivity Destroy");
            rewardedVideoView.setActivity(null);
            // Clearing the static field means the next launch needs a fresh view set before
            // onCreate.
            rewardedVideoView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles redirect messages for the shared view: what == 0 is a redirect timeout that hides
     * the spinner, shows a failure hint and resets the click count. Other codes are ignored, and
     * nothing happens once the view has been cleared.
     */
    public static class RedirectHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (rewardedVideoView != null) {
                if (msg.what == 0) {
                    rewardedVideoView.hideProgressSpinner();
                    rewardedVideoView.setRedirectHint("Failed to Redirect");
                    rewardedVideoView.setClickCount(0);
                    Log.i(Constant.LOG_TAG, "Redirect Time out");
                }
            }
        }
    }
}
