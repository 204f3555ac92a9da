// Stand-in for the GroMore mediation SDK's UI helpers (com.bytedance.msdk.adapter.util), with the stand-in's view plumbing.
package com.bytedance.msdk.adapter.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class UIUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // Plumbing shared by the stand-in's ads.

    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    /** A frame showing the ad's text, the plain view every stand-in ad carries. */
    public static FrameLayout adView(Context context, String text) {
        FrameLayout frame = new FrameLayout(context);
        TextView title = new TextView(context);
        title.setText(text);
        frame.addView(title);
        return frame;
    }

    /** A small text control at the frame's top right corner, e.g. a dislike or skip button. */
    public static void cornerButton(FrameLayout frame, String text, View.OnClickListener onClick) {
        TextView button = new TextView(frame.getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        frame.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    /** Runs report once, on the main looper, when the view is first on screen (attached to a window). */
    public static void whenShown(final View view, final Runnable report) {
        if (view.isAttachedToWindow()) {
            post(report);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                view.removeOnAttachStateChangeListener(this);
                post(report);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Opens the ad's view full screen: shown, clicked and closed report what the user does with it. */
    public static Dialog showFullScreen(Activity activity, String text, Runnable shown, final Runnable clicked,
                                        final Runnable closed) {
        View view = adView(activity, text);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked.run();
            }
        });
        whenShown(view, shown);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                closed.run();
            }
        });
        dialog.show();
        return dialog;
    }
}
