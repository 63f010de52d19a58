package oemsrc;

import org.bellalia.common.ClassControlerBase;

/**
 * The hook a device maker's build fills in; the plain build does nothing here.
 */
public class OEMManager {
	private static final OEMManager INSTANCE = new OEMManager();

	public static OEMManager get() {
		return INSTANCE;
	}

	public void init(ClassControlerBase controller) {
	}
}
