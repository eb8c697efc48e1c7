/*
 * Tests the fight level, Stage, through TestDevice. enter loads a chapter and keeps its GameState
 * and the Stage in fields, find picks a live effect by kind, and tap presses a key for one frame.
 * The tests check walking to the end, shots and blocks, grenades, crates, the bombs of chapter 6,
 * and the checkpoint restart. Key -1 moves the player to row 1 and key -2 to row 0, as the bomb
 * test relies on, and positions use 8 fraction bits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;

/** The fight level of chapters 1, 3 and 6. */
public class StageTest {
    private GameCanvas canvas;
    private Graphics g;
    /**
     * Set by enter and used by the helpers and the tests that follow.
     */
    private GameState game;
    private Stage level;

    @Before
    public void setUp() throws Exception {
        TestDevice.init();
        this.canvas = new GameCanvas();
        this.g = TestDevice.screen();
    }

    /**
     * Also zeroes stageTimer and clears invulnerable, so damage counts from the first frame. The
     * level comes from Stage.current, which the first test checks is GameState.screen.
     */
    private void enter(int chapter) {
        this.game = TestDevice.enter(this.canvas, this.g, chapter);
        this.level = Stage.current;
        GameState.stageTimer = 0;
        this.level.invulnerable = false;
    }

    /**
     * Returns the live effect of that kind with the lowest slot index among the 60, or null if
     * there is none.
     */
    private Effect find(int kind) {
        for (int i = 0; i < 60; ++i) {
            if (this.level.effects[i].alive && this.level.effects[i].kind == kind) {
                return this.level.effects[i];
            }
        }
        return null;
    }

    private void tap(int keyCode) {
        TestDevice.tap(this.canvas, this.game, this.g, keyCode);
    }

    /**
     * Key -4 is held for up to 2000 frames. The walk must end the level with the third checkpoint
     * passed, and a new GameState moves on to chapter 2.
     */
    @Test
    public void chapterOneWalksToTheEndAndHandsOnToChapterTwo() {
        GameState.bonusUnlocked = true;
        this.enter(1);
        assertSame(this.level, GameState.screen);
        this.canvas.keyPressed(-4);
        int result = TestDevice.play(this.game, this.g, 1024, 2000);
        this.canvas.keyReleased(-4);
        assertEquals(GameState.LEVEL_DONE, result);
        assertEquals(3, this.level.pastCheckpoint);
        new GameState();
        assertEquals(2, GameState.chapter);
    }

    @Test
    public void shotsStopOnCratesBlocksAndTheCompanion() {
        this.enter(1);
        // a shot to the right stops on the crate at 120 px
        this.tap(-5);
        // Key -5 fires; the live kind-1 effect is the shot. It must be gone within 20 frames, with
        // a kind-7 effect present.
        Effect shot = this.find(1);
        TestDevice.play(this.game, this.g, 1024, 20);
        assertFalse(shot.alive);
        assertNotNull(this.find(7));
        // the block of lane 0 at 256 px stops a shot past the crate
        this.level.playerX = 200 << 8;
        // Frees slot 0 before the frame at 200 px.
        this.level.effects[0].alive = false;
        TestDevice.frame(this.game, this.g, 256);
        // At 260 px lane 0 is blocked but lane 1 is not, so blocks apply per lane.
        assertTrue(this.level.hitsBlock(260 << 8, 0, false, 1));
        assertFalse(this.level.hitsBlock(260 << 8, 1, false, 1));
        // an aimed shot meets the companion, who is hurt; a plain one makes them step aside
        Companion companion = this.level.companions[0];
        // The same shot at the companion's x hits with a third argument of 0 and misses with 1.
        assertTrue(companion.checkShotHit(companion.x, (96 - 10) << 8, 0, false, true));
        assertFalse(companion.checkShotHit(companion.x, (96 - 10) << 8, 1, false, true));
        Effect near = this.level.allocEffect();
        // A plain projectile 40 pixels left of the companion in its row makes it step to row 1 on
        // its next update.
        near.initProjectile(companion.x - (40 << 8), companion.row, false, 1);
        companion.update(this.level.effects);
        assertEquals(1, companion.row);
        // losing them costs a life
        companion.onBlast(companion.x, companion.row);
        assertFalse(companion.alive);
        assertEquals(0, this.level.health);
    }

    @Test
    public void aGrenadesBlastKnocksDownPuffsHurtsAndLeavesASpark() {
        this.enter(1);
        // The player stands 30 pixels left of the puff. After key -1, key code 48 (the MIDP 0 key)
        // throws a grenade whose params[1] is 1.
        int puffX = this.find(10).x;
        this.level.playerX = puffX - (30 << 8);
        this.tap(-1);
        this.tap(48);
        Effect grenade = this.find(3);
        assertEquals(1, grenade.params[1]);
        // Steps up to 200 quarter frames until the grenade is gone. By then the puff must be gone
        // too, with a kind-14 spark within 4096 (16 pixels) of it.
        for (int i = 0; i < 200 && this.find(3) != null; ++i) {
            TestDevice.frame(this.game, this.g, 256);
        }
        assertNull(this.find(10));
        boolean spark = false;
        for (int i = 0; i < 60; ++i) {
            Effect e = this.level.effects[i];
            spark |= e.alive && e.kind == 14 && Math.abs(e.x - puffX) < 4096;
        }
        assertTrue(spark);
        // a blast at the player's feet hurts
        int health = this.level.health;
        // The earlier tap of -1 left the player in row 1, so dust in row 1 costs two health and
        // dust in row 0 costs none.
        this.level.addDust(this.level.playerX, 1);
        assertEquals(health - 2, this.level.health);
        this.level.addDust(this.level.playerX, 0);
        assertEquals(health - 2, this.level.health);
    }

    @Test
    public void cratesDropTheirItemsOnceAndLivesAreNotGivenTwice() {
        this.enter(1);
        Effect crate = this.find(8);
        int lives = this.level.lives;
        // After key -1 next to the crate, one frame drops a life pickup in row 1 with params[0] ==
        // 2. The crate itself is gone within 10 quarter frames.
        this.level.playerX = crate.x - (10 << 8);
        this.tap(-1);
        TestDevice.frame(this.game, this.g, 256);
        Effect life = this.find(6);
        assertEquals(2, life.params[0]);
        assertEquals(1, life.row);
        TestDevice.play(this.game, this.g, 256, 10);
        assertFalse(crate.alive);
        this.level.playerX = life.x;
        TestDevice.frame(this.game, this.g, 256);
        assertFalse(life.alive);
        assertEquals(lives + 1, this.level.lives);

        // after a restart the crate is there again but keeps the life
        this.level.resetLevel();
        crate = this.find(8);
        this.level.playerX = crate.x - (10 << 8);
        this.tap(-1);
        TestDevice.play(this.game, this.g, 256, 10);
        assertNull(this.find(6));
    }

    /**
     * Near the right end with bombs still armed, 60 frames do not end the level. Each bomb is then
     * reached in its row, and key code 53 (the MIDP 5 key) sets its params[0] to 1, after which
     * the level must end.
     */
    @Test
    public void chapterSixEndsOnlyOnceEveryBombIsDisarmed() {
        GameState.bonusUnlocked = true;
        this.enter(6);
        this.level.playerX = this.level.worldWidth - (8 << 8);
        assertEquals(0, TestDevice.play(this.game, this.g, 1024, 60));
        for (int i = 0; i < 60; ++i) {
            Effect bomb = this.level.effects[i];
            if (bomb.alive && bomb.kind == 13) {
                this.level.playerX = bomb.x + (5 << 8);
                this.tap(bomb.row == 1 ? -1 : -2);
                this.tap(53);
                assertEquals(1, bomb.params[0]);
            }
        }
        this.level.playerX = this.level.worldWidth - (8 << 8);
        assertEquals(GameState.LEVEL_DONE, TestDevice.play(this.game, this.g, 1024, 100));
    }

    /**
     * At 320 px one frame passes the third checkpoint. At 260 px, 100 quarter frames must cost
     * some health. Death with one life restarts at 300 px, and the next death with no lives leads
     * to TITLE.
     */
    @Test
    public void sparksHurtAndDeathRestartsAtTheCheckpoint() {
        this.enter(1);
        this.level.playerX = 320 << 8;
        TestDevice.frame(this.game, this.g, 256);
        assertEquals(3, this.level.pastCheckpoint);
        this.level.playerX = 260 << 8;
        int health = this.level.health;
        TestDevice.play(this.game, this.g, 256, 100);
        assertTrue(this.level.health < health);
        this.level.health = 0;
        this.level.lives = 1;
        TestDevice.play(this.game, this.g, 1024, 60);
        assertEquals(0, this.level.lives);
        assertEquals(300 << 8, this.level.playerX);
        this.level.health = 0;
        assertEquals(GameState.TITLE, TestDevice.play(this.game, this.g, 1024, 200));
    }
}
