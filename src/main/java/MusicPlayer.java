import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI tune /tuneN.mid. A tune that cannot be loaded or played stays silent, so the
 * frame loop never sees a media error.
 */
public class MusicPlayer {
    private Player player;

    /** Closes any tune held and prefetches track number track. */
    public synchronized void load(int track) {
        // Any earlier player is closed first, so only one player ever holds the MIDI resources.
        this.close();

        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/tune" + track + ".mid"), "audio/midi");
            // Prefetching here means play does not wait for the tune to load.
            this.player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
            // With a null player, setVolume, play and stop do nothing.
            this.player = null;
        }
    }

    /** Level 0..10, the saved volume; the player takes 0..100. */
    public synchronized void setVolume(int level) {
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                // The player's level is ten times the saved level, so a saved level of 6 becomes
                // 60.
                control.setLevel(level * 10);
            }
        }
    }

    /** Starts the tune; a loop count of -1 repeats it until stop. */
    public synchronized void play(int loopCount) {
        if (this.player != null) {
            try {
                // The player is stopped first because setLoopCount is refused while it is started.
                this.player.stop();
                this.player.setLoopCount(loopCount);
                this.player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
