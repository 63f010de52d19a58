/*
 * Forces a screen view. run starts the viewer with the stored ip, port, colour model, scale flag
 * and rotation, isRunning asks VncManager whether a viewer is running, and stop stops the viewer,
 * logging any failure.
 */
package org.bellalia.student;

import org.bellalia.common.android.VncManager;

public class ForceCommandScreenView  extends ForceCommandDataBase {


    String ip;
    String port;
    String colorModel;
    Boolean _scale;
    /**
     * Stays 0 when the no-argument constructor is used.
     */
    private int rotate=0;

    public ForceCommandScreenView(){

    }

    public ForceCommandScreenView(String ip, String port, String colorModel, Boolean _scale, int rotate) {
        this.ip = ip;
        this.port = port;
        this.colorModel = colorModel;
        this._scale = _scale;
        this.rotate=rotate;
    }

    @Override
    public boolean isRunning() {
        return VncManager.get().isVncRunning();
    }

    @Override
    public void run() {
        try {
            VncManager.get().startScreenViewer(this.ip, this.port, true, this.colorModel, this._scale,this.rotate);
        }catch(Exception ex){
            log.error("",ex);
        }
    }

    @Override
    public void stop() {
        try {
            VncManager.get().stopVncViewer();
        }catch(Exception ex){
            log.error("",ex);
        }

    }
}
