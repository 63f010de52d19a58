package org.bellalia.common.commands;

public class CommandOpenFile extends CommandBase{
    
    private static final long serialVersionUID = 1L;
    public CommandOpenFile() {
    }
    public CommandOpenFile(String path) {
        this.path = path;
    }
    
    /**
     * Starts as empty, so the no-argument constructor does not leave path null.
     */
    public String path = ""; 
    
}
