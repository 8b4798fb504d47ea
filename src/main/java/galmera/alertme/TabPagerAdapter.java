package galmera.alertme;

import android.support.v4.a.n;
import android.support.v4.a.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over the fragments and titles added through addFragment, in the order they were added.
 */
public class TabPagerAdapter extends r {

    public TabPagerAdapter(n fm) {
        super(fm);
    }

    /**
     * Parallel lists: addFragment appends to both, so one position indexes a fragment and its
     * title.
     */
    private final List<android.support.v4.a.i> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    // This determines the fragment for each tab

    @Override
    public android.support.v4.a.i a(int position) {
        return fragments.get(position);
    }

    public void addFragment(android.support.v4.a.i fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    // This determines the number of tabs
    @Override
    public int b() {
        return fragments.size();
    }


    // This determines the title for each tab
    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }

}
