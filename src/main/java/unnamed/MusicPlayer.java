/*
 * Plays MIDI tracks loaded from /music/<id>.mid with a single Player at a time. play first
 * releases any previous player, then creates, realizes and prefetches a new one, and applies the
 * stored loop count and volume before starting it. release tears down in stages, ignoring errors
 * at each stage so the later ones still run. The volume is kept in a field so it carries over to
 * each new player, and restart replays the last track only when its loop count is -1.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {
    private static MusicPlayer instance;
    public Player player;
    public int volume;
    private VolumeControl volumeControl;
    public int musicId;
    private int loopCount;

    public MusicPlayer() {
        this.player = null;
        this.volumeControl = null;
        // play registers the most recently constructed MusicPlayer as the player's listener.
        instance = this;
        this.volume = 100;
        this.musicId = -1;
        this.loopCount = -1;
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
    }

    public final void release() {
        try {
            if (this.player != null) {
                try {
                    if (this.player.getState() == Player.STARTED) {
                        this.player.stop();
                    }
                } catch (Exception ex) {
                }
                try {
                    if (this.player.getState() == Player.PREFETCHED) {
                        this.player.deallocate();
                    }
                } catch (Exception ex2) {
                }
                try {
                    this.player.close();
                } catch (Exception ex3) {
                }
                this.player = null;
                this.volumeControl = null;
            }
        } catch (Exception ex4) {
            this.player = null;
            this.volumeControl = null;
        }
    }

    public final void restart() {
        // A loop count of -1 means endless looping in this API, so only endlessly looping tracks
        // are replayed. After reset the id is -1 and play returns at once.
        if (this.loopCount == -1) {
            this.play(this.musicId, this.loopCount);
        }
    }

    public final void setVolume(int volume) {
        // Only the upper bound is clamped. Values below 100 are stored and passed to the control
        // unchanged.
        if (volume > 100) {
            volume = 100;
        }
        this.volume = volume;
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(volume);
        }
    }

    public final void play(final int musicId, final int loopCount) {
        // Id and loop count are stored before the -1 check, so play(-1, n) records "no music"
        // without touching the current player.
        this.musicId = musicId;
        this.loopCount = loopCount;
        if (musicId == -1) {
            return;
        }
        this.release();
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/music/" + musicId + ".mid"), "audio/midi");
            if (this.player.getState() == Player.UNREALIZED) {
                this.player.realize();
            }
            if (this.player.getState() == Player.REALIZED) {
                this.player.prefetch();
            }
            this.player.addPlayerListener(instance);
            this.player.setLoopCount(loopCount);
            this.volumeControl = null;
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            // If the player offers no volume control, the null dereference here throws into the
            // catch below.
            this.volumeControl.setLevel(this.volume);
            this.player.start();
        } catch (Exception ex) {
            // On any failure, reset clears the id and loop count so restart won't retry, and it
            // closes whatever player was partly built.
            this.reset();
            this.player = null;
        }
    }

    public final void reset() {
        this.musicId = -1;
        this.loopCount = -1;
        this.release();
    }
}
