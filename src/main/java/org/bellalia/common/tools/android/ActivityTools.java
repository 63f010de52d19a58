/*
 * Static helpers for bringing activities to the front and for finding which package and activity
 * are in the foreground. The route taken depends on the API level and on the ProcessTools root,
 * knox, system and vendorsdk flags. The starting methods first return early if the target class is
 * already on top, then choose task flags by whether this package or another is in front.
 * Foreground detection tries SCManagerClient, then usage-stats events, then "dumpsys activity
 * recents" run as root, and otherwise ActivityManager's running tasks. Smaller helpers open a file
 * by MIME type, log intent extras, check the default launcher and enable or disable components.
 */
package org.bellalia.common.tools.android;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.bellalia.samsung.scmanager.KnoxAdapter;
import com.bellalia.scmanager.SCManagerClient;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityTools
{

	static Logger log = LoggerFactory.getLogger(ActivityTools.class);

	public ActivityTools()
	{
	}

	/**
	 * Does nothing if the class on top has the same canonical name, ignoring case. If this package
	 * is on top, the flags are replaced by NEW_TASK alone. Otherwise NEW_TASK|CLEAR_TASK are
	 * added, except with knox at API levels 24 and 25. addFlags adds NEW_TASK|CLEAR_TASK under
	 * that same exception, even when this package is on top. Example: knox off, own package on
	 * top, addFlags true gives NEW_TASK|CLEAR_TASK.
	 */
	public static void startActivityFromService(Context ctx, Class<?> testClass,Bundle b,
			boolean addFlags) throws Exception
	{
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (getCurrentRunningClassName(ctx).equalsIgnoreCase(testClass.getCanonicalName()))
			return;

		Intent intent = new Intent(ctx, testClass);
		if(b!=null)
			intent.putExtras(b);
		
		if (getCurrentRunningPackage(ctx).equalsIgnoreCase(ctx.getPackageName()))
		{// our own package is on top: only ask for a new task
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if (!ProcessTools.knox ||(
				ProcessTools.knox && (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT>=26)))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		if (addFlags && (!ProcessTools.knox || Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT >= 26))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		ctx.startActivity(intent);
	}

	/**
	 * Always lets the called overload choose the task flags.
	 */
	public static void startActivityFromService(boolean root,Context ctx, String testClass,
			Intent intent) throws Exception
	{
		startActivityFromService(root, ctx, testClass, intent, true);
	}

	/**
	 * With autoAddFlags, uses the same flag rule as the Class overload, but the knox exception
	 * covers API levels 24 through 27. The launch route: with root asked and ProcessTools.root
	 * set, knox sends intents with extras through startActivity and others through
	 * KnoxAdapter.startApp by package and class. Other rooted devices go through startFromPM, and
	 * everything else uses startActivity.
	 */
	public static void startActivityFromService(boolean root, Context ctx, String testClass,
			Intent intent, boolean autoAddFlags) throws Exception
	{
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		String currClass = getCurrentRunningClassName(ctx);
		if (currClass.equalsIgnoreCase(testClass))
		{
			//already running
			return;
		}
		if(autoAddFlags){
			if (getCurrentRunningPackage(ctx).equalsIgnoreCase(ctx.getPackageName()))
			{// our own package is on top: only ask for a new task
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			} else if (!ProcessTools.knox ||(
					ProcessTools.knox && (Build.VERSION.SDK_INT < 24 || Build.VERSION.SDK_INT>=28)))
			{// another package is on top: start in a fresh task
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
		}
		if(root && ProcessTools.root)
		{
			
			if(ProcessTools.knox){
				if(intent.getExtras()!=null){
					ctx.startActivity(intent);
				}else{
					KnoxAdapter.get().startApp(ctx.getPackageName(), testClass);
				}
			}else{
				startFromPM(intent, ctx);
			}
		}else{
			ctx.startActivity(intent);
		}
	}

	
	/**
	 * Rebuilds the intent as an "am start" command and runs it as root synchronously. The intent
	 * must name a component, because getComponent() is dereferenced. Flags go as a decimal -f
	 * value, so NEW_TASK (0x10000000) becomes "268435456".
	 */
	private static void startFromPM(Intent intent, Context ctx) throws RemoteException,
			IOException, InterruptedException, TimeoutException
	{
		ArrayList<String> command = new ArrayList<String>();
		command.add("am");
		command.add("start");

		{ // component
			command.add("-n");
			String m_component = intent.getComponent().flattenToString();
			command.add(m_component);
		}
		{
			Uri m_data = intent.getData();
			if (m_data != null)
			{
				command.add("-d");
				command.add(m_data.toString());
			}
		}
		{
			String m_type = intent.getType();
			if (m_type != null)
			{
				command.add("-t");
				command.add(m_type);
			}
		}
		{
			String m_action = intent.getAction();
			if (m_action != null)
			{
				command.add("-a");
				command.add(m_action);
			}
		}
		{
			int m_flags = intent.getFlags();
			if (m_flags != 0)
			{
				command.add("-f");
				command.add(Integer.toString(m_flags));
			}
		}
		{
			Bundle m_extras = intent.getExtras();
			if (m_extras != null)
			{
				// Each non-null extra is passed as an -e string extra built from toString(), so
				// the target receives strings whatever the original types were. Null-valued extras
				// are left out.
				Iterator<String> itr1 = m_extras.keySet().iterator();
				while (itr1.hasNext())
				{
					String key = itr1.next();
					Object entry = m_extras.get(key);
					if (entry != null)
					{
						command.add("-e");
						command.add(key);
						command.add(entry.toString());
					}
				}
			}
		}
		String[] cmd = new String[command.size()];
		command.toArray(cmd);
		String component = intent.getComponent().flattenToString();
		ProcessTools.runAsRootSync(cmd, component);
	}

	/**
	 * True only when the class on top matches testClass ignoring case; an activity sitting in the
	 * background counts as not running.
	 */
	public static boolean isActivityRunning(Context ctx, String testClass)
			throws Exception
	{
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		String currClass = getCurrentRunningClassName(ctx);
		if (currClass.equalsIgnoreCase(testClass))
		{
			return true;
		}
		return false;
	}

	public static String getMimeType(String url)
	{
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null)
		{
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		if (StringUtils.isEmpty(type))
		{
			return extension;
		}
		return type;
	}

	public static void openFile(Context ctx, String str)
	{
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

		Uri data = Uri.fromFile(new File(str));
		String type = getMimeType(data.toString());
		intent.setDataAndType(data, type);
		// NEW_TASK lets this start from any Context, not only from an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);

	}

	public static void dumpIntent(Intent i)
	{

		Bundle bundle = i.getExtras();
		if (bundle != null)
		{
			Set<String> keys = bundle.keySet();
			Iterator<String> it = keys.iterator();
			log.debug("Dumping Intent start");
			while (it.hasNext())
			{
				String key = it.next();
				log.debug("[" + key + "=" + bundle.get(key) + "]");
			}
			log.debug("Dumping Intent end");
		}
	}

	/**
	 * Reads the preferred activities stored for MAIN with HOME and reports whether any belongs to
	 * pack. With no preferred home set, the list is empty and the answer is false.
	 */
	public static boolean isLauncherDefault(Context ctx, String pack)
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);

		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);

		final String myPackageName = pack;
		List<ComponentName> activities = new ArrayList<ComponentName>();
		final PackageManager packageManager = ctx.getPackageManager();
		packageManager.getPreferredActivities(filters, activities, null);

		for (ComponentName activity : activities)
		{
			if (myPackageName.equals(activity.getPackageName()))
			{
				return true;
			}
		}

		return false;
	}

	public static String getCurrentRunningClassName(Context ctx)
			throws Exception
	{
		return getCurrentRunningClassName(ctx, false);
	}

	/**
	 * Above API 20, first asks getCurrentRunningPckAndClass, and a null result or empty class
	 * falls through. Rooted non-knox devices without onlyUsageStats then parse dumpsys, taking the
	 * first "Activities=" line with a " t" marker, or "" if there is none. Every other case,
	 * including onlyUsageStats set, reads getRunningTasks(1).
	 */
	public static String getCurrentRunningClassName(Context ctx,
			boolean onlyUsageStats) throws Exception
	{

		if (android.os.Build.VERSION.SDK_INT > 20)
		{
			String[] pck = ActivityTools.getCurrentRunningPckAndClass(ctx,onlyUsageStats);
			String className = pck == null ? null : pck[1];
			if (StringUtils.isNotEmpty(className))
			{
				return className;
			}
		}

		if (Build.VERSION.SDK_INT >= 21 && !onlyUsageStats && !ProcessTools.knox && ProcessTools.root)
		{
			ProcessOutput res = ProcessTools.runAsRootGetOutput("dumpsys activity recents");

			List<String> lines = IOUtils.readLines(new StringReader(res.stdout));
			for (String line : lines)
			{
				if (line.contains("Activities="))
				{
					int idx = line.lastIndexOf(" t");//fast fail
					if(idx==-1)
						continue;
					return getClassNameAndPkgFromLine(line, idx)[0];
				}
			}
		} else
		{
			ActivityManager am = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			return am.getRunningTasks(1).get(0).topActivity.getClassName();
		}
		return "";

	}

	/**
	 * Follows the same routes as getCurrentRunningClassName, except that the dumpsys route takes
	 * the package from the dump header through getPackageNameFromLines.
	 */
	public static String getCurrentRunningPackage(Context ctx)
			throws Exception
	{
		if (android.os.Build.VERSION.SDK_INT > 20)
		{
			String[] pck = ActivityTools.getCurrentRunningPckAndClass(ctx, false);
			String pckName = pck[0];
			if (StringUtils.isNotEmpty(pckName))
			{
				return pckName;
			}
		}
		if (Build.VERSION.SDK_INT >= 21 && !ProcessTools.knox && ProcessTools.root)
		{
			
			ProcessOutput res = ProcessTools.runAsRootGetOutput("dumpsys activity recents");

			List<String> lines = IOUtils.readLines(new StringReader(res.stdout));
			return getPackageNameFromLines(lines);
		} else
		{
			ActivityManager am = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			return am.getRunningTasks(1).get(0).topActivity.getPackageName();
		}
		
	}

	/**
	 * Reads the third line of the dump and returns the text between "A=" and the next space. For
	 * example, "#12 A=pkg.app U=0" gives "pkg.app". The dump needs at least three lines and a
	 * space after the name, or lines.get or substring throws.
	 */
	@NonNull
	private static String getPackageNameFromLines(List<String> lines)
	{
		String line = lines.get(2);
		
		String pkgName = line.substring(line.indexOf("A=")+2);
		pkgName = pkgName.substring(0,pkgName.indexOf(" "));
		return pkgName;
	}

	/**
	 * The SCManagerClient route runs only with ProcessTools.system and a manager version at or
	 * above the threshold; its errors are logged and the next route is tried. null is returned
	 * only when the root dumpsys route finds no "Activities=" line with a " t" marker.
	 */
	public static String[] getCurrentRunningPckAndClass(Context ctx, boolean onlyUsageStats)
			throws Exception
	{
		if (android.os.Build.VERSION.SDK_INT > 20)
		{
			try
			{
				if (ProcessTools.system && SCManagerClient.get().getSCManagerVersion(ctx) >= 11010920)
				{
					List lst = SCManagerClient.get().getRunningTasks();
					if (lst != null && lst.size() > 0)
					{
						ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) lst
								.get(0);

						return new String[] {
								task.topActivity.getPackageName(),
								task.topActivity.getClassName() };
					}
				}
			} catch (Exception e)
			{
				log.error("", e);
			}
			UsageStatsManager mUsageStatsManager = (UsageStatsManager) ctx
					.getSystemService("usagestats");
			long time = System.currentTimeMillis();
			// The window is 1000*3600*24 = 86,400,000 ms, the last 24 hours.
			UsageEvents ae = mUsageStatsManager.queryEvents(time - 1000 * 3600
					* 24, time);
			UsageEvents.Event event;
			long max = 0;
			String pkg = "";
			String clazz = "";
			while (ae.hasNextEvent())
			{
				event = new UsageEvents.Event();
				ae.getNextEvent(event);
				// Keeps the latest MOVE_TO_FOREGROUND event. With A at 100, B at 250 and A at 200,
				// B is the result.
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND
						&& event.getTimeStamp() > max)
				{
					max = event.getTimeStamp();
					pkg = event.getPackageName();
					clazz = event.getClassName();
				}
			}
			// Either name being non-empty is enough, so the class in a result may be empty.
			if (StringUtils.isNotEmpty(pkg) || StringUtils.isNotEmpty(clazz))
				return new String[] { pkg, clazz };
		}

		if (Build.VERSION.SDK_INT >= 21 && !onlyUsageStats && !ProcessTools.knox && !ProcessTools.vendorsdk && ProcessTools.root)
		{
			ProcessOutput res = ProcessTools.runAsRootGetOutput("dumpsys activity recents");
			{
				List<String> lines = IOUtils.readLines(new StringReader(res.stdout));
				String pckName = getPackageNameFromLines(lines);

				for (String line : lines)
				{
					if (line.contains("Activities="))
					{
						int idx = line.lastIndexOf(" t");//fast fail
						if(idx==-1)
							continue;
						String[] temp = getClassNameAndPkgFromLine(line,idx);
						String className = temp[0];
						// The header's package is used only when the activity token has no "/" and
						// temp[1] comes back blank.
						pckName = StringUtils.isNotBlank(temp[1])?temp[1]:pckName;
						return new String[] { pckName, className };
					}
				}
			}
		} else
		{
			ActivityManager am = (ActivityManager) ctx
					.getSystemService(Context.ACTIVITY_SERVICE);
			List lst = am.getRunningTasks(1);
			ActivityManager.RunningTaskInfo task = (ActivityManager.RunningTaskInfo) lst.get(0);

			return new String[] {task.topActivity.getPackageName(), task.topActivity.getClassName() };
		}
		return null;
	}

	/**
	 * Takes the last space-separated token before idx as the component. For "ActivityRecord{5f u0
	 * a.b/.Main t12}", the token "a.b/.Main" gives class "a.b.Main" and package "a.b", while
	 * "a.b/c.Main" gives class "c.Main". A token without "/" is returned whole as the class, with
	 * an empty package.
	 */
	@NonNull
	private static String[] getClassNameAndPkgFromLine(String line, int idx)
	{
		String className = StringUtils.substring(line, 0, idx);
		String component = StringUtils.substring(className, className.lastIndexOf(" ")+1, className.length());
		if(component.contains("/."))
			className = StringUtils.replace(component, "/.", ".");
		else
			className = StringUtils.substring(component, component.indexOf("/")+1, component.length());
		int pckLocation = component.indexOf("/");
		String pckName = pckLocation!=-1?component.substring(0, pckLocation):"";
		
		return new String[]{className,pckName};
	}

	public static void enableActivity(Context ctx,String activityName,boolean enabled,boolean killApp){
		PackageManager pm = ctx.getPackageManager();
		ComponentName sdn = new ComponentName(ctx, activityName);
		// killApp true passes flags 0, letting the package manager stop the app, while false
		// passes DONT_KILL_APP. activityName is resolved within ctx's package.
		pm.setComponentEnabledSetting(sdn, enabled?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:PackageManager.COMPONENT_ENABLED_STATE_DISABLED, killApp?0:PackageManager.DONT_KILL_APP);
	}
}
