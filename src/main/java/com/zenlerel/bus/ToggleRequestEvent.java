package com.zenlerel.bus;

/**
 * Immutable apart from the produced flag, which a handler sets to mark the request as handled.
 * TorchService only subscribes to ToggleRequestEvent2, so it never acts on this type.
 */
public final class ToggleRequestEvent {
    /**
     * Starts false and is the only field that can change after construction.
     */
    private boolean produced;
    private final boolean requestedState,persistence;

    /**
     Posted by various UI Components
     * @param requestedState Indicates the requested state of the flash light.
     *                          <code>true</code> if flash is to be switched ON,
     *                          <code>false</code> if flash is to be switched OFF.
     * @param persistence Indicates the requested Foreground persistence of the flash light.
     */
    public ToggleRequestEvent(boolean requestedState,boolean persistence) {

        this.requestedState = requestedState;
        this.persistence=persistence;
    }

    /**
     * Indicates the requested Foreground persistence of the flash light.
     *
     * @return  <code>true</code> if foreground persistence is to be enabled,
     * <code>false</code> if persistence is to be disabled.
     */
    public boolean getPersistence() {
        return persistence;
    }

    /**
     * Indicates the requested state of the flash light.
     *
     * @return <code>true</code> if flash is to be switched ON,
     * <code>false</code> if flash is to be switched OFF.
     */
    public boolean getRequestedState() {
        return requestedState;
    }
    /**
     * @return <code>true</code> if this event was handled,
     * <code>false</code> otherwise
     */
    public boolean isProduced() {
        return produced;
    }

    /**
     * @param produced Indicate <code>true</code> if this event was handled,
     *                 <code>false</code> otherwise
     */
    public void setProduced(boolean produced) {
        this.produced = produced;
    }


}
