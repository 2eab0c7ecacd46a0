/*
 * Swings the crane hook and drives the block hanging from it. configure, or reset, sets period,
 * amplitude, swingScale and offset, and setAnchor sets anchorY. update advances time, computes dx,
 * endY and angle, and pushes velocity, position and rotation into the block while it is in state 1
 * or 6. draw reads those same fields to place the rope lines and a sprite, so update should run
 * before draw. prevX and prevY carry over between updates so that velocity can be derived from
 * them.
 */
import javax.microedition.lcdui.Graphics;

public final class RopeRenderer {
    int slack;
    int anchorY;
    int dx;
    int endY;
    int angle;
    int offset;
    int period;
    int amplitude;
    int swingScale;
    int time;
    int baseOffset;
    public AnimationPlayer ropeSprite;
    private AnimationPlayer headSprite;
    private AnimationPlayer hookSprite;
    private int prevX = 0;
    private int prevY = 0;

    RopeRenderer() {
        ropeSprite = ResourceTable.findResource(131110);
        headSprite = ResourceTable.findResource(131288);
        hookSprite = ResourceTable.findResource(131340);
    }

    public final void draw(Graphics graphics, int x, int y, int viewX, int viewY, boolean hanging, Block block) {
        int startX = x;
        // World y is flipped and scaled by 20/256, so anchorY - viewY = 1280 puts the rope start
        // 100 pixels above y.
        int startY = y - (20 * (anchorY - viewY) >> 8);
        int hookX = x + (20 * dx >> 8);
        int hookY = y - (20 * (endY - viewY) >> 8);
        // Small ordinary blocks get a doubled line and a tilt sprite at the hook. Large or special
        // blocks get a sling hung 40 pixels above the hook.
        if (!block.isLarge() && !block.isSpecial()) {
            graphics.setColor(5202537);
            graphics.drawLine(startX, startY, hookX, hookY);
            graphics.setColor(6915212);
            graphics.drawLine(startX + 1, startY, hookX + 1, hookY);
            // tilt is angle * 256. An angle of 4 to 8 gives frame 1, 9 or more gives frame 0, -8
            // to -4 gives frame 3, -9 or less gives frame 4, and anything between -3 and 3 gives
            // frame 2.
            int tilt = angle << 8;
            // frame 2 is upright, 0/1 tilt one way, 3/4 the other
            int frame = 2;
            if (tilt > 910) {
                frame = tilt < 2184 ? 1 : 0;
            } else if (tilt <= -910) {
                frame = tilt > -2184 ? 3 : 4;
            }

            headSprite.setFrameIndex(frame);
            ropeSprite.setFrameIndex(frame);
            if (hanging) {
                headSprite.draw(graphics, hookX, hookY);
            } else {
                ropeSprite.draw(graphics, hookX, hookY);
            }
        } else {
            Bounds bounds;
            int spread = (bounds = block.getBounds()).halfWidth;
            int drop = 0;
            // drop is the block height plus 10 when that height is positive. Kinds 19 and 20
            // replace it with the hang height, and special blocks other than kind 23 use the hang
            // height plus 6.
            if (bounds.height > 0) {
                drop = bounds.height + 10;
            }

            if (block.getKind() == 19 || block.getKind() == 20) {
                drop = block.getHangHeight();
            } else if (block.isSpecial() && block.getKind() != 23) {
                drop = block.getHangHeight() + 6;
            }

            graphics.setColor(5202537);
            graphics.drawLine(startX, startY, hookX, hookY - 40);
            graphics.setColor(6915212);
            graphics.drawLine(startX + 1, startY, hookX + 1, hookY - 40);
            int state;
            // Non-special blocks show the sling lines in states 1, 6, 3 and 4; special blocks show
            // them only in state 1.
            if (((state = block.getState()) == 1 || state == 6 || state == 3 || state == 4) && (!block.isSpecial() || state == 1)) {
                graphics.setColor(5202537);
                graphics.drawLine(hookX, hookY - 40, hookX - spread, hookY + drop);
                graphics.drawLine(hookX, hookY - 40, hookX + spread, hookY + drop);
                graphics.setColor(6915212);
                graphics.drawLine(hookX + 1, hookY - 40, hookX + 1 - spread, hookY + drop);
                graphics.drawLine(hookX + 1, hookY - 40, hookX + 1 + spread, hookY + drop);
            }

            hookSprite.draw(graphics, hookX, hookY - 40);
        }
    }

    public final void update(Block block, int delta) {
        time += delta;

        int value;
        if (block.getState() == 6) {
            // In state 6, slack grows by two thirds of delta, so a delta of 30 adds 20. At the cap
            // of 2464, or 1724 for large blocks, slack is clamped and the block is switched to
            // state 1.
            value = this.slack + (delta << 1) / 3;
            this.slack = value;
            value = 2464;
            if (block.isLarge()) {
                value = 1724;
            }

            if (this.slack >= value) {
                this.slack = value;
                block.setState(1);
            }
        }

        // The phase advances 200 steps per period and wraps at 256, so with period 2200 and time
        // 1100 it is 100. period must be nonzero, so configure or reset has to run before the
        // first update.
        this.dx = this.amplitude * MathUtil.cosine(200 * this.time / this.period % 256) >> 8;
        if (block.isLarge()) {
            this.angle = 0;
        } else {
            // Small blocks lean against the swing; a dx of 160 gives an angle of -5.
            this.angle = -this.dx / 32;
        }

        value = -(this.swingScale * MathUtil.sine(200 * this.time / this.period % 256) >> 8);
        this.endY = this.anchorY - this.offset - (this.slack + this.baseOffset) + value;
        // Forces delta to at least 1 so the velocity divisions below can never divide by zero.
        if (delta <= 0) {
            delta = 1;
        }

        if (block.getState() == 1 || block.getState() == 6) {
            // Vertical velocity is capped at zero, so only non-positive values reach the block.
            // Horizontal velocity is the change in dx times 104, divided by delta.
            value = Math.min(0, (this.endY - this.prevY << 8) / delta);
            block.setVelocity((this.dx - this.prevX << 3) * 13 / delta, value);
            block.setPosition(this.dx, this.endY);
            block.setRotation(this.angle * 80 / 100);
        }

        // Both values are stored even when the block is not being driven, so the next driven frame
        // measures its velocity from the latest position.
        this.prevX = this.dx;
        this.prevY = this.endY;
    }

    public final void configure(int mode, int level, int floors, int targetFloors) {
        if (mode == 0) {
            if (floors + 1 == targetFloors) {
                // On the final floor, the period moves from highSpeedLimits[level] toward
                // highSpeedLimits[level+2] over towerGoals[level] floors, and size grows by
                // floors/80; 40 floors gives 150%.
                this.period = GameData.highSpeedLimits[level] - floors * (GameData.highSpeedLimits[level] - GameData.highSpeedLimits[level + 2]) / GameData.towerGoals[level];
                this.amplitude = GameData.headWidths[level] * (100 + floors * 100 / 80) / 100;
                this.swingScale = GameData.headHeights[level] * (100 + floors * 100 / 80) / 100;
            } else {
                this.period = GameData.lowSpeedLimits[level] - floors * (GameData.lowSpeedLimits[level] - GameData.lowSpeedLimits[level + 2]) / GameData.towerGoals[level];
                this.amplitude = GameData.bodyWidths[level] * (100 + floors * 100 / 80) / 100;
                this.swingScale = GameData.bodyHeights[level] * (100 + floors * 100 / 80) / 100;
            }

            // The rope offset drops by 9.72 per floor, so 50 floors gives -486.
            this.setRopeOffset(-(floors * 972 / 100));
        } else {
            this.amplitude = GameData.bodyWidths[level] * (100 + floors * 100 / 200) / 100;
            this.swingScale = GameData.bodyHeights[level] * (100 + floors * 100 / 200) / 100;
            if (floors < 100) {
                // Below 100 floors, the period moves from lowSpeedLimits[0] toward
                // lowSpeedLimits[level+2], which also acts as its lower bound. From 100 floors on,
                // the period keeps whatever value it had before.
                this.period = Math.max(GameData.lowSpeedLimits[level + 2], GameData.lowSpeedLimits[0] - floors * (GameData.lowSpeedLimits[0] - GameData.lowSpeedLimits[level + 2]) / 100);
                this.setRopeOffset(-(floors * 972 / 200));
            } else {
                // The offset grows from 128 by 256 every 300 floors past 100 and is capped at 256;
                // 250 floors gives 128 + 128 = 256.
                this.setRopeOffset(-Math.min(256, 128 + (floors - 100 << 8) / 300));
            }

        }
    }

    public final void setAnchor(int base) {
        this.anchorY = base - MathUtil.toFixed(Device.getHeight() * -23 / 100) + 486;
    }

    public final void reset() {
        // Sets only the period, which is enough for update to divide safely.
        this.period = GameData.lowSpeedLimits[1];
    }

    private void setRopeOffset(int offset) {
        new StringBuffer().append("setRopeOffset ").append(offset).toString();
        this.offset = offset;
    }
}
