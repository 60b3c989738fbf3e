package com.zenlerel.bus;

/**
 * Posted by TorchService just before it stops itself after a torch failure.
 */
public final class ShutdownEvent {
    private final String error;

    public ShutdownEvent(String error) {
        this.error = error;
    }
    /**
     * Returns error message causing the app to shut down
     * @return the error message
     */
    public String getError() {
        return error;
    }

}
