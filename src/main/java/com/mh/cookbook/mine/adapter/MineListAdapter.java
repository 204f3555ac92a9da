/*
 * Binds each Mine entry to an item_mine row, setting the row's icon from the entry's drawable
 * resource id and its title text; the entry's id is not used here.
 */
package com.mh.cookbook.mine.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mh.cookbook.R;
import com.mh.cookbook.model.Mine;

/**
 * The Mine tab's menu rows: icon and title.
 */
public class MineListAdapter extends BaseQuickAdapter<Mine, BaseViewHolder> {
    public MineListAdapter() {
        super(R.layout.item_mine);
    }

    @Override
    protected void convert(BaseViewHolder helper, Mine item) {
        helper.setImageResource(R.id.icon_image_view, item.getIcon());
        helper.setText(R.id.title_text_view, item.getTitle());
    }
}
