/**
 * The helicopter's path: points in map units, passed at an even pace from the first to the last.
 */
public final class TrackPath {
    /** From the bottom of the level 5 map to its top, x and y by turns. */
    public static final int[] DEFAULT_TRACK = {192, 6900, 256, 5200, 128, 3400, 256, 1800, 192, 120};
    private int[] points;

    public final void load(int[] track) {
        this.points = track;
    }

    /** The point at pos, 0 (the start) to 1048575 (just before the end). */
    public final int[] pointAt(int pos) {
        // The segment lands in the bits above 20 and the fraction below. With 5 points, pos 524288
        // gives segment 2 at part 0, which is (128, 3400).
        int segments = this.points.length / 2 - 1;
        int along = pos * segments;
        int i = along >> 20;
        int part = along & 1048575;
        // The arithmetic is done in long, so a difference times a part near 2^20 cannot overflow
        // int.
        int x = this.points[i * 2] + (int) ((long) (this.points[i * 2 + 2] - this.points[i * 2]) * part >> 20);
        int y = this.points[i * 2 + 1] + (int) ((long) (this.points[i * 2 + 3] - this.points[i * 2 + 1]) * part >> 20);
        return new int[]{x, y};
    }
}
