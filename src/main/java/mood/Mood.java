package mood;

/**
 * Grandpa's mood for an activity: a level from 0 (low) to 1 (high), his energy and laziness, and
 * the hat he wears for sport. The predicates read the level.
 */
public class Mood {
    public enum Hat { NAKED, HEADBAND, WINTER_HAT }

    private float level;
    private final float energy;
    private final float laziness;
    private final Hat hat;

    public Mood(float level, float energy, float laziness, Hat hat) {
        this.level = clamp(level);
        this.energy = clamp(energy);
        this.laziness = Math.max(0f, laziness);
        this.hat = hat;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    public float level() {
        return level;
    }

    public float value() {
        return level;
    }

    public float intensity() {
        return level;
    }

    /** Raises (or lowers) the level, kept in 0..1. */
    public void add(float delta) {
        level = clamp(level + delta);
    }

    public float getEnergy() {
        return energy;
    }

    public float getLaziness() {
        return laziness;
    }

    public Hat hat() {
        return hat;
    }

    public boolean isLow() {
        return level < 0.3f;
    }

    public boolean isHigh() {
        return level > 0.7f;
    }

    /** In a good mood: level at least a half. */
    public boolean isHappy() {
        return level >= 0.5f;
    }

    public boolean isGood() {
        return isHappy();
    }

    public boolean isPositive() {
        return isHappy();
    }

    public boolean isActive() {
        return isHappy();
    }

    public boolean isCurious() {
        return isHappy();
    }

    public boolean wantsToSmoke() {
        return isHappy();
    }
}
