package org.bellalia.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UpdaterBase {
	// define logger
	static Logger log=LoggerFactory.getLogger(UpdaterBase.class);
	
	String _urldownload="http://updates.example/android/";
	String _webVersionFileName;
	protected String _scriptFileName;
	protected String _packegName;
	protected File _downloadFolder=new File("/mnt/sdcard/Download/");
	int current_version;
	int web_version;
	Boolean hasUpdate=false;
	final String _TAG;
	
	public UpdaterBase() {
		_TAG="updater";
	}
	
	/**
	 * initialize the update parameters 
	 * @param updateUrl folder to check and download update files from
	 * @param updateFolder for download update files to
	 * @param packegName of target package for update
	 * @throws Exception missing parameter or invalid one
	 */
	public void start(String updateUrl, String updateFolder,String packegName) throws Exception {
		current_version = getCurrentVersion();
		
		if(StringUtils.isEmpty(updateUrl))
			throw new Exception("Missing download url");
		else if(!validUrl(updateUrl))
			throw new Exception("Error url input: "+updateUrl);
		else
			_urldownload=updateUrl.endsWith("/")?updateUrl:updateUrl+"/";
		
		
		if(StringUtils.isEmpty(updateFolder))
			throw new Exception("missing temp folder");
		else
			_downloadFolder=new File(updateFolder);
		
		if(StringUtils.isEmpty(packegName))
			throw new Exception("Missing package name");
		
		_packegName=packegName;
		_webVersionFileName = _packegName+"_last_v.txt";
		_scriptFileName =_packegName+".sh"; 

	}
	
	/**
	 * check if url string is valid
	 * @param url
	 * @return
	 */
	private boolean validUrl(String url) {
		String[] schemes = {"http","https"};
		UrlValidator urlValidator = new UrlValidator(schemes);
		return urlValidator.isValid(url);
	}

	/**
	 * compare current version of target application with version file on web server
	 * @return true if there version on web server is higher
	 * @throws NumberFormatException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public Boolean checkIfUpdateAvailable() throws NumberFormatException, MalformedURLException, IOException {
		log.debug("start check for updated in "+_urldownload+" for package: "+_packegName);
		String version = getStringFromWebFile(new URL(_urldownload + _webVersionFileName));
		web_version = Integer.parseInt(version);
		if (web_version > current_version) {
			log.info("there is update avilable on the web");
			hasUpdate = true;
		} else {
			log.info("no update avilable");
			hasUpdate = false;
		}
		return hasUpdate;
	}

	
	/**
	 * start version check and if update exists apply it
	 * @throws Exception
	 */
	public void checkAndUpdate() throws Exception {
		if (checkIfUpdateAvailable()) 
			update();
	}
	
	/**
	 * update target package
	 * @throws Exception
	 */
	public abstract void update() throws Exception;

	/**
	 * @return current version of target package
	 */
	abstract public int getCurrentVersion() ;

	
	/**
	 * download file from web server
	 * @param filename file to download
	 * @throws IOException
	 */
	public void DownloadFile(String filename) throws IOException {
		DownloadFile(_urldownload+filename, _downloadFolder+"/"+filename);
		
	}
	
	/**
	 * download file from web server
	 * @param urlDownload url of the file to download
	 * @param toFile local path to save the file to
	 * @throws IOException
	 */
	public void DownloadFile(String urlDownload, String toFile) throws IOException {
		{
			HttpURLConnection con = (HttpURLConnection) new URL(urlDownload).openConnection();
			con.setRequestMethod("GET");
			con.connect();

			File file = new File(toFile);

			FileOutputStream fileOutput = new FileOutputStream(file);
			InputStream inputStream = con.getInputStream();
			con.getContentLength();
			byte[] buffer = new byte[1024];
			int bufferLength = 0;

			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
			}

			fileOutput.close();
		}
	}
	
	/**
	 * override method to chmod script file
	 * @param scriptPath
	 */
	public abstract void chmod(String scriptPath);
	
	/**
	 * 
	 * override method to run update script file
	 * @param scriptCommand
	 */
	public abstract void runScript(String scriptCommand);
	
	/**
	 * read text string from web server
	 * @param url
	 * @return
	 * @throws IOException
	 */
	private String getStringFromWebFile(URL url) throws IOException {
		log.debug("getStringFromWebFile "+url.toString());
		InputStream is = url.openStream();
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		String data = br.readLine();
		is.close();
		return data;
	}
}
