/*
 * Shows the action area: title, description, icon and image views plus an inner three-page
 * ViewPager holding quiz, chat and class selector fragments. The inner pager is published through
 * the ActionFragmentsManager singleton. Each onXSelected method first moves MainFragmentsManager's
 * outer pager to page 1. It then stores the action's resource ids and page index, and
 * refreshActionValues copies them into the views and moves the inner pager. onResume repeats the
 * selection that matches the inner pager's current page. The views sit in static fields, so writes
 * reach the views of whichever instance last ran onCreateView.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

public class ActionFragment extends Fragment {

	static Logger log = LoggerFactory.getLogger(ActionFragment.class);
	/**
	 * Static, so they are shared by every instance and replaced on each onCreateView.
	 */
	public static ImageView icon;
	public static ImageView image;
	public static TextView textViewTitle;
	public static TextView studentName;
	public static TextView textViewDesc;
	/**
	 * Same value as the platform's landscape orientation constant, compared against
	 * Configuration.orientation.
	 */
	private static final int LANDSCAPE = 2;
	/**
	 * Updated by the inner adapter's getItem to the last position it built a page for.
	 */
	int currentAction = 1;

	/**
	 * Resource ids for the chosen action. A value of 0 means none is chosen yet, and
	 * refreshActionValues then leaves the matching view unchanged.
	 */
	private int titleValue = 0;
	private int descValue = 0;
	private int iconValue = 0;
	private int imageValue = 0;
	/**
	 * Inner pager page to show: 0 quiz, 1 chat, 2 class selector.
	 */
	private int actionIndex = 0;
	public StudentFragmentQuiz quizFragment;
	public StudentFragmentChat chatFragment;
	public FragmentClassSelector classSelectFragment;
	InnerActionsFragmentPagerAdapter innerActionsFragmentPagerAdapter;
	private ViewPager viewPagerActions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_action, container,
				false);
		textViewTitle = (TextView) rootView.findViewById(R.id.actionTitle);
		textViewDesc = (TextView) rootView.findViewById(R.id.actionDesc);
		icon = (ImageView) rootView.findViewById(R.id.actionIcon);
		image = (ImageView) rootView.findViewById(R.id.actionImage);
        // New page fragments on each view creation; the adapter hands these same objects out by
        // position.
        quizFragment = new StudentFragmentQuiz();
		chatFragment = new StudentFragmentChat();
		classSelectFragment = new FragmentClassSelector();

		viewPagerActions = (ViewPager) rootView
				.findViewById(R.id.actionFragment);
		if (viewPagerActions == null)
			Toast.makeText(getActivity(), "viewPagerActions null",
					Toast.LENGTH_LONG).show();
		try {
			viewPagerActions
					.setAdapter(new InnerActionsFragmentPagerAdapter(
							getChildFragmentManager()));
			// Makes the pager reachable by refreshActionValues and ButtonsFragment through the
			// singleton.
			ActionFragmentsManager.get().setActionsViewPager(viewPagerActions);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reapplies any selection stored before the view was recreated. The int fields survive
		// while the static views are new.
		refreshActionValues();
		return rootView;

	}

	private void refreshActionValues() {

		if (textViewTitle != null && titleValue != 0) {

			textViewTitle.setText(titleValue);
			// Selecting an action always resets the title to 40; the class selector case may
			// shrink it again below.
			textViewTitle.setTextSize(40f);
		}
		if (textViewDesc != null && descValue != 0) {
			textViewDesc.setText(descValue);
			textViewDesc.setTextSize(24f);
			// The description is hidden by giving it size 0 when either getyInches() or
			// getxInches() is below 2.5. For example, 2.4 by 4.0 gives size 0.
			if (StudentClassControler.get().getyInches() < 2.5	|| StudentClassControler.get().getxInches() < 2.5) {
				textViewDesc.setTextSize(0f);
			}

		}
		if (icon != null && iconValue != 0)
			icon.setImageResource(iconValue);

		if (image != null && imageValue != 0) {
			try {
				int orientation = StudentClassControler.get().getAppContext().getResources().getConfiguration().orientation;

				// The large image is only set in landscape; in portrait the view keeps whatever it
				// showed before.
				if (orientation == LANDSCAPE) {
					image.setImageResource(imageValue);
				}
			} catch (Exception e) {
				log.error("", e);
			}

		}

		if (ActionFragmentsManager.get().getActionsViewPager() != null)
			try {
				// Jumps without animation so the page matches the selection at once.
				ActionFragmentsManager.get().getActionsViewPager()
						.setCurrentItem(actionIndex, false);
			} catch (Exception e) {
				log.error("", e);
			}
		// The yourName view is looked up through the inner pager; until the class selector page's
		// view is attached there is none to fill.
		if (actionIndex == 2) {
			String stringId = StudentClassControler.get().getID();
			log.debug("stringId " + stringId);
			TextView text = (TextView) ActionFragmentsManager.get()
					.getActionsViewPager().findViewById(R.id.yourName);
			if (text != null)
				text.setText(stringId);
			int orientation = StudentClassControler.get().getAppContext()
					.getResources().getConfiguration().orientation;
			// In landscape, with either dimension under 2.5, the title set to 40 above is cut to
			// 24.
			if (orientation == LANDSCAPE) {
				if (StudentClassControler.get().getyInches() < 2.5
						|| StudentClassControler.get().getxInches() < 2.5) {
					textViewTitle.setTextSize(24f);
				} 

			} 

		}

	}

	public void onQuizSelected() {
		// Page 1 of the outer pager is the action area, so it is brought into view before the
		// values are applied.
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		titleValue = R.string.quiz;
		descValue = R.string.quiz_desc;
		iconValue = R.drawable.mini_quiz;
		imageValue = R.drawable.quiz_image;
		actionIndex = 0;
		refreshActionValues();
	}

	public void onChatSelected() {
		// Choosing chat again while chat is current returns at once, with no refresh and no outer
		// pager move.
		if(actionIndex == 1)
			return;
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		titleValue = R.string.chat;
		descValue = R.string.chat_desc;
		iconValue = R.drawable.mini_chat;
		imageValue = R.drawable.chat_image;
		actionIndex = 1;
		refreshActionValues();
	}

	public void onClassSelectorSelect() {
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		titleValue = R.string.class_selector;
		descValue = R.string.class_selector_desc;
		iconValue = R.drawable.mini_class_select;
		imageValue = R.drawable.class_select_image;
		actionIndex = 2;
		refreshActionValues();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only when the outer pager is on page 1 is the stored state rebuilt from the inner page.
		// Page 0 maps to quiz, 1 to chat, and any other value to the class selector.
		int currentItme =  ActionFragmentsManager.get().getActionsViewPager().getCurrentItem();
		if(MainFragmentsManager.get().getActionsViewPager().getCurrentItem() == 1){
			if(currentItme == 0)
				onQuizSelected();
			else if (currentItme == 1)
				onChatSelected();
			else 
				onClassSelectorSelect();
		}
		
	}
	class InnerActionsFragmentPagerAdapter extends FragmentPagerAdapter {
		public InnerActionsFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			// Records the requested position, then returns the fragment made in onCreateView for
			// it.
			currentAction = position;
			if (position == 0)
				return quizFragment;
			else if (position == 1)
				return chatFragment;
			else
				return classSelectFragment;
		}

		@Override
		public int getCount() {
			// Fixed at three pages, matching positions 0 to 2 in getItem.
			return 3;
		}
	}

}
