package com.bellalia.mdmlauncher.model;

/**
 * A home (launcher) activity: package and class.
 */
public class PackageMetaData {
	private String packageName;
	private String className;

	public PackageMetaData() {
	}

	public PackageMetaData(String packageName, String className) {
		this.packageName = packageName;
		this.className = className;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** "package/class", as pm and ComponentName.unflattenFromString take it. */
	public String getComponentName() {
		return packageName + "/" + className;
	}
}
