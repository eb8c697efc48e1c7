import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The emulator's device without a display, as org.microemu.app.Headless sets it up, and the
 * frame step of GameCanvas.paint with a chosen frame delta.
 */
final class TestDevice {
    /** Names of the tunes whose players were started, in order. */
    static final Vector started = new Vector();
    /**
     * The emulator device is set up once per JVM, and later calls only reset the game.
     */
    private static boolean ready;

    static void init() throws Exception {
        GameCanvas.screenWidth = 128;
        GameCanvas.screenHeight = 128;
        if (!ready) {
            ready = true;
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent component = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay display = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return component; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return display; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources load from the test classpath.
                public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            J2SEDevice device = new J2SEDevice();
            device.init(context, DeviceImpl.DEFAULT_LOCATION);
            DeviceFactory.setDevice(device);
            // the tunes: players that record their start, since JUnit cannot reach the MIDI files
            Method add = SoundManager.class.getDeclaredMethod("addPlayer", String.class, Player.class);
            add.setAccessible(true);
            String[] tunes = {"/TitleThemeSP", "/ChaseTuneSP", "/FightingTuneSP", "/FinishGoodSP", "/FinishBadSP"};
            for (int i = 0; i < tunes.length; ++i) {
                add.invoke(SoundManager.getInstance(), tunes[i], tune(tunes[i]));
            }
        }
        reset();
    }

    /** A fresh game: statics as at the MIDlet's start, sound off, a seeded random. */
    static void reset() {
        GameState.stateId = 0;
        GameState.chapter = 1;
        GameState.screen = null;
        GameState.bonusUnlocked = false;
        GameCanvas.keyState = 0;
        GameCanvas.prevKeyState = 0;
        GameCanvas.keysPressed = 0;
        GameCanvas.paused = false;
        // A fixed seed makes every run take the same random choices, which the tests' frame counts
        // rely on.
        GameBase.random = new Random(7);
        // Sound is turned off and every player reference cleared, so no tune carries over between
        // tests.
        SoundManager.setEnabled(false);
        SoundManager sound = SoundManager.getInstance();
        sound.stop();
        sound.currentPlayer = null;
        sound.loopPlayer = null;
        sound.playing = false;
        Sprite.releaseAll();
        started.clear();
    }

    private static Player tune(final String name) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[]{Player.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("start")) {
                    started.addElement(name);
                }
                // toString gives the tune's name, which playing() reports.
                if (method.getName().equals("toString")) {
                    return name;
                }
                // int and long methods get 0, because a null for a primitive return would make the
                // proxy throw NullPointerException.
                return method.getReturnType() == Integer.TYPE ? (Object) Integer.valueOf(0) : method.getReturnType() == Long.TYPE ? (Object) Long.valueOf(0) : null;
            }
        });
    }

    /** Waits for the SoundManager's start thread and gives the name of the tune now playing. */
    static String playing() throws Exception {
        // This allows at most 100 waits of 5 ms, half a second, while a tune is starting but has
        // no player yet.
        for (int i = 0; i < 100 && SoundManager.getInstance().playing && SoundManager.getInstance().currentPlayer == null; ++i) {
            Thread.sleep(5);
        }
        Player p = SoundManager.getInstance().currentPlayer;
        return p == null ? null : p.toString();
    }

    /** The event MMAPI sends when a player stops. */
    static void stopped() {
        SoundManager sound = SoundManager.getInstance();
        if (sound.currentPlayer != null) {
            sound.playerUpdate(sound.currentPlayer, PlayerListener.STOPPED, null);
        }
    }

    static Graphics screen() {
        return Image.createImage(128, 128).getGraphics();
    }

    /** One frame as GameCanvas.paint runs it, with dt in 1/16384 s. */
    static int frame(GameState game, Graphics g, int dt) {
        // These are the keys down now but not last frame: prev 0b01 and now 0b11 give 0b10.
        GameCanvas.keysPressed = GameCanvas.keyState & (GameCanvas.keyState ^ GameCanvas.prevKeyState);
        GameCanvas.prevKeyState = GameCanvas.keyState;
        // The result is non-zero when the level hands on, such as LEVEL_DONE or TITLE.
        return game.render(g, dt);
    }

    /** A key pressed for one frame. */
    static int tap(GameCanvas canvas, GameState game, Graphics g, int keyCode) {
        canvas.keyPressed(keyCode);
        // dt 1024 is 1/16 s.
        int result = frame(game, g, 1024);
        canvas.keyReleased(keyCode);
        return result;
    }

    /** Chapter n's level as its cutscene hands it on when skipped, loaded and playing. */
    static GameState enter(GameCanvas canvas, Graphics g, int chapter) {
        // Starts inside the chapter's cutscene. After 30 frames, -6 skips it.
        GameState.stateId = GameState.CUTSCENE;
        GameState.chapter = chapter;
        GameState game = new GameState();
        for (int i = 0; i < 30; ++i) {
            frame(game, g, 1024);
        }
        tap(canvas, game, g, -6);
        // A new GameState picks up the level the cutscene handed on. Mode 2 means loaded and
        // playing, reached within 200 frames.
        game = new GameState();
        for (int i = 0; i < 200 && GameState.screen.mode != 2; ++i) {
            frame(game, g, 1024);
        }
        return game;
    }

    /** Frames of dt until the level leaves or the frames run out; the last result. */
    static int play(GameState game, Graphics g, int dt, int frames) {
        int result = 0;
        for (int i = 0; i < frames && result == 0; ++i) {
            result = frame(game, g, dt);
        }
        return result;
    }
}
