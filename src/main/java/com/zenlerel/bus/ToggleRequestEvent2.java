package com.zenlerel.bus;

/**
 * Same request as ToggleRequestEvent plus a flash mode. This is the type TorchService subscribes
 * to and turns into a torch action.
 */
public final class ToggleRequestEvent2 {
    /**
     * Starts false and changes only through setProduced.
     */
    private boolean produced;
    private final boolean requestedState;
    private final boolean persistence;
    /**
     * As TorchService reads it: 0 runs SOS, 1 turns on steady, 2 and up strobe faster as the code
     * grows. Modes above 10 give a non-positive strobe period.
     */
    private final int modeCode;

    /**
     * Posted by various UI Components
     *
     * @param requestedState Indicates the requested state of the flash light.
     *                       <code>true</code> if flash is to be switched ON,
     *                       <code>false</code> if flash is to be switched OFF.
     * @param persistence    Indicates the requested Foreground persistence of the flash light.
     * @param modeCode       Indicates the requested Flash mode.
     */
    public ToggleRequestEvent2(boolean requestedState, boolean persistence, int modeCode) {

        this.requestedState = requestedState;
        this.persistence = persistence;
        this.modeCode = modeCode;
    }

    public int getModeCode() {
        return modeCode;
    }

    /**
     * Indicates the requested Foreground persistence of the flash light.
     *
     * @return <code>true</code> if foreground persistence is to be enabled,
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
