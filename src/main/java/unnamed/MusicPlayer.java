/*
 * Wraps one MIDP media Player held in a public field: setPlayer installs it, play realizes,
 * prefetches and starts it only while GameCanvas.musicOn is set, and stop, release and
 * stopAndRelease end it. A null field marks the released state, which isReleased reports, and
 * stop, stopAndRelease and play leave the player alone once it is null.
 */
package unnamed;

import javax.microedition.media.Player;

public final class MusicPlayer {

    public Player player;

    public final boolean isReleased() {
        return this.player == null;
    }

    /**
     * Closing and clearing the field makes isReleased return true; System.gc is requested even
     * when there was no player to close.
     */
    public final void release() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        System.gc();
    }

    public final void setPlayer(Player player) {
        this.player = player;
    }

    public final void stop() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Exceptions are swallowed; if stop throws, close is not reached and the field keeps the
     * player.
     */
    public final void stopAndRelease() {
        try {
            if (this.player == null) {
                return;
            }
            this.player.stop();
            this.player.close();
            this.player = null;
        } catch (Exception e) {
        }
    }

    /**
     * @param looping true for loop mode, false for not loop
     * @return the error message, or null on success
     */
    public final String play(boolean looping) {
        try {
            if (GameCanvas.musicOn && this.player != null) {
                this.player.realize();
                this.player.prefetch();
                // A loop count of -1 repeats without end, 1 plays the media once.
                if (looping) {
                    this.player.setLoopCount(-1);
                } else {
                    this.player.setLoopCount(1);
                }
                this.player.start();
            }
            return null;
        } catch (Exception e) {
            // The player is closed and dropped, so later play calls do nothing until setPlayer
            // supplies a new one.
            this.release();
            System.out.println(new StringBuffer("playMusic err:").append(e).toString());
            return new StringBuffer().append(e).toString();
        }
    }
}
