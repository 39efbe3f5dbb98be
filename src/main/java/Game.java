import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the Screen and runs the main menu on a thread of its own, since
 * Screen.schedule blocks until a menu ends.
 */
public final class Game extends MIDlet implements Runnable {
    /**
     * Picks Menu's top icon; this program has no modes of play, so it stays at 0.
     */
    static int mode = 0;
    private boolean started = false;

    protected void startApp() {
        // startApp runs again on each resume after pauseApp; this guard keeps one Screen and one
        // menu thread.
        if (!this.started) {
            this.started = true;
            Display.getDisplay(this).setCurrent(new Screen());
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Sound.releaseAll();
    }

    public void run() {
        try {
            // An IOException skips the loads after it in this block, and the menu is built anyway.
            Menu.iconSet = new ImageSet("/icons.png", 3);
            Menu.keyIcons = new ImageSet("/keys.png", 1);
            Menu.music = new Sound(Game.read("/music.mid"), 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Menu menu = new Menu();
        menu.delegate = new Background();
        // Both items choose with result 0, the same as the left soft key.
        MenuItem sound = new MenuItem(2, 4, 0, -1, -1);
        sound.setText(0, 1, 0);
        MenuItem message = new MenuItem(2, 4, 0, -1, -1);
        message.setText(0, 4, 0);
        MenuItem[] items = {sound, message};
        while (true) {
            // "On" or "Off" stands right after "Sound: "
            sound.setText(1, Input.isOptionSet(0) ? 2 : 3, Screen.fonts[2].stringWidth(Input.texts[1]));
            // Left soft key: text 0 (Choose); right soft key: icon frame 1 (exit).
            menu.open(items, (short)0, (short)-24, 1, 4);
            // Each pass starts with the first item highlighted.
            menu.selectIndex(0);
            short result = menu.choose();
            int chosen = menu.getSelected();
            menu.hide(2, false);
            // The items are opened again, so the chosen one must not stay highlighted.
            menu.selectIndex(-1);
            // -24 is the right soft key given to open. notifyDestroyed does not call destroyApp,
            // so the sounds are released first.
            if (result == -24) {
                this.destroyApp(true);
                this.notifyDestroyed();
                return;
            }
            if (chosen == 0) {
                Input.options ^= 1;
                // event 0 makes the menu start or stop the music
                menu.handleEvent(0, 0);
            } else if (chosen == 1) {
                // Text 5, with Back (text 6) on the left soft key and no right key.
                menu.openWithItem((short)5, (short)6, (short)-1, 4, 4);
                menu.choose();
                menu.hide(4, false);
            }
        }
    }

    static byte[] read(String resource) throws IOException {
        // getResourceAsStream returns null for a missing resource, so this fails at the first
        // in.read.
        InputStream in = Game.class.getResourceAsStream(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        in.close();
        return out.toByteArray();
    }
}
