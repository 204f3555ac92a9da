package com.mh.cookbook.cookbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.mh.cookbook.R;
import com.mh.cookbook.model.ICookBook;
import com.mh.cookbook.model.db.DBCollectCookbook;
import com.mh.cookbook.model.db.DBVisitCookbook;
import com.parse.ParseObject;

import io.realm.Realm;
import io.realm.RealmObject;

import java.util.Date;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

/**
 * The cookbook screen that OpenCookbookEvent opens: its name and cover. Opening it records the
 * visit; the collect button adds it to my collection.
 */
public class CookbookFragment extends SwipeBackFragment {
    String objectId;
    String name;
    String coverUrl;

    /** The cookbook is kept in the arguments, so the screen comes back after a restore. */
    public static CookbookFragment newInstance(ICookBook cookBook) {
        // A Parse cookbook has its objectId; a record opened from the lists has the one it was saved with.
        String objectId = cookBook instanceof ParseObject ? ((ParseObject) cookBook).getObjectId()
                : cookBook instanceof DBVisitCookbook ? ((DBVisitCookbook) cookBook).getObjectId()
                : ((DBCollectCookbook) cookBook).getObjectId();
        Bundle args = new Bundle();
        args.putString("objectId", objectId);
        args.putString("name", cookBook.getName());
        args.putString("coverUrl", cookBook.getCoverUrl());
        CookbookFragment fragment = new CookbookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cookbook, container, false);
        objectId = getArguments().getString("objectId");
        name = getArguments().getString("name");
        coverUrl = getArguments().getString("coverUrl");

        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pop();
            }
        });
        ((TextView) view.findViewById(R.id.name_text_view)).setText(name);
        ImageView coverImageView = view.findViewById(R.id.cover_image_view);
        Glide.with(coverImageView).load(coverUrl).into(coverImageView);

        final Button collectButton = view.findViewById(R.id.collect_button);
        collectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(new DBCollectCookbook(objectId, name, coverUrl, new Date()));
                collectButton.setText(R.string.collected);
            }
        });
        return attachToSwipeBack(view);
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // One record per cookbook: a later visit replaces the earlier one with its newer time.
        save(new DBVisitCookbook(objectId, name, coverUrl, new Date()));
    }

    static void save(final RealmObject record) {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.insertOrUpdate(record);
                }
            });
        }
    }
}
