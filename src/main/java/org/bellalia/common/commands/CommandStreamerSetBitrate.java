/*
 * Adds one int bitrate to StreamerCommand; it is zero until setBitrate is called, and no range
 * check is made.
 */
package org.bellalia.common.commands;

public class CommandStreamerSetBitrate extends StreamerCommand {
    
    private static final long serialVersionUID = 1L;
    int bitrate;

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
    
}
