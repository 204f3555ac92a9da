/*
 * Hosts the app's two root tabs in one container and routes navigation events posted on the
 * default EventBus to new screens pushed on top of them. On a fresh start it builds both tab
 * fragments and loads them together, showing the first. After a restore it finds the restored
 * fragments and works out the visible tab from which one is hidden. The tabs array, tabButtons and
 * currentTab must stay in step, and showTab updates all three. The activity listens on the bus
 * from onCreate until onDestroy, so events are handled only while it lives.
 */
package com.mh.cookbook;

import android.os.Bundle;
import android.view.View;

import com.mh.cookbook.cookbook.CookbookFragment;
import com.mh.cookbook.cookbook.CookbookListFragment;
import com.mh.cookbook.event.OpenAlbumEvent;
import com.mh.cookbook.event.OpenCookbookEvent;
import com.mh.cookbook.event.OpenLoginEvent;
import com.mh.cookbook.event.OpenMenuEvent;
import com.mh.cookbook.event.OpenMyInfoEvent;
import com.mh.cookbook.event.OpenSearchEvent;
import com.mh.cookbook.event.OpenSubjectEvent;
import com.mh.cookbook.home.HomeFragment;
import com.mh.cookbook.mine.AboutFragment;
import com.mh.cookbook.mine.LoginFragment;
import com.mh.cookbook.mine.MineFragment;
import com.mh.cookbook.mine.MyCollectionFragment;
import com.mh.cookbook.mine.MyInfoFragment;
import com.mh.cookbook.mine.ReviewFragment;
import com.mh.cookbook.mine.VisitHistoryFragment;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The launcher: the Home and Mine tabs in one container, switched by the tab bar below it.
 */
public class MainActivity extends SupportActivity {
    /**
     * Index 0 is Home and 1 is Mine; the same indexes are used by tabButtons and currentTab.
     */
    SupportFragment[] tabs = new SupportFragment[2];
    View[] tabButtons = new View[2];
    /**
     * Index of the visible tab: 0 on a fresh start, recovered from the fragments' hidden state
     * after a restore.
     */
    int currentTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only a fresh start creates fragments; after a restore, new ones would be added on top of
        // the ones the fragment manager brought back.
        if (savedInstanceState == null) {
            tabs[0] = new HomeFragment();
            tabs[1] = new MineFragment();
            // Adds both tabs to fl_container and shows the one at index 0, hiding the other.
            loadMultipleRootFragment(R.id.fl_container, 0, tabs);
        }
        else {
            // The fragment manager has restored both tabs; find them and the one shown.
            tabs[0] = findFragment(HomeFragment.class);
            tabs[1] = findFragment(MineFragment.class);
            // Only one tab is visible at a time, so a hidden Home means Mine was showing.
            currentTab = tabs[0].isHidden() ? 1 : 0;
        }

        tabButtons[0] = findViewById(R.id.home_tab);
        tabButtons[1] = findViewById(R.id.mine_tab);
        for (int i = 0; i < 2; i++) {
            // A final copy of the loop index, so each listener keeps its own tab number.
            final int tab = i;
            tabButtons[i].setSelected(i == currentTab);
            tabButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        // From here the subscribe methods below receive events posted anywhere on the default bus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Paired with the register in onCreate; without it the bus would keep delivering events to
        // a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onOpenAlbum(OpenAlbumEvent event) {
        // Album and subject lists are filtered by the owner's objectId, so the title and the query
        // value come from the same object.
        start(CookbookListFragment.newInstance(event.getAlbum().getName(), "album", event.getAlbum().getObjectId()));
    }

    @Subscribe
    public void onOpenSubject(OpenSubjectEvent event) {
        start(CookbookListFragment.newInstance(event.getSubject().getName(), "subject", event.getSubject().getObjectId()));
    }

    @Subscribe
    public void onOpenSearch(OpenSearchEvent event) {
        // A search uses the typed text both as the screen title and as the name filter.
        start(CookbookListFragment.newInstance(event.getName(), "name", event.getName()));
    }

    @Subscribe
    public void onOpenLogin(OpenLoginEvent event) {
        start(new LoginFragment());
    }

    @Subscribe
    public void onOpenMyInfo(OpenMyInfoEvent event) {
        start(new MyInfoFragment());
    }

    @Subscribe
    public void onOpenCookbook(OpenCookbookEvent event) {
        start(CookbookFragment.newInstance(event.getCookBook()));
    }

    /**
     * Menu 0 opens my collection, 1 the visit history (MineFragment posts these two only when
     * logged in), 2 the feedback screen, 4 the about screen.
     */
    @Subscribe
    public void onOpenMenu(OpenMenuEvent event) {
        if (event.getMenu() == 0) {
            start(new MyCollectionFragment());
        } else if (event.getMenu() == 1) {
            start(new VisitHistoryFragment());
        } else if (event.getMenu() == 2) {
            start(new ReviewFragment());
        } else if (event.getMenu() == 4) {
            start(new AboutFragment());
        }
    }

    void showTab(int tab) {
        // Tapping the tab already shown does nothing, which also keeps showHideFragment from being
        // asked to show and hide the same fragment.
        if (tab == currentTab) {
            return;
        }
        // Swaps visibility and selection before currentTab moves on, because both lookups need the
        // old index.
        showHideFragment(tabs[tab], tabs[currentTab]);
        tabButtons[currentTab].setSelected(false);
        tabButtons[tab].setSelected(true);
        currentTab = tab;
    }
}
