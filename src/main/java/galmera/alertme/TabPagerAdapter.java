package galmera.alertme;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager over the fragments and titles added through addFragment, in the order they were added.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Parallel lists: addFragment appends to both, so one position indexes a fragment and its
     * title.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    // This determines the fragment for each tab

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    // This determines the number of tabs
    @Override
    public int getCount() {
        return fragments.size();
    }


    // This determines the title for each tab
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
