/*
 * Drives GameCanvas and GameState through TestDevice frames and key taps, and checks the title
 * menu, the music switch, the tune queue, cutscene drawing and paging, the route from each chapter
 * to its level, key bits, text wrapping and the codes a level leaves with. A frame that returns a
 * positive code means the state has changed, and the tests then build a new GameState to enter the
 * new state. The static fields of GameState, GameCanvas and SoundManager carry state from one step
 * to the next, so every test starts from TestDevice.init in setUp.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

/** Start, title menu, music setting and cutscenes, through GameCanvas and GameState. */
public class GameFlowTest {
    private GameCanvas canvas;
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        // Called before each test, because the tests share static fields in GameState and
        // GameCanvas.
        TestDevice.init();
        this.canvas = new GameCanvas();
        this.g = TestDevice.screen();
    }

    /** Runs frames as GameCanvas does, rebuilding GameState on a positive result. */
    private GameState until(GameState game, int state, int frames) {
        // Stops as soon as the wanted state is reached, then asserts that it was reached within
        // the given number of frames.
        for (int i = 0; i < frames && GameState.stateId != state; ++i) {
            if (TestDevice.frame(game, this.g, 1024) > 0) {
                game = new GameState();
            }
        }
        assertEquals(state, GameState.stateId);
        return game;
    }

    @Test
    public void startsOnTheTitleAndItsExitEndsTheMidlet() throws Exception {
        GameMIDlet midlet = new GameMIDlet();
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Image image = Image.createImage(128, 128);
        GameCanvas.screenWidth = 0;
        this.canvas.paint(image.getGraphics());
        assertEquals(GameState.TITLE, GameState.stateId);
        assertNotNull(this.canvas.game);

        // Down (-2) twice moves to the third menu entry and FIRE (-5) picks it. The canvas then
        // drops its game, and the midlet's destroyed flag is polled for up to 200 × 5 ms.
        this.canvas.keyPressed(-2);
        this.canvas.paint(image.getGraphics());
        this.canvas.keyReleased(-2);
        this.canvas.paint(image.getGraphics());
        this.canvas.keyPressed(-2);
        this.canvas.paint(image.getGraphics());
        this.canvas.keyReleased(-2);
        this.canvas.paint(image.getGraphics());
        this.canvas.keyPressed(-5);
        this.canvas.paint(image.getGraphics());
        this.canvas.keyReleased(-5);
        assertNull(this.canvas.game);
        for (int i = 0; i < 200 && !destroyed.getBoolean(midlet); ++i) {
            Thread.sleep(5);
        }
        assertTrue(destroyed.getBoolean(midlet));
    }

    @Test
    public void theMenuTurnsMusicOnForTitleCutscenesAndLevels() throws Exception {
        GameState game = new GameState();
        TestDevice.frame(game, this.g, 1024);
        assertNull(TestDevice.playing());
        // One down and FIRE flips the music setting on; after the current sound stops, the next
        // frame starts the title theme.
        TestDevice.tap(this.canvas, game, this.g, -2);
        TestDevice.tap(this.canvas, game, this.g, -5);
        assertTrue(SoundManager.isEnabled());
        // stopped ends the current playback, which lets a waiting tune start.
        TestDevice.stopped();
        TestDevice.frame(game, this.g, 1024);
        assertEquals("/TitleThemeSP", TestDevice.playing());

        // start: the cutscene keeps the title theme
        TestDevice.tap(this.canvas, game, this.g, -1);
        assertEquals(GameState.CUTSCENE, TestDevice.tap(this.canvas, game, this.g, -5));
        game = new GameState();
        TestDevice.frame(game, this.g, 1024);
        assertEquals("/TitleThemeSP", TestDevice.playing());

        // the fight asks for its tune once its sprites are in
        game = this.until(game, GameState.CUTSCENE, 1);
        for (int i = 0; i < 40; ++i) {
            TestDevice.frame(game, this.g, 1024);
        }
        // Soft key -6 skips the cutscene straight into the fight.
        assertEquals(GameState.FIGHT, TestDevice.tap(this.canvas, game, this.g, -6));
        game = new GameState();
        TestDevice.stopped();
        // Mode 2 is play; the fight tune is expected once loading is done.
        for (int i = 0; i < 200 && GameState.screen.mode != 2; ++i) {
            TestDevice.frame(game, this.g, 1024);
        }
        assertEquals("/FightingTuneSP", TestDevice.playing());

        // and off again
        SoundManager.setEnabled(false);
        TestDevice.reset();
        game = new GameState();
        TestDevice.tap(this.canvas, game, this.g, -2);
        TestDevice.tap(this.canvas, game, this.g, -5);
        assertTrue(SoundManager.isEnabled());
        TestDevice.frame(game, this.g, 1024);
        assertEquals("/TitleThemeSP", TestDevice.playing());
        TestDevice.tap(this.canvas, game, this.g, -5);
        assertFalse(SoundManager.isEnabled());
        TestDevice.stopped();
        TestDevice.frame(game, this.g, 1024);
        assertNull(TestDevice.playing());
    }

    @Test
    public void aTuneAskedForAsAnotherStartsWaitsForItToStop() throws Exception {
        SoundManager.setEnabled(true);
        SoundManager sound = SoundManager.getInstance();
        // Both plays loop (-1). The second is asked for while the first plays, so only one sound
        // has started after 50 ms, and the chase tune starts only when the title theme stops.
        sound.play(sound.getSound("/TitleThemeSP"), -1);
        sound.play(sound.getSound("/ChaseTuneSP"), -1);
        assertEquals("/TitleThemeSP", TestDevice.playing());
        Thread.sleep(50);
        assertEquals(1, TestDevice.started.size());
        TestDevice.stopped();
        assertEquals("/ChaseTuneSP", TestDevice.playing());
    }

    @Test
    public void theFirstChapterCutscenePlaysAndEntersTheFight() throws Exception {
        GameState game = new GameState();
        assertEquals(GameState.CUTSCENE, TestDevice.tap(this.canvas, game, this.g, -5));
        game = new GameState();
        assertEquals(1, GameState.chapter);
        assertTrue(GameState.screen instanceof Stage);

        // the picture slides in from the right
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        int[] row = new int[128];
        int firstEdge = -1;
        int edge = -1;
        for (int i = 0; i < 60; ++i) {
            TestDevice.frame(game, g, 1024);
            image.getRGB(row, 0, 128, 0, 30, 128, 1);
            for (edge = 0; edge < 128 && row[edge] == 0xff000000; ++edge) {
            }
            if (firstEdge < 0 && edge < 128) {
                firstEdge = edge;
            }
        }
        assertTrue(firstEdge > 40);
        assertEquals(4, edge);

        // the text types out, then a marker waits for a key when the page is full
        int[] text = new int[128];
        // A white pixel on row 91 shows that text has been typed.
        image.getRGB(text, 0, 128, 0, 91, 128, 1);
        boolean typed = false;
        for (int i = 0; i < 128; ++i) {
            typed |= text[i] == 0xffffffff;
        }
        assertTrue(typed);
        for (int i = 0; i < 300; ++i) {
            TestDevice.frame(game, g, 1024);
        }
        // After 300 more frames the page is full, and the marker makes the centre pixel of row 126
        // non-black; one frame after FIRE it is black again.
        image.getRGB(row, 0, 128, 0, 126, 128, 1);
        assertTrue(row[64] != 0xff000000);
        // FIRE turns the page and the typing goes on
        TestDevice.tap(this.canvas, game, g, -5);
        TestDevice.frame(game, g, 1024);
        image.getRGB(row, 0, 128, 0, 126, 128, 1);
        assertEquals(0xff000000, row[64]);

        // a soft key skips to the level, whose sprites load before play
        assertEquals(GameState.FIGHT, TestDevice.tap(this.canvas, game, g, -7));
        assertEquals(1, GameState.chapter);
        game = new GameState();
        assertEquals(0, GameState.screen.mode);
        for (int i = 0; i < 200 && GameState.screen.mode != 2; ++i) {
            TestDevice.frame(game, g, 1024);
        }
        assertEquals(2, GameState.screen.mode);
        assertEquals(GameState.FIGHT, GameState.stateId);
    }

    @Test
    public void theNextSceneTypesItsOwnTextAgain() throws Exception {
        GameState.stateId = GameState.CUTSCENE;
        GameState game = new GameState();
        // The cutscene is a private field and is read by reflection.
        java.lang.reflect.Field field = GameState.class.getDeclaredField("cutscene");
        field.setAccessible(true);
        Cutscene scene = (Cutscene) field.get(game);
        for (int i = 0; i < 500 && !scene.textFinished; ++i) {
            // Down turns each full page, so the whole text of the scene gets typed.
            if (scene.waitingForInput) {
                TestDevice.tap(this.canvas, game, this.g, -2);
            }
            TestDevice.frame(game, this.g, 1024);
        }
        assertTrue(scene.textFinished);
        int first = scene.currentScene;
        TestDevice.tap(this.canvas, game, this.g, -5);
        for (int i = 0; i < 8; ++i) {
            TestDevice.frame(game, this.g, 1024);
        }
        // Within 8 frames of FIRE the scene number has moved on by one and the typing has started
        // again.
        assertEquals(first + 1, scene.currentScene);
        assertFalse(scene.textFinished);
    }

    @Test
    public void eachChapterReachesItsLevelAndTheEndingTheTitle() throws Exception {
        // Indexed by chapter - 1. Chapter 7 is the ending, whose screen is a Stage and whose exit
        // leads to TITLE.
        int[] levels = {GameState.FIGHT, GameState.BOAT_CHASE, GameState.FIGHT, GameState.BOAT_CHASE, GameState.HELICOPTER_CHASE, GameState.FIGHT, GameState.TITLE};
        Class[] kinds = {Stage.class, LevelScene.class, Stage.class, LevelScene.class, RaceScreen.class, Stage.class, Stage.class};
        for (int chapter = 1; chapter <= 7; ++chapter) {
            // the level before it is done
            GameState.stateId = chapter == 1 ? GameState.CUTSCENE : GameState.LEVEL_DONE;
            GameState.chapter = chapter == 1 ? 1 : chapter - 1;
            GameState game = new GameState();
            assertEquals(GameState.CUTSCENE, GameState.stateId);
            assertEquals(chapter, GameState.chapter);
            assertEquals(kinds[chapter - 1], GameState.screen.getClass());
            for (int i = 0; i < 30; ++i) {
                TestDevice.frame(game, this.g, 1024);
            }
            assertEquals(levels[chapter - 1], TestDevice.tap(this.canvas, game, this.g, -6));
        }
        // After the ending, the chapter is back at 1.
        assertEquals(1, GameState.chapter);
    }

    @Test
    public void keysMapToTheirBits() {
        // The two arrays match by index: the arrow and soft keys -1 to -7, then the digit keys 0,
        // 1, 3, 5, 7 and 9. Each key sets one bit, and releasing it clears keyState.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 49, 51, 53, 55, 57};
        int[] bits = {8, 16, 2, 4, 1, 32, 64, 512, 1024, 4096, 16384, 65536, 262144};
        for (int i = 0; i < codes.length; ++i) {
            this.canvas.keyPressed(codes[i]);
            assertEquals("key " + codes[i], bits[i], GameCanvas.keyState);
            this.canvas.keyReleased(codes[i]);
            assertEquals(0, GameCanvas.keyState);
        }
        // a press counts on its first frame only
        GameState game = new GameState();
        this.canvas.keyPressed(-2);
        TestDevice.frame(game, this.g, 1024);
        assertTrue(GameCanvas.isKeyDown(16));
        TestDevice.frame(game, this.g, 1024);
        assertFalse(GameCanvas.isKeyDown(16));
        assertTrue(GameCanvas.wasKeyDown(16));
    }

    @Test
    public void textWrapsAtWordsAndPagesByLines() {
        Sprite font = Sprite.create("/h_f", 0, null, null, false);
        TextRenderer text = new TextRenderer();
        // Position 19 is a letter, so the search goes back to the space at 14. With no space the
        // line is cut at 5, and a short text ends at its length.
        assertEquals(14, TextRenderer.wrap("Paris, France: Wednesday", 0, 19));
        assertEquals(5, TextRenderer.wrap("Abcdefghij", 0, 5));
        assertEquals(3, TextRenderer.wrap("Abc", 0, 19));
        String s = "aaaa bbbb cccc dddd eeee";
        // 2 lines of 9 characters shown: the position stops at the start of the third line
        assertEquals(3, text.drawText(this.g, font, s, 3, 0, 2, 0, 54, 0, 0, 3, 0));
        assertEquals(11, text.drawText(this.g, font, s, 11, 0, 2, 0, 54, 0, 0, 3, 0));
        assertEquals(20, text.drawText(this.g, font, s, 22, 0, 2, 0, 54, 0, 0, 3, 0));
        assertEquals(20, text.drawText(this.g, font, s, 24, 0, 2, 0, 54, 0, 0, 3, 0));
        // the next page starts one line on
        assertEquals(24, text.drawText(this.g, font, s, 24, 1, 2, 0, 54, 0, 0, 3, 0));
        assertEquals(font.height + 3, text.lineHeight(font, "A"));
    }

    @Test
    public void levelsLeaveWithTheirStateCodes() throws Exception {
        // A cutscene GameState is built first, and then the fight is entered from it.
        GameState.stateId = GameState.CUTSCENE;
        GameState game = new GameState();
        GameState.stateId = GameState.FIGHT;
        game = new GameState();
        GameBase level = GameState.screen;
        level.startLoading();
        for (int i = 0; i < 200 && level.mode != 2; ++i) {
            TestDevice.frame(game, this.g, 1024);
        }
        // Game over leads back to the title.
        level.showGameOver = true;
        int result = 0;
        for (int i = 0; i < 100 && result == 0; ++i) {
            result = TestDevice.frame(game, this.g, 1024);
        }
        assertEquals(GameState.TITLE, result);

        GameState.stateId = GameState.FIGHT;
        level.resetLevel();
        // A finished level returns LEVEL_DONE and sets transitioning; the next GameState moves to
        // chapter 2 and clears it.
        level.finished = true;
        result = 0;
        for (int i = 0; i < 100 && result == 0; ++i) {
            result = TestDevice.frame(game, this.g, 1024);
        }
        assertEquals(GameState.LEVEL_DONE, result);
        assertTrue(GameState.transitioning);
        new GameState();
        assertEquals(2, GameState.chapter);
        assertFalse(GameState.transitioning);
    }
}
