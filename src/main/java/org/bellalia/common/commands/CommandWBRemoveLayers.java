/*
 * Adds no fields: it reuses CommandWBUpdate's resolution and path list unchanged.
 */
package org.bellalia.common.commands;

public class CommandWBRemoveLayers extends CommandWBUpdate {
	private static final long serialVersionUID = 1L;	
}
