import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The frames of one PNG resource, of equal width, side by side.
 */
final class ImageSet {
    private Image image;
    // slots: 0/1 unused offsets, 2 frame width, 3 frame height
    final short[] frameSize = new short[4];
    final int frameCount;

    ImageSet(String resource, int frameCount) throws IOException {
        this.image = Image.createImage(resource);
        this.frameCount = frameCount;
        // Integer division: a 100-pixel strip of 3 frames gives frames 33 wide, and a frame count
        // of 0 throws.
        this.frameSize[2] = (short)(this.image.getWidth() / frameCount);
        this.frameSize[3] = (short)this.image.getHeight();
    }

    /**
     * Draws frame, counted from 1, with its top left at (x, y); mirror flips it left to right.
     */
    final void draw(Graphics graphics, int x, int y, int frame, boolean mirror) {
        int w = this.frameSize[2];
        // Frame 3 of width 8 starts at x 16.
        graphics.drawRegion(this.image, (frame - 1) * w, 0, w, this.frameSize[3], mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
