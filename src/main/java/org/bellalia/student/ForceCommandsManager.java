/*
 * Enforces a force command on the student device. doForceCommand stores the command and starts
 * silenceLoop on the controller's thread executor, which starts the command again whenever it is
 * not running. stopForce clears the volatile field, which ends the loop, and then stops the
 * command. That field is the state shared between callers and the loop thread.
 */
package org.bellalia.student;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceCommandsManager {

    static Logger log = LoggerFactory.getLogger(ForceCommandsManager.class);
    /**
     * Null means nothing is forced, and silenceLoop returns once it reads null.
     */
    public volatile ForceCommandDataBase forceCommandDataBase=null;

    public static ForceCommandsManager get(){
        return Holder.INSTANCE;
    }

    private ForceCommandsManager(){
    }

    public void doForceCommand(ForceCommandDataBase forceCommandDataBase)throws IOException {
        // Types are compared by canonical class name, ignoring case. A command of a different type
        // replaces the field and starts another loop, and any loop already running also reads the
        // field, so it works on the new command too.
        if(this.forceCommandDataBase!=null &&
                this.forceCommandDataBase.getClass().getCanonicalName().equalsIgnoreCase(forceCommandDataBase.getClass().getCanonicalName())){
            //a command of the same type is already being enforced.
            return;
        }
        this.forceCommandDataBase=forceCommandDataBase;
        StudentClassControler.get().getThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    silenceLoop();
                }catch(Exception ex){
                    log.error("",ex);
                }
            }
        });
    }
    public void stopForce(){
        try {
            if(this.forceCommandDataBase==null){
                //nothing to stop.
                return;
            }
            ForceCommandDataBase fdb=this.forceCommandDataBase;
            // Cleared before stop so silenceLoop reads null and returns instead of starting the
            // command again.
            this.forceCommandDataBase=null;
            fdb.stop();
            // After 300 ms, the loop's poll period, a command still reported running gets a second
            // stop.
            Thread.sleep(300);
            if(fdb.isRunning()){
                fdb.stop();
            }
        }catch(Exception ex){
            log.error("",ex);

        }

    }
    /**
     * Polls every 300 ms and calls run whenever isRunning is false. While no teacher is connected,
     * it runs nothing and looks again every 5 s.
     */
    void silenceLoop(){
        try {
            while(true) {
                try {
                    if (this.forceCommandDataBase == null) {
                        log.info("Silence done exiting...");
                        return;
                    }
                    if (!StudentClassControler.get().isConnectedToATeacher()) {
                        Thread.sleep(5000);
                        continue;
                    }
                    // Checked again after the connection check, since stopForce can clear the
                    // field from another thread at any point.
                    if (this.forceCommandDataBase == null) {
                        log.info("Silence done exiting...");
                        return;
                    }

                    if(!this.forceCommandDataBase.isRunning()){
                        log.info("not running will start now...");
                        this.forceCommandDataBase.run();
                    }
                }catch(Exception ex){
                    log.error("",ex);
                }
                try {
                    Thread.sleep(300);
                }catch(InterruptedException ie){
                    log.error("",ie);
                }
            }
        }catch(Exception ex){
            log.error("",ex);
        }
    }


    /**
     * INSTANCE is created when Holder is first used, on the first call to get. Java class
     * initialisation makes that creation happen once, even across threads.
     */
    public static class Holder {
        static final ForceCommandsManager INSTANCE = new ForceCommandsManager();
    }
}
