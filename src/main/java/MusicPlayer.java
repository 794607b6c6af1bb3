/*
 * Plays a MIDI resource in an endless loop. The constructor builds and realizes the player,
 * setPlaying reapplies the remembered volume before each start, and failures after construction
 * are ignored.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: a looping MIDI player on a resource.
 */
public final class MusicPlayer {
    private Player player = null;
    private int volume = 50;

    public MusicPlayer(String path) {
        try {
            this.player = Manager.createPlayer(new Object().getClass().getResourceAsStream(path), "audio/midi");
            this.player.realize();
            // -1 repeats playback indefinitely.
            this.player.setLoopCount(-1);
        } catch (Exception e) {
            Game.logError("music error " + path);
        }
    }

    public final void setPlaying(boolean playing) {
        try {
            if (playing) {
                // The volume is applied again at each start.
                this.setVolume(this.volume);
                this.player.start();
            } else {
                this.player.stop();
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        this.setPlaying(false);
    }

    public final void setVolume(int volume) {
        // The level is stored before the control is looked up, so it is kept even when the lookup
        // fails.
        this.volume = volume;
        try {
            ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(volume);
        } catch (Exception e) {
        }
    }
}
