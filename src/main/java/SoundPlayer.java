import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one music clip at a time through JSR-135.
 */
public final class SoundPlayer {

    private Player player;
    private boolean enabled = true;

    /**
     * Starts clip id, replacing what plays; loops -1 repeats it until stopped.
     */
    public void play(int id, int loops) {
        // Stops the old clip even when sound is off, so playing while disabled leaves silence.
        stopAll();
        if (!enabled) {
            return;
        }
        try {
            // The clip is read whole into memory and played as WAV.
            player = Manager.createPlayer(DataTable.openStream(id), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            stopAll();
        }
        // Runs after success and failure alike.
        DataTable.release();
    }

    public void stopAll() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            stopAll();
        }
    }
}
