// Stand-in for the pixi renderer's display node (rs.lib.mp.pixi.DisplayObject): keeps name,
// position, scale, rotation, alpha, visibility and parent; draws nothing.
package rs.lib.mp.pixi;

import math.Vector2;

public class DisplayObject {
    private String name;
    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean disposed;
    Container parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNameHash() {
        return name == null ? 0 : name.hashCode();
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getScale() {
        return scaleX;
    }

    public void setScale(float scale) {
        scaleX = scale;
        scaleY = scale;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /** Radians. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Unscaled size of the drawn content; nothing is drawn, so 0 unless a subclass measures. */
    public float getWidth() {
        return 0f;
    }

    public float getHeight() {
        return 0f;
    }

    public Container getParent() {
        return parent;
    }

    /** The stage this node is on, or null when it is not on a display list. */
    public Stage getStage() {
        DisplayObject node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node instanceof Stage ? (Stage) node : null;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean getDisposed() {
        return disposed;
    }

    /** Removes the node from its parent and releases it; a second call does nothing. */
    public void dispose() {
        if (disposed) return;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
        disposed = true;
    }

    protected void doDispose() {
    }

    /** One frame of the stage's loop, with the elapsed milliseconds. */
    public void stageTick(long deltaMs) {
    }

    /** Point from stage coordinates into this node's coordinates. */
    public Vector2 globalToLocal(Vector2 p) {
        return globalToLocal(p, new Vector2());
    }

    public Vector2 globalToLocal(Vector2 p, Vector2 out) {
        float px = p.getX();
        float py = p.getY();
        java.util.ArrayList<DisplayObject> chain = new java.util.ArrayList<>();
        for (DisplayObject node = this; node != null; node = node.parent) {
            chain.add(node);
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            DisplayObject n = chain.get(i);
            float dx = px - n.x;
            float dy = py - n.y;
            float c = (float) Math.cos(-n.rotation);
            float s = (float) Math.sin(-n.rotation);
            float rx = dx * c - dy * s;
            float ry = dx * s + dy * c;
            px = (n.scaleX == 0f ? 0f : rx / n.scaleX);
            py = (n.scaleY == 0f ? 0f : ry / n.scaleY) + n.pivotY;
        }
        out.setX(px);
        out.setY(py);
        return out;
    }
}
