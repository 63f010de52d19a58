/*
 * Abstract contract for starting and stopping a VNC server and viewer, bound to a class controller
 * by init. The viewer can open view-only and fullscreen under a title.
 */
package org.bellalia.common;

import java.io.IOException;

public abstract class VncManagerBase {
	
	public abstract void init(ClassControlerBase contentLoader);


	public abstract void startVncServer() throws IOException;


	public abstract void startVncViewer(String serverIp, String password, boolean startInViewOnlyMethod, String title,
			boolean fullscreen) throws Exception ;


	 public abstract  void stopVncServer(String serverIP) throws Exception;

	public abstract void stopVncViewer() throws Exception;
	
	
}
