/*
 * Builds the about screen from the installed package's version name, shown through the
 * version_format string. A back button pops the screen, and swipe-back also closes it.
 */
package com.mh.cookbook.mine;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mh.cookbook.R;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

/**
 * The about screen: the app's name and version.
 */
public class AboutFragment extends SwipeBackFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        // Stays empty if the package lookup fails, so the screen still shows the format with a
        // blank version.
        String version = "";
        try {
            version = _mActivity.getPackageManager().getPackageInfo(_mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView versionTextView = view.findViewById(R.id.version_text_view);
        versionTextView.setText(getString(R.string.version_format, version));
        return attachToSwipeBack(view);
    }
}
