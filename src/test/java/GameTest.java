/*
 * Starts the whole MIDlet in a headless emulator and waits for the main menu with its music
 * playing. It presses fire twice, expecting sound to go off and then on again, and then the right
 * soft key to end the game. Each wait polls static state every 50 ms, bounded by the 30 second
 * timeout.
 */
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {
    // Keys reach the game only while the menu waits in choose(), after it has slid out and in again.
    private static void press(DisplayAccess display, int keyCode) throws InterruptedException {
        Thread.sleep(1000);
        display.keyPressed(keyCode);
    }

    @Test(timeout = 30000)
    public void menuTogglesTheMusicAndExitEndsTheMidlet() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader", "Game"});
        while (!(Screen.currentPanel() instanceof Menu) || Menu.music == null || !Menu.music.isPlaying()) {
            Thread.sleep(50);
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // FIRE's key code reaches the game as bit 256, which chooses the selected item, the Sound
        // row.
        int fire = ((Canvas)display.getCurrent()).getKeyCode(Canvas.FIRE);
        press(display, fire);
        while (Input.isOptionSet(0) || Menu.music.isPlaying()) {
            Thread.sleep(50);
        }
        press(display, fire);
        while (!Input.isOptionSet(0) || !Menu.music.isPlaying()) {
            Thread.sleep(50);
        }
        // Screen.keyPressed maps -7 to the right soft key, which Game.run opened as icon frame 1
        // with result -24, so the game ends.
        press(display, -7);
        while (MIDletBridge.getCurrentMIDlet() instanceof Game) {
            Thread.sleep(50);
        }
        assertFalse(Menu.music.isPlaying());
    }
}
