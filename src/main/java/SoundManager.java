/*
 * Caches MIDI players by name and plays one tune at a time. getSound loads "<name>.mid" on first
 * request and reuses it after that. play starts a sound on a new thread if nothing is current;
 * otherwise it queues the sound and stops the current one, and playerUpdate starts the queued
 * sound when the stop event arrives. playerUpdate also replays a looping tune when it reaches its
 * end, and enabled gates every play.
 */
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener, Runnable {
   private static SoundManager instance = null;
   public static boolean enabled = false;
   /**
    * Set by play and cleared by the listener's end events or by a start that throws.
    */
   public Player currentPlayer = null;
   /**
    * A queue of one: a later play overwrites an earlier queued sound.
    */
   private Player pendingPlayer = null;
   public int pendingLoop;
   /**
    * Set when play gets loops <= 0; stop clears it so a stopped tune is not replayed.
    */
   public Player loopPlayer = null;
   private Player startPlayer;
   /**
    * players and names are parallel arrays: index i of each describes the same cached sound.
    */
   private Player[] players = new Player[0];
   private String[] names = new String[0];
   public boolean playing;

   private SoundManager() {
   }

   public static SoundManager getInstance() {
      if (instance == null) {
         instance = new SoundManager();
      }

      return instance;
   }

   public static boolean isEnabled() {
      return enabled;
   }

   public static void setEnabled(boolean e) {
      enabled = e;
   }

   private Player findPlayer(String name) {
      for(int i = 0; i < this.names.length; ++i) {
         // Linear search by name; returns null when the sound is not cached yet.
         if (name.compareTo(this.names[i]) == 0) {
            return this.players[i];
         }
      }

      return null;
   }

   private void addPlayer(String name, Player p) {
      // The arrays grow by exactly one slot per new sound, copying the old entries.
      int len = this.players.length;
      Player[] newPlayers = new Player[len + 1];
      String[] newNames = new String[len + 1];
      System.arraycopy(this.players, 0, newPlayers, 0, len);
      System.arraycopy(this.names, 0, newNames, 0, len);
      this.players = newPlayers;
      this.names = newNames;
      this.players[len] = p;
      this.names[len] = name;
   }

   public final Object getSound(String sound) {
      InputStream stream = null;
      Player created = null;
      try {
         Player result = this.findPlayer(sound);
         if (result == null) {
            // Loads the resource at the given name plus ".mid" through the runtime's class.
            stream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer().append(sound).append(".mid").toString());
            result = created = Manager.createPlayer(stream, "audio/midi");
            result.addPlayerListener(this);
            // The player is realized and prefetched before caching, so play only has to start it.
            result.realize();
            result.prefetch();
            this.addPlayer(sound, result);
         }

         return result;
      } catch (Exception ex) {
         // a player that failed to get ready is closed with its stream, and its "closed" event
         // kept from this listener, where it would end the tune that plays
         try {
            if (created != null) {
               created.removePlayerListener(this);
               created.close();
            }

            if (stream != null) {
               stream.close();
            }
         } catch (Exception closeEx) {
         }

         return null;
      }
   }

   public final void release() {
      for(int i = 0; i < this.players.length; ++i) {
         // Closed players send "closed" to this listener, which clears currentPlayer and may start
         // the queued sound.
         this.players[i].deallocate();
         this.players[i].close();
      }

      if (this.currentPlayer != null && this.currentPlayer.getState() != 0) {
         this.currentPlayer.deallocate();
         this.currentPlayer.close();
      }

      // The cache is emptied, so the next getSound loads each sound again.
      this.players = new Player[0];
      this.names = new String[0];
      System.gc();
   }

   public final synchronized void play(Object sound, int loops) {
      try {
         if (!enabled) {
            return;
         }

         if (this.currentPlayer != null) {
            // queue the sound; it starts once the current player reports it stopped
            this.pendingPlayer = (Player)sound;
            this.pendingLoop = loops;
            this.stop();
         } else {
            this.pendingPlayer = null;
            if (loops <= 0) {
               // The loops count is not passed to the player; only loops <= 0 marks the sound for
               // replay on end of media.
               this.loopPlayer = (Player)sound;
            }

            this.startPlayer = (Player)sound;
            // current from here, not from the start thread, so a play before that thread runs, or
            // the player's end before it, finds it
            this.currentPlayer = this.startPlayer;
            (new Thread(this)).start();
            this.playing = true;
         }
      } catch (Exception ex) {
      }

   }

   public final void run() {
      Player player = this.startPlayer;
      try {
         player.start();
      } catch (Exception ex) {
         // A failed start leaves no current player, so the next play starts at once instead of
         // queuing.
         this.currentPlayer = null;
      }
   }

   public final void stop() {
      if (this.currentPlayer != null) {
         try {
            this.currentPlayer.stop();
            this.playing = false;
            this.loopPlayer = null;
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Any of the four end events clears the current player. On "endOfMedia" with a loop tune and
    * nothing queued, the tune is replayed with loops 0, so it stays marked as looping; otherwise
    * any queued sound starts. For example, after play(A, -1) ends, A starts again.
    */
   public final void playerUpdate(Player player, String event, Object eventData) {
      if (event == "closed" || event == "endOfMedia" || event == "stopped" || event == "error") {
         this.playing = false;
         this.currentPlayer = null;
         if (this.loopPlayer != null && event == "endOfMedia" && this.pendingPlayer == null) {
            this.play(this.loopPlayer, 0);
         } else {
            if (this.pendingPlayer == null) {
               return;
            }

            this.play(this.pendingPlayer, this.pendingLoop);
         }
      }

   }
}
