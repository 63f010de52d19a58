/*
 * Collects device details and logcat output, packs the logs into one encrypted file, and delivers
 * that file as a string, an upload or an email share. getLogStr, uploadLogStr and _sendLogs (which
 * sendLogs runs on an AsyncTask) each call generateLogFiles first. It fills a LogFilesMetaData
 * with the output path, working directory, timestamp and debug text that the caller then reads.
 * Which logs are captured depends on the ProcessTools root, knox, vendorsdk and system flags.
 * encrypt joins the files, Base64-encodes them and writes the EncryptTools output; decrypt
 * reverses those steps.
 */
package org.bellalia.common.tools.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bellalia.commons.tools.R;
import com.bellalia.scmanager.SCManagerClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import radix.android.tools.UITools;

public class CommonLogHelper {
	
	static Logger log = LoggerFactory.getLogger(CommonLogHelper.class);
	
	/**
	 * Log files meta data
	 */
	class LogFilesMetaData{
		String encFile;
		File tempDirFile;
		String currTimeMS;
		String DebugInformation;
	}

	/**
	 * The JVM loads Holder only on the first get() call, so INSTANCE is created lazily and only
	 * once.
	 */
	public static class Holder {
	       static final CommonLogHelper INSTANCE = new CommonLogHelper();
		}

		public static CommonLogHelper get() {
			return Holder.INSTANCE;
		}

		private CommonLogHelper() {
		}
	
	/**
	 * Each non-empty path contributes the path, a blank line and the file's text. A file that
	 * cannot be read is logged and skipped, so the output can cover fewer files than were given. A
	 * null entry throws inside the try and is skipped the same way; empty strings fail the isEmpty
	 * check.
	 */
	public static void encrypt(String[] logFilePaths, String outFilePath,String key) throws Exception{
		String logString = "";
		
		for (String logFilePath : logFilePaths) {
			try {
				if (!logFilePath.isEmpty())
					logString +=
							logFilePath +
							"\n\n" +
							FileUtils.readFileToString(new File(logFilePath));
			} catch (Exception e) {
				log.error("", e);
			}
		}
		
		// The text is Base64-encoded before it is encrypted, and decrypt undoes these steps in
		// reverse order, so the two methods must keep matching orders.
		byte[] logBytes = Base64.encode(logString.getBytes(), 0);
		
		byte[] encBytes = EncryptTools.encodeFile(EncryptTools.generateKey(key), logBytes);
		
		File file = new File (outFilePath);
		
		BufferedOutputStream outputStream =
				new BufferedOutputStream(new FileOutputStream(file));
		outputStream.write(encBytes);
		outputStream.flush();
		outputStream.close();
	}
	
	/**
	 * Reads the encrypted file as text, then deletes all of rootDir. rootDir must therefore hold
	 * nothing else that is still needed.
	 */
	public String getLogStr(Context context, String rootDir,
			String pid) throws Exception{
		LogFilesMetaData logFiles = new LogFilesMetaData ();
		generateLogFiles(context, rootDir, pid, logFiles);
		String logStr = FileUtils.readFileToString(new File(logFiles.encFile));
		FileUtils.deleteDirectory(logFiles.tempDirFile);
		return logStr;
	}
	
	/**
	 * rootDir is deleted only after uploadFile returns. If the upload throws, the directory and
	 * the encrypted file are left in place.
	 */
	public void uploadLogStr(Context context, String rootDir,
			String pid, String url) throws Exception{
		LogFilesMetaData logFiles = new LogFilesMetaData ();
		generateLogFiles(context, rootDir, pid, logFiles);
		NetworkTools.get().uploadFile(logFiles.encFile, url);
		FileUtils.deleteDirectory(logFiles.tempDirFile); 
	}
	
	/**
	 * The progress dialog is shown on the UI thread before the work starts and dismissed
	 * afterwards. doInBackground returns true, or the caught exception so that onPostExecute can
	 * show it in an error toast. rootDir and pid arrive as params[0] and params[1].
	 */
	public void sendLogs (final Context context, final String rootDir,
	 final String pid) throws Exception {
	
		AsyncTask<String , Integer , Object > r = new AsyncTask<String , Integer , Object >(){
			ProgressDialog progressDialog;
			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialog.show(context, "", 
						context.getText(R.string.sending_logs_));
			}
			@Override
			protected Object doInBackground(String... params) {
				try {
					_sendLogs(context, params[0], params[1]);
					return true;
				} catch (Exception e) {
					log.error("", e);
					return e;
				}
				
			}
			@Override
			protected void onPostExecute(Object result) {
				progressDialog.dismiss();
				if (result instanceof Exception)
					UITools.AlertToastError(context, (Exception)result);
			}
			
		};
		r.execute(rootDir, pid);
		
	}
	
	/**
	 * Runs synchronously and keeps the working directory, because the share intent built by
	 * sendFile points at the encrypted file by path.
	 */
	public void _sendLogs(Context context, String rootDir,
			String pid) throws Exception {
		LogFilesMetaData logFiles = new LogFilesMetaData ();
		generateLogFiles(context, rootDir, pid, logFiles);
		sendFile(context, logFiles.encFile, logFiles.currTimeMS,logFiles.DebugInformation);
	}

	/**
	 * Builds the debug text, logs the preferences dump, fixes the timestamp and creates
	 * rootDir/logs, then captures logcat and encrypts it. Every capture uses "logcat -t 4000 -d",
	 * which dumps the last 4000 lines and exits.
	 */
	private void generateLogFiles(Context context, String rootDir, String pid,
			LogFilesMetaData logFiles) throws IOException, InterruptedException,
			RemoteException, TimeoutException, Exception {
		

		
		logFiles.DebugInformation = getDevicInfo(context, pid,false);
		log.debug(logFiles.DebugInformation);
		
		// The preferences dump only goes to the debug log; if it fails, log collection still goes
		// on.
		try {
			String SharedPreferencesDir = getPrefs(context);
			log.debug(SharedPreferencesDir);
		} catch (Exception e1) {
			log.error("",e1);
		}
		logFiles.currTimeMS= Long.toString(System.currentTimeMillis());

		logFiles.tempDirFile = new File (rootDir);
		logFiles.tempDirFile.mkdirs();
		String logdir = rootDir+"/"+"logs";
		File logdirFile = new File (logdir);
		logdirFile.mkdirs();
		// For example, rootDir "/x" and time 123 give "/x/logs/USCLOG_123.dat".
		logFiles.encFile = logdirFile+"/"+"USCLOG_"+logFiles.currTimeMS+".dat";
		ProcessTools.chmod(context, rootDir, "777");
		String systemLogFile=null;
		// Three branches. A rooted, non-system setup dumps logcat as root into "a<time>". A rooted
		// system setup also captures a system log through SCManagerClient, plus a user log taken
		// without root. Every other case captures only the unrooted user log.
		if (ProcessTools.root && 
				!ProcessTools.knox && !ProcessTools.vendorsdk){
			if (!ProcessTools.system){
				systemLogFile = String.format(Locale.US, "%s/a%s", rootDir,logFiles.currTimeMS);
				String e = String.format(Locale.US, "logcat -t 4000 -f %s -d", systemLogFile);
				ProcessTools.runAsRootSync(e,"logcat");
				ProcessTools.chmodasRoot(context, systemLogFile,"777",false);
				encrypt( new String[] { systemLogFile },logFiles. encFile, "azsxedrf");
			}
			else{	
				try{
					// Up to API 21 the system log goes into rootDir. Above that it is written to a
					// fixed file on external storage. Failures are logged and the user log is
					// still collected.
					if (Build.VERSION.SDK_INT<= 21){
						systemLogFile = String.format(Locale.US, "%s/system_%s", rootDir,logFiles.currTimeMS);
						String e = String.format(Locale.US, "logcat -t 4000 -f %s -d", systemLogFile);
						SCManagerClient.get().runProcessSync(StringUtils.split(e));
						ProcessTools.chmodasRoot(context, systemLogFile,"777",false);
					}                         
					else{					              
						 systemLogFile = "/mnt/sdcard/slog.tmp";				  
						 String e = String.format(Locale.US, "logcat -t 4000 -f %s -d", systemLogFile);				  
						 SCManagerClient.get().runProcessSync(StringUtils.split(e));				   		                                                                                                   
						 ProcessTools.chmodasRoot(context, systemLogFile,"777",false);   				   
						 }
				}catch(Exception e){
					log.error("",e);
				}
				String userLogFile = String.format(Locale.US, "%s/user_%s", rootDir,logFiles.currTimeMS);
				String f = String.format(Locale.US, "logcat -t 4000 -f %s -d", userLogFile);
				ProcessTools.runNoRootsync(f,"logcat");
				ProcessTools.chmod(context, rootDir, "777",true);
				// encrypt skips the trailing empty entry. The system log file is removed
				// afterwards; failures there are logged.
				encrypt( new String[] { userLogFile,systemLogFile,"" },logFiles. encFile, "azsxedrf");
				try{
				ProcessTools.deleteFileNoRoot(context,systemLogFile);
				}catch(Exception e){
					log.error("",e);	
				}	
			}
		}else{
			String userLogFile = String.format(Locale.US, "%s/user_%s", rootDir,logFiles.currTimeMS);
			String f = String.format(Locale.US, "logcat -t 4000 -f %s -d", userLogFile);
			ProcessTools.runNoRootsync(f,"logcat");
			encrypt( new String[] { userLogFile },logFiles. encFile, "azsxedrf");
		}
		// Mode 777 is also applied to the encrypted result so that a process other than this app
		// can open it.
		ProcessTools.chmod(context, logFiles.encFile, "777");
	}
		
	public String getDevicInfo(Context context, String pid, boolean getprefFile) {
		String debugInfo = "";
		String _version = "0.0.0.0";
		try {
			String packageName = context.getPackageName();
			_version = context.getPackageManager().getPackageInfo(
					packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.error("", e);
		}
		SharedPreferences settings = context.getSharedPreferences("activePIDPreferencesFile", 0);
		String _pid = settings.getString("pid", "UNKNOWN_PID");
		String _ip ="0.0.0.0";
		try{
			_ip = NetworkTools.getExternalIP();}
		catch (Exception e) {
			log.error("", e);
		}
		String _deviceType = ProcessTools.getDeviceAccessType();

		debugInfo = "Debug information:";
		debugInfo += "\n" + "OS Version: " + System.getProperty("os.version") +
				"(" + Build.VERSION.INCREMENTAL + ")" ;
		debugInfo += "\n" + "OS API Level: " + Build.VERSION.SDK;
		debugInfo += "\n" + "Device: " + Build.DEVICE;
		debugInfo += "\n" + "Model (and Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")";
		debugInfo += "\n" + "IP Address: " + _ip;
		debugInfo += "\n" + "Version Name : " + _version;		
		debugInfo += "\n" + "Product Activation ID : " + _pid;
		debugInfo += "\n" + "Product Name: " + pid;
		debugInfo += "\n" + "Device Board: "+ Build.BOARD;
		debugInfo += "\n" + "Device Manufacturer: "+ Build.MANUFACTURER;
		debugInfo += "\n" + "Device CPU ABI: "+ Build.CPU_ABI;
		debugInfo += "\n" + "Device CPU ABI2: "+ Build.CPU_ABI2;
		debugInfo += "\n" + "Device Detected Abi: "+ ProcessTools.getABI(context);
		debugInfo += "\n" + "Device TAGS: "+ Build.TAGS;
		debugInfo += "\n" + "Device Build Type: "+ Build.TYPE;
		debugInfo += "\n" + "Device Build ID: "+ Build.DISPLAY;
		debugInfo += "\n" + "Device privliges: "+ _deviceType;
		
		try {
		        DisplayMetrics metrics = new DisplayMetrics();
		          ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		      
		          int width = metrics.widthPixels;
		         int height = metrics.heightPixels;
		          debugInfo += "\n" + "Device width: "+ width;
		          debugInfo +=  "\n" + "Device height: "+ height;
		    } catch (Exception e) {
		    	log.error("", e);
		    }
		
		if (getprefFile){
			try {
				String SharedPreferencesDir = getPrefs(context);
				debugInfo += SharedPreferencesDir;
			} catch (Exception e1) {
				log.error("",e1);
			}
		}
		return debugInfo;	
	}

	/**
	 * Lists each default-preferences entry, then each entry of the "com.google.android.gcm" file,
	 * one per line. Key and value are each left-aligned and padded to 40 characters around "=  ".
	 * For example, key "debug_mode" with value true becomes "debug_mode" plus 30 spaces, "=  ",
	 * then "true" padded to 40.
	 */
	public String getPrefs(Context context) {
		String SharedPreferencesDir="";
		Map<String, ?> allentries = PreferenceManager.getDefaultSharedPreferences(context).getAll();
	    for (Map.Entry<String, ?> entry : allentries.entrySet()) {
	    	Object val = entry.getValue();
	    	if (val != null)
	    		val = val.toString();
	    	
	    	String SharedPreferences =String.format(Locale.US, "%1$-40s=  %2$-40s", entry.getKey(),val);
	    	SharedPreferencesDir+=SharedPreferences+"\n";
	     }
	    
	    final String GCM_PREF_NAME = "com.google.android.gcm";
	    Map<String, ?> gcmEntries = context.getSharedPreferences(GCM_PREF_NAME, Context.MODE_PRIVATE).getAll();
	    for (Map.Entry<String, ?> entry : gcmEntries.entrySet()) {
	    	Object val = entry.getValue();
	    	
	    	String SharedPreferences =String.format(Locale.US, "%1$-40s=  %2$-40s", entry.getKey(),val.toString());
	    	SharedPreferencesDir+=SharedPreferences+"\n";
	     }
        return SharedPreferencesDir;
	}
	
	/**
	 * Decrypts and Base64-decodes with the same key that generateLogFiles uses. The text is
	 * written to encFilePath with "dec" appended, so "USCLOG_123.dat" becomes "USCLOG_123.datdec".
	 */
	private void decrypt(String encFilePath, String outFilePath) throws Exception{
		    String key = "azsxedrf";
			File encryptedFile = new File (encFilePath);
			byte[] encryptedContent = FileUtils.readFileToByteArray(encryptedFile);
						byte[] encodedBytes = EncryptTools.decodeFile(EncryptTools.generateKey(key), encryptedContent);
						byte[] decodeBytes = Base64.decode(encodedBytes, 0);
						String decodedStr = new String(decodeBytes);
						 File file = new File (encFilePath+"dec");
						 FileUtils.writeStringToFile(file, decodedStr);
		          
	}
	
	private void sendFile(Context context, String encFilePath, String currTimeMS, String DebugInformation){
		Uri uri = Uri.parse("file://" + encFilePath);
			
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("image/png");
		i.putExtra(Intent.EXTRA_STREAM, uri);
		i.putExtra(Intent.EXTRA_EMAIL,
				new String[] { PreferenceManager.getDefaultSharedPreferences(
						context).getString("support_mail", "support@mail.example") });
		i.putExtra(Intent.EXTRA_SUBJECT, "Usc Support logs #"+currTimeMS
				);
		i.putExtra(Intent.EXTRA_TEXT, DebugInformation
				+ "\n\nPlease write a short explanation of the problem:\n\n\n"
				+ "Please explain how to reproduce the problem:\n\n\n");
		context.startActivity(Intent.createChooser(i,
				context.getString(R.string.send_mail_)));
	}
	
	/**
	 * Returns the current call stack as text by printing a Throwable that is created but never
	 * thrown.
	 */
	public String getTrace() {
		StringWriter sw = new StringWriter();
		new Throwable("").printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
