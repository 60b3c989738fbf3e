package com.zenlerel.bus;

/**
 * Posted on the shared bus; TorchService enters or leaves the foreground on receipt.
 */
public final class PersistenceChangeEvent {
    private final boolean state;

    public PersistenceChangeEvent(boolean state) {
        this.state = state;
    }

    /**
     * Indicates the requested state of the foreground service persistence.
     *
     * @return <code>true</code> if Foreground persistence is to be switched ON,
     * <code>false</code> if Foreground persistence is to be switched OFF.
     */
    public boolean getState() {
        return state;
    }
}
