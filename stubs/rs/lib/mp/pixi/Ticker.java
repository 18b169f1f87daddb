// Stand-in for the renderer's frame ticker (rs.lib.mp.pixi.Ticker): counts the frames' elapsed
// milliseconds and announces each frame on onTick (the value is the frame's elapsed ms).
package rs.lib.mp.pixi;

import rs.core.event.Signal;

public class Ticker {
    private final Signal<Long> onTick = new Signal<>();
    private final Clock clock = new Clock();

    public Signal<Long> getOnTick() {
        return onTick;
    }

    public Clock getClock() {
        return clock;
    }

    /** One frame of deltaMs milliseconds. */
    public void tick(long deltaMs) {
        clock.deltaMs = deltaMs;
        clock.timeMs += deltaMs;
        onTick.dispatch(deltaMs);
    }

    public static class Clock {
        private float deltaMs;
        private long timeMs;

        /** Elapsed ms of the last frame. */
        public float getDeltaMs() {
            return deltaMs;
        }

        /** Sum of all frames' ms. */
        public long getTimeMs() {
            return timeMs;
        }
    }
}
