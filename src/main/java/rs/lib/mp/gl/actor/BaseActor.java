package rs.lib.mp.gl.actor;

import math.Vector2;
import math.Vector3;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;

/**
 * A display node placed in the world: world x (sideways), y (up) and z (depth), a facing
 * (1 = towards -x, 2 = towards +x) and one content node that shows it.
 */
public class BaseActor extends Container {
    private DisplayObject content;
    private float worldX;
    private float worldY;
    private float worldZ;
    private int direction = 2;
    private boolean zOrderUpdateEnabled;

    public BaseActor() {
        this(new DisplayObject());
    }

    public BaseActor(DisplayObject content) {
        setContent(content);
    }

    public DisplayObject getContent() {
        return content;
    }

    /** Replaces the shown node. */
    public void setContent(DisplayObject value) {
        if (content != null && content.getParent() == this) removeChild(content);
        content = value;
        if (value != null) addChild(value);
        applyDirection();
    }

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float value) {
        worldX = value;
        onWorldChange();
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float value) {
        worldY = value;
        onWorldChange();
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float value) {
        worldZ = value;
        onWorldChange();
    }

    /** A copy of (x, y, z). */
    public Vector3 getWorldPosition() {
        return new Vector3(worldX, worldY, worldZ);
    }

    public void setWorldPosition(Vector3 v) {
        float[] c = v.getComponents();
        worldX = c[0];
        worldY = c[1];
        worldZ = c[2];
        onWorldChange();
    }

    /** A copy of the ground position (x, z). */
    public Vector2 getWorldPositionXZ() {
        return new Vector2(worldX, worldZ);
    }

    public void setWorldPositionXZ(Vector2 v) {
        worldX = v.getX();
        worldZ = v.getY();
        onWorldChange();
    }

    /** A copy of (x, y). */
    public Vector2 getWorldPositionXY() {
        return new Vector2(worldX, worldY);
    }

    public void setWorldPositionXY(Vector2 v) {
        worldX = v.getX();
        worldY = v.getY();
        onWorldChange();
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int value) {
        direction = value;
        applyDirection();
    }

    /** Mirrors the content for facing 1. */
    private void applyDirection() {
        if (content == null) return;
        float sx = Math.abs(content.getScaleX());
        content.setScaleX(direction == 1 ? -sx : sx);
    }

    public boolean isZOrderUpdateEnabled() {
        return zOrderUpdateEnabled;
    }

    public void setZOrderUpdateEnabled(boolean value) {
        zOrderUpdateEnabled = value;
    }

    /** World units to meters: 78.125 units (50 px at the view's 1.5625) per meter. */
    public float getDistanceMeters() {
        return worldZ / 78.125f;
    }

    /** Called when the world position changes; places the node. */
    protected void onWorldChange() {
        setX(worldX);
        setY(-worldY);
    }
}
