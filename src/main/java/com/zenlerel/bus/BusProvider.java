/*
 * Supplies one shared Otto bus; every getBus call returns the same instance.
 */
package com.zenlerel.bus;

import com.squareup.otto.Bus;

public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
        // Fails any instantiation, including by reflection.
        throw new AssertionError();
    }

    public static Bus getBus() {
        return BUS;
    }
}
