/*
 * Shows the user's collected cookbooks from the local Realm database, newest collection first, as
 * a list that loads 30 records at a time. onLazyInitView loads the first page, and each load-more
 * gesture from the refresh layout calls loadData again. loadData reads the page counter, appends
 * converted entries to the adapter and advances the counter only after a full page. Tapping an
 * entry of item type 1 posts an OpenCookbookEvent on the default EventBus so another component can
 * open that cookbook.
 */
package com.mh.cookbook.mine;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mh.cookbook.R;
import com.mh.cookbook.ad.NativeAdViewListFragment;
import com.mh.cookbook.cookbook.adapter.CookbookListAdapter;
import com.mh.cookbook.event.OpenCookbookEvent;
import com.mh.cookbook.mine.entity.DBCookbookEntity;
import com.mh.cookbook.model.ICookBook;
import com.mh.cookbook.model.db.DBCollectCookbook;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import org.greenrobot.eventbus.EventBus;

public class MyCollectionFragment extends NativeAdViewListFragment {

    RefreshLayout refreshLayout = null;
    RecyclerView recyclerView = null;
    CookbookListAdapter adapter = null;

    /**
     * Zero-based index of the next 30-record page to read; it only grows, so each load continues
     * where the last full page ended.
     */
    int page = 0;

    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(RefreshLayout refreshLayout) {
            loadData();
        }
    };

    BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            DBCookbookEntity c = (DBCookbookEntity) adapter.getItem(position);
            // Only entries whose item type is 1 open a cookbook; a null item or any other type is
            // ignored.
            if (c != null && c.getItemType() == 1) {
                ICookBook cookBook = c.getCookBook();
                EventBus.getDefault().post(new OpenCookbookEvent(cookBook));
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_collection, container, false);

        ImageButton backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                pop();
            }
        });

        refreshLayout = view.findViewById(R.id.refreshLayout);
        // Pull-to-refresh is off; only load-more at the bottom triggers further loading.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);

        recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(_mActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CookbookListAdapter(this);
        adapter.openLoadAnimation();
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(_mActivity, DividerItemDecoration.VERTICAL));

        return attachToSwipeBack(view);
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // loadData uses adapter and refreshLayout, so it relies on onCreateView having set them.
        loadData();
    }

    void loadData() {
        // The Realm instance is closed when this block ends, which is why the records are copied
        // out below before they reach the adapter.
        try(Realm realm = Realm.getDefaultInstance()) {
            RealmQuery<DBCollectCookbook> query = realm.where(DBCollectCookbook.class);
            query.sort("collectTime", Sort.DESCENDING);
            RealmResults<DBCollectCookbook> allData = query.findAll();

            // Page p covers records p*30 up to p*30+29; for page 2 of 65 records, index is 60 and
            // endIndex is min(90, 65) = 65, giving 5 items.
            int index = page*30;
            int endIndex = Math.min(index + 30, allData.size());

            int itemCount = endIndex - index;
            if (itemCount > 0) {
                // copyFromRealm detaches the slice so the entities stay readable after the Realm
                // is closed.
                for (DBCollectCookbook c: realm.copyFromRealm(allData.subList(index, endIndex))) {
                    adapter.addData(new DBCookbookEntity(c));
                    // periodically insert an empty entry between cookbook entries
                    int n = adapter.getData().size()/6;
                    // size minus size/6 counts cookbook entries while an empty one sits at every
                    // sixth slot: after the 5th cookbook size is 5, n is 0 and 5 % 5 == 0, so an
                    // empty entry goes to position 5; the 10th cookbook makes size 11, n is 1 and
                    // 10 % 5 == 0, so another goes to position 11.
                    if ((adapter.getData().size() - n) % 5 == 0) {
                        adapter.addData(new DBCookbookEntity());
                    }
                }

                // A short page means the end was reached, so the page counter stays; with exactly
                // 60 records the third call reads nothing and lands in the else branch below.
                if (itemCount < 30) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                } else {
                    refreshLayout.finishLoadMore();
                    page++;
                }
            } else {
                refreshLayout.finishLoadMoreWithNoMoreData();
            }
        }
    }
}
