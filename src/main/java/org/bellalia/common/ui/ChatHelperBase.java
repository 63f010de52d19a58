/*
 * Builds and drives a chat panel inside a fragment: it inflates the chat layout, shows the shared
 * history held by ChatManager through a ChatAwesomeAdapter, and sends typed text to the targets a
 * subclass supplies. Sent messages are added to the history first and then sent over the class
 * controller as a CommandChat. Incoming messages reach it as an Observer of ChatManager's message
 * event, and the list is refreshed on the UI thread. The owning fragment must call onStart and
 * onStop so that registration with ChatManager is added and removed in pairs.
 */
package org.bellalia.common.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ChatManager;
import org.bellalia.common.ChatMessage;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.android.IClassConrollerAndroid;
import org.bellalia.common.commands.CommandChat;
import org.bellalia.common.ui.chat.ChatAwesomeAdapter;

public abstract class ChatHelperBase implements Observer {
	static Logger log = LoggerFactory.getLogger(ChatHelperBase.class);

	private EditText editTextHistory;

	public EditText getEditTextHistory() {
		return editTextHistory;
	}

	private EditText editTextChatInput;

	public EditText getEditTextChatInput() {
		return editTextChatInput;
	}

	ChatAwesomeAdapter adapter;
	private ListView chat_list;
	Fragment fragment;
	ClassControlerBase classControlerBase;
	private View view;

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public ChatHelperBase(Fragment fragment, LayoutInflater inflater, ViewGroup container, ClassControlerBase classControlerBase) {
		this.fragment = fragment;
		this.classControlerBase = classControlerBase;
		view = inflater.inflate(R.layout.chat_main, container, false);



		// The controller must also implement IClassConrollerAndroid, or this cast throws
		// ClassCastException.
		adapter = new ChatAwesomeAdapter(((IClassConrollerAndroid) classControlerBase).getAppContext(), ChatManager.get().getHistory());
		chat_list = (ListView) view.findViewById(R.id.chat_list);
		chat_list.setAdapter(adapter);
		editTextChatInput = (EditText) view.findViewById(R.id.editTextChatInput);
		checkBoxToAll = (CheckBox) view.findViewById(R.id.checkBoxChatForAll);

		// The checkbox starts from ChatManager's chat-with-all flag.
		checkBoxToAll.setChecked(ChatManager.get().isChatWithAll());

		view.findViewById(R.id.buttonSendChatMessage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});

	}

	public void sendMessage() {
		String text = editTextChatInput.getText().toString();
		// The local copy is marked with true and added to the history before the send, so it is
		// already recorded if the send throws.
		addNewMessage(new ChatMessage(text, true));
		classControlerBase.send(getTarget(), new CommandChat(text));
		editTextChatInput.setText("");
	}

	public abstract ArrayList<String> getTarget();

	private void addNewMessage(ChatMessage m) {
		ChatManager.get().appendHistory(m);

		adapter.notifyDataSetChanged();
		// Scrolls the list to the last history entry.
		chat_list.setSelection(ChatManager.get().getHistory().size() - 1);
	}

	@Override
	public void update(Observable o, final Object arg) {
		log.debug("chat message arrived: " + arg);
		Activity activity = fragment.getActivity();

		// The refresh is dropped when the fragment has no activity, since there is then no UI
		// thread to post to.
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					adapter.notifyDataSetChanged();
					chat_list.setSelection(ChatManager.get().getHistory().size() - 1);
				} catch (Exception ex) {
					log.error("", ex);
				}
			}
		});

	}

	public void onStart() {
		ChatManager.get().getOnMessage().addObserver(this);
		ChatManager.get().onPreMessage.addObserver(onPreMessageObserver);
	}

	public void onStop() {
		ChatManager.get().getOnMessage().deleteObserver(this);
		ChatManager.get().onPreMessage.deleteObserver(onPreMessageObserver);
	}

	public void onDestroy() {

	}

	Observer onPreMessageObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// When ChatManager signals onPreMessage, the adapter stops notifying on its own
			// changes; update then refreshes it explicitly.
			adapter.setNotifyOnChange(false);
		}
	};
	public CheckBox checkBoxToAll;
}
