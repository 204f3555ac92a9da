package com.mh.cookbook.cookbook.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mh.cookbook.R;
import com.mh.cookbook.ad.IExpressAdViewProvider;
import com.mh.cookbook.mine.entity.DBCookbookEntity;
import com.mh.cookbook.model.ICookBook;

/**
 * Cookbook rows (cover and name) of my collection and visit history, and the empty slots between
 * them, which show the provider's ad for their slot number, or stay empty while none has loaded.
 */
public class CookbookListAdapter extends BaseMultiItemQuickAdapter<DBCookbookEntity, BaseViewHolder> {
    IExpressAdViewProvider adViewProvider;

    public CookbookListAdapter(IExpressAdViewProvider adViewProvider) {
        this.adViewProvider = adViewProvider;
        addItemType(1, R.layout.item_cookbook_list);
        addItemType(2, R.layout.item_ad);
    }

    @Override
    protected void convert(BaseViewHolder helper, DBCookbookEntity item) {
        if (item.getItemType() == 1) {
            ICookBook cookBook = item.getCookBook();
            helper.setText(R.id.name_text_view, cookBook.getName());
            ImageView coverImageView = helper.getView(R.id.cover_image_view);
            Glide.with(coverImageView).load(cookBook.getCoverUrl()).into(coverImageView);
            return;
        }
        // Every sixth row is an empty slot, so slots 0, 1, 2... sit at 5, 11, 17...
        adViewProvider.fillAdSlot(mData.indexOf(item) / 6, helper.getView(R.id.ad_container));
    }
}
