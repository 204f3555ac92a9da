/*
 * Starts MainActivity under Robolectric and waits for Home's cookbook grid to fill from the
 * network. It taps the first cookbook cell and checks the screen that opens: its name matches the
 * cell, and its collect button switches to "Collected". Realm's first visit record and first
 * collected record must then both carry that name. The main looper is idled by hand after each tap
 * because click handlers and fragment transactions run as queued tasks.
 */
package com.mh.cookbook.cookbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mh.cookbook.MainActivity;
import com.mh.cookbook.R;
import com.mh.cookbook.model.db.DBCollectCookbook;
import com.mh.cookbook.model.db.DBVisitCookbook;

import io.realm.Realm;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A cookbook tapped on Home opens its screen, which records the visit and collects it. */
@RunWith(RobolectricTestRunner.class)
public class CookbookFragmentTest {
    @Test
    public void homeCookbookOpensItsScreenWhichRecordsTheVisitAndCollects() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.recyclerview);
        // Row 0 is Home's header; the cookbooks come from the Parse server.
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() < 2; i++) {
            // Sleeping gives the network answer time to arrive, and idling then runs the callbacks
            // it posted to the main looper. The wait is at most 100 rounds, about 10 s.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Position 1 is the first cookbook, because position 0 holds the header.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        String name = ((TextView) cell.findViewById(R.id.name_text_view)).getText().toString();
        cell.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The fragment added last is taken as the screen the tap opened, which relies on the
        // cookbook screen being pushed on top of Home.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        View screen = fragments.get(fragments.size() - 1).getView();
        assertEquals(name, ((TextView) screen.findViewById(R.id.name_text_view)).getText().toString());
        Button collect = screen.findViewById(R.id.collect_button);
        collect.performClick();
        assertEquals("Collected", collect.getText().toString());
        // Try-with-resources closes this Realm instance. get(0) makes each check hold only when
        // this run's visit and collection are the first records the query returns.
        try (Realm realm = Realm.getDefaultInstance()) {
            assertEquals(name, realm.where(DBVisitCookbook.class).findAll().get(0).getName());
            assertEquals(name, realm.where(DBCollectCookbook.class).findAll().get(0).getName());
        }
        // Runs the activity through the rest of its lifecycle so it is torn down before the next
        // test.
        controller.pause().stop().destroy();
    }
}
