/*
 * A single process-wide whiteboard manager, created lazily through the holder class, whose init
 * always enables the whiteboard after the base setup.
 */
package org.bellalia.common.android;

import com.bellalia.wb.WBManagerBase;

public class TransWBManager extends WBManagerBase {


 
	public static class Holder {
        static final TransWBManager INSTANCE = new TransWBManager();
    }
	

	public static TransWBManager get(){
		return Holder.INSTANCE;
	} 
	
	private TransWBManager() {}
	


	@Override
	public void init() {
		super.init();
		wbEnabled = true;
	}

	@Override
	public String getHandlerName() {
		return "Trans WB BackgroundHandler";
	}

	
	
}
