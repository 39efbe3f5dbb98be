import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas: screen metrics, the blocking frame loop that runs panels, latched keys,
 * and the drawing helpers that panels share.
 */
final class Screen extends Canvas {
    static int width;
    static int height;
    static int centerX;
    static int leftX = 0;
    static int topY = 0;
    static int rightX;
    static int bottomY;
    static final Font[] fonts = {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };
    // line heights of fonts 0, 1 and 2
    static final int[] fontMetrics = new int[3];
    // Background scroll position, in the units of the speeds passed to scrollBackground; 256 make
    // one pixel.
    static int scrollX = 0;
    static int scrollY = 0;
    private static Screen screen = null;
    private static Panel current = null;
    // keys pressed since the last frame, and those latched for this frame
    private static int pressed = 0;
    private static int keys = 0;

    Screen() {
        screen = this;
        // Full-screen mode changes the canvas size, so it is set before the size is read.
        this.setFullScreenMode(true);
        Screen.setMetrics(this.getWidth(), this.getHeight());
    }

    private static void setMetrics(int w, int h) {
        width = w;
        height = h;
        centerX = w >> 1;
        rightX = w;
        bottomY = h;
        for (int i = 0; i < fonts.length; i++) {
            fontMetrics[i] = fonts[i].getHeight();
        }
    }

    /**
     * Runs the panel every frameMillis ms while its flag stays set; the panel before it comes back
     * when it ends.
     */
    static void schedule(Panel panel, int frameMillis, int flag) {
        // Calls nest: a panel's update may schedule another, and this one is current again when
        // that ends.
        Panel previous = current;
        current = panel;
        panel.setFlag(flag, true);
        while (panel.hasFlag(flag)) {
            long start = System.currentTimeMillis();
            // Keys come on the host's event thread; none may be lost between the two steps.
            synchronized (Screen.class) {
                // Every reader in a frame sees the same keys, and two presses of one key within a
                // frame count once.
                keys = pressed;
                pressed = 0;
            }
            Sound.update();
            panel.update();
            if (screen != null) {
                screen.repaint();
                // serviceRepaints waits for the paint to finish, so the next update does not
                // change state while painting.
                screen.serviceRepaints();
            }
            // Time left in the frame: 50 ms frames with 20 ms of work sleep 30; an overlong frame
            // goes straight on.
            long rest = frameMillis - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
        current = previous;
    }

    static Panel currentPanel() {
        return current;
    }

    /**
     * Keys pressed since the frame before, as bits 1 << game action, 512 and 1024 for the soft keys.
     */
    static int getKeys() {
        return keys;
    }

    protected void keyPressed(int keyCode) {
        // A code with no game action gives action 0, and so bit 1.
        int bit = keyCode == -6 ? 512 : (keyCode == -7 ? 1024 : 1 << this.getGameAction(keyCode));
        synchronized (Screen.class) {
            pressed |= bit;
        }
    }

    protected void paint(Graphics graphics) {
        Panel panel = current;
        if (panel != null) {
            panel.paint(graphics);
            panel.paintContent(graphics);
        } else {
            Screen.fillBackground(graphics, 0);
        }
    }

    protected void sizeChanged(int w, int h) {
        Screen.setMetrics(w, h);
        if (current != null) {
            // Event 4 tells the current panel that the size changed.
            current.handleEvent(4, 0);
        }
    }

    /**
     * With clamp, the position stays within the current panel's content less the screen, so a
     * position that did not move means an edge.
     */
    static void scrollBackground(int speedX, int speedY, boolean clamp) {
        scrollX += speedX;
        scrollY += speedY;
        if (clamp && current != null) {
            // The minus comes before the shift: content 480 on a 240 screen gives a limit of 240
            // << 8 = 61440.
            scrollX = Screen.clamp(scrollX, current.getContentWidth() - width << 8);
            scrollY = Screen.clamp(scrollY, current.getContentHeight() - height << 8);
        }
    }

    private static int clamp(int value, int max) {
        // Content smaller than the screen gives a negative max, which still clamps to 0.
        return value > max ? Math.max(max, 0) : Math.max(value, 0);
    }

    static void fillBackground(Graphics graphics, int colour) {
        graphics.setColor(colour);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * A box of the fill colour inside a border of the given thickness.
     */
    static void drawFrame(Graphics graphics, int x, int y, int w, int h, int thickness, int fill, int border) {
        graphics.setColor(border);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(fill);
        // The thickness comes off both sides: 100 by 40 with 2 leaves 96 by 36 inside.
        graphics.fillRect(x + thickness, y + thickness, w - (thickness << 1), h - (thickness << 1));
    }

    /**
     * A filled triangle in the current colour, its base of the given size centred on (x, y), its tip
     * half that away: direction 0 up, 2 right, 4 down, 6 left.
     */
    static void drawArrow(Graphics graphics, int direction, int x, int y, int size) {
        int half = size >> 1;
        int dx = direction == 2 ? half : (direction == 6 ? -half : 0);
        int dy = direction == 4 ? half : (direction == 0 ? -half : 0);
        // The base lies across the direction: up, size 8 at (50, 50) gives (46, 50), (54, 50) and
        // the tip (50, 46).
        graphics.fillTriangle(x + dy, y + dx, x - dy, y - dx, x + dx, y + dy);
    }

    static void drawString(Graphics graphics, int font, String text, int x, int y, int anchor, int colour) {
        graphics.setFont(fonts[font]);
        graphics.setColor(colour);
        graphics.drawString(text, x, y, anchor);
    }
}
