// Stand-in for Fragmentation's SupportActivity: root fragments in one container, shown and hidden
// as tabs, and screens started over them on the support fragment manager's back stack.
package me.yokeyword.fragmentation;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

public class SupportActivity extends AppCompatActivity {
    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment... fragments) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            transaction.add(containerId, fragments[i], fragments[i].getClass().getName());
            if (i != showPosition) {
                transaction.hide(fragments[i]);
            }
        }
        transaction.commitNow();
    }

    public <T extends SupportFragment> T findFragment(Class<T> fragmentClass) {
        return fragmentClass.cast(getSupportFragmentManager().findFragmentByTag(fragmentClass.getName()));
    }

    public void showHideFragment(SupportFragment showFragment, SupportFragment hideFragment) {
        getSupportFragmentManager().beginTransaction().show(showFragment).hide(hideFragment).commit();
    }

    /** Hides the shown screen and adds the fragment over it in its container; back or pop undoes both. */
    public void start(SupportFragment fragment) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        int containerId = 0;
        for (Fragment shown : manager.getFragments()) {
            if (shown instanceof SupportFragment && !shown.isHidden()) {
                containerId = shown.getId();
                transaction.hide(shown);
            }
        }
        transaction.add(containerId, fragment).addToBackStack(null).commit();
    }

    public void pop() {
        getSupportFragmentManager().popBackStack();
    }
}
