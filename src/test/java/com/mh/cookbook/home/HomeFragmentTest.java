/*
 * Exercises Home's fragment right after MainActivity starts: the album banner, the subject strip,
 * the paged grid of video cookbooks with ad slots, and the search box. startApp blocks until all
 * four data sources have arrived, reading the fragment's fields directly. Taps that open a
 * cookbook are seen by registering the test on EventBus for OpenCookbookEvent just around the
 * click. Opened screens are closed again with activity.pop(). Every helper idles the main looper,
 * because network callbacks are delivered there.
 */
package com.mh.cookbook.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.mh.cookbook.MainActivity;
import com.mh.cookbook.R;
import com.mh.cookbook.cookbook.CookbookListFragment;
import com.mh.cookbook.cookbook.adapter.CookbookGridAdapter;
import com.mh.cookbook.cookbook.entity.CookBookGridEntity;
import com.mh.cookbook.event.OpenCookbookEvent;
import com.mh.cookbook.model.parse.Album;
import com.mh.cookbook.model.parse.Cookbook;
import com.mh.cookbook.model.parse.Subject;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Home's albums, subjects, video grid and search from the app's start, against the seeded Parse
 * server of stubs/server (start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Built fresh for each test in startApp and destroyed in stopApp.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    HomeFragment home;
    /**
     * Filled by onOpenCookbook while the test is registered. openedList removes each event it
     * checks, so index 0 is the oldest unchecked tap.
     */
    List<OpenCookbookEvent> opened = new ArrayList<>();

    /**
     * EventBus finds this method by its annotation once the instance is registered. With the
     * default posting-thread delivery, the click's post lands here before performClick returns, so
     * assertions can follow the unregister at once.
     */
    @Subscribe
    public void onOpenCookbook(OpenCookbookEvent event) {
        opened.add(event);
    }

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        home = activity.findFragment(HomeFragment.class);
        // Setup ends only when four things exist: the albums, exactly 8 subjects, more than 30
        // grid entries (the first page of 30 cookbooks gives 33 with its ad slots) and at least
        // one loaded ad view.
        waitFor(() -> home.albumList != null && home.subjectAdapter.getData().size() == 8
                && home.adapter.getData().size() > 30 && home.adViewList.size() > 0);
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
    }

    /** Idles the main looper, where Parse's callbacks arrive, until the condition holds (10 s at most). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of 20 ms give the 10 s bound. The final assertTrue re-checks, so a timeout
        // fails the test instead of passing quietly.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    @Test
    public void showsAlbumsSubjectsAndCookbooksWithAnAdSlotAfterEveryEightAndLoadsTheNextPage() throws Exception {
        // The banner's first child is taken to be its ViewPager, and 5 pages are expected.
        ViewPager pager = (ViewPager) ((ViewGroup) home.banner).getChildAt(0);
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(home.albumList.get(0).getName().startsWith("Album "));

        List<String> subjects = new ArrayList<>();
        for (Subject subject : home.subjectAdapter.getData()) {
            subjects.add(subject.getName());
        }
        assertEquals("[Home cooking, Soup, Noodles, Dessert, Breakfast, Salad, Baking, Seafood]", subjects.toString());

        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        assertGrid(home.adapter.getData(), 30);
        // Registered only around this click, so later taps add no events.
        EventBus.getDefault().register(this);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        EventBus.getDefault().unregister(this);
        // Adapter position 1 is data index 0, because row 0 is the header.
        assertEquals(home.adapter.getData().get(0).getCookbook(), opened.get(0).getCookBook());
        shadowOf(Looper.getMainLooper()).idle();
        activity.pop(); // the cookbook screen that the tap opened
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling far past the end triggers the next page. Two pages hold 60 cookbooks plus 7
        // slots, 67 entries, so waiting for more than 64 passes only once the second page is
        // appended.
        grid.scrollBy(0, 100000);
        waitFor(() -> home.adapter.getData().size() > 34 + 30);
        assertGrid(home.adapter.getData(), 60);

        // Row 0 is the header; the slot after the first 8 cookbooks holds a GDT stand-in ad.
        grid.scrollToPosition(1 + 8);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup slot = grid.findViewHolderForAdapterPosition(1 + 8).itemView.findViewById(R.id.ad_container);
        assertTrue(slot.getChildAt(0) instanceof NativeExpressADView);
        assertEquals(1, ((NativeExpressADView) slot.getChildAt(0)).getChildCount());
    }

    /** Every ninth entry (index 8, 17, ...) is an ad slot, the others video cookbooks. */
    void assertGrid(List<CookBookGridEntity> data, int cookbooks) {
        // Integer division puts no slot after a trailing group of fewer than 8. For example, 30
        // cookbooks give 30 + 3 = 33 entries with slots at 8, 17 and 26, and 60 give 60 + 7 = 67.
        assertEquals(cookbooks + cookbooks / 8, data.size());
        for (int i = 0; i < data.size(); i++) {
            // Item type 2 marks an ad slot and 1 a cookbook, and every cookbook must carry
            // hasVideo.
            assertEquals(i % 9 == 8 ? 2 : 1, data.get(i).getItemType());
            assertTrue(i % 9 == 8 || data.get(i).getCookbook().getBoolean("hasVideo"));
        }
    }

    @Test
    public void albumSubjectAndSearchEachOpenTheirCookbooks() throws Exception {
        Album album = home.albumList.get(0);
        ViewPager pager = (ViewPager) ((ViewGroup) home.banner).getChildAt(0);
        // The first banner page must open a list titled with that album's name, whose cookbooks
        // all point at that album.
        pager.getChildAt(0).performClick();
        for (Cookbook cookbook : openedList(album.getName(), 1)) {
            assertEquals(album.getObjectId(), cookbook.getParseObject("album").getObjectId());
        }

        RecyclerView subjects = activity.findViewById(R.id.category_recycler_view);
        // Position 1 is the second subject, "Soup" in the expected order, and its list's cookbooks
        // must point at that subject's id.
        subjects.findViewHolderForAdapterPosition(1).itemView.performClick();
        for (Cookbook cookbook : openedList("Soup", 30)) {
            assertEquals(home.subjectAdapter.getItem(1).getObjectId(), cookbook.getParseObject("subject").getObjectId());
        }

        EditText search = activity.findViewById(R.id.search_edit_text);
        // The surrounding spaces must be trimmed: the list title is "Noodles 1" and every result
        // name contains it.
        search.setText(" Noodles 1 ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (Cookbook cookbook : openedList("Noodles 1", 2)) {
            assertTrue(cookbook.getName().contains("Noodles 1"));
        }
    }

    /**
     * Waits for the opened list titled title to show at least min cookbooks, taps the first one
     * (it opens the cookbook), goes back to Home and returns the list.
     */
    List<Cookbook> openedList(String title, int min) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View list = null;
        // Keeps the last visible CookbookListFragment in manager order. list stays null if there
        // is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            list = fragment instanceof CookbookListFragment && fragment.isVisible() ? fragment.getView() : list;
        }
        TextView titleView = list.findViewById(R.id.title_text_view);
        assertEquals(title, titleView.getText().toString());
        RecyclerView recyclerView = list.findViewById(R.id.recyclerview);
        CookbookGridAdapter adapter = (CookbookGridAdapter) recyclerView.getAdapter();
        // The list's first page must arrive before the tap, and the extra idle binds the row
        // holders that findViewHolderForAdapterPosition needs.
        waitFor(() -> adapter.getData().size() >= min);
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);
        // This list has no header, so position 0 is data index 0, the cookbook compared with the
        // event below.
        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        EventBus.getDefault().unregister(this);
        List<Cookbook> cookbooks = new ArrayList<>();
        for (CookBookGridEntity entity : adapter.getData()) {
            cookbooks.add(entity.getCookbook());
        }
        assertEquals(cookbooks.get(0), opened.remove(0).getCookBook());

        activity.pop();
        shadowOf(Looper.getMainLooper()).idle();
        return cookbooks;
    }
}
