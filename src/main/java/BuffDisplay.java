/*
 * Keeps up to five short-lived buff indicators in fixed slots, where a type of -1 marks a free
 * slot. add fills the first free slot and sets one shared label for types 3 to 6. update advances
 * each busy slot's icon and frees the slot when its time runs out or its animation ends. draw
 * shows the icons and that label for types 3 to 6. Icons are held per type, not per slot, so two
 * slots of the same type share one AnimationPlayer and its frame state, and the newest add of
 * types 3 to 6 sets the label every drawn slot shows.
 */
import javax.microedition.lcdui.Graphics;

public final class BuffDisplay {
    int[] xPositions;
    int[] yPositions;
    int[] types;
    int[] elapsed;
    int[] values;
    int[] stackSlots;
    AnimationPlayer[] icons;
    private int[] iconIds;
    int[] maxDurations;
    private String label;
    int captionValue;
    String caption;

    public BuffDisplay() {
        // Indexed by buff type. The constructor loop loads an icon for each entry not equal to -1,
        // and draw and update still check each icon for null.
        iconIds = new int[]{131170, 131164, 131321, 131351, 131352, 131349, 131350};
        // Per-type lifetime in the units update receives as delta; -1 means the slot lasts until
        // its icon's animation finishes, while type 2, for example, is freed once elapsed reaches
        // 3000.
        maxDurations = new int[]{-1, -1, 3000, 900, 900, 900, 900};
        captionValue = -1;
        xPositions = new int[5];
        yPositions = new int[5];
        types = new int[]{-1, -1, -1, -1, -1};
        stackSlots = new int[5];
        values = new int[5];
        elapsed = new int[5];
        icons = new AnimationPlayer[iconIds.length];

        int i = iconIds.length - 1;

        while (true) {
            int iconId;
            if (i < 0) {
                return;
            }

            iconId = iconIds[i];
            if (iconId != -1) {
                icons[i] = ResourceTable.findResource(iconIds[i]);
            }

            --i;
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        int slot = 0;

        while (true) {
            if (slot < 5) {
                int type = types[slot];
                // only types 3..6 are drawn with a label
                if (type == -1 || type < 3 || type > 6) {
                    ++slot;
                    continue;
                }

                // Converts the slot's x to pixels at a scale of 20/256, so 512 becomes 40; the
                // height uses 60% of the screen and ignores yPositions and the y argument.
                int drawX = x + (20 * xPositions[slot] >> 8);
                int drawY = Device.getHeight() * 6 / 10;
                if (icons[type] != null) {
                    icons[type].draw(graphics, drawX, drawY);
                }

                if (label != null && icons[type] != null) {
                    SharedUi.font.drawText(graphics, label, drawX, drawY + icons[type].getBounds(0).y + icons[type].getBounds(0).height, 33);
                }
                ++slot;
                continue;
            }

            return;
        }
    }

    public final void update(int delta) {
        int slot = 0;

        while (true) {
            if (slot < 5) {
                if (types[slot] != -1) {
                    int type = types[slot];
                    if (icons[type] != null) {
                        icons[type].advance(delta);
                    }

                    // without a fixed duration the slot ends with its animation
                    if (maxDurations[type] == -1 && icons[type] != null) {
                        if (icons[type].isFinished()) {
                            types[slot] = -1;
                        }
                    } else {
                        // This branch also runs for a -1 duration whose icon is missing; elapsed
                        // starts at 0, so after any non-negative delta it already meets -1 and the
                        // slot is freed on the first update.
                        elapsed[slot] += delta;
                        if (elapsed[slot] >= maxDurations[type]) {
                            types[slot] = -1;
                        }
                    }
                }

                ++slot;
                continue;
            }

            return;
        }
    }

    public final void add(int x, int y, int type, int stackSlot, int value) {
        int slot = 0;

        while (true) {
            if (slot < 5) {
                // When all five slots are busy the loop ends without storing anything, so the buff
                // is dropped.
                if (types[slot] != -1) {
                    ++slot;
                    continue;
                }

                // Clamps stackSlot to at most 3; negative values pass through unchanged.
                if (stackSlot >= 4) {
                    stackSlot = 3;
                }

                types[slot] = type;
                xPositions[slot] = x;
                yPositions[slot] = y;
                values[slot] = value;
                elapsed[slot] = 0;
                stackSlots[slot] = stackSlot;
                if (icons[type] != null) {
                    // Restarts the type's shared animation, which also restarts it for any other
                    // slot holding the same type.
                    icons[type].setSequence(0, 1, true);
                }

                // Only types 3 to 6 set the label; any other type leaves the previous label in
                // place.
                switch (type) {
                    case 3:
                        label = Device.getText(190);
                        return;
                    case 4:
                        label = Device.getText(191);
                        return;
                    case 5:
                        label = Device.getText(193);
                        return;
                    case 6:
                        label = Device.format(Device.getText(192), new String[]{"50"});
                        return;
                    default:
                        return;
                }
            }

            return;
        }
    }
}
