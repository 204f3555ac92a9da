/*
 * Shows a two-column grid of cookbooks from a Parse query built from its arguments, fetching 30 at
 * a time. The first page loads when the screen is first shown, and each later page on load-more.
 * The loading flag keeps only one query in flight. Results are appended to the adapter, and page
 * advances only after a full page, so a failed query is retried at the same page. A tapped cell
 * posts an OpenCookbookEvent for MainActivity to open.
 */
package com.mh.cookbook.cookbook;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mh.cookbook.R;
import com.mh.cookbook.cookbook.adapter.CookbookGridAdapter;
import com.mh.cookbook.cookbook.entity.CookBookGridEntity;
import com.mh.cookbook.event.OpenCookbookEvent;
import com.mh.cookbook.model.parse.Album;
import com.mh.cookbook.model.parse.Cookbook;
import com.mh.cookbook.model.parse.Subject;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.List;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * The cookbooks of an album, of a subject, or whose name contains a text, in a two-column grid
 * loaded 30 at a time; a tap opens the cookbook.
 */
public class CookbookListFragment extends SwipeBackFragment {
    /**
     * Both are set in onCreateView, and the query callback uses them.
     */
    RefreshLayout refreshLayout = null;
    CookbookGridAdapter adapter = null;
    /**
     * Zero-based index of the next page to fetch.
     */
    int page = 0;
    /**
     * True while a query is in flight; load-more requests made meanwhile are ignored.
     */
    boolean loading = false;

    /** field is "album" or "subject" (value: its objectId) or "name" (value: the searched text). */
    public static CookbookListFragment newInstance(String title, String field, String value) {
        // Kept in the arguments so loadData can rebuild the query after a restore.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("field", field);
        args.putString("value", value);
        CookbookListFragment fragment = new CookbookListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cookbook_list, container, false);
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        titleTextView.setText(getArguments().getString("title"));

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // Pull-to-refresh is off; only load-more at the bottom of the list fetches data.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                loadData();
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Only cookbook cells here, so the adapter never asks for an ad view.
        adapter = new CookbookGridAdapter(null);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The grid is filled only with cookbook entries, so each tap carries the tapped
                // cookbook.
                CookBookGridEntity entity = (CookBookGridEntity) adapter.getItem(position);
                EventBus.getDefault().post(new OpenCookbookEvent(entity.getCookbook()));
            }
        });
        recyclerView.setAdapter(adapter);
        return attachToSwipeBack(view);
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Only the first page loads here, once, when the screen is first shown rather than on
        // every view creation.
        loadData();
    }

    void loadData() {
        if (loading) {
            return;
        }
        loading = true;
        String field = getArguments().getString("field");
        String value = getArguments().getString("value");
        ParseQuery<Cookbook> query = ParseQuery.getQuery(Cookbook.class);
        if (field.equals("name")) {
            query.whereContains("name", value);
        }
        else {
            // Album and subject are pointer fields, so the match is against a pointer built from
            // the objectId alone, without fetching the object.
            Class<? extends ParseObject> pointerClass = field.equals("album") ? Album.class : Subject.class;
            query.whereEqualTo(field, ParseObject.createWithoutData(pointerClass, value));
        }
        // Example: page 2 skips 60 results and asks for results 61 to 90.
        query.setSkip(30 * page);
        query.setLimit(30);
        query.findInBackground(new FindCallback<Cookbook>() {
            @Override
            public void done(List<Cookbook> objects, ParseException e) {
                // Cleared first so that a later load-more can run whether this query failed or
                // not.
                loading = false;
                if (e != null) {
                    e.printStackTrace();
                    // On error page is not advanced, so the next load-more asks for the same page
                    // again.
                    refreshLayout.finishLoadMore();
                    return;
                }
                for (Cookbook cookbook : objects) {
                    adapter.addData(new CookBookGridEntity(cookbook));
                }
                // A short page means the end: 12 results stop further loading. Exactly 30 moves on
                // to the next page, and if that page comes back empty, its 0 results end the
                // loading there.
                if (objects.size() < 30) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
                else {
                    refreshLayout.finishLoadMore();
                    page++;
                }
            }
        });
    }
}
