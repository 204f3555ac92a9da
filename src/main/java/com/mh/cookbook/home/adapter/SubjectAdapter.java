/*
 * Binds each Subject to an item_subject cell by filling the cell's name text with the subject's
 * name; the adapter sets no click handling of its own.
 */
package com.mh.cookbook.home.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.mh.cookbook.R;
import com.mh.cookbook.model.parse.Subject;

/**
 * The recommended subjects' names in Home's header grid.
 */
public class SubjectAdapter extends BaseQuickAdapter<Subject, BaseViewHolder> {
    public SubjectAdapter() {
        super(R.layout.item_subject);
    }

    @Override
    protected void convert(BaseViewHolder helper, Subject item) {
        helper.setText(R.id.name_text_view, item.getName());
    }
}
