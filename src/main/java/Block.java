import javax.microedition.lcdui.Graphics;

// One floor of the tower: the hanging block, a falling one, or one drawn in the stack.
// Units as in TowerGame (20 px = 256): x is the centre, y the top edge (y grows upwards),
// a block is 972 wide and 908 high. Angles are degrees << 8.
// States: 0 hidden, 1 hanging, 2 dropped, 3 hoisted back, 4 landed or gone,
// 5 falling off, 6 lowering, 7 about to slide off, 9 in the stack.
public final class Block {
    // per sprite: animation id, type (2 starts a combo, 7/8 bonus), roof value (> 0: the roof),
    // points of an imperfect landing, points of a perfect one (1 + 4 * margin / 6 gives 1..3, the
    // amounts TowerGame.changeTowerCount takes back when a floor is lost; perfect gives 4)
    static final int[][] blockStats = {
        {131238, 0, 0, 1, 4},
        {131238, 0, 1, 1, 4}
    };
    static AnimationPlayer[] blockCache;
    private static final int FLOOR_COLOR = 0xB4643C;
    private static final int EDGE_COLOR = 0x5A3218;
    private static final int ROOF_COLOR = 0x50505A;
    private static final int ICE_COLOR = 0xA0DCFF;
    private static final int COMBO_COLOR = 0xF0C040;
    private int state;
    private int x;
    private int y;
    private int velocityX;
    private int velocityY;
    private int fallStartY;
    private int angle;
    private int goal;
    private int kind = -1;
    private int spriteId;
    private int powerUpType = -1;
    private boolean inCombo;
    private boolean ready;
    private Bounds bounds;

    Block() {
        // One cache serves every Block and is filled only by the first instance.
        if (blockCache == null) {
            blockCache = new AnimationPlayer[blockStats.length];
            for (int i = 0; i < blockStats.length; i++) {
                blockCache[i] = ResourceTable.findResource(blockStats[i][0]);
            }
        }
        // In pixels this gives a box from -37 with width 75 and height 70: 20 * 486 >> 8 = 37, 20
        // * 972 >> 8 = 75, 20 * 908 >> 8 = 70.
        bounds = new Bounds(-(20 * 486 >> 8), 0, 20 * 972 >> 8, 20 * 908 >> 8);
    }

    // the next block: the roof when it completes the building of mode 0, otherwise a plain floor
    public final void prepareNext(int mode, int level, int floors, int score, int maxMultiplier) {
        kind = -1;
        // floors + 1 counts the block being prepared. The other arguments are not used. Sprite 1
        // is the roof row of blockStats.
        spriteId = mode == 0 && floors + 1 >= GameData.towerGoals[level] ? 1 : 0;
    }

    public final void reset() {
        powerUpType = -1;
    }

    // blocks have no motion of their own: TowerGame and RopeRenderer move them
    public final void update(int delta) {
    }

    public final void draw(Graphics graphics, int x, int y, int unused, int viewY, RopeRenderer rope) {
        // Hidden blocks, landed blocks and blocks about to slide off are not drawn.
        if (state == 0 || state == 4 || state == 7) {
            return;
        }
        // Because y grows upwards, screen rows subtract. A block with this.y = viewY + 908 draws
        // from y - 70 to y.
        int top = y - (20 * (this.y - viewY) >> 8);
        int bottom = y - (20 * (this.y - 908 - viewY) >> 8);
        if (state == 1 || state == 3 || state == 6) {
            // it hangs below the hook piece; TowerGame.drop starts the fall from there
            int hang = (rope.ropeSprite.getBounds(0).height * MathUtil.cosine(rope.angle)) >> 10;
            top += hang;
            bottom += hang;
        }
        int left = x + (20 * (this.x - 486) >> 8);
        int right = x + (20 * (this.x + 486) >> 8);
        // This is set only while a drawn state is shown. It turns true once the bottom edge
        // reaches the screen top, and setState clears it.
        ready = bottom >= 0;
        AnimationPlayer sprite = blockCache[spriteId];
        if (!sprite.isBlank()) {
            // Degrees << 8 are mapped to a turn of 65536, so 90 degrees gives (23040 << 8) / 360 =
            // 16384. The mask wraps negative tilts.
            Device.getRenderer().setRotation((angle << 8) / 360 & 0xFFFF);
            sprite.draw(graphics, x + (20 * this.x >> 8), top);
            // The rotation is reset so that later sprites draw upright.
            Device.getRenderer().setRotation(0);
            return;
        }
        // blank art: a plain block of the right size
        int color = isLarge() ? ROOF_COLOR : FLOOR_COLOR;
        if (inCombo) {
            color = COMBO_COLOR;
        } else if (kind > 0 || powerUpType == 24) {
            color = ICE_COLOR;
        }
        graphics.setColor(color);
        if (isLarge()) {
            // The roof is a triangle with its apex at the top centre and no edge line.
            graphics.fillTriangle(left, bottom, right, bottom, (left + right) >> 1, top);
            return;
        }
        graphics.fillRect(left, top, right - left, bottom - top);
        graphics.setColor(EDGE_COLOR);
        // The 1 px is taken off so that the edge stays inside the filled area.
        graphics.drawRect(left, top, right - left - 1, bottom - top - 1);
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
        // Every state change clears ready, and only the next draw can set it again.
        ready = false;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // the height a fall starts from
    public final void setVelocity(int y) {
        // This one-argument overload stores the fall start height, not a velocity.
        fallStartY = y;
    }

    public final void setVelocity(int velocityX, int velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    /**
     * This writes the same fields as setVelocity(int, int).
     */
    public final void setSwing(int velocityX, int velocityY) {
        this.velocityX = velocityX;
        this.velocityY = velocityY;
    }

    public final int getVelocityX() {
        return velocityX;
    }

    public final int getVelocityY() {
        return velocityY;
    }

    // a block that is not falling starts from where it is (TowerGame.dropBlocks reads a stack block)
    public final int getFallStart() {
        // Only states 2 (dropped) and 5 (falling off) use the stored start.
        return state == 2 || state == 5 ? fallStartY : y;
    }

    // the tilt
    public final void setTilt(int angle) {
        this.angle = angle;
    }

    public final int getTilt() {
        return angle;
    }

    public final void setRotation(int degrees) {
        // The value is stored in the same degrees << 8 unit as setTilt.
        angle = degrees << 8;
    }

    // the tilt a falling block turns to
    public final void setGoalTilt(int degrees) {
        goal = degrees << 8;
    }

    public final int getGoalTilt() {
        return goal;
    }

    public final int getKind() {
        return kind;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    // a power-up block
    public final boolean isPowerUp() {
        // A kind of -1 means no power-up, and prepareNext restores it.
        return kind != -1;
    }

    public final void setPowerUpType(int type) {
        powerUpType = type;
    }

    public final void setInCombo(boolean inCombo) {
        this.inCombo = inCombo;
    }

    public final int getSpriteId() {
        return spriteId;
    }

    public final void setSpriteId(int spriteId) {
        this.spriteId = spriteId;
    }

    public final int getType() {
        // spriteId must index blockStats, which has only rows 0 and 1.
        return blockStats[spriteId][1];
    }

    public final int getStatValue() {
        return blockStats[spriteId][2];
    }

    public final boolean isLarge() {
        return blockStats[spriteId][2] > 0;
    }

    public final boolean isSpecial() {
        return false;
    }

    public final int getHangHeight() {
        return bounds.height;
    }

    public final Bounds getBounds() {
        return bounds;
    }

    // the floor's x: ToonEnemy steers a resident to it

    // a lowering block may drop once it shows on the screen
    public final boolean isReady() {
        return ready;
    }
}
