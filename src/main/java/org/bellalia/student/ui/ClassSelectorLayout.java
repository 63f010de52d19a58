/*
 * Hosts the teacher list in a one-page ViewPager. onCreate sets the layout, creates a single
 * FragmentClassSelector and hands it to a FragmentPagerAdapter, which serves that fragment as the
 * only page.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.bellalia.student.R;

public class ClassSelectorLayout extends FragmentActivity {

	private FragmentClassSelector fragmentClassSelector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.class_selector_layout);
		
		ViewPager view = (ViewPager) findViewById(R.id.class_selector_fragment_container_layout);
		
		fragmentClassSelector = new FragmentClassSelector();
		
		// With getCount fixed at 1, the pager only asks for position 0, and getItem returns the
		// fragment built above.
		view.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				return 1;
			}
			
			@Override
			public Fragment getItem(int position) {
				return fragmentClassSelector;
			}
		});
		
	}
}
