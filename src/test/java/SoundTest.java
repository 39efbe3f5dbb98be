/*
 * Plays the program's MIDI resource through Sound in a headless emulator. One test expects a
 * second Sound to take the pool's only player from the first, another expects stopSounds to end
 * playback, and a third expects type 0 to find no player for MIDI data. Each test ends with
 * releaseAll.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class SoundTest {
    @BeforeClass
    public static void startDevice() {
        Headless.main(new String[]{"--usesystemclassloader"});
    }

    /**
     * MenuTest plays the same bytes as its Menu.music.
     */
    static byte[] midi() throws Exception {
        return Game.read("/music.mid");
    }

    @Test
    public void onePooledPlayerPlaysAtATime() throws Exception {
        Sound first = new Sound(midi(), 1);
        Sound second = new Sound(midi(), 1);
        first.play();
        assertTrue(first.isPlaying());
        first.play();
        assertTrue("replaying reuses the player", first.isPlaying());
        second.play();
        assertFalse("the pool's one slot went to the second", first.isPlaying());
        assertTrue(second.isPlaying());
        Sound.releaseAll();
        assertFalse(second.isPlaying());
    }

    @Test
    public void stopSoundsStopsTheSoundThatPlays() throws Exception {
        Sound sound = new Sound(midi(), 1);
        sound.play();
        Sound.stopSounds();
        assertFalse(sound.isPlaying());
        Sound.releaseAll();
    }

    @Test
    public void theTypePicksThePlayer() throws Exception {
        Sound amr = new Sound(midi(), 0);
        amr.play();
        assertFalse("no AMR player takes MIDI data", amr.isPlaying());
        Sound.releaseAll();
    }
}
