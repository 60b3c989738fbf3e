// Stand-in for the LinearTimer library, which no registry serves: a count-down that reports the
// time left to its listener and draws the part that has run on a LinearTimerView.
package io.github.krtkush.lineartimer;

import android.os.CountDownTimer;

public class LinearTimer {

    public interface TimerListener {
        void animationComplete();

        void timerTick(long tickUpdateInMillis);

        void onTimerReset();
    }

    private final LinearTimerView view;
    private final long duration;
    private final float preFillAngle;
    private final TimerListener listener;
    private final long tickInterval;
    private LinearTimerStates state = LinearTimerStates.INITIALIZED;
    private CountDownTimer countDown;

    private LinearTimer(Builder builder) {
        view = builder.view;
        duration = builder.duration;
        preFillAngle = builder.preFillAngle;
        listener = builder.listener;
        tickInterval = builder.tickInterval;
        draw(duration);
    }

    public LinearTimerStates getState() {
        return state;
    }

    /**
     * @throws IllegalStateException unless the timer is INITIALIZED
     */
    public void startTimer() {
        if (state != LinearTimerStates.INITIALIZED)
            throw new IllegalStateException("Timer is " + state);
        state = LinearTimerStates.ACTIVE;
        countDown = new CountDownTimer(duration, tickInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                draw(millisUntilFinished);
                listener.timerTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                state = LinearTimerStates.FINISHED;
                draw(0);
                listener.timerTick(0);
                listener.animationComplete();
            }
        }.start();
    }

    /**
     * @throws IllegalStateException unless the timer is ACTIVE
     */
    public void pauseTimer() {
        if (state != LinearTimerStates.ACTIVE)
            throw new IllegalStateException("Timer is " + state);
        countDown.cancel();
        state = LinearTimerStates.PAUSED;
    }

    public void resetTimer() {
        if (countDown != null)
            countDown.cancel();
        state = LinearTimerStates.INITIALIZED;
        draw(duration);
        listener.onTimerReset();
    }

    /**
     * The arc that has run: the pre-filled angle plus the share of the rest that has passed.
     */
    private void draw(long millisLeft) {
        float passed = duration > 0 ? (float) (duration - millisLeft) / duration : 1f;
        view.setAngle(preFillAngle + (360f - preFillAngle) * passed);
    }

    public static class Builder {
        private LinearTimerView view;
        private long duration;
        private float preFillAngle;
        private TimerListener listener;
        private long tickInterval = 1000;

        public Builder linearTimerView(LinearTimerView view) {
            this.view = view;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder preFillAngle(float preFillAngle) {
            this.preFillAngle = preFillAngle;
            return this;
        }

        public Builder timerListener(TimerListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * @param countType    the kind of count that timerTick reports; the time left (3, a
         *                     count-down) is the only kind here
         * @param tickInterval milliseconds between timerTick calls
         */
        public Builder getCountUpdate(int countType, long tickInterval) {
            this.tickInterval = tickInterval;
            return this;
        }

        public LinearTimer build() {
            return new LinearTimer(this);
        }
    }
}
