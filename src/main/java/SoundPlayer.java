/*
 * Holds up to five MIDI players in fixed slots loaded from resources, and plays one at a time.
 * load prepares a slot up to prefetched, play starts it only when sound is on and no slot is
 * playing, and releasePlayers or stopPlaying halt the players. The players array is static, so a
 * new SoundPlayer replaces the slots for every user of the class.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    MermaidCanvas game;
    InputStream streams[];
    static Player players[];

    public SoundPlayer(MermaidCanvas game) {
        this.game = game;
        players = new Player[5];
        streams = new InputStream[5];
    }

    /**
     * The state is read before stop, so a player that was playing is only stopped here, while one
     * that was already prefetched is deallocated.
     */
    final void releasePlayers() {
        for (byte i = 0; i < 5; i++) {
            if (players[i] != null) {
                int state = players[i].getState();
                if (state == Player.STARTED) {
                    try {
                        players[i].stop();
                    } catch (MediaException ex) {
                        //NOP
                    }
                }
                if (state == Player.PREFETCHED) {
                    players[i].deallocate();
                }
            }
        }

        System.gc();
    }

    /**
     * Any failure, such as an empty slot, returns 0, the value of Player.CLOSED.
     */
    public final int getPlayerState(int index) {
        try {
            return players[index].getState();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A loop count of -1 repeats forever. Media and I/O errors are ignored, leaving the slot in
     * whatever state it reached.
     */
    final void load(String resource, boolean loop, int index) {
        try {
            streams[index] = getClass().getResourceAsStream(resource);
            players[index] = Manager.createPlayer(streams[index], "audio/midi");
            players[index].realize();
            if (loop) {
                players[index].setLoopCount(-1);
            } else {
                players[index].setLoopCount(1);
            }
            players[index].prefetch();
        } catch (MediaException ex) {
            //NOP
        } catch (IOException ex) {
            //NOP
        }
    }

    final void play(int index) {
        if (!MermaidCanvas.soundEnabled) {
            return;
        }
        // A sound already playing in any slot wins: the new request is dropped rather than queued.
        for (byte i = 0; i < 5; i++) {
            if (players[i] != null) {
                if (players[i].getState() == Player.STARTED) {
                    return;
                }
            }
        }
        try {
            ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(25);
        } catch (Exception ex) {
        }
        try {
            players[index].start();
        } catch (MediaException ex) {
            //NOP
        }
    }

    final void stopPlaying() {
        try {
            for (byte i = 0; i < 5; i++) {
                if (players[i] != null && players[i].getState() == Player.STARTED) {
                    players[i].stop();
                }

            }

        } catch (MediaException ex) {
            //NOP
        }
    }
}
