package com.mh.cookbook;

import android.os.Bundle;
import android.view.View;

import com.mh.cookbook.home.HomeFragment;
import com.mh.cookbook.mine.MineFragment;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

/**
 * The launcher: the Home and Mine tabs in one container, switched by the tab bar below it.
 */
public class MainActivity extends SupportActivity {
    SupportFragment[] tabs = new SupportFragment[2];
    View[] tabButtons = new View[2];
    int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            tabs[0] = new HomeFragment();
            tabs[1] = new MineFragment();
            loadMultipleRootFragment(R.id.fl_container, 0, tabs);
        }
        else {
            // The fragment manager has restored both tabs; find them and the one shown.
            tabs[0] = findFragment(HomeFragment.class);
            tabs[1] = findFragment(MineFragment.class);
            currentTab = tabs[0].isHidden() ? 1 : 0;
        }

        tabButtons[0] = findViewById(R.id.home_tab);
        tabButtons[1] = findViewById(R.id.mine_tab);
        for (int i = 0; i < 2; i++) {
            final int tab = i;
            tabButtons[i].setSelected(i == currentTab);
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
    }

    void showTab(int tab) {
        if (tab == currentTab) {
            return;
        }
        showHideFragment(tabs[tab], tabs[currentTab]);
        tabButtons[currentTab].setSelected(false);
        tabButtons[tab].setSelected(true);
        currentTab = tab;
    }
}
