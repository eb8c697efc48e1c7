/**
 * The rows of a level, made fresh for every start because the levels mark rows in them. The
 * chases give y in map units, twice the world's pixels.
 */
public final class LevelData {
    /** The checkpoint row and whether it was reached. */
    public int[] bounds = {0, 0};
    /** Pickups: kind (0 health, 2 life), x, y. */
    public int[][] spawns = new int[0][];
    /**
     * These counts are set from the array lengths after the switch, so a case only needs to fill
     * the arrays.
     */
    public int spawnCount;
    /**
     * Enemy spawns. Boat chase: type, x, y, 1 to come from below the screen, fired. Helicopter
     * chase: kind, x, y, direction, speed, pattern, interval, spawned.
     */
    public int[][] events = new int[0][];
    public int eventCount;
    /** Boat chase: kind, x, y, 1 on the right, started. Fight: see Stage. */
    public int[][] objects = new int[0][];
    public int objectCount;
    /** Bands of y where the first chaser keeps coming back. */
    public int[][] scrollTriggers = new int[0][];
    public int triggerCount;

    public LevelData(int levelId) {
        // Ids 1, 3 and 6 are fights, 2 and 4 boat chases, 5 the helicopter chase. Any other id
        // leaves every array empty and every count 0.
        switch (levelId) {
            case 1:
                this.objects = new int[][]{
                    {1, 560, 0, 0, 0, 0, 0}, {2, 300, 0, 3, 0, 0, 0},
                    {7, 120, 0, 0, -1, -1, 0}, {8, 380, 1, 2, -1, -1, 0}, {9, 460, 0, 2, 0, -1, 0},
                    {10, 200, 1, 0, 0, 0, 0}, {12, 60, 0, 200, 40, 0, 0}, {12, 420, 0, 10, 0, 1, 0}, {14, 260, 0, 0, 0, 0, 0}};
                break;
            case 3:
                this.objects = new int[][]{
                    {2, 320, 0, 2, 0, 0, 0}, {7, 150, 1, 0, -1, -1, 0}, {9, 420, 0, 2, -1, -1, 0},
                    {10, 240, 1, 0, 0, 0, 0}, {14, 360, 0, 0, 0, 0, 0}};
                break;
            case 6:
                this.objects = new int[][]{
                    {2, 320, 0, 2, 0, 0, 0}, {13, 180, 0, 1, 0, 0, 0}, {13, 420, 1, 1, 0, 0, 0},
                    {7, 260, 0, 0, -1, -1, 0}, {14, 520, 0, 0, 0, 0, 0}};
                break;
            case 2:
                // Checkpoint at row 1000, not yet reached.
                this.bounds = new int[]{1000, 0};
                this.spawns = new int[][]{{0, 110, 1800}, {2, 150, 1300}};
                // E.g. {1, 150, 1500, 1, 0}: type 1 at x 150, y 1500, coming from below the
                // screen, not yet fired.
                this.events = new int[][]{{1, 120, 1900, 0, 0}, {1, 150, 1500, 1, 0}, {9, 100, 1350, 0, 0}, {10, 160, 1100, 0, 0}, {1, 130, 800, 0, 0}};
                this.objects = new int[][]{{3, 0, 1700, 0, 0}, {3, 0, 1200, 1, 0}, {16, 128, 1600, 0, 0},
                    {17, 0, 1750, 0, 0}, {18, 0, 1450, 1, 0}, {19, 0, 1000, 0, 0}, {20, 0, 800, 1, 0}};
                // The band runs from y 1000 to 1400 map units, which is 500 to 700 px of the
                // world.
                this.scrollTriggers = new int[][]{{1000, 1400}};
                break;
            case 4:
                this.bounds = new int[]{1000, 0};
                this.spawns = new int[][]{{2, 110, 1750}, {0, 150, 1200}};
                this.events = new int[][]{{2, 130, 1900, 1, 0}, {1, 100, 1600, 0, 0}, {9, 100, 1300, 0, 0}, {10, 160, 900, 0, 0}};
                this.objects = new int[][]{{3, 0, 1650, 1, 0}, {16, 128, 1400, 0, 0}, {17, 0, 1800, 1, 0},
                    {18, 0, 1500, 0, 0}, {19, 0, 1100, 1, 0}, {20, 0, 700, 0, 0}};
                this.scrollTriggers = new int[][]{{1100, 1500}};
                break;
            case 5:
                this.spawns = new int[][]{{0, 220, 4400}, {2, 180, 2400}};
                // E.g. {1, 140, 6000, 90, 4, 1, 150, 0}: kind 1 at x 140, y 6000, direction 90,
                // speed 4, pattern 1, interval 150, not yet spawned.
                this.events = new int[][]{{1, 200, 6600, 0, 20, 0, 200, 0}, {1, 140, 6000, 90, 4, 1, 150, 0},
                    {1, 300, 6000, 270, 4, 1, 150, 0}, {1, 200, 4960, 0, 20, 0, 200, 0},
                    {13, 200, 3000, 0, 0, 0, 0, 0}, {14, 190, 1400, 0, 0, 0, 0, 0}};
                break;
        }
        this.spawnCount = this.spawns.length;
        this.eventCount = this.events.length;
        this.objectCount = this.objects.length;
        this.triggerCount = this.scrollTriggers.length;
    }
}
