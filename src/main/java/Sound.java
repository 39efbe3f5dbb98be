/*
 * Plays a sound clip through a Mobile Media API player built from in-memory data, looping it and
 * fading its volume in or out. Both pool and active hold one entry and every static index here is
 * 0 or -1, so at most one player exists and the active sound is whichever played last. play builds
 * and starts the player, stop and release tear it down, and the static update fades the active
 * sound or restarts a queued one when the music option is on. Flag bits select fade-in (4),
 * fade-out (2), releasing on stop (32 and 1) and replay from the queue (8).
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class Sound {
    /**
     * Full volume for each type, indexed like mimeTypes.
     */
    private static final int[] levels = {14, 14, 14};
    private static final String[] mimeTypes = {"audio/amr", "audio/midi", "audio/x-tone-seq"};
    private byte[] data = null;
    private Player player = null;
    private VolumeControl volumeControl = null;
    private int volume = 0;
    private int pending = 0;
    private int mimeIndex = -1;
    /**
     * How many times play ran on this sound; the pool evicts the least played slot that is not
     * playing.
     */
    private int plays = 0;
    private int flags = 0;
    /**
     * Sounds that currently own a player; placing a sound here closes the previous owner's player.
     */
    private static Sound[] pool;
    /**
     * Slot indexes into active, -1 for none; stop clears any that point at slot 0.
     */
    private static int pendingIndex = -1;
    private static int pendingSerial = 0;
    private static int playingIndex = -1;
    private static int currentIndex = -1;
    private static int queuedIndex = -1;
    private static Sound[] active;

    static {
        active = null;
        // opens and releases the tone device once so later players start faster
        try {
            Player player;
            (player = Manager.createPlayer("device://tone")).prefetch();
            player.deallocate();
            player.close();
        } catch (Exception e) {
        }
        pool = new Sound[1];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = null;
        }
        active = new Sound[1];
    }

    /**
     * The type indexes mimeTypes and levels: 0 AMR, 1 MIDI, 2 tone sequence.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
        mimeIndex = type;
    }

    /**
     * Stops the playing and the current sound; with one active slot both reach active[0].
     */
    static void stopSounds() {
        stopSlot(playingIndex);
        stopSlot(currentIndex);
    }

    private static void stopSlot(int index) {
        Sound sound;
        // Any non-negative index reaches active[0], the only slot.
        if (index >= 0 && (sound = active[0]) != null) {
            sound.stop();
        }
    }

    /**
     * Stops the sound if started, closes its player and removes it from the pool. stop may call
     * back into release, but by then the player is no longer STARTED, so the calls do not loop.
     */
    private void release() {
        if (this.isPlaying()) {
            this.stop();
        }
        if (this.player != null) {
            try {
                this.player.deallocate();
                this.player.close();
            } catch (Exception e) {
            }
            this.player = null;
        }
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != this) continue;
            pool[i] = null;
        }
    }

    /**
     * Stops the current sound, makes this one current and starts it from the beginning, looping
     * until stopped. A missing player is created in a pool slot, closing that slot's previous
     * player; with a pool of one the slot is always 0. Any failure stops this sound, and plays
     * still counts the attempt.
     */
    final void play() {
        try {
            Sound.stopSlot(Sound.currentIndex);
            // this sound becomes the current one, so stopSounds and restoreVolumes reach it
            active[0] = this;
            currentIndex = 0;
            if (this.player == null) {
                // pick a free pool slot, or the least used one that is not playing
                int slot = 0;
                // A free slot is taken at once; otherwise the least played slot that is not
                // playing wins, starting from slot 0.
                if (pool[0] != null) {
                    int i = 1;
                    while (i < pool.length) {
                        if (pool[i] == null) {
                            slot = i;
                            break;
                        }
                        if (pool[i].plays < pool[slot].plays && !pool[i].isPlaying()) {
                            slot = i;
                        }
                        ++i;
                    }
                }
                if (pool[slot] != null && pool[slot].player != null) {
                    try {
                        pool[slot].player.deallocate();
                        pool[slot].player.close();
                    } catch (Exception e) {
                    }
                    pool[slot].player = null;
                }
                // realize and prefetch run here so the start below does not have to acquire
                // resources first.
                this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), mimeTypes[this.mimeIndex]);
                pool[slot] = this;
                this.player.realize();
                this.player.prefetch();
            }
            if (this.player != null) {
                // A loop count of -1 repeats without end.
                this.player.setLoopCount(-1);
                try {
                    this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                } catch (Throwable throwable) {
                    this.volumeControl = null;
                }
                this.player.setMediaTime(0L);
                int level;
                // Flag bit 4 starts from silence so that fade can raise the level.
                if ((this.flags & 4) != 0) {
                    level = 0;
                } else {
                    level = levels[this.mimeIndex];
                }
                this.setVolume(level);
                this.player.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            this.stop();
        }
        ++this.plays;
    }

    public final boolean isPlaying() {
        // A prefetched or stopped player reports false.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Stops playback and drops the volume control. Flag bit 32 releases the player; flag bit 1,
     * cleared here, also releases it, drops the data and empties the active slot.
     */
    private void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if ((this.flags & 32) != 0) {
                this.release();
            }
        }
        this.volumeControl = null;
        if ((this.flags & 1) != 0) {
            this.flags &= -2;
            if (queuedIndex == 0) {
                queuedIndex = -1;
            }
            this.release();
            this.data = null;
            active[0] = null;
        }
        // Indexes that point at slot 0 are cleared.
        if (playingIndex == 0) {
            playingIndex = -1;
        }
        if (pendingIndex == 0) {
            pendingIndex = -1;
            pendingSerial = 0;
        }
        if (currentIndex == 0) {
            currentIndex = -1;
        }
    }

    /**
     * Sets the playing and current sounds back to the full volume of their type.
     */
    static void restoreVolumes() {
        Sound.restoreSlot(playingIndex);
        Sound.restoreSlot(currentIndex);
    }

    private static void restoreSlot(int index) {
        Sound sound;
        if (index >= 0 && (sound = active[0]) != null) {
            sound.setVolume(levels[sound.mimeIndex]);
        }
    }

    /**
     * A player without a volume control keeps playing at its own level.
     */
    private void setVolume(int level) {
        this.volume = level;
        if (this.volumeControl != null) {
            this.volumeControl.setLevel(level);
        }
    }

    /**
     * Steps the volume by 5 per call: with flag bit 4 it rises 5, 10, 14 and clears the bit at the
     * type's level; with flag bit 2 it falls and stops the sound once the level reaches 0 or
     * below. Fade-in wins when both bits are set, and without a volume control a fade-out stops at
     * once.
     */
    private void fade() {
        if (this.volumeControl != null) {
            int level;
            if ((this.flags & 6) == 0) {
                return;
            }
            if ((this.flags & 4) != 0) {
                level = this.volume + 5;
                int max = levels[this.mimeIndex];
                if (level >= max) {
                    this.flags &= -5;
                    level = max;
                }
            } else {
                level = this.volume - 5;
                if (level <= 0) {
                    this.stop();
                    this.flags &= -3;
                }
            }
            if (level > 0) {
                this.setVolume(level);
            }
        } else if ((this.flags & 2) != 0) {
            this.stop();
            this.flags &= -3;
        }
    }

    /**
     * When nothing is playing and option 0 is on, plays the queued sound unless it is already
     * current and lacks flag bit 8; while something plays, fades it. pendingIndex is cleared on
     * each call, then the playing sound fades as well.
     */
    static void update() {
        if (currentIndex != -1 || queuedIndex != -1) {
            boolean playing = false;
            if (currentIndex >= 0 && active[currentIndex].isPlaying()) {
                playing = true;
            }
            if (!playing) {
                if (Input.isOptionSet(0) && queuedIndex >= 0) {
                    Sound sound = active[queuedIndex];
                    if (currentIndex != queuedIndex || (sound.flags & 8) != 0) {
                        sound.play();
                    }
                }
            } else {
                active[currentIndex].fade();
            }
        }
        if (pendingIndex != -1) {
            pendingIndex = -1;
            pendingSerial = 0;
        }
        if (playingIndex >= 0 && active != null && playingIndex <= active.length - 1 && active[playingIndex] != null) {
            active[playingIndex].fade();
        }
    }

    /**
     * Returns the sound in the only active slot, or null.
     */
    static Sound getCurrent() {
        return active[0];
    }

    /**
     * Stops the active sounds, then closes every pooled player and empties the pool; the sounds
     * keep their data, so a later play builds a new player.
     */
    static void releaseAll() {
        Sound.stopSounds();
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) continue;
            if (pool[i].player != null) {
                try {
                    pool[i].player.deallocate();
                    pool[i].player.close();
                } catch (Exception exception) {
                }
                pool[i].player = null;
            }
            pool[i] = null;
        }
    }
}
