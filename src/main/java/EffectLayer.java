/*
 * Draws one shared animated sprite at each active cell of the inherited grid while the layer is
 * visible. Each row of slotStates holds a countdown in column 0 and an active flag in column 1.
 * reset clears every flag and hides the layer, and render skips inactive rows and rows whose
 * countdown is outside the sprite's running time.
 */
import javax.microedition.lcdui.Graphics;

// Overlay that plays a sprite over the active grid cells.
public final class EffectLayer extends ItemSlots {

    int slotCount;
    int[][] slotStates;
    boolean visible;
    int activeSlot;
    AnimationPlayer slotSprite;
    private AnimationPlayer fxSprite;

    public EffectLayer() {
        super(1);
        slotStates = new int[4][3];
        slotSprite = ResourceTable.findResource(131182);
        fxSprite = ResourceTable.findResource(131182);
    }

    public final void clear() {
        reset();
        visible = false;
    }

    /**
     * Only the flags are zeroed, so stale countdowns stay in column 0 until a caller overwrites
     * them.
     */
    public final void reset() {
        if (slotStates != null) {
            for (int i = 0; i < 4; i++) {
                slotStates[i][1] = 0;
            }
        }
        visible = false;
        activeSlot = -1;
    }

    public final void render(Graphics g) {
        if (!visible) {
            return;
        }
        int screenWidth = Device.getWidth();
        int screenHeight = Device.getHeight();
        for (int idx = 0; idx < grid.length; idx++) {
            if (slotStates[idx][1] == 0) continue;
            // Grid coordinates are fixed point: dropping 8 bits gives units of 1/512 of the
            // screen. A grid x of 65536 becomes 256, and on a 240-pixel screen 240*256>>9 = 120,
            // the horizontal centre.
            int drawX = screenWidth * (grid[idx][0] >> 8) >> 9;
            int drawY = screenHeight * (grid[idx][1] >> 8) >> 9;
            if (slotStates[idx][0] > 0
                    && slotStates[idx][0] < slotSprite.getTotalTime()) {
                // The countdown runs down while the frame time runs up, so a countdown equal to
                // the total time would show frame time 0.
                slotSprite.drawAt(g, drawX, drawY,
                        slotSprite.getTotalTime() - slotStates[idx][0]);
            }
        }
    }
}
