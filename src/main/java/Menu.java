/*
 * Shows menu items in a framed box that slides on and off the screen, scrolls content taller than
 * the box and draws soft key labels in the bottom corners. open runs layout, which fills each slot
 * of current, target and layout and then puts current off-screen at the anchor. update moves
 * current toward target and, unless hide is sliding the box out, turns keys into selection,
 * scrolling or a result; paintContent draws from current. setPending records a result and clears
 * flag bit 1, the same bit update clears when a slide-out ends. An optional delegate panel
 * supplies background, colours and content size.
 */
import javax.microedition.lcdui.Graphics;

final class Menu extends Panel {
    /**
     * Animation mode used by update: 1 snaps each slot to its target, 2 moves in doubling steps, 3
     * eases by a fraction of the remaining distance; any other value leaves the slots still.
     */
    private int animMode = 1;
    // slots: 0 x, 1 y, 2 width, 3 height, 4/5 soft key x, 6/7 icon position, 8 scroll offset
    private int[] current = new int[9];
    /**
     * Where each slot is heading; update moves current toward it one frame at a time.
     */
    private int[] target = new int[9];
    /**
     * Rest positions computed by layout; applyLayout and setIconVisible read them to aim current
     * or target.
     */
    private int[] layout = new int[9];
    /**
     * Shared by all menus: 0 while the top icon is shown and 3 while hidden, so a newly laid-out
     * menu starts its icon where the last one left it.
     */
    private static int iconAnchor = 3;
    /**
     * Frames since the last hide or choose; it sets the doubling step size, the end of a slide-out
     * and the bounce phase in paintContent.
     */
    private int frame = 0;
    /**
     * 8 while hide slides the menu out and -1 after choose; only a negative value lets update read
     * keys.
     */
    private int frameLimit = -1;
    /**
     * How far the content can scroll up in pixels; slot 8 stays between -scrollLimit and 0.
     */
    private int scrollLimit = 0;
    /**
     * Index of the highlighted item, or -1 for none.
     */
    private int selected;
    /**
     * Page size for scrollBy: box height less 10 and less one text line.
     */
    private int scrollStep = 0;
    /**
     * Decremented on each paint to move items that are too wide for the box.
     */
    private int stripeOffset = 0;
    /**
     * Background scroll velocity used while flag bit 4 is set; the sign of each axis flips when
     * the background stops moving on that axis.
     */
    private static int speedX = 500;
    private static int speedY = 200;
    private MenuItem[] items = null;
    /**
     * Result sent by the left soft key, or -1 for none; paintContent also uses it to pick the
     * label drawn.
     */
    private short leftKey = -1;
    private short rightKey = -1;
    /**
     * Item selected when the choice was made, or null for results that come from a key or an edge
     * of the list.
     */
    private MenuItem pendingTarget = null;
    /**
     * Value returned by choose; only setPending writes it.
     */
    private short pendingResult = -1;
    /**
     * Optional panel drawn behind the menu and updated with it; when set it also supplies the
     * colours and content size.
     */
    Panel delegate = null;
    static ImageSet iconSet = null;
    static ImageSet keyIcons = null;
    static Sound music = null;
    /**
     * enterMode drives the slide-in started by choose and exitMode the slide-out started by hide;
     * see animMode for the values.
     */
    private int enterMode = 3;
    private int exitMode = 2;

    /**
     * Replaces the items and soft keys, clears the selection and lays the box out with current
     * off-screen at the anchor, so the next choose slides it in. Nothing is selected until
     * selectIndex is called.
     */
    final void open(MenuItem[] menuItems, short leftKey, short rightKey, int anchor, int style) {
        this.reset();
        this.setFlag(style, true);
        this.items = menuItems;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.selected = -1;
        this.layout(anchor);
    }

    /**
     * Builds a one-item menu showing text itemId, then opens it the same way open does.
     */
    final void openWithItem(short itemId, short leftKey, short rightKey, int anchor, int style) {
        MenuItem item = new MenuItem(2, 0, 0, 0, 0);
        item.setText(0, itemId, 0);
        // Style bits 2048 and 1024 are forced on, so the single item has no icon space and no
        // frame; it slides in from the anchor given.
        this.open(new MenuItem[]{item}, leftKey, rightKey, anchor, style | 2048 | 1024);
    }

    /**
     * Widest an item may be before it is drawn as a scrolling strip: screen width less 8 of screen
     * margin, 14 of frame and padding and 10 more when side arrows are shown. On a 240-pixel
     * screen with arrows that gives 208.
     */
    static int getAvailableWidth(boolean arrows) {
        return Screen.width - 14 - 8 - (arrows ? 10 : 0);
    }

    /**
     * Fits the box to the screen and the items, fills every position slot and sets scrollLimit and
     * scrollStep. The box starts as the screen less margins and soft key rows and shrinks to its
     * content unless flag bit 512 is set.
     */
    private void layout(int anchor) {
        // Soft key rows sit at top and bottom, each one soft-key icon high plus 4 pixels.
        int softKeyHeight = 4 + keyIcons.frameSize[3];
        int width = Screen.width - 8;
        int height = Screen.height - (softKeyHeight << 1);
        short iconWidth = 0;
        // available is the height left between the icon row and the bottom soft key row; it
        // decides the vertical position below.
        int available = height;
        if (iconSet != null) {
            iconWidth = iconSet.frameSize[2];
            int iconHeight = iconSet.frameSize[3] + 4;
            if (!this.hasFlag(2048)) {
                // Without flag bit 2048 the icon row takes room at the top; only the part taller
                // than a soft key row is taken off, since the top soft key row was already
                // removed.
                available -= iconHeight - softKeyHeight;
            }
            // Flag bit 256 makes the box fill the free height, but never less than four font lines
            // plus 14.
            if (this.hasFlag(256)) {
                int minimum = (Screen.fontMetrics[2] << 2) + 14;
                if (minimum > available) {
                    available = minimum;
                }
                height = available;
            }
        }
        // Flag bits 8 and 16 show the left and right arrows, which take 10 pixels of width.
        boolean arrows = this.hasFlag(24);
        if (arrows) {
            width -= 10;
        }
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == null) continue;
            // Each item is prepared before its width or height is read below.
            this.items[i].prepare();
        }
        int contentHeight = 0;
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] != null) {
                contentHeight += this.items[i].getHeight();
            }
        }
        if (!this.hasFlag(512)) {
            // shrink the box to the widest item and the total item height
            int maxWidth = 0;
            for (int i = 0; i < this.items.length; i++) {
                int itemWidth;
                if (this.items[i] == null || (itemWidth = this.items[i].getWidth()) <= maxWidth) continue;
                maxWidth = itemWidth;
            }
            int fitted;
            if ((fitted = maxWidth + 14) < width) {
                width = fitted;
            }
            if ((fitted = contentHeight + 14) < height) {
                height = fitted;
            }
        }
        int maxItemWidth = Menu.getAvailableWidth(arrows);
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == null) continue;
            // Items wider than getAvailableWidth get flag bit 16, which paintContent draws as a
            // repeating strip, and lose the centre and right alignment bits.
            boolean wide = this.items[i].getWidth() > maxItemWidth;
            this.items[i].setFlag(16, wide);
            if (!wide) continue;
            this.items[i].setFlag(1536, false);
        }
        // Example: content 100 pixels high in a 108-pixel box gives 6; as that is below 10, a box
        // taller than a line plus 10 gives up one 12-pixel line, making the limit 18, which
        // matches 100 + 14 - 96.
        this.scrollLimit = contentHeight + 14 - height;
        if (this.scrollLimit <= 0) {
            this.scrollLimit = 0;
        } else if (this.scrollLimit < 10 && height > Screen.fontMetrics[0] + 10) {
            this.scrollLimit += Screen.fontMetrics[0];
            height -= Screen.fontMetrics[0];
        }
        // Each slot is written to all three arrays, so nothing animates until applyLayout below
        // moves current.
        this.target[2] = this.current[2] = this.layout[2] = width;
        this.target[3] = this.current[3] = this.layout[3] = height;
        int value = Screen.centerX - (width >> 1);
        this.target[0] = this.current[0] = this.layout[0] = value;
        // When the box is taller than the free height it sits right on the bottom soft key row;
        // otherwise it is centred in the free height.
        value = available < height ? Screen.bottomY - height - softKeyHeight : Screen.bottomY - height - (available - height >> 1) - softKeyHeight;
        this.target[1] = this.current[1] = this.layout[1] = value;
        value = Screen.leftX;
        this.target[4] = this.current[4] = this.layout[4] = value;
        value = Screen.rightX;
        this.target[5] = this.current[5] = this.layout[5] = value;
        this.target[8] = this.current[8] = this.layout[8] = 0;
        this.layout[6] = Screen.centerX - (iconWidth >> 1);
        this.layout[7] = Screen.topY + 4;
        this.scrollStep = this.layout[3] - 10 - Screen.fontMetrics[0];
        // Keeps the current selection in view without animation; right after open the selection is
        // -1 and nothing moves.
        this.scrollTo(this.selected, false);
        // current starts at the anchor's off-screen spot while target stays at rest, which is what
        // slides the box in.
        this.applyLayout(this.current, anchor);
        // The icon starts where the shared iconAnchor last left it: at rest if shown, otherwise
        // just above the top.
        this.target[7] = this.current[7] = iconAnchor == 0 ? this.layout[7] : (iconSet != null ? Screen.topY - (iconSet.frameSize[3] + 4) : 0);
        this.target[6] = this.current[6] = this.layout[6];
    }

    /**
     * Writes the x and y for an anchor into positions: 0 the rest spot, 1 just off the left edge,
     * 2 off the right edge, 3 above the top, 4 below the bottom. Any other value changes nothing.
     */
    private void applyLayout(int[] positions, int anchor) {
        switch (anchor) {
            case 0: {
                positions[0] = this.layout[0];
                positions[1] = this.layout[1];
                return;
            }
            case 1: {
                positions[0] = -this.layout[2];
                positions[1] = this.layout[1];
                return;
            }
            case 2: {
                positions[0] = Screen.rightX;
                positions[1] = this.layout[1];
                return;
            }
            case 3: {
                positions[0] = this.layout[0];
                positions[1] = -this.layout[3];
                return;
            }
            case 4: {
                positions[0] = this.layout[0];
                positions[1] = Screen.height;
                return;
            }
        }
    }

    /**
     * Aims the box at the anchor's spot; update then animates current there.
     */
    final void setAnchor(int anchor) {
        this.applyLayout(this.target, anchor);
    }

    /**
     * Aims the top icon at its rest spot or just above the screen and records the choice in the
     * shared iconAnchor.
     */
    private void setIconVisible(boolean visible) {
        if (visible) {
            this.target[7] = this.layout[7];
        } else {
            this.target[7] = iconSet != null ? -(iconSet.frameSize[3] + 4) : 0;
        }
        iconAnchor = visible ? 0 : 3;
    }

    /**
     * Each colour getter returns the delegate's colour when a delegate is set.
     */
    final int getForeground() {
        if (this.delegate != null) {
            return this.delegate.getForeground();
        }
        return super.getForeground();
    }

    final int getShadowColor() {
        if (this.delegate != null) {
            return this.delegate.getShadowColor();
        }
        return super.getShadowColor();
    }

    final int getHighlightColor() {
        if (this.delegate != null) {
            return this.delegate.getHighlightColor();
        }
        return super.getHighlightColor();
    }

    /**
     * Slides the menu out toward the anchor in accelerating steps; the panel ends after frame 8.
     */
    final void hide(int anchor, boolean keepIcon) {
        // Only target moves here; current follows over the next frames.
        this.setAnchor(anchor);
        this.setFlag(2, false);
        this.animMode = this.exitMode;
        this.frame = 0;
        // A positive frameLimit also keeps update from reading keys during the slide-out.
        this.frameLimit = 8;
        // The icon slides away only when it is shown and the caller did not ask to keep it.
        if (!keepIcon && iconAnchor == 0) {
            this.setIconVisible(false);
        }
        Screen.schedule(this, 50, 1);
    }

    /**
     * Slides the menu in to its rest position, runs it until a choice ends it, and returns the
     * choice's result.
     */
    final short choose() {
        this.setFlag(2, false);
        this.animMode = this.enterMode;
        this.frame = 0;
        // Clearing frameLimit turns input back on; target goes to the rest spot and current, left
        // off-screen by layout, eases in.
        this.frameLimit = -1;
        this.applyLayout(this.target, 0);
        // Starts or stops the music to match the sound option before the menu shows.
        Menu.updateMusic();
        // Menus with flag bit 2048 have no icon row, so the icon is hidden.
        if (this.hasFlag(2048)) {
            this.setIconVisible(false);
        } else {
            this.setIconVisible(true);
        }
        Screen.schedule(this, 50, 1);
        // Returns whatever setPending last stored; choose itself does not clear it.
        return this.pendingResult;
    }

    /**
     * Records a choice and clears flag bit 1, the bit update also clears to end a slide-out.
     * Negative results from this class: -10 past the last item, -11 before the first, -12 right
     * key, -13 left key.
     */
    final void setPending(MenuItem menuItem, short result) {
        this.pendingTarget = menuItem;
        this.pendingResult = result;
        this.setFlag(1, false);
    }

    final MenuItem getPendingTarget() {
        return this.pendingTarget;
    }

    final int getSelected() {
        return this.selected;
    }

    /**
     * Null when nothing is selected.
     */
    final MenuItem getSelectedItem() {
        if (this.selected >= 0) {
            return this.items[this.selected];
        }
        return null;
    }

    // scroll change needed to bring the item fully into view
    private int computeScroll(int index) {
        if (this.items[index] != null) {
            int itemHeight = this.items[index].getHeight();
            int visible = this.target[3] - 10;
            int offset = 0;
            for (int i = 0; i < index; i++) {
                if (this.items[i] != null) {
                    offset += this.items[i].getHeight();
                }
            }
            // offset is now the item's top measured from the visible top. If the item starts
            // inside and fits, scroll only when its bottom passes the visible edge; otherwise
            // align its top with the top edge. Example: visible 90, an item 20 high at offset 80
            // gives limit 70 and a change of -10.
            if ((offset += this.target[8]) >= 0 && itemHeight <= visible) {
                int limit = visible - itemHeight;
                if (offset > limit) {
                    return limit - offset;
                }
            } else {
                return -offset;
            }
        }
        // Null items need no scroll.
        return 0;
    }

    /**
     * The old item is deselected first. Only items with flag bit 4 become selected; a negative
     * index or a null item clears the selection, and a new selection scrolls into view with
     * animation.
     */
    final void selectIndex(int index) {
        if (this.selected >= 0) {
            this.items[this.selected].setSelected(false);
        }
        if (index >= 0 && this.items[index] != null) {
            if (this.items[index].hasFlag(4)) {
                this.items[index].setSelected(true);
                this.selected = index;
                this.scrollTo(index, true);
            }
        } else {
            this.selected = -1;
        }
    }

    /**
     * Adds the needed change to the target scroll; without animate, current jumps there as well,
     * as layout needs when nothing should slide.
     */
    private void scrollTo(int index, boolean animate) {
        if (index >= 0) {
            this.target[8] += this.computeScroll(index);
            if (!animate) {
                this.current[8] = this.target[8];
            }
        }
    }

    /**
     * Moves one page and clamps the scroll between -scrollLimit and 0; does nothing when the
     * content fits.
     */
    private void scrollBy(boolean down) {
        if (this.scrollLimit > 0) {
            if (down) {
                this.target[8] -= this.scrollStep;
                if (this.target[8] < -this.scrollLimit) {
                    this.target[8] = -this.scrollLimit;
                }
            } else {
                this.target[8] += this.scrollStep;
                if (this.target[8] > 0) {
                    this.target[8] = 0;
                }
            }
        }
    }

    /**
     * Moves to the next selectable item in the direction, or pages toward it when bringing it into
     * view takes a full page or more, unless flag bit 8192 is set. At an end it first scrolls out
     * hidden content, then wraps with flag bit 128, or else ends with -10 or -11 when flag bit 64
     * or 32 is set.
     */
    private void moveSelection(boolean down) {
        if (down) {
            int index;
            // Skips null items and items without flag bit 4.
            for (index = this.selected + 1; index < this.items.length && (this.items[index] == null || !this.items[index].hasFlag(4)); ++index) {
            }
            if (index < this.items.length && this.items[index] != null) {
                int scroll = this.computeScroll(index);
                if (!this.hasFlag(8192) && Math.abs(scroll) >= this.scrollStep) {
                    this.scrollBy(down);
                } else {
                    this.selectIndex(index);
                }
            } else if (this.target[8] > -this.scrollLimit) {
                this.scrollBy(down);
            } else if (this.hasFlag(128)) {
                int first;
                for (first = 0; first < this.items.length && (this.items[first] == null || !this.items[first].hasFlag(4)); ++first) {
                }
                if (first < this.items.length && this.items[first] != null) {
                    this.selectIndex(first);
                }
            } else if (this.hasFlag(64)) {
                this.setPending(null, (short)-10);
            }
        } else {
            int index;
            for (index = this.selected - 1; index >= 0 && (this.items[index] == null || !this.items[index].hasFlag(4)); --index) {
            }
            if (index >= 0 && this.items[index] != null) {
                int scroll = this.computeScroll(index);
                if (!this.hasFlag(8192) && Math.abs(scroll) >= this.scrollStep) {
                    this.scrollBy(down);
                } else {
                    this.selectIndex(index);
                }
            } else if (this.target[8] < 0) {
                this.scrollBy(down);
            } else if (this.hasFlag(128)) {
                int last;
                for (last = this.items.length - 1; last >= 0 && (this.items[last] == null || !this.items[last].hasFlag(4)); --last) {
                }
                if (last >= 0 && this.items[last] != null) {
                    this.selectIndex(last);
                }
            } else if (this.hasFlag(32)) {
                this.setPending(null, (short)-11);
            }
        }
        // Scroll and selection changes from here on ease toward their targets.
        this.animMode = 3;
    }

    /**
     * Runs once per call in this order: the delegate and background, the slot animation, items and
     * keys, the end of a slide-out, then frame advances.
     */
    final void update() {
        if (this.delegate != null) {
            this.delegate.update();
            if (this.hasFlag(4)) {
                int oldX = Screen.scrollX;
                int oldY = Screen.scrollY;
                // Flag bit 4 scrolls the shared background behind the menu.
                Screen.scrollBackground(Menu.speedX, Menu.speedY, true);
                // bounce off the edges when the background did not move
                if (oldX == Screen.scrollX) {
                    speedX = -Menu.speedX;
                }
                if (oldY == Screen.scrollY) {
                    speedY = -Menu.speedY;
                }
            }
        }
        // The first call after hide or choose leaves every slot where it is.
        if (this.frame > 0) {
            for (int i = 0; i < this.current.length; ++i) {
                if (this.current[i] == this.target[i]) continue;
                int mode = this.animMode;
                if (mode == 2) {
                    // accelerating steps that double every frame
                    if (this.target[i] - this.current[i] < 0) {
                        // The step is 1 on frame 1, 2 on frame 2 and 128 on frame 8, and the slot
                        // snaps to target once the step would overshoot.
                        int step = -1 << this.frame - 1;
                        if (step < this.target[i] - this.current[i]) {
                            this.current[i] = this.target[i];
                            continue;
                        }
                        this.current[i] += step;
                        continue;
                    }
                    int step = 1 << this.frame - 1;
                    if (step > this.target[i] - this.current[i]) {
                        this.current[i] = this.target[i];
                        continue;
                    }
                    this.current[i] += step;
                    continue;
                }
                if (mode == 3) {
                    // easing towards the target
                    int distance = this.target[i] - this.current[i];
                    if (distance <= 3 && distance >= -3) {
                        if (distance <= 1 && distance >= -1) {
                            this.current[i] += distance;
                            continue;
                        }
                        this.current[i] += distance / 2;
                        continue;
                    }
                    this.current[i] += distance / 4;
                    continue;
                }
                if (mode != 1) continue;
                // Mode 1 jumps straight to the target.
                this.current[i] = this.target[i];
            }
        }
        // Input and item updates run only while no slide-out is timing out.
        if (this.frameLimit < 0) {
            boolean focused;
            int keys;
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] == null) continue;
                this.items[i].update(this);
            }
            // Keys are read only when this menu is the panel on top.
            focused = this == Screen.currentPanel();
            if (focused && (keys = Screen.getKeys()) != 0) {
                // Only one key is handled per call, in this order; the soft keys report the
                // selected item along with their result.
                if ((keys & 512) != 0) {
                    if (this.leftKey != -1) {
                        this.setPending(this.selected < 0 ? null : this.items[this.selected], this.leftKey);
                    }
                } else if ((keys & 1024) != 0) {
                    if (this.rightKey != -1) {
                        this.setPending(this.selected < 0 ? null : this.items[this.selected], this.rightKey);
                    }
                } else if ((keys & 64) != 0) {
                    this.moveSelection(true);
                } else if ((keys & 2) != 0) {
                    this.moveSelection(false);
                } else if ((keys & 4) != 0) {
                    // The left and right keys give a result only when the matching arrow flag is
                    // set.
                    if (this.hasFlag(8)) {
                        this.setPending(null, (short)-13);
                    }
                } else if ((keys & 32) != 0 && this.hasFlag(16)) {
                    this.setPending(null, (short)-12);
                }
            }
        }
        // A slide-out ends once frame passes frameLimit, which hide sets to 8.
        if (this.frameLimit > 0 && this.frame > this.frameLimit) {
            this.setFlag(1, false);
        }
        ++this.frame;
    }

    /**
     * Draws the background: the delegate's panel, or a fill in the shadow colour; the box itself
     * is drawn by paintContent.
     */
    final void paint(Graphics graphics) {
        if (this.delegate != null) {
            this.delegate.paint(graphics);
        } else {
            Screen.fillBackground(graphics, this.getShadowColor());
        }
    }

    /**
     * Draws the top icon, the item list clipped to the box, the scroll and side arrows and the two
     * soft key labels, all at the current positions.
     */
    final void paintContent(Graphics graphics) {
        if (iconSet != null) {
            // The icon frame follows Game.mode; modes not listed draw no icon.
            switch (Game.mode) {
                default: {
                    break;
                }
                case 1: 
                case 5: {
                    iconSet.draw(graphics, this.current[6], this.current[7], 2, false);
                    break;
                }
                case 2: 
                case 4: {
                    iconSet.draw(graphics, this.current[6], this.current[7], 3, false);
                    break;
                }
                case 0: 
                case 3: 
                case -1: {
                    iconSet.draw(graphics, this.current[6], this.current[7], 1, false);
                }
            }
        }
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int x = this.current[0];
        int y = this.current[1];
        int width = this.current[2];
        int height = this.current[3];
        int foreground = this.getForeground();
        int highlight = this.getHighlightColor();
        int shadow = this.getShadowColor();
        boolean framed = !this.hasFlag(1024);
        // The frame is 2 pixels wide; items are clipped to the inside and the previous clip is
        // restored afterwards.
        if (framed) {
            Screen.drawFrame(graphics, x, y, width, height, 2, shadow, foreground);
            x += 2;
            y += 2;
            width -= 4;
            height -= 4;
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            graphics.clipRect(x, y, width, height);
        }
        int centerX = x + (width >> 1);
        // Items start 5 pixels inside the box, shifted by the scroll slot.
        int itemY = y + this.current[8] + 5;
        // bounce is 0 or -1, switching every 5 frames, and nudges the arrows drawn below.
        MenuItem.bounce = -(this.frame / 5 % 2);
        --this.stripeOffset;
        graphics.setColor(foreground);
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] == null) continue;
            int itemHeight = this.items[i].getHeight();
            // Items lying wholly above the box are skipped, and the loop stops at the first item
            // starting below it.
            if (itemY + itemHeight > y) {
                if (itemY >= y + height) break;
                if (this.items[i].hasFlag(16)) {
                    // too wide to fit: repeat it as a scrolling strip
                    int step = this.items[i].getWidth() + 10;
                    // Java's % keeps the sign, so the first copy starts within one step either
                    // side of zero and copies repeat every step up to the right edge. Example: x
                    // 4, offset -30, step 60 gives copies at -21, 39 and 99.
                    int itemX = (x + 5 + this.stripeOffset) % step;
                    int right = x + width;
                    while (itemX < right) {
                        this.items[i].paint(graphics, itemX, itemY, foreground, highlight);
                        itemX += step;
                    }
                } else {
                    // Flag bit 1024 centres the item, 512 right-aligns it 5 pixels from the edge,
                    // otherwise it starts 5 pixels from the left.
                    int itemX = this.items[i].hasFlag(1024) ? centerX : (this.items[i].hasFlag(512) ? x + width - 5 : x + 5);
                    this.items[i].paint(graphics, itemX, itemY, foreground, highlight);
                }
            }
            itemY += itemHeight;
        }
        if (framed) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        // Up arrow when content is scrolled away above, or when flag bit 32 lets the up key end
        // the menu. Each arrow is drawn in shadow at size 8, then in the foreground at size 6 one
        // pixel further out.
        if (this.current[8] < 0 || this.hasFlag(32)) {
            graphics.setColor(shadow);
            Screen.drawArrow(graphics, 0, centerX, this.current[1] - 3 - MenuItem.bounce, 8);
            graphics.setColor(foreground);
            Screen.drawArrow(graphics, 0, centerX, this.current[1] - 4 - MenuItem.bounce, 6);
        }
        // Down arrow when more content lies below, or when flag bit 64 lets the down key end the
        // menu.
        if (this.current[8] > -this.scrollLimit || this.hasFlag(64)) {
            graphics.setColor(shadow);
            Screen.drawArrow(graphics, 4, centerX, this.current[1] + this.current[3] + 2 + MenuItem.bounce, 8);
            graphics.setColor(foreground);
            Screen.drawArrow(graphics, 4, centerX, this.current[1] + this.current[3] + 3 + MenuItem.bounce, 6);
        }
        // Side arrows appear when flag bits 8 and 16 let the left and right keys give results.
        if (this.hasFlag(8)) {
            graphics.setColor(shadow);
            Screen.drawArrow(graphics, 6, this.current[0] - 3 - MenuItem.bounce, this.current[1] + (this.current[3] >> 1), 8);
            graphics.setColor(foreground);
            Screen.drawArrow(graphics, 6, this.current[0] - 4 - MenuItem.bounce, this.current[1] + (this.current[3] >> 1), 6);
        }
        if (this.hasFlag(16)) {
            graphics.setColor(shadow);
            Screen.drawArrow(graphics, 2, this.current[0] + this.current[2] + 2 + MenuItem.bounce, this.current[1] + (this.current[3] >> 1), 8);
            graphics.setColor(foreground);
            Screen.drawArrow(graphics, 2, this.current[0] + this.current[2] + 3 + MenuItem.bounce, this.current[1] + (this.current[3] >> 1), 6);
        }
        graphics.setColor(foreground);
        short key = this.leftKey;
        // The selected item's own soft key value overrides the menu's.
        if (this.selected >= 0 && this.items[this.selected].getLeftKey() != -1) {
            key = this.items[this.selected].getLeftKey();
        }
        // non-negative keys are text ids, values from -24 upwards are icon frames
        if (key >= 0) {
            Screen.drawString(graphics, 2, Input.texts[key], this.current[4], Screen.bottomY, Graphics.BOTTOM | Graphics.LEFT, highlight);
        } else if ((key -= -24) >= 0 && key < keyIcons.frameCount) {
            keyIcons.draw(graphics, this.current[4], Screen.bottomY - keyIcons.frameSize[3], key + 1, false);
        }
        key = this.rightKey;
        if (this.selected >= 0 && this.items[this.selected].getRightKey() != -1) {
            key = this.items[this.selected].getRightKey();
        }
        if (key >= 0) {
            Screen.drawString(graphics, 2, Input.texts[key], this.current[5], Screen.bottomY, Graphics.BOTTOM | Graphics.RIGHT, highlight);
        } else if ((key -= -24) >= 0 && key < keyIcons.frameCount) {
            // Placed so the icon's right edge meets the right soft key position.
            keyIcons.draw(graphics, this.current[5] - keyIcons.frameSize[2], Screen.bottomY - keyIcons.frameSize[3], key + 1, false);
        }
    }

    /**
     * Content size comes from the delegate, or is 0 without one.
     */
    final int getContentWidth() {
        if (this.delegate != null) {
            return this.delegate.getContentWidth();
        }
        return 0;
    }

    final int getContentHeight() {
        if (this.delegate != null) {
            return this.delegate.getContentHeight();
        }
        return 0;
    }

    /**
     * Passes each event to the items first, lays out again on events 4 and 8, syncs the music on
     * event 0, then forwards the event to the delegate.
     */
    final void handleEvent(int event, int value) {
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i] == null) continue;
            this.items[i].handleEvent(event, value);
        }
        if (event != 4 && event != 8) {
            if (event == 0) {
                Menu.updateMusic();
            }
        } else {
            // Anchor 0 puts current at the rest spot, so the box does not slide in again.
            this.layout(0);
        }
        if (this.delegate != null) {
            this.delegate.handleEvent(event, value);
        }
    }

    /**
     * Follows option 0: starts the music if it is not playing; when the option is off, stops and
     * releases every pooled sound, not only the music.
     */
    static void updateMusic() {
        if (music != null) {
            if (Input.isOptionSet(0)) {
                if (!music.isPlaying()) {
                    music.play();
                }
            } else if (music.isPlaying()) {
                Sound.releaseAll();
            }
        }
    }
}
