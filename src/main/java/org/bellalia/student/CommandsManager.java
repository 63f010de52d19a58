package org.bellalia.student;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.android.VncManager;
import org.bellalia.common.commands.*;
import org.bellalia.common.net.UscMessage;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.PackageInstaller;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.student.pdf.PDFManager;
import org.bellalia.student.sharedweb.SharedWebManager;
import org.bellalia.student.ui.MessageDialogActivity;
import org.bellalia.student.ui.UscWebViewManager;
import org.bellalia.student.ui.UscWebViewMockActivity;
import org.bellalia.student.ui.exams.StudentExamsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.bellalia.wb.WBManagerBase;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands each command the teacher sends to the part of the student app that carries it out. Chat,
 * quiz, the whiteboard's drawing, kiosk, branded pages and settings are watched by their own
 * managers and are not handled here (the whiteboard is opened and closed here, by START_WB and
 * STOP_WB); heartbeats (plain strings) are ignored.
 */
public class CommandsManager {
	static Logger log = LoggerFactory.getLogger(CommandsManager.class);
	private static final CommandsManager INSTANCE = new CommandsManager();
	private final AtomicInteger messageKeys = new AtomicInteger();
	private Timer unlockTimer;

	public static CommandsManager get() {
		return INSTANCE;
	}

	private Context context() {
		return StudentClassControler.get().getAppContext();
	}

	public void handleMessageArrived(UscMessage message) {
		Object data = message.getData();
		try {
			if (data instanceof CommandSendMessage) {
				String key = CommandSendMessage.class.getSimpleName() + messageKeys.incrementAndGet();
				StudentClassControler.get().addPenfingMessage(key, data);
				Bundle extras = new Bundle();
				extras.putString("key", key);
				ActivityTools.startActivityFromService(context(), MessageDialogActivity.class, extras, true);
			} else if (data instanceof CommandTimedLock) {
				handleCommandTimedLock((CommandTimedLock) data);
			} else if (data instanceof CommandSilence) {
				SilenceManager.get().handleCommandSilence((CommandSilence) data);
			} else if (data instanceof CommandSetBlocked) {
				AppsLockManager.get().handleCommandSetBlocked((CommandSetBlocked) data);
			} else if (data instanceof CommandRefreshAppLockList) {
				AppsLockManager.get().handleCommandRefreshAppLockList();
			} else if (data instanceof CommandBlockNetwork) {
				BlockNetworkManager.get().handleCommandBlockNetwork((CommandBlockNetwork) data);
			} else if (data instanceof CommandSendExam) {
				StudentExamsManager.get().handleCommandSendExam((CommandSendExam) data);
			} else if (data instanceof CommandPDFOpen) {
				PDFManager.get().handleCommandPDFOpen((CommandPDFOpen) data);
			} else if (data instanceof CommandPDFGotoPage) {
				PDFManager.get().handleCommandPDFGotoPage((CommandPDFGotoPage) data);
			} else if (data instanceof CommandSWebStartSession) {
				SharedWebManager.get().handleCommandSWebStartSession((CommandSWebStartSession) data);
			} else if (data instanceof CommandStartVideo) {
				handleCommandStartVideo((CommandStartVideo) data);
			} else if (data instanceof CommandScreenBroadcast) {
				CommandScreenBroadcast broadcast = (CommandScreenBroadcast) data;
				ForceCommandsManager.get().doForceCommand(new ForceCommandScreenView(broadcast.getTeacherAddress(),
						broadcast.getPort(), broadcast.getQuality(), true, VncManager.get().getRotationInt()));
			} else if (data instanceof CommandStartVncServer && !((CommandStartVncServer) data).isStart()) {
				VncManager.get().stopVncServer(null);
			} else if (data instanceof CommandStartVncServer || data instanceof CommandRestartScreenServer) {
				// a start closes the stream that runs
				VncManager.get().startVncServer();
			} else if (data instanceof CommandStopVideo || data instanceof CommandStopScreenBroadcast) {
				ForceCommandsManager.get().stopForce();
			} else if (data instanceof CommandWBConfig && WBManagerBase.START_WB.equalsIgnoreCase(((CommandWBConfig) data).getAction())) {
				ForceCommandsManager.get().doForceCommand(new ForceCommandWB());
			} else if (data instanceof CommandWBConfig && WBManagerBase.STOP_WB.equalsIgnoreCase(((CommandWBConfig) data).getAction())) {
				ForceCommandsManager.get().stopForce();
			} else if (data instanceof CommandPlayerSeek) {
				context().sendBroadcast(new Intent("player_remote_position").putExtra("desired_position",
						((CommandPlayerSeek) data).getDesired_position()));
			} else if (data instanceof CommandPlayerRestart) {
				context().sendBroadcast(new Intent("player_restart").putExtra("basetime", ((CommandPlayerRestart) data).getBaseTime()));
			} else if (data instanceof CommandStopAll) {
				ForceCommandsManager.get().stopForce();
				UscWebViewManager.get().removeWebView(context());
				context().sendBroadcast(new Intent("usc_stop"));
			} else if (data instanceof CommandShareWeb) {
				Bundle extras = new Bundle();
				extras.putString("url", ((CommandShareWeb) data).getUrl());
				ActivityTools.startActivityFromService(context(), UscWebViewMockActivity.class, extras, true);
			} else if (data instanceof CommandKillProcess) {
				for (String packageName : ((CommandKillProcess) data).getComandToKill()) {
					PackageTools.kill(context(), packageName);
				}
			} else if (data instanceof CommandProcessList) {
				StudentClassControler.get().sendToCurrentTeacher(processList(((CommandProcessList) data).getShowAll()));
			} else if (data instanceof CommandOpenFile) {
				ActivityTools.openFile(context(), basedPath(((CommandOpenFile) data).path));
			} else if (data instanceof CommandRunCommand) {
				runCommand((CommandRunCommand) data);
			} else if (data instanceof CommandPowerManage) {
				powerManage((CommandPowerManage) data);
			} else if (data instanceof CommandRemoteInstall) {
				PackageInstaller.InstallPackageWithResult(context(), basedPath(((CommandRemoteInstall) data).getApkPath()), null);
				if (data instanceof CommandRemoteInstallWithParams) {
					runCommand(((CommandRemoteInstallWithParams) data).getCommandRunCommand());
				}
			} else if (data instanceof CommandReleaseStudent) {
				CommandReleaseStudent.released = true;
			} else if (data instanceof CommandTurboThumbnails) {
				ThumbnailsEngine.get().setTurbo((CommandTurboThumbnails) data);
			} else if (data instanceof CommandSharedPdfCheckFileExisting
					&& !(data instanceof CommandSharedPdfCheckFileExistingResponse)) {
				CommandSharedPdfCheckFileExisting check = (CommandSharedPdfCheckFileExisting) data;
				boolean exists = new File(basedPath(check.getPdfPath())).isFile();
				StudentClassControler.get().sendToCurrentTeacher(new CommandSharedPdfCheckFileExistingResponse(check.getPdfPath(),
						check.getSession(), StudentClassControler.get().getID(), exists));
			}
		} catch (Exception e) {
			log.error("failed on " + data, e);
		}
	}

	/** A path under BASEDIR is one in the student's downloads folder. */
	private String basedPath(String path) {
		return StringUtils.replace(path, CommandFileTransfer.BASEDIR, StudentClassControler.get().getStorageDownloadsDefDir());
	}

	private void handleCommandStartVideo(CommandStartVideo command) throws Exception {
		Map<?, ?> params = StringUtils.isEmpty(command.params) ? new TreeMap<>()
				: (Map<?, ?>) JsonTools.get().StrToObj(command.params, TreeMap.class);
		ForceCommandsManager.get().doForceCommand(new ForceCommandPlayer(command.getUrl(), command.host, command.rotationInt, params));
	}

	/** Silences the screen for the given seconds, then lifts the silence. */
	private synchronized void handleCommandTimedLock(CommandTimedLock command) throws Exception {
		CommandSilence silence = command.getCommandSilence() != null ? command.getCommandSilence() : new CommandSilence(true);
		SilenceManager.get().handleCommandSilence(silence);
		if (unlockTimer != null) {
			unlockTimer.cancel();
		}
		unlockTimer = new Timer("timed lock", true);
		unlockTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					SilenceManager.get().handleCommandSilence(new CommandSilence(false, silence.isHidesysBar()));
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}, command.getSeconds() * 1000L);
	}

	/** The apps running now (all processes with showAll), as name, package and importance. */
	private CommandProcessList processList(boolean showAll) throws Exception {
		CommandProcessList reply = new CommandProcessList(showAll);
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
			if (showAll || process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
				String packageName = process.pkgList != null && process.pkgList.length > 0 ? process.pkgList[0] : process.processName;
				reply.addProcess(packageName, PackageTools.getAppLabel(context(), packageName), String.valueOf(process.importance));
			}
		}
		return reply;
	}

	/** Starts the installed app the file name names, else runs it as a shell command. */
	private void runCommand(CommandRunCommand command) {
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(command.getFilename());
		if (launch != null) {
			context().startActivity(launch.putExtra("arguments", command.getArguments()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else {
			ProcessTools.runAsRootSync(command.getFilename() + " " + StringUtils.defaultString(command.getArguments()), "run command");
		}
	}

	private void powerManage(CommandPowerManage command) {
		if (CommandPowerManage.COMMAND_REBOOT.equalsIgnoreCase(command.command)) {
			ProcessTools.runAsRootSync("reboot", "reboot");
		} else if (CommandPowerManage.COMMAND_SHUTDOWN.equalsIgnoreCase(command.command)) {
			ProcessTools.runAsRootSync("reboot -p", "shutdown");
		} else if (CommandPowerManage.COMMAND_LOGOFF.equalsIgnoreCase(command.command)) {
			((DevicePolicyManager) context().getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
		}
	}
}
