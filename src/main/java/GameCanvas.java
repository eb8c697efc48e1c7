/*
 * Runs the game loop on a full-screen MIDP canvas. A background thread asks for a repaint about
 * every 40 ms. paint takes the key edges and frame time, passes them to GameState.render, and that
 * call's result decides whether the game restarts or exits. Key events keep a static bitmask that
 * isKeyDown and wasKeyDown read. hideNotify and showNotify stop and restore sound and gameplay,
 * and shift the running timers so hidden time is not counted.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   /**
    * keyState holds the bits held right now; keysPressed holds bits that went down this frame;
    * prevKeyState holds the previous frame's held bits.
    */
   public static int keyState;
   public static int keysPressed;
   public static int prevKeyState;
   /**
    * run keeps looping only while this equals its own thread; setting it to null ends the loop and
    * the application.
    */
   private volatile Thread gameThread;
   public GameState game;
   private long lastFrameTime;
   private boolean wasMusicPlaying;
   private long frameTime;
   public static boolean paused;
   public static long hideTime;
   /**
    * Last result of render: above 0, the next paint builds a fresh GameState; -1 stops the game.
    */
   private int gameResult;

   public GameCanvas() {
      this.gameThread = null;
      this.lastFrameTime = 0L;
      this.gameResult = 0;
      this.setFullScreenMode(true);
      paused = false;
   }

   public final void hideNotify() {
      hideTime = System.currentTimeMillis();
      // Only in these states is it recorded whether a looping tune was playing, for showNotify to
      // restart.
      if (GameState.stateId == GameState.BOAT_CHASE || GameState.stateId == GameState.HELICOPTER_CHASE || GameState.stateId == GameState.FIGHT || GameState.stateId == GameState.TITLE || GameState.stateId == GameState.CUTSCENE || GameState.stateId == GameState.LEVEL_DONE) {
         this.wasMusicPlaying = SoundManager.getInstance().loopPlayer != null;
      }

      SoundManager.getInstance().playing = false;
      SoundManager.getInstance().stop();
      SoundManager.getInstance().stop();
      // Pauses only in the three play states, outside a transition, and only a mode-2 screen not
      // already paused.
      if (!GameState.transitioning && (GameState.stateId == GameState.BOAT_CHASE || GameState.stateId == GameState.HELICOPTER_CHASE || GameState.stateId == GameState.FIGHT) && this.game.screen != null) {
         paused = true;
         if (this.game.screen.mode == 2 && !this.game.screen.paused) {
            this.game.screen.pause();
         }
      }
   }

   public final void showNotify() {
      if (GameState.timersRunning) {
         // Each running timer is moved forward by the time spent hidden, so elapsed-time checks
         // skip that gap.
         GameState.sceneTimer += System.currentTimeMillis() - hideTime;
         GameState.levelTimer += System.currentTimeMillis() - hideTime;
         GameState.stageTimer += System.currentTimeMillis() - hideTime;
         hideTime = 0L;
      }

      // Clearing every key mask keeps keys held or released while hidden from showing up as
      // presses.
      prevKeyState = 0;
      keysPressed = 0;
      keyState = 0;
      paused = false;
      if (this.wasMusicPlaying) {
         SoundManager.getInstance().stop();
         if (GameState.stateId == GameState.BOAT_CHASE || GameState.stateId == GameState.HELICOPTER_CHASE) {
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/ChaseTuneSP"), -1);
         }

         if (GameState.stateId == GameState.FIGHT) {
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/FightingTuneSP"), -1);
         }

         if (GameState.stateId == GameState.TITLE || GameState.stateId == GameState.CUTSCENE) {
            SoundManager.getInstance().play(SoundManager.getInstance().getSound("/TitleThemeSP"), -1);
         }
      }
   }

   public final void paint(Graphics g) {
      // If paused is still set and a frame ran under a second ago, the resume steps run here.
      if (paused && System.currentTimeMillis() - this.frameTime < 1000L) {
         this.showNotify();
      }

      // The first paint fixes the size at 128×128 and starts the game and its thread. Enemy's
      // static speed scale divides by these values.
      if (screenWidth == 0 || screenHeight == 0) {
         screenWidth = 128;
         screenHeight = 128;
         this.game = new GameState();
         this.lastFrameTime = System.currentTimeMillis();
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

      if (this.game != null) {
         if (this.gameResult > 0) {
            // The old state is dropped before the new one is built, so gc can reclaim it.
            // lastFrameTime one ms back makes the first dt 16384 / 1000 = 16.
            this.game = null;
            System.gc();
            this.game = new GameState();
            this.frameTime = System.currentTimeMillis();
            this.lastFrameTime = this.frameTime - 1L;
         } else {
            this.frameTime = System.currentTimeMillis();
         }

         // keys that went down since the previous frame
         keysPressed = keyState & (keyState ^ prevKeyState);
         prevKeyState = keyState;
         // frame delta in 1/16384 s, capped at about a tenth of a second
         int dt = (int)((this.frameTime - this.lastFrameTime << 14) / 1000);
         // A 40 ms frame gives (40 << 14) / 1000 = 655. Anything over 1638 is cut to 1638.
         this.gameResult = this.game.render(g, dt < 1638 ? dt : 1638);
         this.lastFrameTime = this.frameTime;
         if (this.gameResult == -1) {
            // A null gameThread makes run leave its loop and call GameMIDlet.Exit.
            this.game = null;
            this.gameThread = null;
         }

      }
   }

   public final void run() {
      Thread me = Thread.currentThread();

      while(true) {
         try {
            if (me == this.gameThread) {
               this.repaint();
               Thread.yield();
               // about 25 frames a second: the per-frame chances of the effects and their 60 slots
               // are made for a phone's pace, and a fast host would fill the slots
               Thread.sleep(40L);
               continue;
            }
         } catch (Exception ex) {
         }

         // Reached when the thread is no longer current or when repaint or sleep throws, so any
         // such exception also exits.
         GameMIDlet.Exit();
         return;
      }
   }

   /**
    * Soft keys -7 and -6 return at once without game-action bits. Digits '0'..'9' (48..57) set
    * bits 512 to 262144. The Canvas actions UP, LEFT, RIGHT, DOWN and FIRE then add bits 8, 2, 4,
    * 16 and 1, so one key can set both a digit bit and a direction bit.
    */
   private int keyCodeToMask(int keyCode) {
      int mask = 0;
      switch(keyCode) {
      case -7:
         return 64;
      case -6:
         return 32;
      case 48:
         mask |= 512;
         break;
      case 49:
         mask |= 1024;
         break;
      case 50:
         mask |= 2048;
         break;
      case 51:
         mask |= 4096;
         break;
      case 52:
         mask |= 8192;
         break;
      case 53:
         mask |= 16384;
         break;
      case 54:
         mask |= 32768;
         break;
      case 55:
         mask |= 65536;
         break;
      case 56:
         mask |= 131072;
         break;
      case 57:
         mask |= 262144;
      }

      switch(this.getGameAction(keyCode)) {
      case 1:
         mask |= 8;
         break;
      case 2:
         mask |= 2;
         break;
      case 5:
         mask |= 4;
         break;
      case 6:
         mask |= 16;
         break;
      case 8:
         mask |= 1;
      }

      return mask;
   }

   public static boolean isKeyDown(int mask) {
      // True only on the frame the key went down, not while it is held.
      return (keysPressed & mask) != 0;
   }

   public static boolean wasKeyDown(int mask) {
      // After paint, prevKeyState equals the held keys, so this reports keys held now.
      return (prevKeyState & mask) != 0;
   }

   public final void keyPressed(int keyCode) {
      keyState |= this.keyCodeToMask(keyCode);
   }

   public final void keyReleased(int keyCode) {
      keyState &= ~this.keyCodeToMask(keyCode);
   }

   static {
      screenWidth = 0;
      screenHeight = 0;
      keyState = 0;
      keysPressed = 0;
      prevKeyState = 0;
   }
}
