/*
 * Handles "usc.command" broadcasts by their "command" extra. hand_raise and hand_down send the
 * matching hand-raise state to the current teacher, and config stores a key and value in the
 * controller's shared preferences.
 */
package org.bellalia.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandHandRaise;

public class CommandsBroadcastReciever extends BroadcastReceiver {
    static Logger log = LoggerFactory.getLogger(CommandsBroadcastReciever.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Action and command names are matched case-insensitively; unknown commands are
            // ignored.
            if (intent.getAction().equalsIgnoreCase("usc.command")) {
                Bundle bundle = intent.getExtras();
                String command = bundle.getString("command");
                log.debug("command recieved: " + command);
                if (command.equalsIgnoreCase("hand_raise")) {
                    StudentClassControler.get().sendToCurrentTeacher(new CommandHandRaise(true));
                } else if (command.equalsIgnoreCase("hand_down")) {
                    StudentClassControler.get().sendToCurrentTeacher(new CommandHandRaise(false));
                } else if (command.equalsIgnoreCase("config")) {
                    String key = bundle.getString("key");
                    String value = bundle.getString("value");
                    // A value that parses as an int is stored with putInt, and any other with
                    // putString: "42" becomes int 42, while "4.2" or " 42" stays a string.
                    int iValue = 0;
                    boolean isInt = true;
                    try {
                        iValue = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        isInt = false;
                    }
                    if (isInt) {
                        StudentClassControler.get().getSharedPreferences().edit().putInt(key, iValue).commit();
                    } else {
                        StudentClassControler.get().getSharedPreferences().edit().putString(key, value).commit();
                    }
                }
            }
        } catch (Exception ex) {
            // A missing action, extras bundle or command makes the code throw; the exception ends
            // up here and is only logged.
            log.error("", ex);
        }
    }
}
