/*
 * Feeds a ViewPager from a list of fragments filled through addFragment; getItem and getCount only
 * read that list, so pages appear in the order they were added.
 */
package es.lorrinor.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador del ViewPager sobre los fragments añadidos.
 */
public class ControladorFragment extends FragmentPagerAdapter {

	private final List<Fragment> fragments = new ArrayList<Fragment>();

	public ControladorFragment(FragmentManager fm) {
		super(fm);
	}

	public void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	@Override
	public Fragment getItem(int position) {
		// The pager gives positions from 0 to getCount() - 1, each one an index into the list.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
