/*
 * Hosts an interstitial ad view passed in through the static interstitialView field, which must be
 * set before the activity starts. onCreate attaches the view to this activity, moves it into the
 * container, wires the close button and calls showPreloadedAd. The close button is hidden at start
 * when the displayed ad has isadm and admtype both 1, and is hidden behind a seconds countdown by
 * startCountDownCloseButton. It is shown by showCloseBtn and forced visible 10 seconds after each
 * resume. Closing reports onDismiss to the listener and, if the video did not reach its end, one
 * video break. onStop pauses video, onRestart resumes it for adm ads, and onDestroy releases the
 * view and clears the static field.
 */
package com.ad.adcaffe.adview.interstitial;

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

import com.ad.adcaffe.Model.Ad;
import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

public class InterstitialActivity extends Activity {
    /**
     * Static hand-off slot read in onCreate and set back to null in onDestroy.
     */
    public static InterstitialView interstitialView;
    public Context mContext;
    /**
     * Cancelled on play end and in onDestroy, so its onFinish does not touch the view after either
     * point.
     */
    private CountDownTimer closeButtonTimer;
    /**
     * Carries the delayed close-button reveal posted in onResume; onPause removes it.
     */
    private final Handler resumeHandler = new Handler();
    /**
     * Set by onPlayEnd; once true, closing does not report a video break.
     */
    boolean videoPlayEnd;
    /**
     * Ensures at most one video break is reported per activity instance.
     */
    boolean trackBreaked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interstitial);

        try {


            mContext = this;
            if (interstitialView != null) {


                // Gives the view a reference to this activity; onDestroy sets it back to null.
                interstitialView.setActivity(this);
            } else {
                finish();
            }

            FrameLayout container = (FrameLayout) findViewById(R.id.container);

            // For this ad type the close button starts hidden and must be revealed later by
            // showCloseBtn, the countdown or the resume timer.
            if (interstitialView.getAdDisplayed().isadm == 1 && interstitialView.getAdDisplayed().admtype == 1  ){
                interstitialView.getCloseButton().setVisibility(View.INVISIBLE);
            }else{
                interstitialView.getCloseButton().setVisibility(View.VISIBLE);
            }

            if (interstitialView != null) {
                interstitialView.getCloseButton().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (interstitialView.getInterstitialAdListener() != null)
                                interstitialView.getInterstitialAdListener().onDismiss(interstitialView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishActivity();
                    }
                });

                // A view can have only one parent, so it is detached from any earlier container
                // before addView.
                if (interstitialView.getParent() != null) {
                    ((ViewGroup) interstitialView.getParent()).removeView(interstitialView);
                }

                container.addView(interstitialView);


                interstitialView.showPreloadedAd(interstitialView.getmPlacementID());

            } else {

                finish();
            }

        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }

    }

    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    public void showCloseBtn(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    interstitialView.getCloseButton().setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The time is in milliseconds, and the shown seconds use integer division. For example, 5000
     * shows "5" at start, a tick at 4999 ms shows "4", and onFinish then hides the number and
     * shows the close button.
     */
    public void startCountDownCloseButton(final long time){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try{
                    interstitialView.getCloseButton().setVisibility(View.GONE);
                    interstitialView.getTimer_image().setVisibility(View.VISIBLE);
                    interstitialView.getTimer_image().setText(time/1000 + "");
                    Log.i("adcaffe" , "on timer start " + time);
                    closeButtonTimer = new CountDownTimer(time, 1000) {
                        public void onTick(long millisUntilFinished) {
                            interstitialView.getTimer_image().setText(millisUntilFinished/1000 + "");
                        }

                        public void onFinish() {
                            Log.i("adcaffe" , "on finish ");
                            interstitialView.getTimer_image().setVisibility(View.GONE);
                            interstitialView.getCloseButton().setVisibility(View.VISIBLE);
                        }
                    }.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Cancelling the countdown also skips its onFinish, so the close button is not revealed by
     * that timer.
     */
    public void onPlayEnd(){
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                videoPlayEnd = true;
                if (closeButtonTimer != null){
                    closeButtonTimer.cancel();
                }
            }
        });
    }

    @Override
    protected void onRestart() {

        try {
            // Only ads with isadm equal to 1 resume their video when the activity comes back from
            // stopped.
            if (interstitialView.getAdDisplayed().isadm == 1 ) {
                interstitialView.resumeVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Runnable runable=new Runnable() {
            @Override
            public void run() {
                if (interstitialView ==null){
                    return;
                }
                // Forces the close button visible whatever the countdown state, so the ad can be
                // dismissed after 10 seconds.
                if (interstitialView.getCloseButton().getVisibility() != View.VISIBLE) {
                    interstitialView.getCloseButton().setVisibility(View.VISIBLE);
                }
            }
        };
        // onPause removes pending callbacks, so each resume starts a fresh 10-second wait.
        resumeHandler.postDelayed(runable, 10000);//10s后执行

        super.onResume();

        Log.i(Constant.LOG_TAG, "Resume");

    }

    /**
     * Message what 0 signals a redirect that took too long: it hides the spinner, shows a failure
     * hint and resets the click count to 0.
     */
    public static class RedirectHandler extends Handler {
        public void handleMessage(Message msg) { // Incoming message
            if (interstitialView != null) {
                if (msg.what == 0) {    // Redirect taking too long
                    interstitialView.hideProgressSpinner();
                    interstitialView.setRedirectHint("Failed to Redirect");
                    interstitialView.setClickCount(0);
                    Log.i(Constant.LOG_TAG, "Redirect Time out");
                }
            }
        }
    }

    private void finishActivity() {
        try{

            if (interstitialView !=null){
                Ad ad = interstitialView.getAdDisplayed();
                // Skipped once the video has ended or a break was already reported.
                if (!videoPlayEnd && !trackBreaked){
                    trackBreaked = true;
                    interstitialView.getTracker().trackVideoBreak(ad);
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs even if tracking throws, so the close button always finishes the activity.
        finish();
    }

    @Override
    protected void onPause() {

        // Drops the pending 10-second reveal so it cannot fire while the activity is paused.
        resumeHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onStop() {
        try {
            if (interstitialView != null) {
                interstitialView.pauseVideo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
        Log.i(Constant.LOG_TAG, "InterstitialActivity Stop");

    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled and the view released before the static field is cleared, so
        // later code no longer reaches this view.
        super.onDestroy();

        try {
            if (closeButtonTimer != null){
                closeButtonTimer.cancel();
            }
            if (interstitialView != null) {
                interstitialView.release();
            }
            Log.i(Constant.LOG_TAG, "InterstitialActivity Destroy");
            interstitialView.setActivity(null);
            interstitialView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty on purpose: the system back key does nothing here, so the ad can be dismissed only
     * through its close button.
     */
    @Override
    public void onBackPressed() {
    }
}
