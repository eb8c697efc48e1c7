/**
 * Interpolation for the cutscene slide-ins.
 */
public final class MathUtil {
    /** from..to at progress 0..256, clamped at both ends. */
    public static int lerpAlpha(int from, int to, int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 256) {
            progress = 256;
        }
        // E.g. lerpAlpha(0, 100, 128) is 50.
        return from + (to - from) * progress / 256;
    }

    /** a..b at t 0..128. */
    public static int lerp(int a, int b, int t) {
        // t is not clamped; outside 0..128 this goes past a or b.
        return a + (b - a) * t / 128;
    }
}
