package yo.lib.mp.gl.landscape.actor;

import landscape.LandscapeView;
import landscape.Projector;
import rs.lib.mp.gl.actor.GlActor;
import rs.lib.mp.pixi.DisplayObject;

/** An actor in a landscape view: its world position is projected to the view with its camera. */
public class LandscapeActor extends GlActor {
    private final LandscapeView landscapeView;

    public LandscapeActor(LandscapeView view) {
        super();
        landscapeView = view;
    }

    public LandscapeActor(LandscapeView view, DisplayObject content) {
        super(content);
        landscapeView = view;
        onWorldChange();
    }

    public LandscapeView getLandscapeView() {
        return landscapeView;
    }

    /** The projected x in the view. */
    public float getScreenX() {
        return getX();
    }

    /** Places the actor at screen x [value] by the inverse projection at its depth. */
    public void setScreenX(float value) {
        Projector p = landscapeView.getProjector();
        float camX = p.getCamera().getCameraX();
        float camY = p.getCamera().getCameraY();
        setWorldX((value - camY) / p.scaleAt(getWorldZ()) - camX + camY);
    }

    @Override
    protected void onWorldChange() {
        if (landscapeView == null) {
            super.onWorldChange();
            return;
        }
        Projector p = landscapeView.getProjector();
        setX(p.projectX(getWorldX(), getWorldZ()));
        setY(p.projectY(getWorldY(), getWorldZ()));
    }
}
