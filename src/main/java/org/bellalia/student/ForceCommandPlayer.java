/*
 * Keeps a video player on screen as a forced command. isRunning reports whether playback is under
 * way or should be held off while the screen is off or locked. run opens the player with the
 * stored url, host, rotation and props. stop clears the running flag and broadcasts usc_stop.
 */
package org.bellalia.student;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.bellalia.uscmedia.VideoPlayer;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceCommandPlayer extends ForceCommandDataBase {

    static Logger log = LoggerFactory.getLogger(ForceCommandPlayer.class);
    /**
     * Set when the screen is seen off, so the first check after the screen is back on and unlocked
     * waits before allowing a start.
     */
    private boolean screenWasOffFlag;

    String url;
    String host;int rotate;
    private Map props=new HashMap();

    public ForceCommandPlayer(){

    }

    public ForceCommandPlayer(String url, String host, int rotate,Map props) {
        this.url = url;
        this.host = host;
        this.rotate = rotate;
        // A null props keeps the empty map from the field initializer, so run never passes null
        // props to showVideoPlayer.
        if(props!=null) {
            this.props = props;
        }
    }

    @Override
    public boolean isRunning() {
        boolean b = StudentClassControler.get().getVideoManager().isVideoPlaying();
        if(b){
            return b;
        }

        // a screen that is off or locked counts as running so the player is not started
        PowerManager pm = (PowerManager)StudentClassControler.get().getAppContext().getSystemService(Context.POWER_SERVICE);
        if(!pm.isScreenOn()){
            screenWasOffFlag=true;
        }

        if(!pm.isScreenOn()){

            return true;
        }
        KeyguardManager km = (KeyguardManager)StudentClassControler.get().getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        if( km.inKeyguardRestrictedInputMode() ){
            //it is locked
            return true;
        }


        // Example: a check with the screen off sets the flag. The first later check with the
        // screen on and unlocked sleeps 3000 ms, clears the flag and returns false, so the player
        // starts after that delay. Later checks skip the wait.
        if(screenWasOffFlag){
            screenWasOffFlag=false;
            try {
                Thread.sleep(3000);
            }catch(Exception ex){
                log.error("",ex);
            }
        }

        return false;
    }

    @Override
    public void run() {
        try {
            // The shared running flag goes true before the player is shown, and stop sets it
            // false.
            VideoPlayer.running = true;
            StudentClassControler.get().getVideoManager().showVideoPlayer(this.url, true, this.host, this.rotate,props);
        }catch(Exception ex){
            log.error("",ex);
        }
    }

    @Override
    public void stop() {
        VideoPlayer.running = false;
        StudentClassControler.get().getAppContext().sendBroadcast(new Intent("usc_stop"));

    }
}
