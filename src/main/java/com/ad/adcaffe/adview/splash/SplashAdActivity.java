package com.ad.adcaffe.adview.splash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ad.adcaffe.network.Constant;

import net.vallara.ads.R;

public class SplashAdActivity extends Activity {

    public static SplashAd splashAd;
    private Context mContext;
    private CountDownTimer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;
        FrameLayout viewGroup = (FrameLayout) findViewById(R.id.splash_container);
        if(splashAd!=null){
            splashAd.getCloseButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            if(splashAd.getParent()!=null)
                ((ViewGroup) splashAd.getParent()).removeView(splashAd);
            viewGroup.addView(splashAd);

            if(splashAd.getSplashAdController() == null){
                finish();
                Log.e(Constant.LOG_TAG,"failed to find controller");
            }

        }else {
            finish();
        }
        timer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (splashAd != null) {
                    splashAd.getCloseButton().setText(millisUntilFinished / 1000 + "秒|跳过");
                }
            }

            @Override
            public void onFinish() {
                finish();
            }
        }.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(Constant.LOG_TAG,"SplashAdActivity Resume");

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(Constant.LOG_TAG,"SplashAdActivity Stop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(splashAd!= null){
            if(splashAd.getSplashAdListener()!=null)
                splashAd.getSplashAdListener().onDismiss(splashAd);
            splashAd.release();
        }
        if(timer!=null) {
            timer.cancel();

        }
        Log.i(Constant.LOG_TAG,"SplashAdActivity Destroy");
        splashAd = null;
    }
}
