package org.bellalia.teacher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.commands.*;
import org.bellalia.common.model.AppLockData;
import org.bellalia.common.model.ExamData;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.model.Repository;
import org.bellalia.common.model.SerializablePaint;
import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;
import org.bellalia.common.net.UscMessage;
import org.bellalia.commons.tools.JsonTools;

import com.radix.activation.Activate;
import com.radix.activation.ActivationManager;
import com.radix.activation.AskServer;
import com.radix.activation.DeviceInfoProducer;
import com.radix.activation.FileRW;
import com.radix.activation.MacAddresser;

import licenceserver.LicenceServerStandIn;

/**
 * The stand-in teacher program (not this project's product: the real teacher program is a server
 * that commands other machines). It runs the project's teacher classes on a plain JVM, announces
 * itself to 127.0.0.1 (setting broadcast_address_prefrences), asks its licence of the licence
 * server stand-in (or activation_server_uri) for the pid setting, accepts students, prints what they
 * send and sends them what a person types, one command a line ("help" lists them). Settings come
 * from system properties named pref.KEY, e.g. -Dpref.prefrence_tcp_server_port=43300.
 */
public class StandInTeacher {

	static final String HELP = String.join("\n",
			"list | msg TEXT | silence on [TEXT] | silence off | lock SECONDS | quiz QUESTION|A|B[|C|D]",
			"chat TEXT | exam FILE.json | wb START_WB|STOP_WB|CLEAR|WB_ENABLED|WB_DISABLED | wb BACKCOLOR ARGB | wb BACKIMAGE FILE",
			"wbline X1 Y1 X2 Y2 | send FILE | collect SRC DEST | pdf open PATH | pdf goto PATH PAGE",
			"bpages open | bpages HOME|PREV|NEXT | bpages GOTO N | sweb URL [FUNC [ARG...]] | web URL",
			"screen [FILE.jpg] | screen stop | vncserver start|stop|restart | video URL | video stop | kiosk FILE.json | kiosk stop | apps | block PKG[,PKG]",
			"net block | net free | kill NAME | ps | open PATH | run FILE [ARGS] | power COMMAND",
			"install APK | installp APK | config KEY VALUE [MESSAGE] | stopall | release | quit");

	final StandInTeacherController teacher;
	final StandInTeacherScreen screen = new StandInTeacherScreen();

	public StandInTeacher(StandInTeacherController teacher) {
		this.teacher = teacher;
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(System.getProperty("teacher.dir", "target/teacher"));
		String licenceServer = System.getProperty("pref.activation_server_uri", "");
		if (licenceServer.isEmpty()) {
			licenceServer = new LicenceServerStandIn(0).uri();
		}
		ActivationManager licence = new ActivationManager(new Activate(new AskServer(licenceServer),
				new FileRW(new File(folder, "data").getPath()), new MacAddresser() {
					@Override
					public String getMacAddress() {
						return System.getProperty("user.name") + "@" + folder.getAbsolutePath();
					}
				}, new DeviceInfoProducer() {
					@Override
					public String getDeviceInfo() {
						return "stand-in teacher on " + System.getProperty("os.name");
					}
				}), 2);
		String pid = System.getProperty("pref.pid", "");
		if (!pid.isEmpty() && !licence.checkOrActivate(pid)) {
			System.out.println("licence server at " + licenceServer + " refused product id " + pid);
		}
		StandInTeacherController teacher = new StandInTeacherController(folder, licence);
		StandInTeacher console = new StandInTeacher(teacher);
		teacher.initAsyncOnce();
		while (!teacher.initDone) {
			Thread.sleep(100);
		}
		System.out.println("licensed for " + licence.getCurrnetNumberOfClients() + " client activations");
		console.printArrivals();
		System.out.println("stand-in teacher " + teacher.getID() + " on TCP port "
				+ teacher.getTeacherSimpleConnectionManager().getTcpPort() + "; type help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			try {
				console.run(line.trim());
			} catch (Exception e) {
				System.out.println("failed: " + e);
			}
		}
		System.exit(0);
	}

	/** Prints each command a student sends, as it arrives. */
	void printArrivals() {
		QuizManager.get().startListen(teacher);
		teacher.getConnectionManagerBase().getOnMessageArrived().addObserver((o, arg) -> {
			UscMessage message = (UscMessage) arg;
			Object data = message.getData();
			if (data instanceof String || data instanceof CommandThumbnailStream) {
				return; // heartbeats; thumbnails are written to files
			}
			String text;
			try {
				text = data instanceof CommandAppsLockReply ? String.valueOf(((CommandAppsLockReply) data).getAppLocks())
						: JsonTools.get().ObjToString(data);
			} catch (Exception e) {
				text = String.valueOf(data);
			}
			System.out.println("from " + message.getFrom() + ": " + data.getClass().getSimpleName() + " " + text);
		});
		QuizManager.get().getOnQuizDataChanged().addObserver((o, arg) -> {
			QuizMetaData quiz = (QuizMetaData) arg;
			System.out.println("quiz \"" + quiz.getQuiz().getQuestion() + "\" answers: "
					+ QuizManager.get().getStudentResultsList(quiz.getQuiz().getQuestion()));
		});
	}

	/** Sends the command a line names to all students. */
	void run(String line) throws Exception {
		if (line.isEmpty()) {
			return;
		}
		String[] words = line.split(" +");
		String rest = words.length > 1 ? line.substring(line.indexOf(' ') + 1) : "";
		String downloads = teacher.getStorageDownloadsDefDir();
		CommandBase command;
		switch (words[0]) {
		case "help":
			System.out.println(HELP);
			return;
		case "list":
			for (ClientMetaDataBase student : Repository.get().getAll()) {
				System.out.println(student.getId() + " " + student.getIpAddress() + " " + student.getUserData() + " battery "
						+ student.getBatteryLevel() + " hand " + student.isHand() + " " + student.headers);
			}
			return;
		case "msg":
			command = new CommandSendMessage(rest);
			break;
		case "silence":
			command = words[1].equals("on")
					? new CommandSilence(true, true, words.length > 2 ? rest.substring(3) : "")
					: new CommandSilence(false);
			break;
		case "lock":
			command = new CommandTimedLock(Integer.parseInt(words[1]));
			break;
		case "quiz":
			String[] parts = rest.split("\\|");
			QuizData quiz = new QuizData(parts[0], 0, Arrays.copyOfRange(parts, 1, parts.length));
			QuizManager.get().addQuiz(quiz);
			command = new CommandQuiz(quiz);
			break;
		case "chat":
			command = new CommandChat(rest);
			break;
		case "exam":
			ExamData exam = (ExamData) JsonTools.get().StrToObj(new String(Files.readAllBytes(new File(rest).toPath()),
					StandardCharsets.UTF_8), ExamData.class);
			command = new CommandSendExam(exam);
			break;
		case "wb":
			CommandWBConfig config = words[1].equals("BACKIMAGE")
					? new CommandWBConfig(words[1], Files.readAllBytes(new File(words[2]).toPath()))
					: new CommandWBConfig(words[1]);
			if (words[1].equals("BACKCOLOR")) {
				config.setBackColor((int) Long.parseLong(words[2], 16));
			}
			command = config;
			break;
		case "wbline":
			SerializablePath path = new SerializablePath();
			path.shapeType = SerializablePath.LINE;
			path.moveTo = new SerializablePoint(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
			path.lineTo.add(path.moveTo); // a line runs from its first point to its last, as the board's own
			path.lineTo.add(new SerializablePoint(Float.parseFloat(words[3]), Float.parseFloat(words[4])));
			path.serializablePaint = new SerializablePaint(0xFFFF0000, 6, SerializablePaint.PATH_TYPE_SOLID);
			CommandWBUpdate update = new CommandWBUpdate();
			update.setSrcResolution(new SerializablePoint(1280, 800));
			update.getPaths().add(path);
			command = update;
			break;
		case "send":
			File file = new File(rest).getAbsoluteFile();
			command = new CommandFileSend(file.getPath(), "BASEDIR/" + file.getName(), downloads, true);
			break;
		case "collect":
			command = new CommandFileCollect(words[1], words[2]);
			break;
		case "pdf":
			command = words[1].equals("open") ? new CommandPDFOpen(words[2])
					: new CommandPDFGotoPage(words[2], Integer.parseInt(words[3]));
			break;
		case "bpages":
			if (words[1].equals("open")) {
				command = new CommandBPagesOpen();
			} else {
				CommandBPagesOp op = new CommandBPagesOp();
				op.op = words[1];
				op.gotoVal = words.length > 2 ? Integer.parseInt(words[2]) : 0;
				command = op;
			}
			break;
		case "sweb":
			command = new CommandSWebStartSession(words[1], words.length > 2 ? words[2] : null,
					words.length > 3 ? Arrays.copyOfRange(words, 3, words.length) : null);
			break;
		case "web":
			command = new CommandShareWeb(rest);
			break;
		case "screen":
			if (rest.equals("stop")) {
				screen.stop();
				command = new CommandStopScreenBroadcast();
			} else {
				CommandScreenBroadcast broadcast = new CommandScreenBroadcast("127.0.0.1");
				if (!rest.isEmpty()) {
					screen.start(Integer.parseInt(broadcast.getPort()), Files.readAllBytes(new File(rest).toPath()));
				}
				command = broadcast;
			}
			break;
		case "vncserver":
			command = rest.equals("restart") ? new CommandRestartScreenServer() : new CommandStartVncServer(rest.equals("start"));
			break;
		case "video":
			command = rest.equals("stop") ? new CommandStopVideo() : new CommandStartVideo(rest, "127.0.0.1", 0);
			break;
		case "kiosk":
			if (rest.equals("stop")) {
				command = new CommandKioskStop();
			} else {
				CommandSendKioskPolicy policy = new CommandSendKioskPolicy();
				policy.setPolicyStr(new String(Files.readAllBytes(new File(rest).toPath()), StandardCharsets.UTF_8));
				command = policy;
			}
			break;
		case "apps":
			command = new CommandRefreshAppLockList();
			break;
		case "block":
			List<AppLockData> blocked = new ArrayList<>();
			for (String pkg : rest.split(",")) {
				blocked.add(new AppLockData(pkg, "", pkg, ""));
			}
			command = new CommandSetBlocked(blocked);
			break;
		case "net":
			command = new CommandBlockNetwork(rest.equals("block"));
			break;
		case "kill":
			CommandKillProcess kill = new CommandKillProcess();
			kill.setComandToKill(rest);
			command = kill;
			break;
		case "ps":
			command = new CommandProcessList(true);
			break;
		case "open":
			command = new CommandOpenFile(rest);
			break;
		case "run":
			command = new CommandRunCommand(words[1], words.length > 2 ? rest.substring(words[1].length() + 1) : "");
			break;
		case "power":
			command = new CommandPowerManage(rest);
			break;
		case "install":
			command = new CommandRemoteInstall(rest);
			break;
		case "installp":
			command = new CommandRemoteInstallWithParams(rest);
			break;
		case "config":
			String[] setting = line.split(" +", 4);
			CommandSendConfig sendConfig = new CommandSendConfig();
			sendConfig.addValue(setting[1], setting[2].matches("-?\\d{1,9}") ? (Object) Integer.valueOf(setting[2])
					: setting[2].matches("true|false") ? (Object) Boolean.valueOf(setting[2]) : setting[2]);
			if (setting.length > 3) {
				HashMap<String, String> properties = new HashMap<>();
				properties.put("message", setting[3]);
				sendConfig.properties = properties;
			}
			command = sendConfig;
			break;
		case "stopall":
			command = new CommandStopAll();
			break;
		case "release":
			command = new CommandReleaseStudent();
			break;
		default:
			System.out.println("unknown command; type help");
			return;
		}
		teacher.sendToAll(command);
		System.out.println("sent " + command.getClass().getSimpleName());
	}
}
