// Stand-in for the LinearTimer library, which no registry serves: the states of a LinearTimer.
package io.github.krtkush.lineartimer;

public enum LinearTimerStates {
    INITIALIZED, ACTIVE, PAUSED, FINISHED
}
