package com.mh.cookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.mh.cookbook.event.OpenLoginEvent;
import com.mh.cookbook.event.OpenMenuEvent;
import com.mh.cookbook.home.HomeFragment;
import com.mh.cookbook.mine.MineFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start (Home and Mine tabs) and the Mine tab's menu, logged out, with no Parse server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    List<Object> events = new ArrayList<>();

    @Subscribe
    public void onOpenLogin(OpenLoginEvent event) {
        events.add("login");
    }

    @Subscribe
    public void onOpenMenu(OpenMenuEvent event) {
        events.add(event.getMenu());
    }

    @Test
    public void showsHomeSwitchesToMineAndBackAndMineMenuPostsItsEvents() {
        // Destroyed at the end, so it leaves EventBus to the next test's activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment home = activity.findFragment(HomeFragment.class);
        MineFragment mine = activity.findFragment(MineFragment.class);
        assertTrue(home.isVisible());
        assertFalse(mine.isVisible());

        activity.findViewById(R.id.mine_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mine.isVisible());
        assertFalse(home.isVisible());

        RecyclerView menu = activity.findViewById(R.id.recycler_view);
        EventBus.getDefault().register(this);
        try {
            // Row 0 is the header; rows 1 to 4 are collection, history, review, about.
            for (int row = 1; row <= 4; row++) {
                menu.findViewHolderForAdapterPosition(row).itemView.performClick();
            }
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Logged out, collection and history ask for login first.
        assertEquals("[login, login, 2, 4]", events.toString());

        activity.findViewById(R.id.home_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isVisible());
        assertFalse(mine.isVisible());
        controller.pause().stop().destroy();
    }
}
