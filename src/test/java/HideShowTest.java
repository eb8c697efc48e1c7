/*
 * Checks how the game behaves when hidden and shown through GameCanvas. hideNotify pauses the
 * canvas and the level and stops the music, and frames run while hidden leave the level unchanged.
 * showNotify moves stageTimer on by the time spent hidden, clears the keys and asks for the tune
 * again, but the level stays paused until a key is tapped. Further tests cover a long gap between
 * frames, a hidden cutscene and a paused midlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import org.junit.Before;
import org.junit.Test;

/** Hiding and showing the game through GameCanvas. */
public class HideShowTest {
    private GameCanvas canvas;
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        TestDevice.init();
        this.canvas = new GameCanvas();
        this.g = TestDevice.screen();
        SoundManager.setEnabled(true);
    }

    @Test
    public void aHiddenLevelPausesUntilAKeyAndPlaysItsTuneAgain() throws Exception {
        // Chapter 2 is a boat chase, which plays the chase tune.
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        this.canvas.game = game;
        GameBase level = GameState.screen;
        TestDevice.stopped();
        TestDevice.frame(game, this.g, 1024);
        assertEquals("/ChaseTuneSP", TestDevice.playing());

        this.canvas.hideNotify();
        assertTrue(GameCanvas.paused);
        assertTrue(level.paused);
        assertFalse(SoundManager.getInstance().playing);
        TestDevice.stopped();
        assertNull(TestDevice.playing());
        int time = level.time;
        int y = level.playerY;
        // Twenty hidden frames move neither time nor playerY, and they open the pause dialog.
        TestDevice.play(game, this.g, 1024, 20);
        assertEquals(time, level.time);
        assertEquals(y, level.playerY);
        assertTrue(level.dialogOpen);

        long stamp = GameState.stageTimer;
        // Moving hideTime back makes the game appear to have been hidden for 5 s; stageTimer must
        // move on by 5000 ms, give or take 50.
        GameCanvas.hideTime -= 5000;
        // A key pressed while hidden is cleared by showNotify.
        this.canvas.keyPressed(-4);
        this.canvas.showNotify();
        assertEquals(stamp + 5000, GameState.stageTimer, 50);
        assertEquals(0, GameCanvas.keyState);
        assertFalse(GameCanvas.paused);
        assertEquals("/ChaseTuneSP", TestDevice.playing());
        // still paused until a key
        TestDevice.frame(game, this.g, 1024);
        assertTrue(level.paused);
        TestDevice.tap(this.canvas, game, this.g, -5);
        assertFalse(level.paused);
        TestDevice.frame(game, this.g, 1024);
        assertTrue(level.time > time);
    }

    @Test
    public void aLongHideStillStepsTheLevelForward() throws Exception {
        GameState game = TestDevice.enter(this.canvas, this.g, 2);
        this.canvas.game = game;
        GameBase level = GameState.screen;
        java.lang.reflect.Field last = GameCanvas.class.getDeclaredField("lastFrameTime");
        last.setAccessible(true);
        // The last frame is set 200 s in the past; one paint must still advance the level's time.
        last.setLong(this.canvas, System.currentTimeMillis() - 200000L);
        int time = level.time;
        this.canvas.paint(this.g);
        assertTrue(level.time > time);
    }

    @Test
    public void aHiddenCutsceneOnlyStopsAndRestartsTheTitleTheme() throws Exception {
        GameState.stateId = GameState.CUTSCENE;
        GameState game = new GameState();
        this.canvas.game = game;
        TestDevice.frame(game, this.g, 1024);
        assertEquals("/TitleThemeSP", TestDevice.playing());
        this.canvas.hideNotify();
        // A cutscene is not paused; only its music stops and starts again.
        assertFalse(GameState.screen.paused);
        TestDevice.stopped();
        assertNull(TestDevice.playing());
        this.canvas.showNotify();
        assertEquals("/TitleThemeSP", TestDevice.playing());
    }

    @Test
    public void aPausedMidletPausesItsLevel() {
        GameMIDlet midlet = new GameMIDlet();
        midlet.startApp();
        TestDevice.enter(this.canvas, this.g, 1);
        // pauseApp on the midlet reaches the current level and pauses it.
        midlet.pauseApp();
        assertTrue(GameState.screen.paused);
    }
}
