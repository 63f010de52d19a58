/*
 * Carries one int desired_position, zero by default; the class stores whatever value it is given,
 * negatives included, with no range check.
 */
package org.bellalia.common.commands;

public class CommandPlayerSeek extends CommandBase{
    private static final long serialVersionUID = 1L;
    public CommandPlayerSeek() {
    }
    public CommandPlayerSeek(int desired_position) {
        this.desired_position = desired_position;
    }
    
    int desired_position;

    public int getDesired_position() {
        return desired_position;
    }

    public void setDesired_position(int desired_position) {
        this.desired_position = desired_position;
    }
    
    
}
