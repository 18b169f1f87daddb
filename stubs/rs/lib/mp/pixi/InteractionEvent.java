// Stand-in for the renderer's input event (rs.lib.mp.pixi.InteractionEvent): a touch at a point of
// the surface, in pixels.
package rs.lib.mp.pixi;

import rs.core.event.Event;

public class InteractionEvent extends Event {
    private final float x;
    private final float y;

    public InteractionEvent(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
