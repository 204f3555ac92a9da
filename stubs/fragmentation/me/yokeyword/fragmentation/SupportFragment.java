// Stand-in for Fragmentation's SupportFragment: _mActivity, pop, and onLazyInitView called once,
// the first time the fragment is shown.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class SupportFragment extends Fragment {
    protected SupportActivity _mActivity;
    boolean lazyInitDone = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = (SupportActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isHidden()) {
            lazyInit(savedInstanceState);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            lazyInit(null);
        }
    }

    void lazyInit(Bundle savedInstanceState) {
        if (!lazyInitDone) {
            lazyInitDone = true;
            onLazyInitView(savedInstanceState);
        }
    }

    public void onLazyInitView(Bundle savedInstanceState) {
    }

    public void pop() {
        // Pops the activity's stack. Fragmentation pops the fragment's own manager, which for a
        // child fragment belongs to its parent.
        _mActivity.pop();
    }
}
