/*
 * Checks a shared web session on a joined student. The test installs a proxy as the service's
 * client callback and records each sharedWebCallBack call as "name=value". A session start command
 * must open the page at its URL. Once the page has loaded, the page must run the named function
 * with its arguments. A callback from the page must then reach the recorded client exactly once.
 */
package org.bellalia.student.sharedweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bellalia.common.commands.CommandSWebStartSession;
import org.bellalia.student.IStudentCallBack;
import org.bellalia.student.RunningStudent;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.StudentService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedWebTest {

	@Test
	public void theTeachersSessionOpensRunsItsFunctionAndThePageAnswersTheServicesClient() throws Exception {
		// join() is needed because the session start comes over the teacher's connection.
		RunningStudent student = new RunningStudent().launch().join();
		// what the program holding the service hands in
		List<String> answers = new CopyOnWriteArrayList<>();
		((StudentService) StudentClassControler.get().getService()).studentCallBack = (IStudentCallBack) Proxy.newProxyInstance(
				IStudentCallBack.class.getClassLoader(), new Class<?>[] { IStudentCallBack.class }, (proxy, method, args) -> {
					// Only sharedWebCallBack is recorded, as "first=second"; every other method of
					// the interface gets null back.
					if (method.getName().equals("sharedWebCallBack")) answers.add(args[0] + "=" + args[1]);
					return null;
				});

		// The command carries the page URL, the JavaScript function to run, and its arguments.
		student.teacher.send(student.id(), new CommandSWebStartSession("http://127.0.0.1:8080/lesson.html", "show", new String[] { "page 3" }));
		StudentSWebMainActivity page = Robolectric.buildActivity(StudentSWebMainActivity.class,
				student.started(StudentSWebMainActivity.class)).setup().get();
		assertEquals("http://127.0.0.1:8080/lesson.html", shadowOf(page.webView).getLastLoadedUrl());
		// The shadow web view loads nothing, so the test calls onPageFinished itself to set off
		// the function call.
		shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "http://127.0.0.1:8080/lesson.html");
		// Each argument is passed as a quoted string: "show" with "page 3" becomes
		// javascript:show("page 3").
		assertEquals("javascript:show(\"page 3\")", shadowOf(page.webView).getLastLoadedUrl());

		page.callback("answer", "42");
		// Exactly one recorded call, so the page's callback was passed on once.
		assertEquals("[answer=42]", answers.toString());
	}
}
