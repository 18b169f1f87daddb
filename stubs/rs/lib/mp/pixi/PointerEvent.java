// Stand-in for the renderer's pointer event on a display node (rs.lib.mp.pixi.PointerEvent): the
// node hit and the point in stage pixels.
package rs.lib.mp.pixi;

public class PointerEvent extends InteractionEvent {
    private final DisplayObject target;

    public PointerEvent(DisplayObject target, float x, float y) {
        super(x, y);
        this.target = target;
    }

    public DisplayObject getTarget() {
        return target;
    }
}
