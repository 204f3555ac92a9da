/*
 * Shows the dislike reasons as a vertical list of padded text rows, each built from one FilterWord
 * in the constructor. A tap on a row closes the dialog and hands that row's word to the listener.
 * The listener is read at tap time, so it may be set after construction.
 */
package net.vallara.ads.adadapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.FilterWord;

import java.util.List;

/**
 * The app's own dislike dialog for Toutiao express ads: one row per reason the ad offers. A tap on
 * a row closes the dialog and reports that reason.
 */
public class DislikeDialog extends Dialog {

    public interface OnDislikeItemClick {
        void onItemClick(FilterWord filterWord);
    }

    private OnDislikeItemClick onDislikeItemClick;

    public DislikeDialog(Context context, List<FilterWord> words) {
        super(context);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        // Turns 16 dp into pixels; at density 2.0 that is 32 px on each side.
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        for (final FilterWord word : words) {
            TextView row = new TextView(context);
            row.setText(word.getName());
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the callback runs; with no listener set, a tap only
                    // closes it.
                    dismiss();
                    if (onDislikeItemClick != null) {
                        onDislikeItemClick.onItemClick(word);
                    }
                }
            });
            rows.addView(row);
        }
        setContentView(rows);
    }

    public void setOnDislikeItemClick(OnDislikeItemClick onDislikeItemClick) {
        this.onDislikeItemClick = onDislikeItemClick;
    }
}
