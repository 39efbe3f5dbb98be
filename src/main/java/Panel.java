import javax.microedition.lcdui.Graphics;

/**
 * Something that Screen.schedule runs frame by frame: one int of flags, default colours, and the
 * frame work that each kind of panel does itself.
 */
abstract class Panel {
    // Flag 1 means running: Screen.schedule runs a panel while it is set. The other bits are the
    // panel's own; Menu lists its style bits in its comments.
    private int flags = 0;

    /**
     * Style bits share this int with the running bit, so clearing a mask that holds 1 ends a run.
     */
    final void setFlag(int mask, boolean on) {
        if (on) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }
    }

    /**
     * True when any bit of mask is set.
     */
    final boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    /**
     * Clears the running bit too, so a panel reset during Screen.schedule stops after the frame in
     * progress.
     */
    final void reset() {
        this.flags = 0;
    }

    int getForeground() {
        return 0xFFFFFF;
    }

    int getShadowColor() {
        return 0x000040;
    }

    int getHighlightColor() {
        return 0xFFFF00;
    }

    abstract void update();

    abstract void paint(Graphics graphics);

    abstract void paintContent(Graphics graphics);

    abstract int getContentWidth();

    abstract int getContentHeight();

    abstract void handleEvent(int event, int value);
}
