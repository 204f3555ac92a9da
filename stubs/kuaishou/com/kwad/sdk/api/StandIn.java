// Stand-in for the Kuaishou ad SDK (com.kwad.sdk.api): the plain views and timing its ads share.
package com.kwad.sdk.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class StandIn {
    /** How long a video plays, or a splash shows, before it ends by itself. */
    static final long PLAY_MILLIS = 5000;

    private StandIn() {
    }

    static void post(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(0xFFFFE0B2);
        return view;
    }

    /** Runs onShown once, when the view is first on a window. */
    static void whenShown(View view, final Runnable onShown) {
        if (view.isAttachedToWindow()) {
            post(onShown, 0);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                onShown.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** What a playing ad reports: started when shown, ended after PLAY_MILLIS, closed by its button. */
    abstract static class Play {
        private boolean ended;
        private boolean closed;
        private Dialog page;

        void onStart() {
        }

        void onClick() {
        }

        void onEnd() {
        }

        void onClose(boolean ended) {
        }
    }

    /** The ad's text, clickable, under a close button named closeText (none when null). */
    static View playView(Context context, String text, String closeText, final Play play) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (closeText != null) {
            TextView close = text(context, closeText);
            close.setTextColor(Color.WHITE);
            close.setBackgroundColor(0xFF424242);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (play.closed) {
                        return;
                    }
                    play.closed = true;
                    if (play.page != null) {
                        play.page.dismiss();
                    }
                    play.onClose(play.ended);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            layout.addView(close, params);
        }
        TextView content = text(context, text);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play.onClick();
            }
        });
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        whenShown(layout, new Runnable() {
            @Override
            public void run() {
                play.onStart();
                // Every play ends after the same fixed PLAY_MILLIS, whatever it shows, while a
                // real video ad ends when its own video has played through.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (!play.closed) {
                            play.ended = true;
                            play.onEnd();
                        }
                    }
                }, PLAY_MILLIS);
            }
        });
        return layout;
    }

    /** A full-screen page over the activity, left only by its close button. */
    static void showPage(Activity activity, String text, Play play) {
        Dialog page = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        page.setCancelable(false);
        page.setContentView(playView(activity, text, "Close", play));
        play.page = page;
        page.show();
    }
}
