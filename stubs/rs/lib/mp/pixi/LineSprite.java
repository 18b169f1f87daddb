// Stand-in for the renderer's line primitive (rs.lib.mp.pixi.LineSprite): keeps colour, ends and
// thickness; draws nothing.
package rs.lib.mp.pixi;

import math.Vector2;

/**
 * Only stores values; thickness starts at 1, colour at 0, and the end getters return the stored
 * vectors.
 */
public class LineSprite extends DisplayObject {
    private int color;
    private Vector2 start = new Vector2();
    private Vector2 end = new Vector2();
    private float thickness = 1f;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Vector2 getStart() {
        return start;
    }

    public void setStart(Vector2 start) {
        this.start = start.copy();
    }

    public Vector2 getEnd() {
        return end;
    }

    public void setEnd(Vector2 end) {
        this.end = end.copy();
    }

    public float getThickness() {
        return thickness;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }
}
