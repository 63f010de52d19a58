/*
 * setName and getName read and write the public studentName field, so both paths share one value.
 */
package org.bellalia.common.commands;

public class CommandRegistrationRequest extends CommandBase {

	public void setName(String name) {
		studentName = name;
	}

	public String getName() {
		return studentName;
	}

	public String studentName;
	private static final long serialVersionUID = 1L;

}
