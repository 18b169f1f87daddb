/*
 * A mutable 3-D float vector held in one three-slot array; the getters and setters use slots 0, 1
 * and 2.
 */
package math;

/**
 * 3-D vector (x, y, z). The array accessors all return the live backing array, so writes go
 * through.
 */
public class Vector3 {
    /**
     * Every array accessor returns this same array, so a caller's write to it changes the vector.
     */
    private final float[] data;

    /**
     * Fills all three slots with one value: 1f gives (1, 1, 1).
     */
    public Vector3(float v) {
        this(v, v, v);
    }

    public Vector3(float x, float y, float z) {
        data = new float[]{x, y, z};
    }

    /**
     * Copies x and y at construction, so later changes to the 2-D vector don't carry over.
     */
    public Vector3(Vector2 xy, float z) {
        this(xy.getX(), xy.getY(), z);
    }

    public float getX() {
        return data[0];
    }

    public void setX(float x) {
        data[0] = x;
    }

    public float getY() {
        return data[1];
    }

    public void setY(float y) {
        data[1] = y;
    }

    public float getZ() {
        return data[2];
    }

    public void setZ(float z) {
        data[2] = z;
    }

    public float[] xyz() {
        return data;
    }

    public float[] getData() {
        return data;
    }

    public float[] components() {
        return data;
    }

    public float[] getComponents() {
        return data;
    }

    public float[] coords() {
        return data;
    }

    public float[] getValues() {
        return data;
    }

    public float[] values() {
        return data;
    }

    public float[] toArray() {
        return data;
    }

    @Override
    public String toString() {
        return "Vector3(" + data[0] + ", " + data[1] + ", " + data[2] + ")";
    }
}
