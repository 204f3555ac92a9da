package com.mh.cookbook.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mh.cookbook.MainActivity;
import com.mh.cookbook.R;
import com.mh.cookbook.cookbook.adapter.CookbookListAdapter;
import com.mh.cookbook.event.OpenCookbookEvent;
import com.mh.cookbook.event.OpenMenuEvent;
import com.mh.cookbook.mine.entity.DBCookbookEntity;
import com.mh.cookbook.model.db.DBCollectCookbook;
import com.mh.cookbook.model.db.DBVisitCookbook;
import com.mh.cookbook.model.parse.Cookbook;
import com.parse.ParseObject;
import com.parse.ParseUser;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My collection and visit history, filled by the cookbook screen. */
@RunWith(RobolectricTestRunner.class)
public class CollectionAndHistoryTest {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen on top: the last fragment started. */
    static View shown(MainActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView();
    }

    static RecyclerView shownList(MainActivity activity) {
        return shown(activity).findViewById(R.id.recyclerview);
    }

    /** The list's cookbook names, "-" for an empty slot. */
    static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (DBCookbookEntity entity : ((CookbookListAdapter) list.getAdapter()).getData()) {
            names.add(entity.getItemType() == 1 ? entity.getCookBook().getName() : "-");
        }
        return names;
    }

    /** Tapping a row opens its cookbook's screen; back returns to the list. */
    static void assertOpens(MainActivity activity, RecyclerView list, int row, String name) {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        assertEquals(name, ((TextView) shown(activity).findViewById(R.id.name_text_view)).getText().toString());
        shown(activity).findViewById(R.id.back_button).performClick();
        idle();
    }

    @Test
    public void openedAndCollectedCookbooksAreListedNewestFirstAfterARestart() throws Exception {
        // Logged in through the Parse server, so the Mine menu opens both lists.
        ParseUser user = new ParseUser();
        user.setUsername("reader" + System.nanoTime());
        user.setPassword("secret");
        user.signUp();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // a is opened again last; b, d and f are collected.
            for (String name : "a b c d e f a".split(" ")) {
                Cookbook cookbook = ParseObject.createWithoutData(Cookbook.class, "id-" + name);
                cookbook.put("name", name);
                cookbook.put("coverUrl", "http://localhost:1337/img/cookbook.png");
                Thread.sleep(2);
                EventBus.getDefault().post(new OpenCookbookEvent(cookbook));
                idle();
                if ("bdf".contains(name)) {
                    activity.findViewById(R.id.collect_button).performClick();
                }
                activity.findViewById(R.id.back_button).performClick();
                idle();
            }
            controller.pause().stop().destroy();

            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            activity.findViewById(R.id.mine_tab).performClick();
            idle();
            RecyclerView menu = activity.findViewById(R.id.recycler_view);
            menu.findViewHolderForAdapterPosition(1).itemView.performClick();
            idle();
            assertEquals("[f, d, b]", rows(shownList(activity)).toString());
            assertOpens(activity, shownList(activity), 0, "f");
            activity.findViewById(R.id.back_button).performClick();
            idle();
            menu.findViewHolderForAdapterPosition(2).itemView.performClick();
            idle();
            // f, opened again from my collection, is now the newest visit, still one record.
            assertEquals("[f, a, e, d, c, -, b]", rows(shownList(activity)).toString());
            assertOpens(activity, shownList(activity), 1, "a");
            controller.pause().stop().destroy();
        } finally {
            ParseUser.logOut();
        }
    }

    /** Stores cookbooks from to to in both lists, cookbook i at time i. */
    static void store(final int from, final int to) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                for (int i = from; i <= to; i++) {
                    r.insertOrUpdate(new DBVisitCookbook("id" + i, "" + i, null, new Date(i)));
                    r.insertOrUpdate(new DBCollectCookbook("id" + i, "" + i, null, new Date(i)));
                }
            });
        }
    }

    /** Rows for cookbooks newest down to oldest, "-" after every fifth from the top. */
    static List<String> expected(int newest, int oldest) {
        List<String> names = new ArrayList<>();
        for (int i = newest; i >= oldest; i--) {
            names.add("" + i);
            if ((newest - i + 1) % 5 == 0) {
                names.add("-");
            }
        }
        return names;
    }

    @Test
    public void loadsPagesOf30AndKeepsAnEmptySlotAfterEveryFifthAcrossPages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 30: a full page, then a load that finds none; 36: a full page, then a short one.
        for (int count : new int[] {30, 36}) {
            store(1, count);
            for (int menu = 0; menu <= 1; menu++) {
                EventBus.getDefault().post(new OpenMenuEvent(menu));
                idle();
                RecyclerView list = shownList(activity);
                assertEquals(expected(count, count - 29), rows(list));
                for (int scroll = 0; scroll < 2; scroll++) {
                    list.scrollBy(0, 100000);
                    idle();
                    assertEquals(expected(count, 1), rows(list));
                }
                // The last empty slot, now in view, shows an ad from the GDT stand-in.
                int slot = rows(list).lastIndexOf("-");
                assertEquals(1, ((ViewGroup) list.findViewHolderForAdapterPosition(slot).itemView).getChildCount());
                activity.findViewById(R.id.back_button).performClick();
                idle();
            }
        }
        controller.pause().stop().destroy();
    }
}
