/*
 * Gives subclasses a search box. initSearchView wires the layout's search_edit_text so the
 * keyboard action posts an OpenSearchEvent with the trimmed text, and MainActivity turns that
 * event into a name-search list.
 */
package com.mh.cookbook.common;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mh.cookbook.R;
import com.mh.cookbook.event.OpenSearchEvent;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * A screen with a search box: searching a non-blank text opens the cookbooks whose name
 * contains it.
 */
public class SearchableFragment extends SupportFragment {
    protected void initSearchView(View view) {
        EditText searchEditText = view.findViewById(R.id.search_edit_text);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The text is trimmed, so input made only of spaces counts as empty and posts
                // nothing.
                String name = v.getText().toString().trim();
                if (name.length() > 0) {
                    EventBus.getDefault().post(new OpenSearchEvent(name));
                }
                // Returns true for every action, marking it handled even when nothing was posted.
                return true;
            }
        });
    }
}
