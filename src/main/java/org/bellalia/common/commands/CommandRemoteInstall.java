/*
 * Carries an ApkPath string, null after the no-argument constructor; the field is package-visible,
 * so the subclass sets it directly.
 */
package org.bellalia.common.commands;

public class CommandRemoteInstall extends CommandBase{
	private static final long serialVersionUID = 1L;
	
	public CommandRemoteInstall() {
	}
	public CommandRemoteInstall(String apkPath) {
		ApkPath = apkPath;
	}
	public String getApkPath() {
		return ApkPath;
	}
	public void setApkPath(String apkPath) {
		ApkPath = apkPath;
	}
	String ApkPath;
}
