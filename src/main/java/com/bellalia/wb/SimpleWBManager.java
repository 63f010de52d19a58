/*
 * A lazily created singleton manager for a board used only on this device: init runs the base
 * setup once, enables drawing and sets the owner id "Local". Later calls to init return at once.
 */
package com.bellalia.wb;

public class SimpleWBManager extends WBManagerBase {
    private boolean firstTime = true;

    public static SimpleWBManager get() {
        return Holder.INSTANCE;
    }

    private SimpleWBManager() {
    }


    /**
     * The JVM creates INSTANCE the first time Holder is used, which happens in get().
     */
    public static class Holder {
        static final SimpleWBManager INSTANCE = new SimpleWBManager()
        		;
    }

    @Override
    public void init() {
        if (!firstTime) {
            return;
        }

        firstTime = false;

        super.init();

        wbEnabled=true;

        setOwnerID("Local");



    }

    @Override
    public String getHandlerName() {
        return "Simple WB BackgroundHandler";
    }

}
