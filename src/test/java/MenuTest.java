/*
 * Drives Menu in a headless emulator with a Screen of its own and test image sets whose frames are
 * plain red, green and blue, so each check reads colours from an offscreen render. The choose
 * helper runs Menu.choose on a second thread, as Game.run does on its own, and feeds key codes
 * through Screen.keyPressed, which latches them for the next frame. The last key waits for the box
 * to come to rest so that picture can be kept. bounds and restingBox turn pictures and layout
 * rules into rectangles to compare. Game.mode and Input.options are set back by the tests that
 * change them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MenuTest {
    /**
     * WHITE and YELLOW are Panel's default foreground and highlight; RED, GREEN and BLUE are
     * frames 1, 2 and 3 of the test images.
     */
    private static final int WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFFFF00;
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static Screen screen;
    private static int up;
    private static int down;
    private static int left;
    private static int right;
    private static int fire;
    // what the screen showed just before choose() took its last key
    private static int[] shown;

    @BeforeClass
    public static void startDevice() throws Exception {
        Headless.main(new String[]{"--usesystemclassloader"});
        // Screen's constructor fills the static metrics that Menu and restingBox read; the tests
        // call its keyPressed directly instead of going through the display.
        screen = new Screen();
        up = screen.getKeyCode(Canvas.UP);
        down = screen.getKeyCode(Canvas.DOWN);
        left = screen.getKeyCode(Canvas.LEFT);
        right = screen.getKeyCode(Canvas.RIGHT);
        fire = screen.getKeyCode(Canvas.FIRE);
        // three frames each, red, green and blue: icons 8 by 20, soft keys 8 by 8
        Menu.iconSet = new ImageSet("/icons3.png", 3);
        Menu.keyIcons = new ImageSet("/frames.png", 3);
    }

    private static MenuItem item(int flags, int textId) {
        // Font 2 is the bold medium font that the expected sizes measure; result 7 tells a choice
        // by fire apart from any soft key's result.
        MenuItem item = new MenuItem(2, flags, 7, -1, -1);
        item.setText(0, textId, 0);
        return item;
    }

    private static MenuItem[] items(int count, int flags) {
        MenuItem[] items = new MenuItem[count];
        for (int i = 0; i < count; i++) {
            items[i] = item(flags, 0);
        }
        return items;
    }

    /**
     * Runs menu.choose() as the game does, pressing the keys two frames apart, the last once the
     * menu is at rest, and returns its result.
     */
    private static short choose(final Menu menu, int... keyCodes) throws Exception {
        // No test expects Short.MIN_VALUE, so it marks a choose() that never stored a result.
        final short[] result = {Short.MIN_VALUE};
        Thread thread = new Thread() {
            public void run() {
                result[0] = menu.choose();
            }
        };
        thread.start();
        for (int i = 0; i < keyCodes.length; i++) {
            // Screen ORs every key of one frame into one latch, so keys are spaced to fall in
            // separate frames and two presses of the same key are not merged.
            if (i < keyCodes.length - 1) {
                Thread.sleep(150);
            } else {
                // 1200 ms lets the slide-in finish, and the render kept just before the last key
                // is the resting picture the tests check.
                Thread.sleep(1200);
                shown = render(menu);
            }
            screen.keyPressed(keyCodes[i]);
        }
        // choose() gets 3 s to see the last key and return.
        thread.join(3000);
        assertFalse("choose() did not end", thread.isAlive());
        return result[0];
    }

    /**
     * Paints background then content, as Screen.paint does, into an image the size of the screen;
     * getRGB gives ARGB values, which is why bounds masks off alpha.
     */
    private static int[] render(Menu menu) {
        Image image = Image.createImage(Screen.width, Screen.height);
        Graphics graphics = image.getGraphics();
        menu.paint(graphics);
        menu.paintContent(graphics);
        int[] pixels = new int[Screen.width * Screen.height];
        image.getRGB(pixels, 0, Screen.width, 0, 0, Screen.width, Screen.height);
        return pixels;
    }

    /**
     * Left, top, right and bottom of the pixels of a colour within a region, or null for none.
     */
    private static int[] bounds(int[] pixels, int colour, int x0, int y0, int x1, int y1) {
        // The rectangle is inclusive and the region half open: one match at (5, 9) gives {5, 9, 5,
        // 9}.
        int[] found = null;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((pixels[y * Screen.width + x] & 0xFFFFFF) != colour) continue;
                if (found == null) {
                    found = new int[]{x, y, x, y};
                }
                found[0] = Math.min(found[0], x);
                found[1] = Math.min(found[1], y);
                found[2] = Math.max(found[2], x);
                found[3] = Math.max(found[3], y);
            }
        }
        return found;
    }

    private static int[] bounds(int[] pixels, int colour) {
        return bounds(pixels, colour, 0, 0, Screen.width, Screen.height);
    }

    // the frame of a box of this size at rest: soft key rows of 12 pixels, the top one grown to 24
    // for the icon
    private static int[] restingBox(int width, int height) {
        int x = Screen.centerX - (width >> 1);
        // The room between the 24-pixel top row and the 12-pixel bottom row.
        int available = Screen.height - 36;
        // The box is centred in that room, or sits on the bottom row when it does not fit, and the
        // shift binds after the subtraction. For a screen 320 high and a box of 100: available is
        // 284, the margin is (284 - 100) >> 1 = 92, and y = 320 - 100 - 92 - 12 = 116, that is 24
        // + 92. A box of 296 does not fit, so y = 320 - 296 - 12 = 12.
        int y = Screen.height - height - (available < height ? 0 : available - height >> 1) - 12;
        return new int[]{x, y, x + width - 1, y + height - 1};
    }

    @Test(timeout = 10000)
    public void boxFitsItsItemsAndSlidesInFromItsAnchor() throws Exception {
        Menu menu = new Menu();
        // Anchor 1 starts the box off screen, so no white shows before choose(). At rest the box
        // is as wide as its widest text, "Message", plus 7 pixels a side, and two lines tall plus
        // the same padding; the left soft key, text 0, gives 0.
        menu.open(new MenuItem[]{item(4, 0), item(4, 4)}, (short)0, (short)-1, 1, 0);
        assertNull(bounds(render(menu), WHITE));
        assertEquals(0, choose(menu, -6));
        int width = Screen.fonts[2].stringWidth(Input.texts[4]) + 14;
        assertArrayEquals(restingBox(width, 2 * Screen.fontMetrics[2] + 14), bounds(shown, WHITE));
    }

    @Test
    public void styleBitsKeepTheWholeScreenOrTheHeightBelowTheIcon() {
        Menu menu = new Menu();
        MenuItem[] items = {item(4, 0)};
        // Style 512 fills the width less 4 pixels a side and the height less the top row. Adding
        // 256 takes 12 more rows, so the box fits the room exactly and restingBox puts it at y =
        // 24, under the icon.
        menu.open(items, (short)-1, (short)-1, 0, 512);
        assertArrayEquals(restingBox(Screen.width - 8, Screen.height - 24), bounds(render(menu), WHITE));
        menu.open(items, (short)-1, (short)-1, 0, 512 | 256);
        assertArrayEquals("256 leaves the icon room", restingBox(Screen.width - 8, Screen.height - 36), bounds(render(menu), WHITE));
    }

    @Test(timeout = 20000)
    public void upAndDownMoveTheSelectionAndTheEdgesEndTheMenu() throws Exception {
        Menu menu = new Menu();
        MenuItem[] items = items(3, 4);
        menu.open(items, (short)0, (short)-1, 0, 0);
        // Without style 128 the selection stops at the last item, so extra downs are lost and the
        // final up leaves item 1. The left soft key records the selected item as the pending
        // target. Styles 64, 32, 16 and 8 end the menu with -10, -11, -12 and -13 on moves past
        // the bottom, past the top, right and left.
        assertEquals(0, choose(menu, down, down, down, up, -6));
        assertEquals(1, menu.getSelected());
        assertSame(items[1], menu.getPendingTarget());
        menu.open(items, (short)0, (short)-1, 0, 128);
        choose(menu, up, -6);
        assertEquals("128 wraps to the last item", 2, menu.getSelected());
        menu.open(items, (short)0, (short)-1, 0, 64);
        assertEquals(-10, choose(menu, down, down, down, down));
        menu.open(items, (short)0, (short)-1, 0, 32);
        assertEquals(-11, choose(menu, up));
        menu.open(items, (short)0, (short)-1, 0, 16);
        assertEquals(-12, choose(menu, right));
        menu.open(items, (short)0, (short)-1, 0, 8);
        assertEquals(-13, choose(menu, left));
    }

    @Test(timeout = 10000)
    public void aFarItemIsReachedAPageAtATimeUnlessStyle8192() throws Exception {
        Menu menu = new Menu();
        MenuItem[] items = items(32, 0);
        // Only the first and last of 32 items are selectable. Crossing unselectable rows a page at
        // a time, two downs leave item 0 selected; style 8192 reaches item 31.
        items[0] = item(4, 0);
        items[31] = item(4, 0);
        menu.open(items, (short)0, (short)-1, 0, 0);
        choose(menu, down, down, -6);
        assertEquals(0, menu.getSelected());
        menu.open(items, (short)0, (short)-1, 0, 8192);
        choose(menu, down, down, -6);
        assertEquals(31, menu.getSelected());
    }

    @Test(timeout = 10000)
    public void fireChoosesTheItemAndSoftKeysReturnTheirValue() throws Exception {
        Menu menu = new Menu();
        MenuItem[] items = items(2, 4);
        menu.open(items, (short)-1, (short)5, 0, 0);
        // A left soft key of -1 ignores -6, so the right key's 5 comes back. Fire returns the
        // chosen item's own result, 7.
        assertEquals("a soft key of -1 does nothing", 5, choose(menu, -6, down, -7));
        assertSame(items[0], menu.getPendingTarget());
        menu.open(items, (short)-1, (short)5, 0, 0);
        assertEquals(7, choose(menu, down, down, fire));
        assertSame(items[1], menu.getSelectedItem());
    }

    @Test(timeout = 10000)
    public void topIconFollowsTheModeAndHidingTakesItUnlessKept() throws Exception {
        Menu menu = new Menu();
        menu.open(items(1, 4), (short)0, (short)-1, 0, 0);
        choose(menu, -6);
        // The icon is a frame of iconSet, 8 by 20, centred at the top from y = 4; the table gives
        // the expected frame colour for modes -1 to 4.
        int iconLeft = Screen.centerX - 4;
        int[] icon = {iconLeft, 4, iconLeft + 7, 23};
        int[] colours = {RED, RED, GREEN, BLUE, RED, BLUE};
        for (int mode = -1; mode <= 4; mode++) {
            Game.mode = mode;
            assertArrayEquals("mode " + mode, icon, bounds(render(menu), colours[mode + 1]));
        }
        Game.mode = 0;
        // hide(2, true) slides the box out to the right but keeps the icon; hide(4, false) takes
        // it away.
        menu.hide(2, true);
        assertArrayEquals(icon, bounds(render(menu), RED));
        assertNull("the box slid out right", bounds(render(menu), WHITE));
        menu.open(items(1, 4), (short)0, (short)-1, 0, 0);
        menu.hide(4, false);
        assertNull(bounds(render(menu), RED));
    }

    @Test(timeout = 10000)
    public void aMessageComesAsOneUnframedStripFromItsAnchor() throws Exception {
        Menu menu = new Menu();
        // Text 5 as one strip with text 6 as left soft key, so -6 returns 6. From anchor 4 it
        // starts off screen; at rest it is under one font height, unframed, and it scrolls, so two
        // renders differ.
        menu.openWithItem((short)5, (short)6, (short)-1, 4, 0);
        assertNull(bounds(render(menu), WHITE));
        assertEquals(6, choose(menu, -6));
        int[] text = bounds(shown, WHITE);
        assertTrue("one line, no frame", text[3] - text[1] < Screen.fontMetrics[2]);
        assertFalse("the strip moves every paint", Arrays.equals(render(menu), render(menu)));
        menu.openWithItem((short)5, (short)6, (short)-1, 0, 0);
        assertTrue("anchor 0 starts at rest", bounds(render(menu), WHITE) != null);
    }

    @Test
    public void paintClipsToTheFrameAlignsItemsAndDrawsArrowsAndSoftKeys() {
        Menu menu = new Menu();
        menu.open(new MenuItem[]{item(4, 5)}, (short)-1, (short)-1, 0, 0);
        int[] box = restingBox(Screen.width - 8, Screen.fontMetrics[2] + 14);
        // Text 5 is wider than the box, yet the white ends exactly at the frame, so the frame
        // clips it.
        assertArrayEquals("the strip is clipped to the frame", box, bounds(render(menu), WHITE));

        MenuItem[] items = {item(0, 0), item(512, 0), item(1024, 0)};
        // The arrow styles 8 to 64 with 512; right soft key -23 is keyIcons frame 2.
        menu.open(items, (short)0, (short)-23, 0, 512 | 8 | 16 | 32 | 64);
        int[] pixels = render(menu);
        box = restingBox(Screen.width - 8, Screen.height - 24);
        int line = Screen.fontMetrics[2];
        int textWidth = Screen.fonts[2].stringWidth(Input.texts[0]);
        // Rows start 7 pixels inside the frame, one line each in item order.
        int top = box[1] + 7;
        int[] leftRow = bounds(pixels, WHITE, box[0] + 2, top, box[2] - 1, top + line);
        int[] rightRow = bounds(pixels, WHITE, box[0] + 2, top + line, box[2] - 1, top + 2 * line);
        int[] centreRow = bounds(pixels, WHITE, box[0] + 2, top + 2 * line, box[2] - 1, top + 3 * line);
        // The unflagged row starts at the left padding, flag 512 ends at the right padding, and
        // flag 1024 centres; 2 pixels allow for glyph edges.
        assertTrue(Math.abs(leftRow[0] - (box[0] + 7)) <= 2);
        assertTrue(Math.abs(rightRow[2] - (box[2] - 7)) <= 2);
        assertTrue(Math.abs((centreRow[0] + centreRow[2] >> 1) - Screen.centerX) <= 2);
        int[] all = bounds(pixels, WHITE);
        assertTrue("arrows on all four sides", all[0] < box[0] && all[1] < box[1] && all[2] > box[2] && all[3] > box[3]);
        assertTrue("text 0 at the left", bounds(pixels, YELLOW, 0, box[3], Screen.centerX, Screen.height) != null);
        // The icon key takes the 8 by 8 bottom right corner.
        assertArrayEquals("icon frame 2 at the right", new int[]{Screen.width - 8, Screen.height - 8, Screen.width - 1, Screen.height - 1}, bounds(pixels, GREEN, Screen.centerX, box[3], Screen.width, Screen.height));

        // The selected item's own left key, -22, frame 3, takes the place of the menu's text 0.
        MenuItem own = new MenuItem(2, 4, 7, -22, -1);
        own.setText(0, 0, 0);
        menu.open(new MenuItem[]{own}, (short)0, (short)-1, 0, 0);
        menu.selectIndex(0);
        pixels = render(menu);
        assertNull(bounds(pixels, YELLOW, 0, Screen.height - 8, Screen.centerX, Screen.height));
        assertArrayEquals("the item's own key", new int[]{0, Screen.height - 8, 7, Screen.height - 1}, bounds(pixels, BLUE, 0, Screen.height - 12, Screen.centerX, Screen.height));
    }

    @Test(timeout = 10000)
    public void delegateGivesColoursAndItsBackgroundScrollsAndBounces() throws Exception {
        Menu menu = new Menu();
        menu.delegate = new Panel() {
            int getForeground() {
                return 1;
            }

            int getShadowColor() {
                return 2;
            }

            int getHighlightColor() {
                return 3;
            }

            void update() {
            }

            void paint(Graphics graphics) {
            }

            void paintContent(Graphics graphics) {
            }

            int getContentWidth() {
                return 0;
            }

            int getContentHeight() {
                return 0;
            }

            void handleEvent(int event, int value) {
            }
        };
        // The menu takes its colours from its delegate.
        assertArrayEquals(new int[]{1, 2, 3}, new int[]{menu.getForeground(), menu.getShadowColor(), menu.getHighlightColor()});

        menu.delegate = new Background();
        menu.open(items(1, 4), (short)0, (short)-1, 0, 4);
        assertTrue("the background is painted", bounds(render(menu), 0x203080) != null);
        // Background's content is twice the screen, so Screen.scrollBackground clamps at the
        // screen size << 8. Style 4 moves the scroll during choose(): up from 0 and back down from
        // the far edge.
        int maxX = Screen.width << 8;
        int maxY = Screen.height << 8;
        Screen.scrollX = 0;
        Screen.scrollY = 0;
        choose(menu, -6);
        assertTrue(Screen.scrollX > 0 && Screen.scrollY > 0);
        Screen.scrollX = maxX;
        Screen.scrollY = maxY;
        choose(menu, -6);
        assertTrue(Screen.scrollX < maxX && Screen.scrollY < maxY);
    }

    @Test
    public void events4And8LayTheMenuOutAgain() {
        Menu menu = new Menu();
        menu.open(items(1, 4), (short)0, (short)-1, 1, 0);
        // After open with anchor 1 nothing is drawn; event 8 brings the box to rest, as does event
        // 4, which Screen.sizeChanged sends.
        menu.handleEvent(2, 0);
        assertNull(bounds(render(menu), WHITE));
        menu.handleEvent(8, 0);
        assertTrue(bounds(render(menu), WHITE) != null);
        menu.open(items(1, 4), (short)0, (short)-1, 1, 0);
        menu.handleEvent(4, 0);
        assertTrue(bounds(render(menu), WHITE) != null);
    }

    @Test(timeout = 10000)
    public void musicFollowsTheSoundOption() throws Exception {
        // Menu.music plays during choose() while option bit 0 is set, and event 0 starts or stops
        // it after Input.options changes. Both are static, so the finally block sets the option
        // back and frees the players.
        Menu.music = new Sound(SoundTest.midi(), 1);
        try {
            Menu menu = new Menu();
            menu.open(items(1, 4), (short)0, (short)-1, 0, 0);
            choose(menu, -6);
            assertTrue(Menu.music.isPlaying());
            Input.options = 0;
            menu.handleEvent(0, 0);
            assertFalse(Menu.music.isPlaying());
            Input.options = 1;
            menu.handleEvent(0, 0);
            assertTrue(Menu.music.isPlaying());
        } finally {
            Input.options = 1;
            Sound.releaseAll();
            Menu.music = null;
        }
    }
}
