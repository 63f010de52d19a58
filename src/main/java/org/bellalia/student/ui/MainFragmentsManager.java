/*
 * Holds one process-wide instance, built lazily by the nested holder class, through which UI code
 * shares the action fragment, the main button fragment and the actions view pager.
 */
package org.bellalia.student.ui;

import android.support.v4.view.ViewPager;

public class MainFragmentsManager {
	private MainFragmentsManager() {
	}

	public static MainFragmentsManager get()
	{
		return Holder.INSTANCE;
	}

	public static class Holder
	{
		static final MainFragmentsManager INSTANCE=new MainFragmentsManager();
	}

	public ActionFragment actionFragment;
	public MainButtonFragment mainButtonFragment;

	ViewPager actionsViewPager;

	public ViewPager getActionsViewPager() {
		return actionsViewPager;
	}

	public void setActionsViewPager(ViewPager actionsViewPager) {
		this.actionsViewPager = actionsViewPager;
	}
	

}
