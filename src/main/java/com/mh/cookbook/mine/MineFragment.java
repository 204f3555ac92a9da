/*
 * Shows the personal tab: a header with the current Parse user's avatar and nickname above a list
 * of four menu rows. The fragment is registered on the default EventBus from onCreate to onDestroy
 * and redraws the header on each UpdateMyInfoEvent. onLazyInitView adds the rows and draws the
 * header once by calling that same handler directly. When no user is logged in, taps on the header
 * and on the first two rows post OpenLoginEvent. Otherwise taps post OpenMyInfoEvent, or
 * OpenMenuEvent with a menu code.
 */
package com.mh.cookbook.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mh.cookbook.R;
import com.mh.cookbook.event.OpenLoginEvent;
import com.mh.cookbook.event.OpenMenuEvent;
import com.mh.cookbook.event.OpenMyInfoEvent;
import com.mh.cookbook.event.UpdateMyInfoEvent;
import com.mh.cookbook.mine.adapter.MineListAdapter;
import com.mh.cookbook.model.Mine;
import com.parse.ParseUser;

import es.dmoral.toasty.Toasty;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends SupportFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MineListAdapter();
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(_mActivity, DividerItemDecoration.VERTICAL));

        // Inflated with the list's container but not attached; the adapter shows it above the
        // rows, and onMessageEvent finds its views.
        header = inflater.inflate(R.layout.header_mine, container, false);
        header.setOnClickListener(onHeaderClicked);
        adapter.addHeaderView(header);

        return view;
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);

        // Row ids 0 to 3 match the positions that itemClickListener handles.
        adapter.addData(new Mine(0, R.drawable.collect, getString(R.string.my_collection)));
        adapter.addData(new Mine(1, R.drawable.history, getString(R.string.visit_history)));
        adapter.addData(new Mine(2, R.drawable.review, getString(R.string.review)));
        adapter.addData(new Mine(3, R.drawable.about, getString(R.string.about)));

        // Draws the header for a user who is already logged in, without waiting for an event.
        onMessageEvent(new UpdateMyInfoEvent());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateMyInfoEvent event) {
        ImageView avatarImageView = header.findViewById(R.id.avatar_image_view);
        TextView nicknameTextView = header.findViewById(R.id.nickname_text_view);

        String avatarUrl = DEFAULT_AVATAR;
        String nickname = getString(R.string.NO_LOGIN);
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            avatarUrl = user.getString("avatar");
            nickname = user.getString("nickname");
        }

        Log.i("cookbook", "avatar: " + avatarUrl);

        // Glide is scoped to the image view, so the load follows that view's lifecycle.
        Glide.with(avatarImageView).load(avatarUrl).into(avatarImageView);
        nicknameTextView.setText(nickname);
    }

    MineListAdapter adapter = null;
    BaseQuickAdapter.OnItemClickListener itemClickListener = new BaseQuickAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Positions 0 to 3 follow the order in which onLazyInitView adds the rows; other
            // positions do nothing.
            switch (position) {
                case 0:
                    openMyCollection();
                    break;
                case 1:
                    openVisitHistory();
                    break;
                case 2:
                    openReview();
                    break;
                case 3:
                    openAbout();
                    break;
            }
        }
    };

    View.OnClickListener onHeaderClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null) {
                EventBus.getDefault().post(new OpenLoginEvent());
            }
            else {
                EventBus.getDefault().post(new OpenMyInfoEvent());
            }
        }
    };

    /**
     * Needs a logged-in user; without one it posts OpenLoginEvent instead of menu code 0.
     */
    public void openMyCollection() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            EventBus.getDefault().post(new OpenLoginEvent());
        }
        else {
            EventBus.getDefault().post(new OpenMenuEvent(0));
        }
    }

    /**
     * Same login check as openMyCollection, with menu code 1.
     */
    public void openVisitHistory() {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            EventBus.getDefault().post(new OpenLoginEvent());
        }
        else {
            EventBus.getDefault().post(new OpenMenuEvent(1));
        }
    }

    /**
     * Posts menu code 2 with no login check.
     */
    public void openReview() {
        EventBus.getDefault().post(new OpenMenuEvent(2));
    }

    public void openMarket() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e) {
            Toasty.normal(getContext(), getString(R.string.no_market)).show();
            e.printStackTrace();
        }
    }

    /**
     * Posts menu code 4, while the About row has id and position 3.
     */
    public void openAbout() {
        EventBus.getDefault().post(new OpenMenuEvent(4));
    }

    RecyclerView recyclerView = null;
    /**
     * Set in onCreateView; onMessageEvent reads its avatar and nickname views.
     */
    View header = null;

    // 默认头像
    static String DEFAULT_AVATAR = "http://avatars.example/default.jpeg";
}
