/*
 * Abstract contract for video streaming and playback. A subclass is initialized with the class
 * controller, builds command strings, runs processes, and opens or closes a player whose close
 * event is exposed as a replaceable observable.
 */
package org.bellalia.common;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.bellalia.commons.tools.UscObservable;

public abstract class VideoManagerBase {
	
	public abstract void init(ClassControlerBase clientControler) throws FileNotFoundException, IOException, InterruptedException;


	public abstract String creatVideoCommand();


	public abstract String creatScreenViewCommand();


	public abstract void showVideoPlayer(String host, Boolean enableAudio, String password, int speed,
			Map classNotification) throws Exception ;
	

	public abstract void runProcess(String command, String[] cmds);


	/**
	 * Differs from the other overload only by having no audio flag.
	 */
	public abstract void showVideoPlayer(String vncServerHost, String password, int speed,
			Map classNotification) throws Exception;


	public abstract void closeVideoPlayer();


	public abstract boolean isVideoPlaying();

	public abstract UscObservable getOncloseVideoPlayer();

	public abstract void setOncloseVideoPlayer(UscObservable onVideoPlayerCloseRequest);

	
	
}
