/*
 * Returns the resource IDs of two raw files packaged with the app.
 */
package org.bellalia.common.util;

import org.bellalia.common.R;

public class ResourceUtil {
	
	public static int getResourceOEMPerf_t() {
		return R.raw.oempref_t;
	}

	public static int getResourceOEMPerf_s() {
		return R.raw.oempref_s;
	}

}
