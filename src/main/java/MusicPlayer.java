/*
 * Plays one MIDI track at a time through a single shared Player, where currentTrack -1 means no
 * track is loaded. play closes the current player only when a different valid track is asked for,
 * loads the new one, applies the stored volume and starts it. setVolume clamps the level to 0 to
 * 100, pauses at 0 and resumes when rising from 0. pause, resume and close do nothing while
 * currentTrack is -1.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
   public static byte MUSIC_TRACK_0 = 0;
   public static byte MUSIC_TRACK_1 = 1;
   public static byte MUSIC_TRACK_2 = 2;
   public static byte MUSIC_TRACK_3 = 3;
   public static byte MUSIC_TRACK_3_ALIAS = 3;
   public static byte MUSIC_TRACK_4 = 4;
   public static byte MUSIC_TRACK_5 = 5;
   public static byte MUSIC_TRACK_6 = 6;
   public static byte MUSIC_TRACK_7 = 7;
   private static Player player;
   private static int currentTrack = -1;
   private static int loopCount = -1;
   /**
    * The level in 0 to 100, kept across tracks and reapplied by play.
    */
   static int volume = 60;

   private static void loadTrack(int track, int loops) {
      // Tracks load from /mid/<track>.mid, so track 3 reads /mid/3.mid; a missing resource or a
      // player that cannot be made leaves no track playing (currentTrack -1).
      InputStream is = "".getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(track).append(".mid").toString());
      if(is == null) {
         currentTrack = -1;
         return;
      } else {
         try {
            player = Manager.createPlayer(is, "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loops);
         } catch (Exception e) {
            currentTrack = -1;
            e.printStackTrace();
         }

      }
   }

   public static void setVolume(int level) {
      // Only an exact 0 pauses; a negative level clamps to 0 without pausing.
      if(level == 0) {
         pause();
      }

      // This reads the old volume before it is overwritten, which is what detects a rise from 0.
      if(volume == 0 && level > 0) {
         resume();
      }

      volume = level;
      volume = Math.max(0, volume);
      volume = Math.min(100, volume);
      // After a failed load currentTrack is -1, so the volume control is not touched.
      if(currentTrack != -1) {
         ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(volume);
      }

   }

   public static void play(int track, int loops) {
      // Asking for the track already playing does not restart it.
      if(track != -1 && track != currentTrack) {
         if(currentTrack != -1) {
            releasePlayer();
         }

         currentTrack = track;
         loopCount = loops;
         loadTrack(track, loops);

         try {
            setVolume(volume);
            player.start();
         } catch (Exception e) {
            ;
         }

      }
   }

   private static void releasePlayer() {
      try {
         player.close();
      } catch (Exception e) {
         ;
      }

   }

   public static void close() {
      if(currentTrack == -1) {
         return;
      }

      try {
         player.close();
         // currentTrack is cleared only if close did not throw.
         currentTrack = -1;
      } catch (Exception e) {
         ;
      }

   }

   public static void pause() {
      if(currentTrack == -1) {
         return;
      }

      try {
         player.stop();
      } catch (Exception e) {
         ;
      }

   }

   public static void resume() {
      if(currentTrack == -1) {
         return;
      }

      try {
         player.start();
      } catch (Exception e) {
         ;
      }

   }
}
