/*
 * A 3D float vector with public components. Most operations change the instance in place, while
 * cross returns a new vector, and dot, the length methods, distanceSquared and isSameDirection
 * only compute values.
 */
package math;

public final class Vector3 {
    public static final Vector3 ZERO   = new Vector3(0, 0, 0);
    public static final Vector3 UNIT_X = new Vector3(1, 0, 0);
    public static final Vector3 UNIT_Y = new Vector3(0, 1, 0);
    public static final Vector3 UNIT_Z = new Vector3(0, 0, 1);

    public float x;
    public float y;
    public float z;

    public void addComponents(float newX, float newY, float newZ) {
        x += newX;
        y += newY;
        z += newZ;
    }

    public void add(Vector3 other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    /**
     * Right-handed cross product. For example, UNIT_X cross UNIT_Y gives (0·0−0·1, 0·1−1·0,
     * 1·1−0·0) = (0,0,1).
     */
    public final Vector3 cross(Vector3 other) {
        return new Vector3(y * other.z - z * other.y,
                z * other.x - x * other.z,
                x * other.y - y * other.x);
    }

    /**
     * Skips the square root, so it suits comparing distances where only the ordering matters.
     */
    public float distanceSquared(Vector3 other) {
        float a=x-other.x;
        float b=y-other.y;
        float c=z-other.z;
        return a*a + b*b + c*c;
    }

    /**
     * A zero scalar leaves the vector unchanged instead of producing infinities or NaN.
     */
    public void divide(float scalar) {
        if (scalar != 0) {
            x /= scalar;
            y /= scalar;
            z /= scalar;
        }
    }

    public float dot(Vector3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public float length() {
        return (float)Math.sqrt(lengthSquared());
    }

    public float lengthSquared() {
        return x * x + y * y + z * z;
    }

    public void multiply(float scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
    }

    public void multiply(final Vector3 other) {
        x *= other.x;
        y *= other.y;
        z *= other.z;
    }

    /**
     * Returns the length from before normalizing. For example, (3,0,4) returns 5 and becomes
     * (0.6,0,0.8). A zero vector stays zero and returns 0.
     */
    public final float normalize() {
        float mag = length();
        if (mag != 0.0F) {
            x /= mag;
            y /= mag;
            z /= mag;
        }
        return mag;
    }

    /**
     * True only when the angle is under 90 degrees. Perpendicular or zero vectors give false.
     */
    public final boolean isSameDirection(Vector3 before) {
        return dot(before) > 0.0F;
    }

    public void reset() {
        set(0, 0, 0);
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x1, float y1, float z1) {
        x = x1;
        y = y1;
        z = z1;
    }

    public void setFrom(Vector3 other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    /**
     * The array needs at least three elements, and any beyond the third are ignored.
     */
    public Vector3(float[] array) {
        this(array[0], array[1], array[2]);
    }

    public Vector3(Vector3 other) {
        setFrom(other);
    }

    public void subtract(Vector3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    /**
     * Equivalent to subtracting other multiplied by scale, without allocating a temporary vector.
     */
    public void subtractScaled(Vector3 other, float scale) {
        x -= other.x * scale;
        y -= other.y * scale;
        z -= other.z * scale;
    }

    public Vector3() { }
}
