/*
 * Plays one AudioPlayer at a time through the MIDP media Player API and times device vibration.
 * play starts a sound only when none is current. stop keeps a player still in the PREFETCHED state
 * as previous, so the next play of that sound reuses it; otherwise it closes the player.
 * playerUpdate reacts to end of media by starting the next queued sound, if any. tick must be fed
 * elapsed milliseconds for vibration to be turned off.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MediaManager implements PlayerListener {
    private AudioPlayer         current;
    private AudioPlayer         previous;
    private int                 vibrateRemaining;
    private Vector              queue;

    public MediaManager() {
        this.queue = new Vector(5);
    }

    /**
     * The device call is capped at 500 ms, but vibrateRemaining keeps the full request.
     * vibrate(1200) buzzes for 500 ms, and tick calls vibrate(0), which stops vibration, once 1200
     * ms have passed.
     */
    public final boolean vibrate(int millis) {
        boolean success;
        if (success = Display.getDisplay(AppNHL2007.instance).vibrate(AppNHL2007.minInt(millis, 500))) {
           this.vibrateRemaining = millis;
        }

        return success;
    }

    public final void play(AudioPlayer audio) {
        if (this.current == null && audio != null) {
            this.current = audio;
            // A cached player for a different sound is closed; the same sound keeps its prefetched
            // player and skips load.
            if (this.previous != null) {
                if (this.previous != audio) {
                    this.previous.player.close();
                    this.previous.player = null;
                }

                this.previous = null;
            }

            if (this.current.player == null) {
                this.current.load(this.current.resourceId);
            }

            if (this.current.player != null) {
                // A start that throws closes the player and leaves nothing current.
                try {
                    this.current.player.addPlayerListener(this);
                    this.current.player.start();
                } catch (Exception e) {
                    if (this.current.player != null) {
                        this.current.player.close();
                        this.current.player = null;
                    }

                    this.current = null;
                }
            } else {
                this.current = null;
            }
        }

    }

    public final void stop() {
        if (this.current != null) {
            try {
                this.current.player.stop();
                // A player still PREFETCHED after stop is kept for reuse instead of closed.
                // current is cleared even if stopping throws.
                if (this.current.player.getState() == Player.PREFETCHED) {
                    this.previous = this.current;
                } else {
                    this.current.player.close();
                    this.current.player = null;
                }
            } catch (Exception e) {
            }

            this.current = null;
        }

    }

    public final void tick(int millis) {
        if (vibrateRemaining > 0) {
            vibrateRemaining -= millis;
            if (vibrateRemaining <= 0) {
                vibrate(0);
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // event is compared by reference with the END_OF_MEDIA constant. With an empty queue, the
        // finished player is closed, and current is cleared if the player was current's. Otherwise
        // the player is closed and the first queued sound is started, then removed from the queue.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (this.queue.isEmpty()) {
                if (this.current != null && this.current.player == player) {
                    try {
                        player.close();
                        this.current.player = null;
                    } catch (Exception e) {
                    }

                    this.current = null;
                } else {
                    try {
                        player.stop();
                    } catch (Exception e) {
                    }

                    player.close();
                }
            } else {
                player.close();
                if (this.current != null) {
                    this.current.player = null;
                }

                this.current = null;
                this.play((AudioPlayer) this.queue.firstElement());
                this.queue.removeElementAt(0);
            }
        }

    }
}
