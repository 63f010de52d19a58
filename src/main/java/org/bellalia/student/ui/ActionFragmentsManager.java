/*
 * Process-wide holder for the inner actions ViewPager, created lazily through the nested Holder
 * class on the first get() call. ActionFragment stores the pager here; ActionFragment and
 * ButtonsFragment read it.
 */
package org.bellalia.student.ui;

import android.support.v4.view.ViewPager;

public class ActionFragmentsManager {

	public static class Holder {
		static final ActionFragmentsManager INSTANCE = new ActionFragmentsManager();
	}
	
	private ActionFragmentsManager (){};
	
	public static ActionFragmentsManager get() {
        return Holder.INSTANCE;
    }
	

	
	public ViewPager getActionsViewPager() {
		return actionsViewPager;
	}
	public void setActionsViewPager(ViewPager actionsViewPager) {
		this.actionsViewPager = actionsViewPager;
	}
	/**
	 * Null until some ActionFragment's onCreateView sets it.
	 */
	ViewPager actionsViewPager;
	
	public StudentFragmentQuiz quizFragment;
	public StudentFragmentChat chatFragment;
	public ClassSelectFragment classSelectFragment;
	
}
