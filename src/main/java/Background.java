import javax.microedition.lcdui.Graphics;

/**
 * The main menu's backdrop: a checked pattern twice the screen each way, drawn at the background
 * scroll position that Menu moves with style bit 4.
 */
final class Background extends Panel {
    final void update() {
    }

    final void paint(Graphics graphics) {
        Screen.fillBackground(graphics, this.getShadowColor());
        graphics.setColor(0x203080);
        // scrollX and scrollY count 256ths of a pixel
        int left = -(Screen.scrollX >> 8);
        int top = -(Screen.scrollY >> 8);
        for (int y = 0; y < this.getContentHeight(); y += 16) {
            // y steps by 16, so y & 16 starts alternate rows at 0 and at 16, staggering the
            // squares into a checker.
            for (int x = y & 16; x < this.getContentWidth(); x += 32) {
                graphics.fillRect(left + x, top + y, 16, 16);
            }
        }
    }

    final void paintContent(Graphics graphics) {
    }

    final int getContentWidth() {
        // Twice the screen, so a clamped scroll can travel one full screen width.
        return Screen.width << 1;
    }

    final int getContentHeight() {
        return Screen.height << 1;
    }

    final void handleEvent(int event, int value) {
    }
}
