/*
 * Carries a list of AppLockData; the constructor and setter store the given list reference itself,
 * and the field is also public, so callers share that list.
 */
package org.bellalia.common.commands;

import java.util.List;

import org.bellalia.common.model.AppLockData;

public class CommandSetBlocked extends CommandBase {

    private static final long serialVersionUID = 1L;
    public List<AppLockData> appLockDatas;
    
    public CommandSetBlocked() {
       
    }
    
    public List<AppLockData> getAppLockDatas() {
        return appLockDatas;
    }

    public void setAppLockDatas(List<AppLockData> appLockDatas) {
        this.appLockDatas = appLockDatas;
    }

    public CommandSetBlocked(List<AppLockData> blockedLabels) {
        this.appLockDatas = blockedLabels;
    }
}
