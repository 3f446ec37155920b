/*
 * Holds up to three prefetched media players in shared static slots keyed by resource name, and
 * plays one at a time. create fills a slot or reuses one and returns its index. play stops the
 * current player before starting the chosen slot. stopCurrent halts playback and records a resume
 * position.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
    private static Player[] players = new Player[3];
    private static String[] names = new String[3];
    private static Player currentPlayer;

    public static int resumePosition;
    public static int savedPosition;

    public static VolumeControl volumeControl = null;

    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    public static byte TYPE_TONE = 0;
    public static byte TYPE_WAV = 1;
    public static byte TYPE_MIDI = 2;

    public static ByteArrayInputStream[] streams = new ByteArrayInputStream[3];

    /**
     * Copies resumePosition into savedPosition, or -1 when it is negative, then stops the current
     * player and clears it. A failing stop still clears the reference, so the next play starts
     * fresh.
     */
    public static void stopCurrent() {
        if (currentPlayer != null) {
            savedPosition = -1;
            if (resumePosition > -1) {
                savedPosition = resumePosition;
            }

            try {
                currentPlayer.stop();
                currentPlayer.realize();
                currentPlayer = null;
            } catch (Exception e) {
                currentPlayer = null;
                System.out.println("soundStopCurrentPlayer()");
            }
        }
    }

    public static int getCurrentState() {
        if (currentPlayer != null) {
            return currentPlayer.getState();
        }
        return -1;
    }

    public static int create(String resourceName) {
        int existingIndex = -1;
        int freeIndex = -1;

        // Scanning runs from the last slot down, so the lowest empty slot wins and a matching name
        // ends the scan. With names {a, null, null}, create("b") uses slot 1.
        int i = names.length;
        while (--i >= 0) {
            if (names[i] == null) {
                freeIndex = i;
            } else if (names[i].equals(resourceName)) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex >= 0) {
            return existingIndex;
        }
        if (freeIndex < 0) {
            return -1;
        }

        try {
            StringBuffer sb = new StringBuffer();
            sb.append('/').append(resourceName);
            String src = sb.toString();
            // The leading slash sits at index 0, so any later "mid" in the name selects MIDI and
            // everything else selects WAV; the tone type is never chosen here.
            byte type = src.indexOf("mid") > 0 ? TYPE_MIDI : TYPE_WAV;
            Player player = Manager.createPlayer(src.getClass().getResourceAsStream(src), mimeTypes[type]);
            player.prefetch();
            players[freeIndex] = player;
            names[freeIndex] = resourceName;
            return freeIndex;
        } catch (Exception e) {
            GameView.logMessage("soundCreate(): " + resourceName);
            return -1;
        }
    }

    public static void play(int soundId, int loopCount) {
        if (soundId < 0 || !GameState.soundOn) {
            return;
        }
        if (soundId > 0 && players[soundId] == null) {
            return;
        }
        // Whatever is playing stops before the slot is checked, so a request for an empty slot 0
        // still silences the current sound.
        stopCurrent();
        if (players[soundId] == null) {
            return;
        }
        Player player = players[soundId];
        try {
            player.setLoopCount(loopCount);
        } catch (Exception e) {
            return;
        }
        try {
            player.start();
            currentPlayer = player;
        } catch (Exception e) {
            GameView.logMessage(" Sounds :soundPlay() error");
        }
    }
}
