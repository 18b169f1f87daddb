package math;

/**
 * 2-D vector (x, y; on the ground x and z). The accessors named coords/toArray/xy/components/
 * getData/getValues/values/toFloatArray all return the live backing array, so writes go through.
 * Arithmetic returns new vectors; only setLength changes this one.
 */
public class Vector2 {
    private final float[] data;

    public Vector2() {
        this(0f, 0f);
    }

    public Vector2(float v) {
        this(v, v);
    }

    public Vector2(float x, float y) {
        data = new float[]{x, y};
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

    public float[] coords() {
        return data;
    }

    public float[] getCoords() {
        return data;
    }

    public float[] toArray() {
        return data;
    }

    public float[] xy() {
        return data;
    }

    public float[] components() {
        return data;
    }

    public float[] getComponents() {
        return data;
    }

    public float[] getData() {
        return data;
    }

    public float[] getValues() {
        return data;
    }

    public float[] values() {
        return data;
    }

    public float[] toFloatArray() {
        return data;
    }

    public Vector2 plus(Vector2 v) {
        return new Vector2(data[0] + v.data[0], data[1] + v.data[1]);
    }

    public Vector2 add(Vector2 v) {
        return plus(v);
    }

    public Vector2 offsetBy(Vector2 v) {
        return plus(v);
    }

    public Vector2 minus(Vector2 v) {
        return new Vector2(data[0] - v.data[0], data[1] - v.data[1]);
    }

    public Vector2 sub(Vector2 v) {
        return minus(v);
    }

    public Vector2 times(float f) {
        return new Vector2(data[0] * f, data[1] * f);
    }

    public Vector2 scale(float f) {
        return times(f);
    }

    public Vector2 mul(float f) {
        return times(f);
    }

    public Vector2 div(float f) {
        return new Vector2(data[0] / f, data[1] / f);
    }

    /** A copy turned by the given angle in degrees (counter-clockwise for y up). */
    public Vector2 rotate(float degrees) {
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        return new Vector2(data[0] * c - data[1] * s, data[0] * s + data[1] * c);
    }

    @Override
    public Vector2 clone() {
        return new Vector2(data[0], data[1]);
    }

    public Vector2 copy() {
        return clone();
    }

    public Vector2 toVector() {
        return clone();
    }

    public float length() {
        return (float) Math.sqrt(data[0] * data[0] + data[1] * data[1]);
    }

    /** Scales this vector in place to the given length (a zero vector stays zero). */
    public void setLength(float length) {
        float l = length();
        if (l == 0f) return;
        data[0] *= length / l;
        data[1] *= length / l;
    }

    public float distance(Vector2 v) {
        return minus(v).length();
    }

    @Override
    public String toString() {
        return "Vector2(" + data[0] + ", " + data[1] + ")";
    }
}
