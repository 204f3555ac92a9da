/*
 * Collects a feedback message and an optional contact from the user and saves them as a Review
 * object through Parse in the background. An empty message is refused with a tip toast. On a save
 * error the error's localized message is shown; on success a toast is shown and the screen closes.
 */
package com.mh.cookbook.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mh.cookbook.R;
import com.mh.cookbook.model.parse.Review;
import com.parse.ParseException;
import com.parse.SaveCallback;

import es.dmoral.toasty.Toasty;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

public class ReviewFragment extends SwipeBackFragment {

    EditText contentEditText = null;
    EditText contactEditText = null;

    View.OnClickListener submitBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String content = contentEditText.getText().toString();
            // Whitespace-only content counts as empty, so nothing is sent.
            if (content == null || content.trim().length() == 0) {
                Toasty.normal(_mActivity, getString(R.string.no_review_tips)).show();
                return;
            }

            content = content.trim();

            // The contact is sent untrimmed and may be empty.
            String contact = contactEditText.getText().toString();

            Review review = new Review();
            review.setContent(content);
            review.setContact(contact);

            // The callback runs after the save finishes; on failure the fragment stays open with
            // its input kept.
            review.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        Toasty.normal(_mActivity, e.getLocalizedMessage()).show();
                    } else {
                        Toasty.normal(_mActivity, getString(R.string.submit_success)).show();
                        pop();
                    }
                }
            });
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review, container, false);

        ImageButton backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        contentEditText = view.findViewById(R.id.content_edittext);
        contactEditText = view.findViewById(R.id.contact_edittext);
        Button submitButton = view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(submitBtnClickListener);

        return attachToSwipeBack(view);
    }
}
