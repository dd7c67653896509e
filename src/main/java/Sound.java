/*
 * Keeps one Player per clip index in a five-slot table and plays one clip at a time. loadSound
 * fills a slot from a slice of a byte array. playSound stops every started player, then starts the
 * chosen one and records it in trackId, so asking again for the running track changes nothing. The
 * enabled flag gates only playback, not loading. Media failures are caught and logged through
 * GameCanvas.log, so callers get -1 or silence instead of an exception.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the clips of /sound.bin. A clip's type byte (BattleMenu.soundTypes) is 1 for WAV and 0
 * for MIDI. Where the machine has no audio device the players fail; that is logged and the game
 * stays silent.
 */
public class Sound {
    /**
     * Index of the clip most recently started, or -1 before any start; stopAll does not reset it,
     * which is why playSound also asks isPlaying.
     */
    public static int trackId = -1;
    public static int pendingSound = -1;
    private static boolean enabled;
    /**
     * Five slots: an index of 5 or more makes loadSound log and return -1, while playSound and
     * isPlaying throw the array exception to the caller.
     */
    private static Player[] players = new Player[5];

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Returns the handle of the clip (its index), or -1 when no player could be made. */
    public static int loadSound(int index, byte[] data, int offset, int length) {
        try {
            // Any type byte other than 1 is treated as MIDI.
            String type = BattleMenu.soundTypes[index] == 1 ? "audio/x-wav" : "audio/midi";
            players[index] = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), type);
            return players[index] == null ? -1 : index;
        } catch (Exception e) {
            GameCanvas.log("Sound loadSound() " + index + ": " + e);
            return -1;
        }
    }

    /** loops -1 repeats for ever. The track already playing is left playing. */
    public static void playSound(int index, int loops) {
        // Returns before stopAll when the same index is still STARTED, so the running track keeps
        // its position; a finished track with that index is restarted from zero.
        if (!enabled || players[index] == null || index == trackId && isPlaying(index)) {
            return;
        }
        stopAll();
        try {
            players[index].setLoopCount(loops);
            players[index].setMediaTime(0);
            players[index].start();
            // Set only after start() returns, so a failed start leaves the previous index.
            trackId = index;
        } catch (Exception e) {
            GameCanvas.log("Sound playSound() " + index + ": " + e);
        }
    }

    public static boolean isPlaying(int index) {
        return players[index] != null && players[index].getState() == Player.STARTED;
    }

    /** Stops whatever is playing. */
    public static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            if (isPlaying(i)) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                    GameCanvas.log("Sound restart() " + i + ": " + e);
                }
            }
        }
    }
}
