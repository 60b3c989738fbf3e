package com.zenlerel.core;

/**
 * TorchService calls init once before any other method and tearDown on destroy. Failures in init
 * and toggle surface as IllegalStateException.
 */
public interface Torch {

    /**
     * Initialize the instance.
     *
     * @throws IllegalStateException Thrown if it cannot construct the instance.
     */
    void init();

    /**
     * Query the current 'state' of the Torch.
     *
     * @return <code>true</code> if Torch is ON, <code>false</code> otherwise
     */
    boolean isOn();

    /**
     * Clean up all instances.
     */
    void tearDown();

    /**
     * Turn the Torch ON or OFF.
     *
     * @param on <code>true</code> if you want to switch Torch ON,
     *           <code>false</code> if you want to switch Torch OFF.
     * @throws IllegalStateException Thrown when the torch is unavailable.
     */
    void toggle(boolean on);
}
