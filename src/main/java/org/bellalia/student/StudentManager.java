/*
 * Lazily created singleton with no behavior beyond its logger.
 */
package org.bellalia.student;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudentManager {
	static Logger log = LoggerFactory.getLogger(StudentManager.class);

	public static class Holder {
		static final StudentManager INSTANCE = new StudentManager();
	}

	public static StudentManager get() {
		return Holder.INSTANCE;
	}

	private StudentManager() {

	}

}
