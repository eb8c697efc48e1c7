import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * What the three levels share: the level clock, camera, pools of enemies and effects, the
 * sprite loading, the overlays and the way a level ends. Positions are 8.8 fixed point; times
 * are in 1/256 s.
 */
public abstract class GameBase {
    public static GameBase game;
    public static Random random = new Random();
    /** The ground line of the fight level, 128 px in 8.8. */
    public static int groundLevel = 128 << 8;
    /** Sine of 256 steps per turn, scaled by 256. */
    private static final int[] SINE = new int[256];
    /** Level sprites by index; null slots are not used by any level. Index 9 is the font. */
    private static final String[] SPRITE_NAMES = new String[101];
    /**
     * Slot 9 is "/h_f", the same name GameState loads for the title. Sprite.create caches by name,
     * so both get one Sprite.
     */
    private static final int FONT = 9;

    public int time;
    public int lastEventTime;
    public int cameraX;
    public int cameraY;
    public int worldWidth;
    public int worldHeight;
    public int levelId;
    public int lives;
    public int mode;
    public boolean paused;
    public boolean finished;
    public boolean finishing;
    public int finishStage;
    public int transitionTimer;
    public boolean showLifeLost;
    public boolean showGameOver;
    public boolean showIntro;
    public boolean dialogOpen;
    public boolean invulnerable;
    public boolean finishLatched;
    public int finishTime;
    public int playerX;
    public int playerY;
    public int health;
    public int maxHealth;
    public Sprite[] sprites;
    public LevelMap map;
    public GameState gameState;
    public Companion[] companions;
    public Enemy[] enemies = new Enemy[8];
    public Enemy2[] enemies2 = new Enemy2[8];
    public Effect[] effects = new Effect[60];
    private int loadIndex;
    private int lastEffect;
    private int endTime;
    private String message;

    protected GameBase() {
        // The level built last is the one everything reaches through GameBase.game, Companion.hurt
        // included.
        game = this;
        this.lives = 2;
        this.sprites = new Sprite[SPRITE_NAMES.length];
        // Until startLoading resets this, loadNextSprite reports done at once, so play starts with
        // no sprites loaded.
        this.loadIndex = SPRITE_NAMES.length;
        this.clearEnemies();
        this.clearEnemies2();
        this.clearEffects();
    }

    public abstract void loadLevel(int level);

    /**
     * Restores what the three levels share at a start or restart; the levels call it first.
     */
    public void resetLevel() {
        // Event timing restarts from the current level clock, which itself is not reset.
        this.lastEventTime = this.time;
        this.invulnerable = true;
        this.showLifeLost = false;
        this.showGameOver = false;
        this.showIntro = true;
        this.dialogOpen = false;
        this.finishing = false;
        this.finished = false;
        this.finishLatched = false;
        this.transitionTimer = 0;
        this.endTime = 0;
        // The intro banner times its 2 s from this wall clock moment.
        GameState.stageTimer = System.currentTimeMillis();
    }

    /** Starts loading the level's sprites; play begins once they are all in. */
    public final void startLoading() {
        this.mode = 0;
        this.loadIndex = 0;
    }

    /**
     * Loads the next sprite and draws the loading progress. True while more remain.
     */
    public final boolean loadNextSprite(Graphics g) {
        // Null slots are skipped here so that each call loads at most one sprite and a frame stays
        // short.
        while (this.loadIndex < SPRITE_NAMES.length && SPRITE_NAMES[this.loadIndex] == null) {
            ++this.loadIndex;
        }
        if (this.loadIndex < SPRITE_NAMES.length) {
            String name = SPRITE_NAMES[this.loadIndex];
            if (this.loadIndex == FONT) {
                // The palette read is optional. When /pal_font4.pal is absent it is null and
                // Sprite.create keeps the image's own palette.
                this.sprites[FONT] = Sprite.create(name, 0, null, Sprite.readBytes("/pal_font4.pal", true), true);
            } else {
                this.sprites[this.loadIndex] = Sprite.create(name, 0, null, null, false);
            }
            ++this.loadIndex;
        }
        g.setColor(0xffffff);
        // The bar grows with the slot index. On a 176 px screen, slot 50 of 101 gives 160 * 50 /
        // 101 = 79 px.
        g.fillRect(8, GameCanvas.screenHeight - 4, (GameCanvas.screenWidth - 16) * this.loadIndex / SPRITE_NAMES.length, 2);
        return this.loadIndex < SPRITE_NAMES.length;
    }

    /**
     * One frame of what all levels share. Returns GameState.LEVEL_DONE once the level is left,
     * GameState.TITLE after its game over, 0 otherwise; a level draws its own play after it.
     */
    public int updateAndRender(Graphics g, int dt) {
        // Mode 2 is play. The first frame after loading runs resetLevel once and starts the level
        // tune looping (-1).
        if (this.mode != 2) {
            if (this.loadNextSprite(g)) {
                return 0;
            }
            this.resetLevel();
            this.mode = 2;
            SoundManager.getInstance().stop();
            SoundManager.getInstance().play(SoundManager.getInstance().getSound(GameState.stateId == GameState.FIGHT ? "/FightingTuneSP" : "/ChaseTuneSP"), -1);
        }

        if (this.paused || this.dialogOpen) {
            // a key closes the pause or the message
            if (GameCanvas.keysPressed != 0) {
                this.paused = false;
                this.dialogOpen = false;
            }
        } else {
            // The level clock stops while paused or a message is open.
            this.time += dt;
        }

        // Wall clock time, so the intro banner still goes after 2 s while paused.
        if (this.showIntro && System.currentTimeMillis() - GameState.stageTimer > 2000L) {
            this.showIntro = false;
        }

        if (this.showGameOver) {
            // An endTime of 0 stands for "not yet set". It is shared with the finish below.
            if (this.endTime == 0) {
                this.endTime = this.time;
                SoundManager.getInstance().stop();
                SoundManager.getInstance().play(SoundManager.getInstance().getSound("/FinishBadSP"), 1);
            }
            // 768 ticks of 1/256 s is 3 s of level time after the game over.
            if (this.time - this.endTime > 768) {
                SoundManager.getInstance().stop();
                return GameState.TITLE;
            }
        }

        if (this.finished) {
            if (this.endTime == 0) {
                this.endTime = this.time;
            }
            // the closing runs in steps of 16 ticks; from step 19 the world is no longer drawn
            this.transitionTimer = (this.time - this.endTime >> 4) + 1;
            if (this.transitionTimer >= 19) {
                g.setColor(0);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            if (this.transitionTimer > 24) {
                SoundManager.getInstance().stop();
                return GameState.LEVEL_DONE;
            }
        }
        return 0;
    }

    public final void finishLevel(int stage) {
        this.finishing = true;
        this.finishStage = stage;
    }

    /** Freezes the level until a key is pressed. */
    public final void pause() {
        this.paused = true;
        this.showMessage(0);
    }

    public final void showMessage(int id) {
        // Only id 15 has its own text; every other id shows the pause text.
        this.message = id == 15 ? "He is getting away. Stop him!" : "Paused. Press a key.";
        this.dialogOpen = true;
    }

    public final boolean hasCompanion() {
        // Levels without a companion leave companions null.
        return this.companions != null && this.companions[0] != null && this.companions[0].alive;
    }

    /** Starts n hit sparks at a point given in pixels. */
    public final void spawnSpark(int x, int y, int n) {
        for (int i = 0; i < n; ++i) {
            Effect effect = this.allocEffect();
            if (effect != null) {
                // Converts pixels to 8.8.
                effect.initHit(x << 8, y << 8);
            }
        }
    }

    // ---- pools ----------------------------------------------------------

    public final void clearEnemies() {
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = new Enemy();
        }
    }

    public final void clearEnemies2() {
        for (int i = 0; i < this.enemies2.length; ++i) {
            this.enemies2[i] = new Enemy2();
        }
    }

    public final void clearEffects() {
        for (int i = 0; i < this.effects.length; ++i) {
            this.effects[i] = new Effect();
        }
    }

    /**
     * Takes the next free slot after the last one taken, so that an effect started while the
     * effects are drawn is mostly drawn later in the same pass, on its first frame.
     */
    public final Effect allocEffect() {
        // Starts one past lastEffect and checks lastEffect itself last. Gives null when all 60 are
        // alive, and callers then drop the effect.
        for (int i = 1; i <= this.effects.length; ++i) {
            Effect effect = this.effects[(this.lastEffect + i) % this.effects.length];
            if (!effect.alive) {
                this.lastEffect = (this.lastEffect + i) % this.effects.length;
                return effect;
            }
        }
        return null;
    }

    public final Enemy allocEnemy() {
        // First free slot from the start; null when all 8 are in use.
        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].alive) {
                return this.enemies[i];
            }
        }
        return null;
    }

    public final Enemy2 allocEnemy2() {
        for (int i = 0; i < this.enemies2.length; ++i) {
            if (!this.enemies2[i].active) {
                return this.enemies2[i];
            }
        }
        return null;
    }

    /** The first live enemy other than skip whose 13 x 28 box meets the given screen box. */
    public final Enemy findEnemy(int x, int y, int w, int h, Enemy skip) {
        for (int i = 0; i < this.enemies.length; ++i) {
            Enemy e = this.enemies[i];
            // The box sits 19 px left of and 14 px above the enemy's point, turned from 8.8 world
            // into screen pixels.
            if (e.alive && e != skip && overlaps(x, y, w, h, (e.x - this.cameraX >> 8) - 19, (e.y - this.cameraY >> 8) - 14, 13, 28)) {
                return e;
            }
        }
        return null;
    }

    /** The first active unit other than skip whose 11 x 22 box meets the given screen box. */
    public final Enemy2 findEnemy(int x, int y, int w, int h, Enemy2 skip) {
        for (int i = 0; i < this.enemies2.length; ++i) {
            Enemy2 e = this.enemies2[i];
            // The box stands on the unit's point: 5 px to its left and 22 px above it.
            if (e.active && e != skip && overlaps(x, y, w, h, (e.x - this.cameraX >> 8) - 5, (e.y - this.cameraY >> 8) - 22, 11, 22)) {
                return e;
            }
        }
        return null;
    }

    public final void drawEnemies(Graphics g, int dt) {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].alive) {
                this.enemies[i].updateAndRender(g, dt);
            }
        }
    }

    public final void drawEnemies2(Graphics g, int dt) {
        for (int i = 0; i < this.enemies2.length; ++i) {
            if (this.enemies2[i].active) {
                this.enemies2[i].updateAndRender(g, dt);
            }
        }
    }

    /** Trails stand still while up, down or fire is held. */
    public final void drawEffects(Graphics g, int dt) {
        for (int i = 0; i < this.effects.length; ++i) {
            if (this.effects[i].alive) {
                this.effects[i].render(g, dt, GameCanvas.wasKeyDown(8), GameCanvas.wasKeyDown(16), GameCanvas.wasKeyDown(1));
            }
        }
    }

    // ---- overlays -------------------------------------------------------

    /** Health as a bar of pips and the spare lives as a number. */
    public final void drawHud(Graphics g, int x, int y) {
        // One 4 px pip per point of maxHealth, 5 px apart. Lost points stay drawn in dark red.
        for (int i = 0; i < this.maxHealth; ++i) {
            g.setColor(i < this.health ? 0xff0000 : 0x400000);
            g.fillRect(x + i * 5, y, 4, 4);
        }
        new TextRenderer().drawText(g, this.sprites[FONT], "x" + this.lives, GameCanvas.screenWidth - 20, y);
    }

    public final void drawIntro(Graphics g) {
        this.drawBanner(g, "Chapter " + this.levelId);
    }

    public final void drawDialog(Graphics g) {
        this.drawBanner(g, this.message);
    }

    public final void drawPaused(Graphics g) {
        this.drawBanner(g, "Paused");
    }

    public final void drawGameOver(Graphics g) {
        this.drawBanner(g, "Game over");
    }

    public final void drawLifeLost(Graphics g) {
        this.drawBanner(g, "Life lost");
    }

    private void drawBanner(Graphics g, String text) {
        Sprite font = this.sprites[FONT];
        g.setColor(0);
        // A 24 px black strip across the middle of the screen.
        g.fillRect(0, GameCanvas.screenHeight / 2 - 12, GameCanvas.screenWidth, 24);
        new TextRenderer().drawText(g, font, text, text.length(), 0, 2, 4, GameCanvas.screenWidth - 4, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 9, 3, 1);
    }

    // ---- maths ----------------------------------------------------------

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict < means boxes that only touch at an edge do not meet, and a box of zero width or
        // height never meets anything.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** a in 256ths of a turn, any int; the result is scaled by 256. */
    public static int sin(int a) {
        // & 255 wraps any angle, negatives too: sin(-64) is SINE[192], -256.
        return SINE[a & 255];
    }

    public static int cos(int a) {
        // A quarter turn ahead of sine. a + 64 & 255 parses as (a + 64) & 255.
        return SINE[a + 64 & 255];
    }

    /** Integer square root. */
    public static int distance(int n) {
        // Floor square root by bit pairs, starting at 1 << 30 to cover every positive int:
        // distance(10) is 3. A negative n gives 0.
        int root = 0;
        for (int bit = 1 << 30; bit != 0; bit >>>= 2) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    static {
        for (int i = 0; i < 256; ++i) {
            // Rounded to nearest, so SINE[64] is exactly 256 and SINE[0] is 0.
            SINE[i] = (int) Math.floor(Math.sin(i * Math.PI / 128.0) * 256.0 + 0.5);
        }
        String[] named = {
            "0/p_heli", "1/p_heliL", "2/p_heliR", "3/e_heli", "4/o_shot", "5/p_boat", "6/e_boat", "7/o_wallL", "8/o_wallR",
            "9/h_f", "10/p_largo", "11/o_bullet", "12/o_grenade", "13/o_blast", "14/p_comp",
            "28/b_top", "29/e_shadow", "30/p_mark", "49/o_hit", "50/o_item", "53/o_crate", "55/o_puff", "63/o_trail",
            "64/o_bomb", "70/o_spark", "75/o_post", "76/o_rail", "77/e_police", "78/o_wake", "79/o_arrow", "87/o_halt",
            "89/o_railEnd", "91/e_boss", "93/p_boatHit", "94/e_boatHit", "97/o_haltBoat", "98/p_heliHit", "99/p_heliHitL", "100/p_heliHitR"
        };
        for (int i = 0; i < named.length; ++i) {
            int cut = named[i].indexOf('/');
            // The slot comes from the number before '/'. The name keeps the '/', so it is a
            // resource path such as "/p_heli".
            SPRITE_NAMES[Integer.parseInt(named[i].substring(0, cut))] = named[i].substring(cut);
        }
        // the four side faces of a block, each in four layers
        for (int j = 0; j < 16; ++j) {
            // Slots 31 to 46 get "/b_side0" to "/b_side3", each name four times. The cache in
            // Sprite.create makes the four slots of a name share one Sprite.
            SPRITE_NAMES[31 + j] = "/b_side" + j / 4;
        }
    }
}
