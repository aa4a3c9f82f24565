/*
 * Plays one track at a time through a single shared MMAPI Player, and only for bank 0; calls
 * naming any other bank return at once. setTracks supplies the resource paths, playSound loads a
 * track through loadTrack unless it is already the loaded one, and stopPlayback releases the
 * player. The queue methods only record a request in static fields, and applyPending carries it
 * out later: volume first, then a stop or a play. All state is static, so every caller shares the
 * one player, volume control and loaded index.
 */
package billiards;

import com.dorbeno.j2me.lib.sys.Application;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundManager implements PlayerListener {
    /**
     * Last track asked for by playSound or queuePlay, set even when the load then fails.
     */
    public static int soundId = -1;
    public static Player player;
    public static int volume = 100;
    private static VolumeControl volumeControl;
    private static SoundManager instance = null;
    public static boolean enabled = true;
    /**
     * Volume given to each newly started track; it starts at 100, copied from volume.
     */
    public static int defaultVolume = volume;
    public static int loadedIndex = -1;
    public static boolean looping = false;
    public static boolean ended = false;
    public static int trackCount = 0;
    private static final String[][] mimeTypes = new String[][]{{".amr", "audio/amr"}, {".mid", "audio/midi"}};
    private static String[] trackPaths;
    // -2: nothing queued, -1: stop queued, otherwise the track queued for playing
    private static int pendingOp = -2;
    /**
     * Volume queued by queueVolume; applyPending applies it only when it differs from
     * defaultVolume.
     */
    public static int volumeToApply = defaultVolume;
    public static boolean pendingLoop;

    /**
     * Every bank other than 0 is ignored. Resetting loadedIndex makes the next play reload, even if
     * the index is unchanged.
     */
    public static void setTracks(int bank, String[] paths) {
        if (bank != 0) {
            return;
        }
        trackPaths = paths;
        trackCount = trackPaths.length;
        if (instance == null) {
            instance = new SoundManager();
        }
        loadedIndex = -1;
    }

    /**
     * Releases any current player before building a new one. Returns false when the extension has
     * no MIME type, the resource is missing or the player cannot be built.
     */
    public static boolean loadTrack(int track) {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }

        volumeControl = null;
        // Cleared first, so a failed load makes the next play of any track load it again.
        loadedIndex = -1;
        String mimeType = null;

        // A track index outside trackPaths, or trackPaths not yet set, throws inside this try and
        // ends in false.
        try {
            // A path ending in .amr gets audio/amr and one ending in .mid gets audio/midi; any
            // other extension leaves mimeType null.
            for (int i = 0; i < mimeTypes.length; ++i) {
                if (trackPaths[track].endsWith(mimeTypes[i][0])) {
                    mimeType = mimeTypes[i][1];
                }
            }

            if (mimeType == null) {
                return false;
            }

            InputStream is = Application.instance.getClass().getResourceAsStream(trackPaths[track]);
            if (is == null) {
                return false;
            }

            player = Manager.createPlayer(is, mimeType);
            if (player != null) {
                // realize must come before getControl, since MMAPI hands out controls only from a
                // realized player; prefetch then readies it for the start call in playSound.
                player.realize();
                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl == null) {
                }
                player.prefetch();
            }
        } catch (Exception e) {
            return false;
        }

        loadedIndex = track;
        return true;
    }

    public static void stopPlayback() {
        if (player != null) {
            try {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }

        volumeControl = null;
        loadedIndex = -1;
        Application.onSoundStopped();
    }

    public static void playSound(int bank, int track, boolean repeat, int dummy) {
        if (!enabled || bank != 0) {
            return;
        }

        soundId = track;

        try {
            // A track that is already loaded is rewound to the start instead of reloaded. Any
            // other index goes through loadTrack, and a failed load leaves nothing playing.
            if (track != loadedIndex) {
                if (!loadTrack(track)) {
                    return;
                }
            } else {
                player.stop();
                player.setMediaTime(0L);
            }

            // In MMAPI a loop count of -1 repeats without end, and 1 plays once.
            player.setLoopCount(repeat ? -1 : 1);
            if (volumeControl != null) {
                volumeControl.setLevel(defaultVolume);
            }

            player.start();
            // ended and looping change only after start returns, so an exception from any step
            // above leaves them as they were.
            ended = false;
            looping = repeat;
        } catch (MediaException e) {
        } catch (Exception e) {
        }
    }

    public static void handleStop(int bank) {
        if (bank != 0) {
            return;
        }
        stopPlayback();
    }

    public static void setVolume(int bank, int v) {
        if (bank != 0) {
            return;
        }

        // Stored even when no player exists, so the next playSound applies it. MMAPI clamps levels
        // to 0..100.
        defaultVolume = v;
        volume = v;
        if (volumeControl != null) {
            volumeControl.setLevel(defaultVolume);
        }
    }

    /**
     * Turning sound off stops the current track at once; turning it on starts nothing.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
        if (!enabled) {
            handleStop(0);
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public static void queueStop(int bank) {
        if (bank != 0) {
            return;
        }
        pendingOp = -1;
    }

    public static void queuePlay(int bank, int track, boolean repeat, int dummy) {
        if (bank != 0) {
            return;
        }
        soundId = track;
        pendingOp = track;
        pendingLoop = repeat;
    }

    public static void queueVolume(int bank, int v) {
        if (bank != 0) {
            return;
        }
        volumeToApply = v;
    }

    public static void applyPending() {
        // Volume runs first, so a play queued for the same call starts at the new level through
        // defaultVolume.
        if (volumeToApply != defaultVolume) {
            setVolume(0, volumeToApply);
        }

        if (pendingOp == -1) {
            handleStop(0);
            // Resetting to -2 makes each queued request run once. A play queued after a stop
            // before this runs replaces the stop, since both share pendingOp.
            pendingOp = -2;
        } else if (pendingOp != -2) {
            playSound(0, pendingOp, pendingLoop, 0);
            pendingOp = -2;
        }
    }
}
