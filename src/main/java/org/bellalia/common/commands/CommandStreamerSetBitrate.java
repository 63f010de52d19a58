package org.bellalia.common.commands;

public class CommandStreamerSetBitrate extends StreamerCommand {
    
    private static final long serialVersionUID = 1L;
    /**
     * Zero until setBitrate is called; no constructor here takes it.
     */
    int bitrate;

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
    
}
