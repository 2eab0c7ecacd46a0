/*
 * Drives one flying enemy through a small state machine: 0 inactive, 1 flying in along a curve, 2
 * falling away, 4 playing a crash animation, 5 flying the crash curve before vanishing. spawn and
 * crash start flights, update moves the position by piecewise cubic interpolation over keyframe
 * rows and switches states on timeouts, and draw places the chosen animation relative to the view,
 * rewinding it to the state's timer on every call.
 */
import javax.microedition.lcdui.Graphics;

public final class ToonEnemy {
    private AnimationPlayer[] animations;
    private AnimationPlayer crashAnimation;
    private int posX;
    private int posY;
    private int offsetX;
    private int targetY;
    private int animIndex;
    private int velocityX;
    private int velocityY;
    private int floorY;
    private int timer;
    private int variant;
    /**
     * Shared by all instances; cycles 0 to 3 to pick the spawn curve, so consecutive spawns rotate
     * through the first four rows.
     */
    private static int spawnCounter;
    private int state;

    private static final int[] ANIM_RES_IDS = {
        0x00020030, 0x0002009C
    };

    /**
     * Flight length in milliseconds for each curve row; row 4 is the crash curve.
     */
    private static final int[] FRAME_DURATIONS = {
        2000, 2000, 3000, 3000, 3000
    };

    /**
     * Each row holds five x, y control points in thousandths of the screen size; a flight uses two
     * overlapping four-point segments, points 0 to 3 then points 1 to 4.
     */
    private static final int[][] KEYFRAMES = {
        { -1000, -1000, -500, 250, -250, 333, 0, 500, 333, 700 },
        { 1000, -1000, 500, 250, 250, 333, 0, 500, -333, 700 },
        { -1000, -166, -500, 0, 250, 333, 0, 500, -333, 700 },
        { 1000, -166, 500, 0, -250, 333, 0, 500, 333, 700 },
        { 0, -166, 0, 0, -250, 500, 250, 1000, -250, 1300 }
    };

    ToonEnemy() {
        animations = new AnimationPlayer[ANIM_RES_IDS.length];
        for (int i = animations.length - 1; i >= 0; --i) {
            animations[i] = ResourceTable.findResource(ANIM_RES_IDS[i]);
        }
        crashAnimation = ResourceTable.findResource(0x000200AF);
        setState(0);
    }

    public final void draw(Graphics gfx, int originX, int originY, int viewX, int viewY) {
        if (state == 0) {
            return;
        }
        // offsetX and the target's height above the view are scaled by 20/256 into pixels.
        int drawX = originX + posX + ((20 * offsetX) >> 8);
        int drawY = originY + posY - ((20 * (this.targetY - viewY)) >> 8);
        if (timer < 0) {
            return;
        }
        if (state == 4) {
            // drawAt rewinds the player to the timer on each call, so the advance done in update
            // does not decide the drawn frame.
            crashAnimation.drawAt(gfx, drawX, drawY, timer);
        } else {
            animations[animIndex].drawAt(gfx, drawX, drawY, timer);
        }
    }

    public final void update(int dt, int currentFloor, Block[] stackBlocks) {
        if (state == 0) {
            return;
        }
        timer += dt;
        animations[animIndex].advance(dt);
        if (state == 4) {
            // The crash state waits for the animation's full duration, then goes inactive.
            if (timer < crashAnimation.getTotalTime()) {
                return;
            }
            setState(0);
            return;
        }
        switch (state) {
            case 1:
            case 5: {
                int floor = floorY;
                // Once the current floor drops below the floor this enemy aims at, it falls
                // instead; the timer restarts for the fall's 4000 ms limit.
                if (state == 1 && floor > currentFloor) {
                    timer = 0;
                    setState(2);
                    return;
                }
                if (timer >= FRAME_DURATIONS[variant]) {
                    if (state == 5) {
                        setState(0);
                        return;
                    }
                    setState(4);
                    return;
                }
                int keyframeCount = KEYFRAMES[variant].length - 6;
                // t is 8.8 fixed point across both segments, ((timer * 4) / 2) << 8 divided by the
                // duration: timer 1500 of 2000 gives 384, which the loop turns into segment 1 at t
                // 128. The strict > 256 keeps exactly 256 at the end of segment 0.
                int t = (timer * keyframeCount / 2 << 8) / FRAME_DURATIONS[variant];
                int baseIndex = 0;
                for (; t > 256; t -= 256, baseIndex += 2) {
                }
                // Picks the stack block at this enemy's floor: with currentFloor 10 and floor 8
                // that is 4 - 2 = 2. Out-of-range indexes add no offset.
                int stackIndex = Math.min(4, currentFloor - 1) - (currentFloor - floor);
                int floorOffset = 0;
                if (stackIndex < stackBlocks.length && stackIndex >= 0) {
                    floorOffset = stackBlocks[stackIndex].getX() * 20;
                }
                int tSquared = (t * t) >> 8;
                int tCubed = (tSquared * t) >> 8;
                int[] curve = KEYFRAMES[variant];
                int screenHeight = Device.getHeight();
                int screenWidth = Device.getWidth();
                int prevX = posX;
                int prevY = posY;
                // x components are scaled by the screen height and y components by the screen
                // width.
                posX = MathUtil.interpolateCubic((curve[baseIndex] * screenHeight) / 1000, (curve[baseIndex + 2] * screenHeight) / 1000, (curve[baseIndex + 4] * screenHeight) / 1000, (curve[baseIndex + 6] * screenHeight) / 1000, t, tSquared, tCubed);
                posY = MathUtil.interpolateCubic((curve[baseIndex + 1] * screenWidth) / 1000, (curve[baseIndex + 3] * screenWidth) / 1000, (curve[baseIndex + 5] * screenWidth) / 1000, (curve[baseIndex + 7] * screenWidth) / 1000, t, tSquared, tCubed);
                // Speed in units per second from this step's movement, kept for the fall; dt must
                // be nonzero here.
                velocityX = 1000 * (posX - prevX) / dt;
                velocityY = 1000 * (posY - prevY) / dt;
                // In the second segment the block's horizontal position is blended in:
                // (floorOffset * t) >> 16 grows to floorOffset / 256 at the end.
                if (baseIndex >= 2) {
                    posX += (((floorOffset * t) >> 8) >> 8);
                }
                return;
            }
            case 2:
                // Falling keeps the last horizontal speed and drops at a fixed 150 units per
                // second, leaving after 4000 ms.
                posX += velocityX * dt / 1000;
                velocityY = 150;
                posY += velocityY * dt / 1000;
                if (timer > 4000) {
                    setState(0);
                }
                return;
        }
    }

    public final void setState(int newState) {
        switch (newState) {
            case 1:
            case 5: {
                // Flights pick one of the two animations at random and loop it endlessly; a crash
                // plays its animation once from the start.
                animIndex = MathUtil.nextRandomBelow(ANIM_RES_IDS.length);
                animations[animIndex].setSequence(0, -1, false);
                break;
            }
            case 4:
                crashAnimation.setSequence(0, 1, false);
                timer = 0;
                break;
        }
        state = newState;
    }

    public final int getState() {
        return state;
    }

    public final void spawn(int floor, int column, int targetY) {
        spawnCounter++;
        if (spawnCounter >= 4) {
            spawnCounter = 0;
        }
        offsetX = 0;
        // Raises the reference height by two thirds of the screen width divided by 20, in 8.8
        // form, minus 486; a 240-pixel width adds 2048 - 486 = 1562.
        this.targetY = targetY + (((Device.getWidth() << 1) / 3 / 20) << 8) - 486;
        new StringBuffer().append("add Toon---------------- floor").append(floor).append(" startY ").append(targetY).toString();
        // update compares this one-above floor against the current floor to decide when to fall.
        floorY = floor + 1;
        setState(1);
        timer = 0;
        variant = spawnCounter;
    }

    /**
     * Starts the crash flight on curve row 4 at height y; state 5 vanishes when the flight ends
     * instead of crashing.
     */
    public final void crash(int x, int y) {
        offsetX = 0;
        targetY = y;
        new StringBuffer().append("crash Toon----------------/// startX ").append(0).append(",").append(y).toString();
        setState(5);
        timer = 0;
        variant = 4;
    }
}
