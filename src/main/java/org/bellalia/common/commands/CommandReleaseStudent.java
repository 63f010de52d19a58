/*
 * Adds only a static released flag, which is shared class-wide rather than held per instance.
 */
package org.bellalia.common.commands;

public class CommandReleaseStudent extends CommandBase {

	public static boolean released;

	private static final long serialVersionUID = 1L;

}
