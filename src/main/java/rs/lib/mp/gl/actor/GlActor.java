package rs.lib.mp.gl.actor;

import rs.lib.mp.pixi.DisplayObject;

/** A world actor of the GL scene (the type scripts see as an event's or a watch's actor). */
public class GlActor extends BaseActor {
    public GlActor() {
        super();
    }

    public GlActor(DisplayObject content) {
        super(content);
    }
}
