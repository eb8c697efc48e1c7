import javax.microedition.lcdui.Graphics;

/**
 * The state the game is in: the title menu, a chapter's cutscene or a chapter's level. A new
 * GameState is built for every state; the statics carry what goes on across them.
 */
public final class GameState {
    /**
     * Each id is one bit, 1 << 24 to 1 << 29. All are positive, so none can be taken for 0 (go on)
     * or -1 (quit).
     */
    public static final int TITLE = 16777216;
    public static final int FIGHT = 33554432;
    public static final int BOAT_CHASE = 67108864;
    public static final int HELICOPTER_CHASE = 134217728;
    public static final int LEVEL_DONE = 268435456;
    public static final int CUTSCENE = 536870912;
    /** The cutscene of each chapter, and of the ending after chapter 6. */
    private static final int[] CHAPTER_SCENES = {0, 6, 2, 7, 8, 4, 5};

    public static int stateId = 0;
    /** The chapter in progress, 1 to 6; 7 is the ending. */
    public static int chapter = 1;
    /** The level of the chapter in progress. */
    public static GameBase screen;
    public static boolean transitioning;
    public static boolean timersRunning;
    public static long sceneTimer;
    public static long levelTimer;
    public static long stageTimer;
    public static boolean playTitleMusic;
    public static boolean bonusUnlocked;
    public int progress;
    private Cutscene cutscene;
    private Sprite font;
    private int menuIndex;
    /** What dt >> 6 left over, carried to the next frame so that short frames still add up. */
    private int dtRest;

    public GameState() {
        transitioning = false;
        timersRunning = false;
        sceneTimer = System.currentTimeMillis();
        // stateId is 0 only before the first state is built.
        if (stateId == 0) {
            stateId = TITLE;
        }
        // A finished level moves the game to the next chapter's cutscene.
        if (stateId == LEVEL_DONE) {
            ++chapter;
            stateId = CUTSCENE;
        }

        if (stateId == TITLE) {
            playTitleMusic = true;
            screen = null;
            this.font = Sprite.create("/h_f", 0, null, Sprite.readBytes("/pal_font4.pal", true), true);
        } else if (stateId == CUTSCENE) {
            playTitleMusic = true;
            // For chapter 7 no level is built. The last chapter's screen is kept and handed this
            // state.
            if (chapter <= 6) {
                switch (chapter) {
                    case 2:
                    case 4:
                        screen = new LevelScene(chapter);
                        break;
                    case 5:
                        screen = new RaceScreen(chapter);
                        break;
                    default:
                        screen = new Stage(chapter);
                }
                screen.loadLevel(chapter);
            }
            screen.gameState = this;
            this.cutscene = new Cutscene();
            this.cutscene.initStage(CHAPTER_SCENES[chapter - 1]);
        } else {
            // A level state plays on the screen built for the chapter's cutscene just before it.
            playTitleMusic = false;
            timersRunning = true;
            levelTimer = sceneTimer;
            screen.gameState = this;
        }
    }

    /**
     * dt is in 1/16384 s. Returns 0 to go on, the next state's id to be rebuilt in it, or -1 to
     * quit.
     */
    public int render(Graphics g, int dt) {
        int next;
        // dt >> 6 turns 1/16384 s into 1/256 s. With dt 100 this frame gets 1 tick and 36 is
        // carried over.
        dt += this.dtRest;
        this.dtRest = dt & 63;
        if (stateId == TITLE) {
            next = this.renderTitle(g);
        } else if (stateId == CUTSCENE) {
            next = this.cutscene.updateScene(g, dt >> 6);
        } else {
            next = screen.updateAndRender(g, dt >> 6);
        }
        // Only a positive id changes the state. -1 is passed back untouched so that the caller can
        // quit.
        if (next > 0) {
            transitioning = true;
            stateId = next;
        }
        return next;
    }

    private int renderTitle(Graphics g) {
        if (!SoundManager.getInstance().playing) {
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/TitleThemeSP"), -1);
        }
        if (GameCanvas.isKeyDown(8)) {
            // Adding 2 mod 3 steps up one with wrap-around and keeps the index from going
            // negative.
            this.menuIndex = (this.menuIndex + 2) % 3;
        }
        if (GameCanvas.isKeyDown(16)) {
            this.menuIndex = (this.menuIndex + 1) % 3;
        }
        if (GameCanvas.isKeyDown(1)) {
            switch (this.menuIndex) {
                case 0:
                    // Start always begins again from chapter 1.
                    chapter = 1;
                    return CUTSCENE;
                case 1:
                    SoundManager.setEnabled(!SoundManager.isEnabled());
                    SoundManager.getInstance().stop();
                    break;
                default:
                    SoundManager.getInstance().stop();
                    return -1;
            }
        }

        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        String[] items = {"Start", SoundManager.isEnabled() ? "Music on" : "Music off", "Exit"};
        TextRenderer text = new TextRenderer();
        for (int i = 0; i < items.length; ++i) {
            int y = 40 + i * 20;
            if (i == this.menuIndex) {
                g.setColor(0x404080);
                g.fillRect(20, y - 3, GameCanvas.screenWidth - 40, this.font.height + 6);
            }
            text.drawText(g, this.font, items[i], items[i].length(), 0, 1, 0, GameCanvas.screenWidth, GameCanvas.screenWidth / 2, y, 3, 1);
        }
        return 0;
    }
}
