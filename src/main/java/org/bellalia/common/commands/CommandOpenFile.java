/*
 * Carries one path string, empty by default and set by the one-argument constructor or directly.
 */
package org.bellalia.common.commands;

public class CommandOpenFile extends CommandBase{
    
    private static final long serialVersionUID = 1L;
    public CommandOpenFile() {
    }
    public CommandOpenFile(String path) {
        this.path = path;
    }
    
    public String path = ""; 
    
}
