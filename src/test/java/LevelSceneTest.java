/*
 * Tests the boat-chase level, LevelScene, by running GameState one frame at a time through
 * TestDevice and reading the level's fields. Each test enters a chapter with its cutscene skipped
 * and starts from statics that TestDevice.init resets, with a fixed random seed. Key presses go
 * through the canvas and set its static key state. TestDevice.frame turns that state into press
 * edges, and play steps frames until GameState.render returns nonzero. A zero result means the
 * level is still running; any other value is the state the level hands on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;

/** The boat chase of chapters 2 and 4. */
public class LevelSceneTest {
    /**
     * Receives the key events; only its static key state is read by the frames.
     */
    private GameCanvas canvas;
    /**
     * Graphics of an off-screen 128x128 image, drawn into by every frame.
     */
    private Graphics g;

    /**
     * Runs before each test, so chapter, state, sound and key statics left by an earlier test are
     * reset.
     */
    @Before
    public void setUp() throws Exception {
        TestDevice.init();
        this.canvas = new GameCanvas();
        this.g = TestDevice.screen();
    }

    /**
     * Key -1 stays held for the whole run. After 100 frames the level must still be running, with
     * the boat higher (smaller Y) and at least one of the first two Enemy2 slots in use. Up to
     * 4000 more frames must then end it.
     */
    @Test
    public void chapterTwoRunsToTheTopAndHandsOnToChapterThree() {
        // TestDevice.reset clears this flag before every test, so it applies only where a test
        // sets it.
        GameState.bonusUnlocked = true;
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        LevelScene level = (LevelScene) GameState.screen;
        assertEquals(GameState.BOAT_CHASE, GameState.stateId);
        int startY = level.playerY;
        // Holding the key gives a press edge only on the first frame, since frame masks keyState
        // with its change from prevKeyState.
        this.canvas.keyPressed(-1);
        // play stops at the first nonzero result, so 0 means all 100 frames kept the level
        // running.
        assertEquals(0, TestDevice.play(game, this.g, 1024, 100));
        assertTrue(level.playerY < startY);
        assertTrue(level.enemies2[0].active || level.enemies2[1].active);
        int result = TestDevice.play(game, this.g, 1024, 4000);
        this.canvas.keyReleased(-1);
        assertEquals(GameState.LEVEL_DONE, result);
        assertTrue(game.progress > 0);
        // A new GameState reads the statics the finished level left; it must start chapter 3's
        // cutscene.
        new GameState();
        assertEquals(3, GameState.chapter);
        assertEquals(GameState.CUTSCENE, GameState.stateId);
    }

    /**
     * Checks the steering keys. Key -4 steers right, key -1 speeds up and key -2 slows down, and
     * each is held for a few frames.
     */
    @Test
    public void steeringAndSpeedFollowTheKeys() {
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        LevelScene level = (LevelScene) GameState.screen;
        TestDevice.play(game, this.g, 1024, 20);
        // Speeds are negative because the boat climbs toward smaller Y; with no key held it
        // settles at cruise speed.
        assertEquals(-LevelScene.cruiseSpeedY, level.speedY);
        // Both enemy lists are emptied so that no contact changes position or speed while the keys
        // are checked.
        level.clearEnemies2();
        level.clearEnemies();
        int x = level.playerX;
        this.canvas.keyPressed(-4);
        TestDevice.play(game, this.g, 1024, 5);
        this.canvas.keyReleased(-4);
        assertTrue(level.playerX > x);
        this.canvas.keyPressed(-1);
        TestDevice.play(game, this.g, 1024, 5);
        this.canvas.keyReleased(-1);
        // Key -1 held for five frames lifts the speed above cruise.
        assertTrue(-level.speedY > LevelScene.cruiseSpeedY);
        this.canvas.keyPressed(-2);
        TestDevice.play(game, this.g, 1024, 30);
        this.canvas.keyReleased(-2);
        // Thirty frames of key -2 bring the speed down to exactly the minimum, which acts as a
        // floor.
        assertEquals(-LevelScene.minSpeedY, level.speedY);
    }

    /**
     * The first railing placed on the boat costs one health. A second one inside the cooldown
     * costs nothing, and an aimed shot still costs one more.
     */
    @Test
    public void obstaclesHurtOnceWithinTheirCooldown() {
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        LevelScene level = (LevelScene) GameState.screen;
        TestDevice.play(game, this.g, 1024, 40);
        // Cleared after 40 frames so that contacts count.
        level.invulnerable = false;
        int health = level.health;
        // two obstacles on the boat, the second within 50 ticks of the first
        level.allocEffect().initRailing(level.playerX - 1024, level.playerY - 4096, 18);
        // A quarter-length frame (dt 256 instead of 1024) is enough for the contact.
        TestDevice.frame(game, this.g, 256);
        assertEquals(health - 1, level.health);
        level.allocEffect().initRailing(level.playerX - 1024, level.playerY - 4096, 18);
        TestDevice.frame(game, this.g, 256);
        // Health is unchanged: the second railing came within the first one's cooldown.
        assertEquals(health - 1, level.health);
        // an aimed shot on the boat hurts with no cooldown
        level.allocEffect().initAimed(level.playerX, level.playerY - 2560, 0);
        TestDevice.frame(game, this.g, 64);
        // The aimed shot counts despite the railing's running cooldown, for a total loss of two.
        assertEquals(health - 2, level.health);
    }

    /**
     * A life pickup taken before resetLevel is not placed again, and a health pickup is not taken
     * while health is full.
     */
    @Test
    public void collectedLivesStayCollectedAcrossARestart() {
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        LevelScene level = (LevelScene) GameState.screen;
        TestDevice.play(game, this.g, 1024, 5);
        int lives = level.lives;
        Effect life = null;
        // Scans all 60 effect slots; the last live kind-6 effect with params[0] == 2 wins, and
        // taking it adds one life below.
        for (int i = 0; i < 60; ++i) {
            if (level.effects[i].alive && level.effects[i].kind == 6 && level.effects[i].params[0] == 2) {
                life = level.effects[i];
            }
        }
        // Kept because after the reset the pickup's slot may hold another effect, so the check
        // matches on Y instead.
        int lifeY = life.y;
        level.playerX = life.x + 1024;
        level.playerY = life.y + 4096;
        // the camera follows on the first frame, the pickup is taken on the second
        TestDevice.frame(game, this.g, 64);
        TestDevice.frame(game, this.g, 64);
        assertFalse(life.alive);
        assertEquals(lives + 1, level.lives);

        // After the restart no live kind-6 effect may sit at the taken life's Y.
        level.resetLevel();
        for (int i = 0; i < 60; ++i) {
            assertFalse(level.effects[i].alive && level.effects[i].kind == 6 && level.effects[i].y == lifeY);
        }
        // a full health pickup is left where it is
        Effect health = null;
        // params[0] == 0 picks the pickup that the comment above calls full health; it must stay
        // alive after the same two overlapping frames.
        for (int i = 0; i < 60; ++i) {
            if (level.effects[i].alive && level.effects[i].kind == 6 && level.effects[i].params[0] == 0) {
                health = level.effects[i];
            }
        }
        level.playerX = health.x + 1024;
        level.playerY = health.y + 4096;
        TestDevice.frame(game, this.g, 64);
        TestDevice.frame(game, this.g, 64);
        assertTrue(health.alive);
    }

    /**
     * The player is first put just past the checkpoint. The first death then restarts there, and a
     * death with no lives left leads to the title.
     */
    @Test
    public void deathRestartsFromTheCheckpointThenEndsTheGame() {
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        LevelScene level = (LevelScene) GameState.screen;
        // bounds[0] scaled by 128/256 and rounded down to a multiple of 256, minus 256, so one
        // frame carries the player past that line.
        level.playerY = (level.levelData.bounds[0] * 128 >> 8 << 8) - 256;
        TestDevice.frame(game, this.g, 64);
        // The test reads bounds[1] == 1 as the checkpoint being recorded.
        assertEquals(1, level.levelData.bounds[1]);

        // With one life and no health, the life-lost message shows within 30 frames, and within 40
        // more the last life is spent and the player restarts at or below the checkpoint line.
        level.lives = 1;
        level.health = 0;
        TestDevice.play(game, this.g, 1024, 30);
        assertTrue(level.showLifeLost);
        TestDevice.play(game, this.g, 1024, 40);
        assertEquals(0, level.lives);
        assertFalse(level.showLifeLost);
        assertTrue(level.playerY <= level.levelData.bounds[0] * 128 >> 8 << 8);

        // No lives are left, so this death must return TITLE within 200 frames and raise the
        // game-over flag.
        level.health = 0;
        assertEquals(GameState.TITLE, TestDevice.play(game, this.g, 1024, 200));
        assertTrue(level.showGameOver);
    }

    /**
     * The police boat is killed at once by markHit and takeDamage(8). The life is not lost at
     * once: finishLatched is raised first, and the life goes within 20 more frames as the latch
     * clears.
     */
    @Test
    public void aPoliceBoatsDeathCostsALife() {
        GameState game = TestDevice.enter(this.canvas, this.g, 4);
        LevelScene level = (LevelScene) GameState.screen;
        Enemy2 police = level.allocEnemy2();
        police.spawnPolice(level.playerX, level.playerY - 12800);
        int lives = level.lives;
        police.markHit();
        police.takeDamage(8);
        TestDevice.play(game, this.g, 1024, 10);
        assertTrue(level.finishLatched);
        assertEquals(lives, level.lives);
        TestDevice.play(game, this.g, 1024, 20);
        assertEquals(lives - 1, level.lives);
        assertFalse(level.finishLatched);
    }

    /**
     * Placing the player at Y 20000 with stageTimer at 0 starts chapter 4's finish within 10
     * frames. A dialog opens, the level is not yet finished, and one of the eight enemy slots
     * holds a live scripted enemy. Key -5 closes the dialog, and the level must then end within
     * 100 frames.
     */
    @Test
    public void chapterFourEndsWithItsMessageAndLastEnemy() {
        GameState game = TestDevice.enter(this.canvas, this.g, 4);
        LevelScene level = (LevelScene) GameState.screen;
        level.playerY = 20000;
        GameState.stageTimer = 0;
        TestDevice.play(game, this.g, 1024, 10);
        assertTrue(level.dialogOpen);
        assertFalse(level.finished);
        boolean lastEnemy = false;
        for (int i = 0; i < 8; ++i) {
            lastEnemy |= level.enemies[i].alive && level.enemies[i].scripted;
        }
        assertTrue(lastEnemy);
        TestDevice.tap(this.canvas, game, this.g, -5);
        assertEquals(GameState.LEVEL_DONE, TestDevice.play(game, this.g, 1024, 100));
        assertTrue(game.progress > 0);
    }

    /**
     * All eight enemy slots are filled before the finish starts, so the scripted enemy has no free
     * slot. The dialog must still open and the level must still end.
     */
    @Test
    public void chapterFourEndsWhenEveryEnemySlotIsTaken() {
        GameState game = TestDevice.enter(this.canvas, this.g, 4);
        LevelScene level = (LevelScene) GameState.screen;
        level.playerY = 20000;
        GameState.stageTimer = 0;
        // the camera reaches the top on this frame, the finish starts on the next
        TestDevice.frame(game, this.g, 1024);
        for (int i = 0; i < 8; ++i) {
            level.enemies[i].spawnSimple(level.playerX, level.playerY - 12800, 0);
        }
        TestDevice.play(game, this.g, 1024, 10);
        assertTrue(level.dialogOpen);
        TestDevice.tap(this.canvas, game, this.g, -5);
        assertEquals(GameState.LEVEL_DONE, TestDevice.play(game, this.g, 1024, 100));
    }
}
