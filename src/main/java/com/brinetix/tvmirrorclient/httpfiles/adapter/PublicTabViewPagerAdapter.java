/*
 * Serves a fixed list of prebuilt fragments and tab titles to a ViewPager, indexing both by page
 * position.
 */
package com.brinetix.tvmirrorclient.httpfiles.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class PublicTabViewPagerAdapter extends FragmentPagerAdapter {
    public List<Fragment> fragments;
    public List<String> titles;

    public PublicTabViewPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }
    @Override
    public int getCount() {
        return fragments.size();
    }
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The modulo wraps when there are fewer titles than fragments: with five pages and three
        // titles, page 4 shows titles[1]. An empty title list throws ArithmeticException.
        return titles.get(position % titles.size());
    }
}
