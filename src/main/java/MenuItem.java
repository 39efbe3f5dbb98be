import javax.microedition.lcdui.Graphics;

/**
 * One row of text in a Menu: its texts stand side by side, each at its own x from the item's left.
 */
final class MenuItem {
    /**
     * Set by Menu every paint: 0 or -1, to bob its arrows.
     */
    static int bounce = 0;
    private int font;
    // 4 selectable, 16 drawn as a scrolling strip (Menu sets it), 512 right aligned, 1024 centred
    private int flags;
    private short result;
    private short leftKey;
    private short rightKey;
    private short[] textIds = new short[0];
    private int[] textX = new int[0];
    private boolean selected = false;
    private int width = 0;
    private int height = 0;

    /**
     * Soft keys use Menu's coding: a text id from 0, an icon frame from -24 up, and -1 for none.
     */
    MenuItem(int font, int flags, int result, int leftKey, int rightKey) {
        this.font = font;
        this.flags = flags;
        this.result = (short)result;
        this.leftKey = (short)leftKey;
        this.rightKey = (short)rightKey;
    }

    final void setText(int index, int textId, int x) {
        if (index >= this.textIds.length) {
            // Grows to index + 1, keeping earlier entries; skipped slots stay text id 0 at x 0 and
            // so draw text 0.
            short[] ids = new short[index + 1];
            int[] xs = new int[index + 1];
            System.arraycopy(this.textIds, 0, ids, 0, this.textIds.length);
            System.arraycopy(this.textX, 0, xs, 0, this.textX.length);
            this.textIds = ids;
            this.textX = xs;
        }
        this.textIds[index] = (short)textId;
        this.textX[index] = x;
    }

    final void setFlag(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
    }

    final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    final void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Measures the texts as they stand now, for getWidth and getHeight.
     */
    final void prepare() {
        this.width = 0;
        for (int i = 0; i < this.textIds.length; i++) {
            // Width is the furthest right edge, not a sum: a text at x 40 that is 20 wide gives
            // 60.
            int right = this.textX[i] + Screen.fonts[this.font].stringWidth(Input.texts[this.textIds[i]]);
            if (right > this.width) {
                this.width = right;
            }
        }
        // One line of the item's font, however many texts stand side by side.
        this.height = Screen.fontMetrics[this.font];
    }

    final int getWidth() {
        return this.width;
    }

    final int getHeight() {
        return this.height;
    }

    final short getLeftKey() {
        return this.leftKey;
    }

    final short getRightKey() {
        return this.rightKey;
    }

    /**
     * x is the left edge, or the right edge with flag 512, or the centre with flag 1024.
     */
    final void paint(Graphics graphics, int x, int y, int foreground, int highlight) {
        // Uses the width from the last prepare, so prepare must run after setText before an
        // aligned item paints.
        if (this.hasFlag(512)) {
            x -= this.width;
        } else if (this.hasFlag(1024)) {
            x -= this.width >> 1;
        }
        for (int i = 0; i < this.textIds.length; i++) {
            // Every text of a selected item takes the highlight colour.
            Screen.drawString(graphics, this.font, Input.texts[this.textIds[i]], x + this.textX[i], y, Graphics.TOP | Graphics.LEFT, this.selected ? highlight : foreground);
        }
    }

    /**
     * Fire on the selected item chooses it, with the item's result.
     */
    final void update(Menu menu) {
        // 256 is 1 << Canvas.FIRE; keys latch once a frame, so one press chooses once.
        if (this.selected && (Screen.getKeys() & 256) != 0) {
            menu.setPending(this, this.result);
        }
    }

    /**
     * A row of text keeps nothing that an event changes; Menu measures it again when it lays out.
     */
    final void handleEvent(int event, int value) {
    }
}
