package com.mh.cookbook.cookbook.adapter;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mh.cookbook.R;
import com.mh.cookbook.ad.IExpressAdViewProvider;
import com.mh.cookbook.cookbook.entity.CookBookGridEntity;
import com.mh.cookbook.model.parse.Cookbook;

/**
 * Cookbook cells (cover and name) and full-width ad slots, which show the provider's ad for
 * their slot number, or stay empty while none has loaded.
 */
public class CookbookGridAdapter extends BaseMultiItemQuickAdapter<CookBookGridEntity, BaseViewHolder> {
    IExpressAdViewProvider adViewProvider;

    public CookbookGridAdapter(IExpressAdViewProvider adViewProvider) {
        this.adViewProvider = adViewProvider;
        addItemType(1, R.layout.item_cookbook_grid);
        addItemType(2, R.layout.item_ad);
    }

    @Override
    protected void convert(BaseViewHolder helper, CookBookGridEntity item) {
        if (item.getItemType() == 1) {
            Cookbook cookbook = item.getCookbook();
            helper.setText(R.id.name_text_view, cookbook.getName());
            ImageView coverImageView = helper.getView(R.id.cover_image_view);
            Glide.with(coverImageView).load(cookbook.getCoverUrl()).into(coverImageView);
            return;
        }
        // Every ninth grid entry is an ad slot, so slots 0, 1, 2... sit at 8, 17, 26...
        adViewProvider.fillAdSlot(mData.indexOf(item) / 9, helper.getView(R.id.ad_container));
    }
}
