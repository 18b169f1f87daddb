// Stand-in for the renderer's filled circle (rs.lib.mp.pixi.CircleShape): keeps colour and radius;
// draws nothing.
package rs.lib.mp.pixi;

public class CircleShape extends DisplayObject {
    private int color;
    private float radius;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public float getWidth() {
        return 2 * radius;
    }

    @Override
    public float getHeight() {
        return 2 * radius;
    }
}
