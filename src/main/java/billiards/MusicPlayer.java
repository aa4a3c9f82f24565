/*
 * Plays one background MIDI track at a time through shared static state. requestTrack records
 * which track to start and when, and updatePlayback, polled repeatedly, starts it once that time
 * has passed, first closing a previous on-demand player. Tracks with flag bit 0 clear keep the
 * players made by preloadTracks; the others are created when played and cleared when replaced or
 * stopped. With loop set, later polls restart the current track whenever it is no longer started.
 */
package billiards;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.Main;

/**
 * Class for background music playback of MIDI tracks.<br>
 * Tracks whose flag bit 0 is clear are pre-fetched by preloadTracks;
 * a track is requested through requestTrack and started by updatePlayback.
 */
public class MusicPlayer {
   /**
    * Indexed by volumeIndex and applied just before each start.
    */
   static final int[] volumeLevels = {0, 25, 55, 80};
   static final String[] trackPaths = new String[]{
      "/Relax2.mid", "/Incoming.mid", "/Perf.mid",
      "/Throw.mid", "/Inter.mid", "/Map.mid"
   };
   static int volumeIndex;
   static final int[] trackFlags = new int[]{1, 1, 0, 0, 1, 1};
   static final int trackCount = trackPaths.length;
   public static byte currentTrack = -1;
   public static boolean loop;
   static byte requestedTrack = -1;
   static byte nextTrack = -1;
   static boolean requestedLoop;
   /**
    * Long.MAX_VALUE means no start is scheduled; requestTrack sets a real time and stopPlayback
    * puts this value back.
    */
   static long playAt = Long.MAX_VALUE;
   static boolean playPending;
   /**
    * Prefetched tracks here.
    */
   static Player[] players = new Player[trackCount];

   public static boolean musicEnabled = true;
   public static boolean busy = false;
   static final String[] stateNames = {"CLOSED", "UNREALIZED", "REALIZED", "PREFETCHED", "STARTED"};

   public static void preloadTracks() {
      System.gc();
      for (int i = 0; i < trackCount; i++) {
         // Only tracks with flag bit 0 clear are prefetched here. A failure is swallowed;
         // updatePlayback later creates the player if the slot is null, or realizes it if it is
         // not realized.
         if ((trackFlags[i] & 1) == 0) {
            try {
               players[i] = Manager.createPlayer(Main.instance.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
               players[i].realize();
            }
            catch (Exception x) {
            }
         } else {
            players[i] = null;
            playAt = Long.MAX_VALUE;
         }
      }
      playPending = false;
      busy = false;
   }

   /**
    * Runs once playAt passes. Tracks that are playing are left alone.
    */
   public static void updatePlayback() {
      if (Main.paused || Main.suspended) {
         return;
      }
      int playerState;
      InputStream is;
      // busy stays true for the whole poll; the early return above leaves it untouched.
      busy = true;
      if (System.currentTimeMillis() >= playAt) {
         if (musicEnabled && (playPending || loop)) {
            Player player;
            if (currentTrack != -1 && players[currentTrack] != null) {
               playerState = players[currentTrack].getState();
               playerState = 4;
            }
            // Work happens only when there is no current track, its slot is empty, or its player
            // is not in the STARTED state.
            if (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED) {
               if (playPending) {
                  // Before switching to the requested track, an on-demand current player is closed
                  // and its slot cleared, so the next play of that track creates a fresh player.
                  if (currentTrack != -1 && (trackFlags[currentTrack] & 1) != 0) {
                     try {
                        players[currentTrack].close();
                     }
                     catch (Exception x) {
                     }
                     if ((trackFlags[currentTrack] & 1) != 0) {
                        players[currentTrack] = null;
                     }
                  }
                  currentTrack = requestedTrack;
                  loop = requestedLoop;
                  player = players[currentTrack];
               } else {
                  // Without a new request, this branch is reached only through loop, so it
                  // restarts the current track.
                  player = players[currentTrack];
               }
               if (players[currentTrack] == null) {
                  try {
                     is = Main.instance.getClass().getResourceAsStream(trackPaths[currentTrack]);
                     player = players[currentTrack] = Manager.createPlayer(is, "audio/midi");
                  }
                  catch (Exception x) {
                  }
               }
               // If realize fails, the stream is reopened once and tried again.
               if (player != null && player.getState() != Player.REALIZED) {
                  try {
                     player.realize();
                  }
                  catch (Exception x) {
                     try {
                        is = Main.instance.getClass().getResourceAsStream(trackPaths[currentTrack]);
                        player = players[currentTrack] = Manager.createPlayer(is, "audio/midi");
                        player.realize();
                     }
                     catch (Exception x2) {
                     }
                  }
               }
               // Any failure here, including a null player, is swallowed, and the track simply
               // does not play.
               try {
                  ((VolumeControl)player.getControl("VolumeControl")).setLevel(volumeLevels[volumeIndex]);
                  players[currentTrack].start();
               }
               catch (Exception x) {
               }
            }
         }
         if (playPending) {
         }
         // The request is consumed once playAt passes, whether or not anything was started. playAt
         // is left in the past, so later polls keep checking for loop restarts.
         playPending = false;
      }
      busy = false;
   }

   /**
    * Sets no timer when music is off. delayMillis is the delay in milliseconds before updatePlayback
    * starts the track.
    */
   public static void requestTrack(byte index, boolean loop, int delayMillis) {
      if (musicEnabled) {
         requestedTrack = index;
         requestedLoop = loop;
         playAt = System.currentTimeMillis() + delayMillis;
         playPending = true;
      }
   }

   /**
    * Stop the playback of current Music track.
    */
   public static void stopPlayback() {
      if (MusicPlayer.currentTrack != -1) {
         playPending = false;
         if (MusicPlayer.currentTrack != -1 && MusicPlayer.players[MusicPlayer.currentTrack] != null) {
            // A player in the REALIZED state is left open and any other state is closed. The
            // finally block still clears an on-demand slot if close throws.
            if (MusicPlayer.players[MusicPlayer.currentTrack].getState() != Player.REALIZED) {
               try {
                  MusicPlayer.players[MusicPlayer.currentTrack].close();
               }
               finally {
                  if ((MusicPlayer.trackFlags[MusicPlayer.currentTrack] & 1) != 0) {
                     MusicPlayer.players[MusicPlayer.currentTrack] = null;
                  }
               }
            }
         }
         // Clearing both loop flags and playAt keeps updatePlayback from restarting anything until
         // the next requestTrack.
         MusicPlayer.requestedLoop = false;
         MusicPlayer.loop = false;
         playAt = Long.MAX_VALUE;
      }
   }

}
