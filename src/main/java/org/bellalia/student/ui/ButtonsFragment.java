/*
 * Builds the button bar: quiz, chat, class select, send file, raise hand and hand down. The quiz,
 * chat and class buttons drive the action area by finding its views through MainFragmentsManager's
 * pager, writing title, description and images, then moving ActionFragmentsManager's inner pager.
 * checkIfSelectTeacherEnabled derives the class-select button's enabled state from the
 * lock_on_teacher preference, the release flag, connection state, discovery port, and time since
 * the last connection. It runs on resume and on every connection change, while preference changes
 * can only enable the button. Observers are attached in onStart and removed in onStop, so updates
 * arrive only while the fragment is started.
 */
package org.bellalia.student.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.commands.CommandReleaseStudent;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.ThumbnailsEngine;
import org.bellalia.student.bpages.BPagesMainStudentActivity;

import radix.android.tools.UITools;

public class ButtonsFragment extends Fragment {


	static Logger log = LoggerFactory.getLogger(ButtonsFragment.class);

	/**
	 * Same value as the platform's landscape orientation constant.
	 */
	private static final int LANDSCAPE = 2;
	ViewPager viewPager;

	/**
	 * The data argument is the changed preference key, matched ignoring case. This observer can
	 * only enable the class-select button, never disable it.
	 */
	private Observer onSharedPreferenceChanged = new Observer() {
		@Override
		public void update(Observable observable, Object data) {

			if (data.toString()
					.equalsIgnoreCase("prefrence_class_local_discovery_port")) {
				int port = StudentClassControler.get().sharedPrefrencesAdapter
						.getInt(
								"prefrence_class_local_discovery_port",
								0);

				Boolean isLock = Boolean
						.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
								.getBoolean("lock_on_teacher", true));

				// With the lock on and no discovery port stored (0), selection is allowed. For
				// example, lock true and port 0 gives enabled; lock true and a non-zero port
				// leaves the button as it was.
				if (isLock && port == 0)

					enableSelectTeacher(true);
			}

			else if (data.toString()
					.equalsIgnoreCase("lock_on_teacher")) {

				Boolean isLock = Boolean
						.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
								.getBoolean("lock_on_teacher", true));
				// Turning the lock off always enables selection.
				if (!isLock)

					enableSelectTeacher(true);
			}

		}
	};

	private Observer onConnectedChanged = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The button is changed on the UI thread, as view updates must be.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					checkIfSelectTeacherEnabled();
				}
			});

		}
	};

	/**
	 * Decision order: an unlocked or released student is enabled, and a connected student is
	 * disabled. Otherwise port 0 enables, and the time since the last connection decides. For
	 * example, with the lock on, not connected, port non-zero and a timeout of 60: diff 30
	 * disables, diff 90 enables, and diff 0 enables.
	 */
	private void checkIfSelectTeacherEnabled() {
		try {
			Boolean isLock = Boolean
					.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
							.getBoolean("lock_on_teacher", true));
			if (!isLock || CommandReleaseStudent.released) {
				enableSelectTeacher(true);
				return;
			}
			if (StudentClassControler.get().isConnectedToATeacher()) {

				// isLock is always true on this branch because the unlocked case returned above,
				// so a connected student always gets a disabled button.
				if (isLock)
					enableSelectTeacher(false);
				else
					enableSelectTeacher(true);
			} else {
				int port = StudentClassControler.get().sharedPrefrencesAdapter
						.getInt(
								"prefrence_class_local_discovery_port",
								0);

				if (port == 0) {
					enableSelectTeacher(true);
					return;
				}

				// A diff of 0 or one beyond ThumbnailsEngine's session timeout enables selection;
				// anything from 1 up to the timeout keeps it disabled.
				int diff = StudentClassControler.get().getLastConnectedDiff();
				if (diff == 0
						|| diff > ThumbnailsEngine.get().prefrence_session_timeout)
					enableSelectTeacher(true);
				else
					enableSelectTeacher(false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Assigned in addListenerOnButton during onCreateView, which runs before onStart and onResume
	 * call enableSelectTeacher.
	 */
	private Button classSelectButton;

	/**
	 * Besides toggling clicks, the text colour changes: dark grey 0x333333 when enabled, mid grey
	 * 0x808080 when disabled.
	 */
	void enableSelectTeacher(boolean enabled) {
		classSelectButton.setEnabled(enabled);
		if (enabled)
			classSelectButton.setTextColor(Color.rgb(0x33,0x33,0x33));
		else
			classSelectButton.setTextColor(Color.rgb(0x80,0x80,0x80));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_buttons, container,
				false);
		addListenerOnButton(rootView);


		// Defaults to 1 so a missing integer resource keeps the button visible; only 0 hides it.
		// INVISIBLE still keeps its space in the layout.
		int visibility = 1;
		try {
			visibility = getResources().getInteger(R.integer.chat_enabled);
		} catch (Resources.NotFoundException e) {
			log.error("", e);
		}
		if (visibility == 0)
			rootView.findViewById(R.id.buttonChat).setVisibility(View.INVISIBLE);

		// Reset so a missing send_file_enabled resource does not inherit the chat value.
		visibility = 1;
		try {
			visibility = getResources().getInteger(R.integer.send_file_enabled);
		} catch (Resources.NotFoundException e) {
			log.error("", e);
		}
		if (visibility == 0)
			rootView.findViewById(R.id.buttonSendFile).setVisibility(
					View.INVISIBLE);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		checkIfSelectTeacherEnabled();

		
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here and removed in onStop, so the shared observables do not keep calling
		// into a stopped fragment.
		StudentClassControler.get().sharedPrefrencesAdapter.OnSharedPreferenceChanged
				.addObserver(onSharedPreferenceChanged);
		ThumbnailsEngine.get().onConnectedChanged.addObserver(onConnectedChanged);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Separate try blocks, so a failure removing one observer still lets the other be removed.
		try {
			StudentClassControler.get().sharedPrefrencesAdapter.OnSharedPreferenceChanged
					.deleteObserver(onSharedPreferenceChanged);
		} catch (Exception e) {
			log.error("", e);
		}
		try {
			ThumbnailsEngine.get().onConnectedChanged
					.deleteObserver(onConnectedChanged);
		} catch (Exception e) {
			log.error("", e);
		}

	}

	public void addListenerOnButton(final View rootView) {

		final Button quizButton = (Button) rootView
				.findViewById(R.id.buttonQuiz);

		// With branded pages on, the quiz button is relabelled and its click opens
		// BPagesMainStudentActivity instead of the quiz action.
		if (StudentClassControler.get().sharedPrefrencesAdapter.getBoolean(
				"branded_pages_enabled", false)) {
			quizButton.setText(R.string.title_activity_bpages_main);
		}

		final Button chatButton = (Button) rootView
				.findViewById(R.id.buttonChat);
		classSelectButton = (Button) rootView
				.findViewById(R.id.buttonClassSelector);
		final Button sendFileButton = (Button) rootView
				.findViewById(R.id.buttonSendFile);
		final Button handRaiseButton = (Button) rootView
				.findViewById(R.id.buttonRaiseHand);
		final Button handDownButton = (Button) rootView
				.findViewById(R.id.buttonHandDown);

		new ActionFragment();
		quizButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The preference is read again at click time, so a change after setup decides what
				// the click does.
				if (StudentClassControler.get().sharedPrefrencesAdapter
						.getBoolean(
								"branded_pages_enabled",
								false)) {
					try{
					Intent quizIntent = new Intent(getActivity(),
							BPagesMainStudentActivity.class);
					getActivity().startActivity(quizIntent);
					}
					catch(Exception e){
						log.error("",e);
					}
				} else {
					onClickQuizButton();
					
				}

			}
		});
		// Dims the background to alpha 100 on press and restores 255 on release. Returning false
		// lets the click listener still fire.
		quizButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					quizButton.getBackground().setAlpha(100);
				else if (event.getAction() == MotionEvent.ACTION_UP)

					quizButton.getBackground().setAlpha(255);
				return false;
			}
		});

		chatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onClickChatButton();
			}
		});
		chatButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					chatButton.getBackground().setAlpha(100);
				else if (event.getAction() == MotionEvent.ACTION_UP)

					chatButton.getBackground().setAlpha(255);
				return false;
			}
		});
		classSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				onClickClassSelectButton();
				// After opening the selector, a locked student who is already connected gets the
				// button disabled at once, without waiting for checkIfSelectTeacherEnabled.
				if (Boolean
						.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
								.getBoolean(
										"lock_on_teacher",
										true))
						&& StudentClassControler.get().isConnectedToATeacher()) {
					enableSelectTeacher(false);
				}

			}
		});
		classSelectButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					classSelectButton.getBackground().setAlpha(100);
				else if (event.getAction() == MotionEvent.ACTION_UP)

					classSelectButton.getBackground().setAlpha(255);
				return false;
			}
		});

		sendFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendFileIntent = new Intent(getActivity(),
						FileDistributeActivity.class);
				getActivity().startActivity(sendFileIntent);
			}
		});
		sendFileButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					sendFileButton.getBackground().setAlpha(100);
				else if (event.getAction() == MotionEvent.ACTION_UP)

					sendFileButton.getBackground().setAlpha(255);
				return false;
			}
		});

		handRaiseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Green rgb(0,100,0) toast at the top right, pushed down by the action bar height.
				UITools.AlertToast(
						StudentClassControler.get().getAppContext(),
						getString(R.string.raise_hand), Color
								.rgb(0x00, 100, 0), 1, Gravity.TOP
								| Gravity.RIGHT, 0, StudentClassControler.get().getActionBarHeight());
				// A CommandHandRaise built with no argument raises the hand; the hand-down button
				// sends it with false.
				StudentClassControler.get().sendToCurrentTeacher(
						new CommandHandRaise());
			}
		});
		handRaiseButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					handRaiseButton.getBackground().setAlpha(100);
				else if (event.getAction() == MotionEvent.ACTION_UP)

					handRaiseButton.getBackground().setAlpha(255);
				return false;
			}
		});
		handDownButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UITools.AlertToast(
						StudentClassControler.get().getAppContext(),
						getString(R.string.hand_down), Color.rgb(0x00, 100, 0),
						1, Gravity.TOP | Gravity.RIGHT, 0, StudentClassControler.get().getActionBarHeight());

				StudentClassControler.get().sendToCurrentTeacher(
						new CommandHandRaise(false));
			}
		});
		handDownButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					handDownButton.getBackground().setAlpha(100);
				else if (event.getAction() == MotionEvent.ACTION_UP)

					handDownButton.getBackground().setAlpha(255);
				return false;
			}
		});
	}

	/**
	 * Writes the quiz values straight into the action views found through the outer pager. These
	 * writes are not stored in ActionFragment's fields, so ActionFragment.onResume rebuilds them
	 * from the inner page.
	 */
	public void onClickQuizButton() {
		
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		
		TextView title = (TextView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionTitle);
		title.setText(R.string.quiz);
		// Title is always 40 for quiz; only the class selector path shrinks it.
		title.setTextSize(40f);

		TextView desc = (TextView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionDesc);
		desc.setText(R.string.quiz_desc);
		ImageView image = (ImageView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionIcon);
		image.setImageResource(R.drawable.mini_quiz);

		// As in ActionFragment, the large image is replaced only in landscape.
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == LANDSCAPE) {
			image = (ImageView) MainFragmentsManager.get().getActionsViewPager()
					.findViewById(R.id.actionImage);
			image.setImageResource(R.drawable.quiz_image);
		}
		// Either dimension under 2.5 hides the description with text size 0.
		if (StudentClassControler.get().getyInches() < 2.5		|| StudentClassControler.get().getxInches() < 2.5) {
			desc.setTextSize(0f);
		}
		// Inner page 0 is the quiz page, jumped to without animation.
		ActionFragmentsManager.get().getActionsViewPager().setCurrentItem(0, false);
	}

	public void onClickChatButton() {
		
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		TextView title = (TextView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionTitle);
		title.setText(R.string.chat);
		title.setTextSize(40f);

		TextView desc = (TextView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionDesc);
		desc.setText(R.string.chat_desc);
		ImageView image = (ImageView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionIcon);
		image.setImageResource(R.drawable.mini_chat);

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == LANDSCAPE) {
			image = (ImageView) MainFragmentsManager.get().getActionsViewPager()
					.findViewById(R.id.actionImage);
			image.setImageResource(R.drawable.chat_image);
		}
		if (StudentClassControler.get().getyInches() < 2.5		|| StudentClassControler.get().getxInches() < 2.5) {
			desc.setTextSize(0f);
		}
		// Inner page 1 is the chat page.
		ActionFragmentsManager.get().getActionsViewPager().setCurrentItem(1, false);
	}

	public void onClickClassSelectButton() {
		
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		TextView title = (TextView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionTitle);
		title.setText(R.string.class_selector);
		title.setTextSize(40f);

		TextView desc = (TextView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionDesc);
		desc.setText(R.string.class_selector_desc);
		ImageView image = (ImageView) MainFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.actionIcon);
		image.setImageResource(R.drawable.mini_class_select);

		int orientation = getResources().getConfiguration().orientation;

		if (orientation == LANDSCAPE) {

			image = (ImageView) MainFragmentsManager.get().getActionsViewPager()
					.findViewById(R.id.actionImage);
			image.setImageResource(R.drawable.class_select_image);
			// Only in landscape does a small dimension also shrink the title from 40 to 24.
			if (StudentClassControler.get().getyInches() < 2.5		|| StudentClassControler.get().getxInches() < 2.5) {
				title.setTextSize(24f);
			}

		}
		if (StudentClassControler.get().getyInches() < 2.5		|| StudentClassControler.get().getxInches() < 2.5) {
			desc.setTextSize(0f);
		}
		// The pager moves to page 2 first, and then yourName is looked up under the inner pager so
		// the student's ID can be shown there.
		ActionFragmentsManager.get().getActionsViewPager().setCurrentItem(2, false);
		TextView text = (TextView) ActionFragmentsManager.get()
				.getActionsViewPager().findViewById(R.id.yourName);
		text.setText(StudentClassControler.get().getID());
	}
}
