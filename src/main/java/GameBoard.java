import javax.microedition.lcdui.Graphics;

// Drawing helper of the district screen (StageScreen): backdrop, title, buildings, buttons and tips.
public final class GameBoard {
    public static int selectedUnit;
    public static int leftArrowTimer;
    public static int rightArrowTimer;

    private static final int[] unitColors = {0xc05030, 0x3070c0, 0x30a050, 0x9050b0};

    public int slotWidth;
    public AnimationPlayer[] hudSprites;
    public AnimationPlayer[] effectSprites;
    public String[] levelNames;

    private int unitWidth;
    private int floorHeight;
    private Graphics graphics;
    private DialogBox dialog;
    private MessageBanner statusBar;

    public GameBoard() {
        // A quarter of the screen width: 240 wide gives 60 per slot.
        slotWidth = Device.getWidth() >> 2;
        hudSprites = new AnimationPlayer[6];
        hudSprites[5] = ResourceTable.findResource(131315);
        effectSprites = new AnimationPlayer[3];
        effectSprites[2] = ResourceTable.findResource(131399);
        levelNames = new String[4];
        levelNames[0] = Device.getText(209);
        levelNames[1] = Device.getText(210);
        levelNames[2] = Device.getText(212);
        levelNames[3] = Device.getText(211);
        // narrow enough to keep the item rows beside the building clear (StageScreen.paint)
        unitWidth = Math.min(slotWidth - 4, (hudSprites[5].getAnchorW() - 2) << 1);
        // One floor is 1/32 of the screen height: 320 high gives 10, so level 3 stands (3+3)*10 =
        // 60 tall.
        floorHeight = Device.getHeight() >> 5;
        dialog = new DialogBox();
        dialog.init();
        dialog.reset();
        // The status line sits at 80% of the height: y 256 on a 320 screen.
        statusBar = new MessageBanner(Device.getHeight() * 80 / 100);
    }

    // A tip is story event n of GameData.storyEvents, shown once per save: its status lines hold until closed.
    public final void showTip(int tip) {
        MapScreen.runEvents(tip, statusBar, dialog, 1);
    }

    public final boolean hasTip() {
        // Status phase -3 counts as no status line; a tip is showing while either part is busy.
        return statusBar.phase != -3 || !dialog.isIdle();
    }

    public final boolean isLocked() {
        return false;
    }

    // The player acts: a status line slides away.
    public final void skipTutorial() {
        // Phases below -1 are left alone.
        if (statusBar.phase >= -1) {
            statusBar.dismiss();
        }
    }

    public final void closeTip() {
        skipTutorial();
        dialog.reset();
    }

    // Keys and taps for the tip, as MapScreen hands them on: true when the dialog box takes them.
    public final boolean tipKey(int keyCode, int type) {
        if (!dialog.isActive()) {
            return false;
        }
        dialog.handleKey(keyCode, type);
        // The key code is passed on only for type 3 (soft-key commands as GameMidlet queues them),
        // otherwise -1.
        dialog.keyPressed(type == 3 ? keyCode : -1, type == 0 && Device.getKeyAction(keyCode) == 53 ? 16 : 0);
        return true;
    }

    public final boolean tipPointer(int x, int y, int type) {
        // A press can dismiss a holding status line even when the dialog then takes the same tap.
        if (statusBar.phase >= 0 && statusBar.holdTime == 1 && type == 0) {
            statusBar.dismiss();
        }
        if (!dialog.isActive()) {
            return false;
        }
        dialog.handlePointer(x, y, type);
        return true;
    }

    public final void updateTip(int dt) {
        dialog.update(dt);
        // The status line's time runs only while the dialog is idle.
        if (dialog.isIdle()) {
            statusBar.update(dt);
        }
    }

    public final void paintTip(Graphics g) {
        // The dialog paints over the status line.
        statusBar.draw(g);
        dialog.paint(g);
    }

    // Feature 14: more than one item may be bought per visit. The tree has no switches, so every feature is on.
    public static boolean isFeatureEnabled(byte feature) {
        return true;
    }

    // The slot column above (slotX, slotY) where drawUnit draws a building.
    public final boolean touchZone(int px, int py, int slotX, int slotY) {
        // The zone reaches the height of the tallest level plus one floor, so the roof items of
        // any level fall inside it.
        int top = slotY - unitHeight(3) - floorHeight;
        return MathUtil.isInRect(px, py, slotX - (slotWidth >> 1), top, slotWidth, slotY - top);
    }

    public final void paintBackdrop(Graphics g) {
        graphics = g;
        g.setColor(0xc8e4f8);
        g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
    }

    public final void paintTitle(Graphics g, int y, String text) {
        g.setColor(0x1f3f6f);
        g.fillRect(0, y, Device.getWidth(), GameScreen.titleFont.getHeight());
        GameScreen.titleFont.drawText(g, text, Device.getWidth() >> 1, y, 17);
    }

    private int unitHeight(int level) {
        return (level + 3) * floorHeight;
    }

    // The building of a level standing on (x, y), drawn into the Graphics of the last paintBackdrop:
    // filled with windows once built, an outline while not, grey while it cannot be built yet.
    // Items bought (flags 2/4/8) stand on the roof.
    public final void drawUnit(int level, byte flags, int x, int y, boolean dimmed, boolean withSlot, boolean selected) {
        // Uses the Graphics kept by paintBackdrop, which must run earlier in the same paint.
        Graphics g = graphics;
        int h = unitHeight(level);
        int left = x - (unitWidth >> 1);
        int top = y - h;
        int itemSize = floorHeight >> 1;
        if (withSlot) {
            hudSprites[5].renderFrame(x, y);
        }
        // level indexes unitColors, so it must be 0..3.
        int color = unitColors[level];
        if (dimmed || !Profile.isLevelAvailable(MapScreen.selectedIndex, level)) {
            color = 0x808080;
        }
        if (Profile.getInstance().isLevelCleared(MapScreen.selectedIndex, level)) {
            g.setColor(color);
            g.fillRect(left, top, unitWidth, h);
            g.setColor(0xfff0a0);
            // One window strip per floor, half a floor tall, starting a quarter floor down. With
            // floorHeight 10 and level 0 (h 30), strips start at top+2, +12 and +22.
            for (int fy = top + (floorHeight >> 2); fy + floorHeight <= y; fy += floorHeight) {
                g.fillRect(left + 3, fy, unitWidth - 6, floorHeight >> 1);
            }
        }
        g.setColor(color);
        g.drawRect(left, top, unitWidth - 1, h - 1);
        for (int i = 0; i < 3; i++) {
            // Bits 2, 4 and 8 map to the left, middle and right thirds of the roof; bit 1 draws
            // nothing.
            if ((flags & (2 << i)) != 0) {
                g.setColor(0xf0c000);
                g.fillRect(left + i * unitWidth / 3 + 1, top - itemSize, unitWidth / 3 - 2, itemSize);
            }
        }
        if (selected) {
            g.setColor(0xffff00);
            // The frame encloses the building and its item row with a 2 px margin.
            g.drawRect(left - 2, top - itemSize - 2, unitWidth + 3, h + itemSize + 3);
        }
    }

    private static int buttonWidth(String text, int w) {
        if (w == 0) {
            // w = 0 pads the text by one font height in total.
            return GameScreen.titleFont.measureWidth(text) + GameScreen.titleFont.getHeight();
        }
        return w;
    }

    // A button as tall as titleFont with its top at y; x is its centre when centred, else its left edge.
    // w = 0 sizes it to the text. With arrows, triangles beside it show that left/right change it.
    public static void paintButton(Graphics g, String text, int x, int y, int w, boolean arrows, boolean centred, boolean selected) {
        int h = GameScreen.titleFont.getHeight();
        w = buttonWidth(text, w);
        int left = centred ? x - (w >> 1) : x;
        g.setColor(selected ? 0x2f7f2f : 0x1f3f6f);
        g.fillRect(left, y, w, h);
        if (arrows) {
            int mid = y + (h >> 1);
            // Each triangle sits 3 px outside the box, points outward and is half a font height
            // wide.
            g.fillTriangle(left - 3, y, left - 3, y + h, left - 3 - (h >> 1), mid);
            g.fillTriangle(left + w + 2, y, left + w + 2, y + h, left + w + 2 + (h >> 1), mid);
        }
        g.setColor(selected ? 0xffff00 : 0xffffff);
        g.drawRect(left, y, w - 1, h - 1);
        GameScreen.titleFont.drawText(g, text, left + (w >> 1), y, 17);
    }

    // A tap in the row of the centred button paintButton draws with arrows: -1 left of it, +1 right of it, else 0.
    public static int moveSelection(int px, int py, String text, int cx, int cy, int w, boolean arrows) {
        // Only the row is checked: any x left of the button, even past the triangle, counts as -1.
        if (!arrows || py < cy || py >= cy + GameScreen.titleFont.getHeight()) {
            return 0;
        }
        w = buttonWidth(text, w);
        int left = cx - (w >> 1);
        if (px < left) {
            return -1;
        }
        if (px >= left + w) {
            return 1;
        }
        return 0;
    }
}
