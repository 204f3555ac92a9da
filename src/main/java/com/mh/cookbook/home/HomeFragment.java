/*
 * Shows the home tab: a two-column grid of Parse Cookbook records that have video, under a header
 * with a banner of five Album records and a four-column grid of the eight highest-weight Subject
 * records. onCreateView builds the views and the header. onLazyInitView then starts the three
 * Parse queries and an ad request, using day-of-month offsets so the banner and the first cookbook
 * page change from day to day. loadData pages in 30 cookbooks per pull-up, guarded by the loading
 * flag, and puts a full-width filler entry after every 8 cookbooks. Taps post OpenAlbumEvent,
 * OpenSubjectEvent or OpenCookbookEvent on the default EventBus.
 */
package com.mh.cookbook.home;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mh.cookbook.GlideImageLoader;
import com.mh.cookbook.R;
import com.mh.cookbook.ad.IExpressAdViewProvider;
import com.mh.cookbook.common.SearchableFragment;
import com.mh.cookbook.cookbook.adapter.CookbookGridAdapter;
import com.mh.cookbook.cookbook.entity.CookBookGridEntity;
import com.mh.cookbook.event.OpenAlbumEvent;
import com.mh.cookbook.event.OpenCookbookEvent;
import com.mh.cookbook.event.OpenSubjectEvent;
import com.mh.cookbook.home.adapter.SubjectAdapter;
import com.mh.cookbook.model.parse.Album;
import com.mh.cookbook.model.parse.Cookbook;
import com.mh.cookbook.model.parse.Subject;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Passes itself to CookbookGridAdapter as the IExpressAdViewProvider, so the adapter can ask
 * getAdView for loaded ad views by index.
 */
public class HomeFragment extends SearchableFragment implements IExpressAdViewProvider {
    RefreshLayout refreshLayout = null;
    RecyclerView recyclerView = null;
    CookbookGridAdapter adapter = null;
    Banner banner = null;
    /**
     * Albums behind the banner slides, in slide order. It stays null until loadBanner succeeds,
     * and the click listener is attached only after that, so it is set whenever a slide can be
     * clicked.
     */
    List<Album> albumList = null;
    SubjectAdapter subjectAdapter = null;

    /**
     * Skip offset of the first cookbook page, set from the day of month in onLazyInitView.
     */
    int start = 0;
    /**
     * Count of full 30-item pages loaded so far; it advances only when a page comes back full.
     */
    int page = 0;
    /**
     * True while a cookbook query is in flight; loadData returns early meanwhile, so two pulls
     * cannot fetch the same offset twice.
     */
    boolean loading = false;

    /**
     * Ad views in the order they arrived; getAdView cycles through them.
     */
    List<NativeExpressADView> adViewList = new ArrayList<NativeExpressADView>();

    /**
     * Pulling up at the end of the grid fetches the next page; pull-down refresh is turned off in
     * onCreateView.
     */
    OnLoadMoreListener loadMoreListener = new OnLoadMoreListener() {
        @Override
        public void onLoadMore(RefreshLayout refreshlayout) {
            loadData();
        }
    };

    OnBannerListener bannerListener = new OnBannerListener() {
        @Override
        public void OnBannerClick(int position) {
            // Ignores a slide position beyond the loaded albums instead of throwing.
            if (position < albumList.size()) {
                Album album = albumList.get(position);
                EventBus.getDefault().post(new OpenAlbumEvent(album));
            }
        }
    };

    BaseQuickAdapter.OnItemClickListener subjectClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Reads from subjectAdapter, the header's subject grid, not from the adapter argument
            // of the cookbook grid.
            Subject subject = subjectAdapter.getItem(position);
            EventBus.getDefault().post(new OpenSubjectEvent(subject));
        }
    };

    BaseQuickAdapter.OnItemClickListener cookbookClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            CookBookGridEntity entity = (CookBookGridEntity) adapter.getItem(position);
            // Type 1 entries wrap a Cookbook; filler entries, built with no cookbook, do nothing
            // when tapped.
            if (entity.getItemType() == 1) {
                Cookbook cookbook = entity.getCookbook();
                EventBus.getDefault().post(new OpenCookbookEvent(cookbook));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        initSearchView(view);

        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(loadMoreListener);

        recyclerView = view.findViewById(R.id.recyclerview);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new CookbookGridAdapter(this);
        adapter.openLoadAnimation();
        adapter.setOnItemClickListener(cookbookClickListener);
        // In the 2-column grid, type 2 fillers take both columns. Cookbooks, and positions where
        // getItem finds no data item, take one column.
        adapter.setSpanSizeLookup(new BaseQuickAdapter.SpanSizeLookup() {
            @Override
            public int getSpanSize(GridLayoutManager gridLayoutManager, int position) {
                CookBookGridEntity item = adapter.getItem(position);
                if (item == null) {
                    return 1;
                }
                if (item.getItemType() == 2) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setAdapter(adapter);

        // Must come after the adapter is created, because initHeader adds the header view to that
        // adapter.
        initHeader();

        return view;
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        loadBanner();
        loadRecommendSubjectList();

        // Day of month times 30; e.g. on the 12th the first page skips 360 cookbooks and the
        // second skips 390.
        start = Calendar.getInstance().get(Calendar.DATE) * 30;
        loadData();

        loadAds();
    }

    void initHeader() {
        // Inflated against the grid's parent but not attached, so its layout params resolve while
        // the adapter places the view.
        View headerView = getLayoutInflater().inflate(R.layout.header_home, (ViewGroup) recyclerView.getParent(), false);
        banner = headerView.findViewById(R.id.banner);

        adapter.addHeaderView(headerView);

        RecyclerView categoryRecyclerView = headerView.findViewById(R.id.category_recycler_view);
        GridLayoutManager categoryLayoutManager = new GridLayoutManager(getContext(), 4);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);

        subjectAdapter = new SubjectAdapter();
        categoryRecyclerView.setAdapter(subjectAdapter);
        subjectAdapter.setOnItemClickListener(subjectClickListener);
    }

    void loadBanner() {
        // Day of month times 5 skips to a different block of five albums each day, e.g. skip 60 on
        // the 12th.
        int skip = Calendar.getInstance().get(Calendar.DATE) * 5;

        ParseQuery<Album> query = ParseQuery.getQuery("Album");
        query.setSkip(skip);
        query.setLimit(5);
        query.findInBackground(new FindCallback<Album>() {
            @Override
            public void done(List<Album> objects, ParseException e) {
                // On failure the banner is left unstarted and has no click listener.
                if (e != null) {
                    return;
                }
                albumList = objects;

                List<String> images = new ArrayList<>(5);
                List<String> titles = new ArrayList<>(5);
                // Images and titles are filled in the same order as albumList, so slide i shows
                // album i and a click on it opens album i.
                for (Album album : objects) {
                    images.add(album.getCoverUrl());
                    titles.add(album.getName());
                }

                banner.setOnBannerListener(bannerListener);
                banner.setBannerStyle(5);
                banner.setImages(images);
                banner.setImageLoader(new GlideImageLoader());
                banner.setBannerTitles(titles);
                banner.start();
            }
        });
    }

    void loadRecommendSubjectList() {
        ParseQuery<Subject> query = ParseQuery.getQuery("Subject");
        query.setLimit(8);
        // The eight highest-weight subjects fill two rows of the 4-column header grid.
        query.orderByDescending("weight");
        query.findInBackground(new FindCallback<Subject>() {
            @Override
            public void done(List<Subject> objects, ParseException e) {
                if (e != null) {
                    e.printStackTrace();
                    return;
                }
                subjectAdapter.addData(objects);
            }
        });
    }

    void loadData() {
        if (loading) {
            return;
        }
        loading = true;
        ParseQuery<Cookbook> query = ParseQuery.getQuery("Cookbook");
        query.whereEqualTo("hasVideo", true);
        // Skip is start + 30 * page; e.g. start 360 and page 2 skip 420.
        query.setSkip(start + 30 * page);
        query.setLimit(30);
        query.findInBackground(new FindCallback<Cookbook>() {
            @Override
            public void done(List<Cookbook> objects, ParseException e) {
                // Cleared before any early return, so a failed page can be retried on the next
                // pull.
                loading = false;
                if (e != null) {
                    e.printStackTrace();
                    // page is not advanced, so the next pull asks for the same offset again.
                    refreshLayout.finishLoadMore();
                    return;
                }

                // After each cookbook is added, total minus total/9 counts the cookbooks so far,
                // because every ninth entry is a filler; when that count is a multiple of 8, a
                // filler is appended. Trace: the 8th cookbook gives size 8, 8 - 0 = 8, so a filler
                // is added; the 16th gives size 17, 17 - 1 = 16, so another is added. The data
                // thus runs as 8 cookbooks, then 1 filler.
                for (Cookbook cookbook : objects) {
                    adapter.addData(new CookBookGridEntity(cookbook));
                    int total = adapter.getData().size();
                    int fillerCount = total / 9;
                    total -= fillerCount;
                    if (total % 8 == 0) {
                        adapter.addData(new CookBookGridEntity());
                    }
                }
                // A short page means the query ran out, so load-more ends with the no-more-data
                // state and page stays where it is.
                if (objects.size() < 30) {
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
                else {
                    refreshLayout.finishLoadMore();

                    page++;
                }

                // If the grid shows nothing at all, load-more is turned off.
                int dataCount = adapter.getItemCount();
                if (dataCount == 0) {
                    refreshLayout.setEnableLoadMore(false);
                }
            }
        });
    }

    void loadAds() {
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        NativeExpressAD nativeExpressAD = new NativeExpressAD(getContext(), adSize,
                "YOUR_GDT_APP_ID", "YOUR_GDT_POS_ID", new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                Log.i("cookbook", "ad loaded: " + list.size());

                // Each view is rendered as it arrives; onRenderSuccess and onRenderFail only log.
                for (NativeExpressADView adView : list) {
                    adView.render();
                }
                // Adds the views to the shared list that getAdView indexes.
                adViewList.addAll(list);
            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad render fail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad render success");
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad exposure");
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad click");
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad close");
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad left app");
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad open overlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                Log.i("cookbook", "ad close overlay");
            }

            @Override
            public void onNoAD(AdError adError) {
                Log.i("cookbook", "no ad: " + adError);
            }
        });
        // Requests a batch of 10 ads.
        nativeExpressAD.loadAD(10);
    }

    @Override
    public NativeExpressADView getAdView(int index) {
        int length = adViewList.size();
        if (length > 0) {
            index = index % length;
            return adViewList.get(index);
        }
        return null;
    }
}
