/*
 * Hosts a two-page pager in which page 0 is the app list fragment and any other position is the
 * settings fragment. The page titles come from string resources in the same position order.
 */
package com.lanvozo.lockapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Main screen: the app list and the settings, one page each.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		ViewPager pager = (ViewPager) findViewById(R.id.vp_main);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public Fragment getItem(int position) {
				// Every position other than 0 gives the settings fragment, so getCount must stay
				// at 2 for each fragment to get exactly one page.
				return position == 0 ? new FragmentListApplications() : new SettingFragment();
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return getString(position == 0 ? R.string.tab_apps : R.string.tab_settings);
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}
