package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.common.commands.CommandChat;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

	@Test
	public void chatMessagesGoBothWaysFromTheChatButton() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		MainActivity main = student.main.get();
		main.findViewById(R.id.buttonChat).performClick();

		student.teacher.send(student.id(), new CommandChat("Page 12, please"));
		ListView chat = main.findViewById(R.id.chat_list);
		student.waitFor(() -> chat.getCount() == 1, "the teacher's message in the chat");
		TextView bubble = chat.getAdapter().getView(0, null, chat).findViewById(R.id.message_text);
		// "sender: text"; in one JVM the teacher and the student share the address book, so the
		// sender's name is not checked
		assertTrue(bubble.getText().toString().endsWith(": Page 12, please"));

		((EditText) main.findViewById(R.id.editTextChatInput)).setText("On it");
		main.findViewById(R.id.buttonSendChatMessage).performClick();
		// counted before it arrives: the teacher's side, in this JVM, keeps its chats in the same list
		assertEquals(2, chat.getCount());
		assertEquals("On it", student.arrived(CommandChat.class).getMessage());

		// the chat screen of its own stops listening for the stop signal once it is gone
		long listening = stopListeners(student);
		Robolectric.buildActivity(ChatActivity.class).setup().pause().stop().destroy();
		assertEquals(listening, stopListeners(student));
	}

	private static long stopListeners(RunningStudent student) {
		return shadowOf(student.app).getRegisteredReceivers().stream().filter(r -> r.getIntentFilter().hasAction("usc_stop")).count();
	}
}
