package org.bellalia.student;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.bellalia.common.commands.CommandOpenFile;
import org.bellalia.common.commands.CommandPowerManage;
import org.bellalia.common.commands.CommandProcessList;
import org.bellalia.common.commands.CommandRemoteInstall;
import org.bellalia.common.commands.CommandRunCommand;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {

	@Test
	public void theTeachersDeviceCommandsAreCarriedOut() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		Context app = student.app;

		// the process list goes back to the teacher
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("org.example.game", 1234, new String[] { "org.example.game" });
		game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(game));
		student.teacher.send(student.id(), new CommandProcessList(false));
		student.waitFor(() -> student.atTeacher.stream().anyMatch(c -> c instanceof CommandProcessList && processes((CommandProcessList) c).contains("org.example.game")),
				"the process list");

		// a file from the downloads folder opens in its viewer
		student.teacher.send(student.id(), new CommandOpenFile("BASEDIR/notes.pdf"));
		Intent view = student.startedWith(Intent.ACTION_VIEW);
		assertEquals(Uri.fromFile(new File(StudentClassControler.get().getStorageDownloadsDefDir(), "notes.pdf")), view.getData());

		// an installed app starts with the arguments
		student.installApp("org.example.tool", "org.example.tool.Main", "Tool");
		student.teacher.send(student.id(), new CommandRunCommand("org.example.tool", "--page 3"));
		Intent run = student.startedWith(Intent.ACTION_MAIN);
		assertEquals("org.example.tool", run.getComponent().getPackageName());
		assertEquals("--page 3", run.getStringExtra("arguments"));

		// log off locks the screen
		student.teacher.send(student.id(), new CommandPowerManage(CommandPowerManage.COMMAND_LOGOFF));
		student.waitFor(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))::isKeyguardLocked, "the screen locked");

		// an APK from the downloads folder goes to the platform's installer
		FileUtils.writeByteArrayToFile(new File(StudentClassControler.get().getStorageDownloadsDefDir(), "app.apk"), new byte[] { 'P', 'K' });
		student.teacher.send(student.id(), new CommandRemoteInstall("BASEDIR/app.apk"));
		student.waitFor(() -> shadowOf(student.app).getBroadcastIntents().stream()
				.anyMatch(i -> DeviceAdminTools.ACTION_INSTALL_COMPLETE.equals(i.getAction())), "the installer's answer to the committed session");
	}

	private static String processes(CommandProcessList list) {
		try {
			return list.getProcesses().keySet().toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
