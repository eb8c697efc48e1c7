/*
 * Tests the helicopter level, RaceScreen, through TestDevice, mostly with frames of dt 1638. It
 * covers the flight along the track to the goal, the restart from the checkpoint, the damage
 * cooldowns of blocks and enemies, and how shots are fired and dropped. The level's cameraY falls
 * from the bottom of the track to 0 at the top. blockXs and blockYs hold screen pixels relative to
 * the camera, and positions use 8 fraction bits, so (n << 8) is n pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;

/** The helicopter chase of chapter 5. */
public class RaceScreenTest {
    private GameCanvas canvas;
    private Graphics g;

    /**
     * Resets the emulator statics and sound before each test and makes a fresh canvas and screen.
     */
    @Before
    public void setUp() throws Exception {
        TestDevice.init();
        this.canvas = new GameCanvas();
        this.g = TestDevice.screen();
    }

    /**
     * After 60 frames the helicopter and the camera have moved up and the first event row's entry
     * 7 reads 1. The level then ends with the camera at 0, and a new GameState moves on to chapter
     * 6.
     */
    @Test
    public void chapterFiveFliesTheTrackToTheGoalAndHandsOnToChapterSix() {
        GameState.bonusUnlocked = true;
        GameState game = TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        assertEquals(GameState.HELICOPTER_CHASE, GameState.stateId);
        int startY = level.playerY;
        int cameraY = level.cameraY;
        TestDevice.play(game, this.g, 1638, 60);
        assertTrue(level.playerY < startY);
        assertTrue(level.cameraY < cameraY);
        assertEquals(1, level.levelData.events[0][7]);
        assertEquals(GameState.LEVEL_DONE, TestDevice.play(game, this.g, 1638, 3000));
        assertEquals(0, level.cameraY);
        assertTrue(level.finished);
        new GameState();
        assertEquals(6, GameState.chapter);
    }

    /**
     * After 600 frames past the checkpoint and a death with the last life, the camera must sit on
     * the checkpoint's point of the default track.
     */
    @Test
    public void aRestartAfterTheCheckpointBeginsThere() {
        GameState game = TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        // Puts the camera back at the start of the track, so bottom records the starting height.
        level.resetLevel();
        int bottom = level.cameraY;
        // the checkpoint is passed at 11500 units of track time
        GameState.bonusUnlocked = true;
        // At the 25 track units per frame that the goal test assumes, 600 frames reach 15000, past
        // 11500.
        TestDevice.play(game, this.g, 1638, 600);
        GameState.bonusUnlocked = false;
        level.lives = 1;
        level.health = 0;
        // Steps until the last life is spent, up to 100 frames, and then one more frame so that
        // the restart takes effect.
        for (int i = 0; i < 100 && level.lives > 0; ++i) {
            TestDevice.frame(game, this.g, 1638);
        }
        TestDevice.frame(game, this.g, 1638);
        assertEquals(0, level.lives);
        // Maps 11500 of 28000 track units onto the path parameter range of 1048576: 11500 *
        // 1048576 / 28000 = 430665.
        long pos = 11500 * 1048576L / 28000;
        TrackPath track = new TrackPath();
        track.load(TrackPath.DEFAULT_TRACK);
        assertTrue(level.cameraY < bottom);
        // The point's Y in pixels, shifted to 8 fraction bits and scaled by 128/256. The check
        // adds 64 pixels, half the 128-pixel screen, to cameraY and allows an error below 2048,
        // which is 8 pixels.
        int expected = (track.pointAt((int) pos)[1] << 8) * 128 >> 8;
        assertTrue(Math.abs(level.cameraY + (64 << 8) - expected) < 2048);
    }

    @Test
    public void blocksAndEnemiesHurtOnlyAfterTheirCooldowns() {
        GameState game = TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        TestDevice.play(game, this.g, 1638, 40);
        level.invulnerable = false;
        level.clearEnemies();
        // a block under the helicopter: one hit, then none for 30 units
        int block = -1;
        // Flies on for up to 2000 quarter frames until a block other than block 0 lies between 10
        // and 90 pixels on both screen axes. If several qualify, the last index wins.
        for (int i = 0; i < 2000 && block < 0; ++i) {
            TestDevice.frame(game, this.g, 256);
            for (int b = 1; b < level.map.pointCount; ++b) {
                if (level.blockXs[b] > 10 && level.blockXs[b] < 90 && level.blockYs[b] > 10 && level.blockYs[b] < 90) {
                    block = b;
                }
            }
        }
        level.invulnerable = false;
        // Puts the helicopter 16 pixels into the block and stops it, so the contact happens on the
        // next frame.
        level.playerX = level.cameraX + (level.blockXs[block] + 16 << 8);
        level.playerY = level.cameraY + (level.blockYs[block] + 16 << 8);
        level.velX = 0;
        level.velY = 0;
        int health = level.health;
        // Sets the last hit 100 units back, beyond the 30-unit cooldown, so the block counts.
        level.lastEventTime = level.time - 100;
        TestDevice.frame(game, this.g, 256);
        assertEquals(health - 1, level.health);
        TestDevice.frame(game, this.g, 256);
        // The next frame falls inside the block's cooldown, so health is unchanged.
        assertEquals(health - 1, level.health);

        // an enemy on the helicopter hurts twice as much, only 50 units after the last hit, and
        // dies of the contact unless it is a boss
        level.playerX = level.cameraX + (64 << 8);
        level.playerY = level.cameraY + (100 << 8);
        Enemy enemy = level.allocEnemy();
        enemy.spawnSimple(level.playerX + (12 << 8) - 3328, level.playerY, 0);
        // The last hit is only 20 units back, under the enemy's 50. Health stays the same, yet the
        // enemy goes to state 1.
        level.lastEventTime = level.time - 20;
        TestDevice.frame(game, this.g, 256);
        assertEquals(health - 1, level.health);
        assertEquals(1, enemy.state);
        Enemy boss = level.allocEnemy();
        boss.spawnSimple(level.playerX + (12 << 8) - 3328, level.playerY, 13);
        // The last hit is 60 units back, past 50, so the boss costs two health, a total of three.
        // It stays in state 0 after the contact.
        level.lastEventTime = level.time - 60;
        TestDevice.frame(game, this.g, 256);
        assertEquals(health - 3, level.health);
        assertEquals(0, boss.state);
    }

    @Test
    public void atTheTopTheHelicopterSettlesOnTheGoalAndTheRotorStops() {
        GameState.bonusUnlocked = true;
        GameState game = TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        // 28000 / 25 + 5 = 1125 frames bring the camera to the top, but the level is not yet
        // finished.
        TestDevice.play(game, this.g, 1638, 28000 / 25 + 5);
        assertEquals(0, level.cameraY);
        assertFalse(level.finished);
        int result = TestDevice.play(game, this.g, 1638, 2000);
        assertEquals(GameState.LEVEL_DONE, result);
        assertEquals(0, level.velX);
        assertEquals(0, level.velY);
        // it stopped over the goal block, block 0
        int px = (level.playerX - level.cameraX >> 8) + 6;
        assertTrue(Math.abs(px - level.blockXs[0] - 16) < 24);
    }

    /**
     * The boss is pushed past its 2400 ticks. After one frame its lastShotTime is recorded, and
     * ten more frames must leave the boss alive and the shot time unchanged.
     */
    @Test
    public void aBossStopsFiringWhenItLeaves() {
        GameState game = TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        level.clearEnemies();
        Enemy boss = level.allocEnemy();
        boss.spawnSimple(level.cameraX + (64 << 8), level.cameraY + (20 << 8), 13);
        // past its 2400 ticks
        level.time += 2500;
        TestDevice.frame(game, this.g, 256);
        int shot = boss.lastShotTime;
        TestDevice.play(game, this.g, 1024, 10);
        assertTrue(boss.alive);
        assertEquals(shot, boss.lastShotTime);
    }

    /**
     * Aims from the helicopter's own position, a zero offset. The timeout turns a call that never
     * returns into a failure.
     */
    @Test(timeout = 5000)
    public void aShotAimedFromThePlayersOwnPlaceIsFired() {
        TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        Effect shot = level.allocEffect();
        shot.initAimed(level.playerX, level.playerY, -1);
        assertTrue(shot.alive);
    }

    /**
     * After the shot is aimed from the top middle of the screen with 90 as its last argument, 20
     * frames must see it dropped.
     */
    @Test
    public void aShotThatLeavesTheScreenSidewaysIsDropped() {
        GameState game = TestDevice.enter(this.canvas, this.g, 5);
        RaceScreen level = (RaceScreen) GameState.screen;
        Effect shot = level.allocEffect();
        shot.initAimed(level.cameraX + (64 << 8), level.cameraY + (20 << 8), 90);
        TestDevice.play(game, this.g, 1638, 20);
        assertFalse(shot.alive);
    }
}
