/*
 * Runs one session of a block-stacking game: a block swings on a rope, the player drops it, and
 * the code decides whether it lands on the tower, knocks floors off or falls away, then scores the
 * result and hooks a new block. startGame resets all state for one of modes 0, 1, 2 or 5 and ends
 * by calling update(0); the host then calls update(delta) every frame and drop() on input, and
 * calls render and renderComboMeter to draw. World coordinates are fixed-point, with y growing
 * upward, and reach the screen through x' = cameraX + (20*x >> 8) and y' = cameraY - (20*(y -
 * cameraTargetY) >> 8), so one 972-unit floor is about 75 pixels. The stepDeltas ring holds each
 * floor's horizontal offset from the floor below; stackBlocks holds the top five floors, which
 * layoutBlocks rebuilds every frame from that ring. Slot 0 of activeBlocks is the player's block
 * and slots 1 to 4 carry floors that fall off.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TowerGame
{
    /**
     * Result handed to the host: -1 while play goes on, 0 once the session should end; update
     * returns it and resets it to -1, so each end is reported once.
     */
    private int outcome;
    /**
     * The value 76 turned into fixed point by MathUtil.toFixed; it is added to the camera target
     * to place the rope anchor, and half of it raises the starting camera height.
     */
    private static int laneWidth = MathUtil.toFixed(76);
    /**
     * Play phase: 0 is normal play, 1 is the last floor of a mode-0 run where a miss costs a life,
     * and 2 is set by gameOver, after which no new block is hooked and the sway dies out; 4 is
     * also tested in several places.
     */
    private int phase;
    /**
     * Difficulty index into the GameData tables; at 2, landing points go into bonusPoints and
     * addComboPoints returns at once.
     */
    private int level;
    /**
     * Number of floors standing; floor n keeps its offset at stepDeltas[n % 20].
     */
    private int towerCount;
    private int score;
    private int swing;
    /**
     * Sway strength, recomputed by changeTowerCount from the floor count and totalOffset; 0 keeps
     * the tower still.
     */
    private int swingScale = 0;
    private int tick;
    /**
     * Milliseconds of freeze left; while it is positive the sway is not advanced and layoutBlocks
     * draws every floor with zero tilt.
     */
    private int freezeTimer;
    /**
     * Index of the lowest floor held in stackBlocks, towerCount - 5 clamped at 0.
     */
    private int windowStart;
    /**
     * Slot of the top floor in stackBlocks, min(4, towerCount - 1); it is -1 while the tower is
     * empty.
     */
    private int focusIndex;
    /**
     * Base x that layoutBlocks starts from; when a floor leaves the five-floor window its offset
     * is folded in here, so the visible floors keep their places.
     */
    private int anchorX = 0;
    /**
     * Slot in stackBlocks the falling block is tested against; the collision walk moves it
     * downward and leaves it one below the floor that was hit.
     */
    private int currentTower;
    /**
     * Ring of 20 horizontal offsets, one per floor, with 0 for a perfect landing; only the last
     * five are read, so older entries can be overwritten.
     */
    private int[] stepDeltas;
    private int[] stepSpriteIds;
    private int[] stepKinds;
    private short[] stepPositions;
    private int swayOffset;
    /**
     * Running sum of the first block's x and every imperfect landing offset; its size feeds
     * swingScale, so sloppy stacking makes the tower sway more.
     */
    private int totalOffset = 0;
    /**
     * Floors needed to finish in mode 0, taken from GameData.towerGoals.
     */
    private int targetTowers;
    private int fallCount;
    /**
     * Slot 0 is the player's block; slots 1 to 4 are floors knocked or slid off the stack.
     */
    private Block[] activeBlocks;
    /**
     * The top five floors, with slot 0 the lowest, positioned again each frame by layoutBlocks.
     */
    private Block[] stackBlocks;
    /**
     * Consecutive perfect landings; any other landing or a miss resets it.
     */
    private int streak;
    /**
     * Set by the first drop; the countdown timer runs only after this.
     */
    private boolean dropping;
    private int cameraX;
    private int cameraY;
    /**
     * World y drawn at screen row cameraY; updateCameraY eases it toward baseTargetY.
     */
    private int cameraTargetY;
    /**
     * Camera height the view should settle at; changeTowerCount moves it 972 per floor added or
     * removed.
     */
    private int baseTargetY;
    /**
     * Elapsed time at which the latest floor change started the camera easing.
     */
    private int timeMark;
    /**
     * Milliseconds of screen shake left; update jitters the camera while it is positive.
     */
    private int shakeTimer;
    private int gameMode;
    private int livesLeft;
    /**
     * Checkpoint tracker for modes 1 and 2; null in the other modes, and every use is guarded for
     * that.
     */
    private ThresholdTracker threshold;
    /**
     * Milliseconds since startGame, summed from the deltas passed to update.
     */
    private int elapsed;
    /**
     * Time of the latest successful landing; layoutBlocks times the new floor's wobble from it.
     */
    private int lastDropTime;
    private int bonusPoints;
    /**
     * Set when the player's block leaves the screen during this frame, so dropBlocks does not take
     * a second life for the same fall.
     */
    private boolean lifeLost;
    /**
     * Mean absolute offset of the visible floors scaled by tower height and capped at 100;
     * layoutBlocks uses it to bend the tower.
     */
    private int averageOffset;
    /**
     * Wobble angle at the end of the second wobble stage, which the third stage decays to zero.
     */
    private int lastAngle;
    /**
     * Start time of the current fall, climb or slide; the fall formula measures its time from
     * here.
     */
    private int lastTickTime;
    private ParallaxBackground background;
    private RopeRenderer rope;
    private ComboCounter comboMeter;
    /**
     * Pool of 50 figures; state 0 marks a free entry, and spawning takes the first free one.
     */
    private ToonEnemy[] toons;
    /**
     * Countdown in milliseconds for modes 2 and 5; update ends the session when it reaches zero
     * after the first drop.
     */
    private int timer;
    private Ghost ghost;
    /**
     * Five popup slots; a type of -1 marks an empty slot.
     */
    private BuffDisplay floatingTexts;
    /**
     * Power-ups the player may still spend; usePowerUp spends one.
     */
    private int coinCount;
    private int powerUpsUsed;
    /**
     * Current sway sample from the cosine table, forced to 0 while the tower has four floors or
     * fewer.
     */
    private int tilt;
    /**
     * Delay in milliseconds before each debris slot starts to slide, indexed by activeBlocks slot:
     * slot 1 waits 150 ms, slot 4 waits 750.
     */
    private static final int[] slideDelays = {
        0, 150, 350, 550, 750
    };
    /**
     * Per-slot delay that state 7 waits out, measured from lastTickTime.
     */
    private int[] fallDelays;
    /**
     * Coin count shared with the rest of the program; it outlives this object.
     */
    public static int savedCoins = 0;
    private int levelIndex;
    private AnimationPlayer hud;

    /**
     * Builds the pools once; startGame resets their states for each session instead of creating
     * new objects.
     */
    TowerGame()
    {
        fallDelays = new int[5];
        initComponents();
    }

    /**
     * Fills every pool with fresh objects, so later code can index any slot without a null check
     * on the element.
     */
    private void initComponents()
    {
        rope = new RopeRenderer();
        background = new ParallaxBackground();
        toons = new ToonEnemy[50];
        for (int i = 0; i < 50; i++)
            toons[i] = new ToonEnemy();

        activeBlocks = new Block[5];
        for (int i = 0; i < 5; i++)
            activeBlocks[i] = new Block();

        stackBlocks = new Block[5];
        for (int i = 0; i < 5; i++)
            stackBlocks[i] = new Block();

        stepPositions = new short[512];
        comboMeter = new ComboCounter();
        floatingTexts = new BuffDisplay();
        ghost = new Ghost();
    }

    /**
     * Draws back to front: background, start hint, ghost tower, checkpoint image, stacked floors
     * with their popups, the rope and active blocks in an order chosen by block state, popups,
     * figures, and the checkpoint sprite on top.
     */
    public final void render(Graphics graphics)
    {
        background.paintLayers(graphics, cameraX, cameraY, cameraTargetY);
        if(towerCount == 0 && activeBlocks[0] != null)
        {
            int blockX = cameraX + ((20 * activeBlocks[0].getX()) >> 8);
            // The hint scrolls with background layer 0, whose speed is read per 1000, so it moves
            // at that layer's rate and not the tower's.
            int blockY = cameraY - ((20 * (-background.getScroll() + ((background.getScroll() - cameraTargetY) * ParallaxBackground.layerSpeeds[0]) / 1000)) >> 8);
            hud.renderFrame(blockX, blockY - background.getBaseOffset());
        }
        if(gameMode == 2)
        {
            int baseY = background.getBaseOffset();
            int ghostX = cameraX;
            // Screen row of world y 0 under the current camera.
            int anchorY = cameraY - ((20 * (0 - cameraTargetY)) >> 8);
            graphics.setColor(255, 0, 0);
            int rows;
            if(ghost.bestTimes == null)
            {
                rows = 0;
            } else
            {
                // reveal the next recorded floor once its recorded time has passed
                if(ghost.shownFloors < ghost.bestCount && ghost.time > ghost.bestTimes[ghost.shownFloors] * 100)
                    ghost.shownFloors++;
                rows = ghost.shownFloors;
            }
            // Rows go from top to bottom, 76 pixels apart: with rows = 3 the first drawn row is
            // 152 pixels above the base, then 76, then 0. Row r uses xOffsets[rows - r], so the
            // lowest row uses entry 1.
            int offsetY = anchorY - baseY - (rows - 1) * 76;
            int row = 0;
            while(row < rows) 
            {
                ghost.image.draw(graphics, ghostX + ghost.xOffsets[rows - row], offsetY);
                // If the ghost image has nothing to show, a 76 by 71 outline is drawn in its
                // place, centred on the same x and sitting on the row line.
                if(ghost.image.isBlank())
                    graphics.drawRect(ghostX + ghost.xOffsets[rows - row] - 38, offsetY - 71, 76, 71);
                row++;
                offsetY += 76;
            }
        }
        if(threshold != null)
        {
            int baseY = background.getBaseOffset();
            if(threshold.index != -1)
            {
                // The checkpoint line sits the floor count times 76 pixels above the base, plus
                // 38, half a floor.
                int offset = cameraY - ((20 * -cameraTargetY) >> 8) - baseY + 38 - GameData.floorThresholds[threshold.type][threshold.index] * 76;
                threshold.image.draw(graphics, cameraX, offset);
            }
        }
        for(int i = 0; i < Math.min(towerCount, 5); i++)
        {
            stackBlocks[i].draw(graphics, cameraX, cameraY, 0, cameraTargetY, rope);
            for(int idx = 0; idx < 5; idx++)
            {
                int type = floatingTexts.types[idx];
                // A popup tied to a floor slot is drawn right after that floor so it sits above
                // it; a negative slot passes this test on every pass of the outer loop.
                if(type != -1 && (floatingTexts.stackSlots[idx] < 0 || i == floatingTexts.stackSlots[idx]))
                {
                    int px = cameraX + ((20 * floatingTexts.xPositions[idx]) >> 8);
                    int py = cameraY - ((20 * (floatingTexts.yPositions[idx] - cameraTargetY)) >> 8);
                    switch(type)
                    {
                    // Type 2 values carry a suffix: 20000 or more, or 10000 or more, is subtracted
                    // and picks a suffix character, otherwise a space is used. The value 10012
                    // from a mode-2 checkpoint shows as 12 with the second suffix.
                    case 2:
                        int extra = floatingTexts.values[idx];
                        int symbol = 32;
                        if(extra >= 20000)
                        {
                            extra -= 20000;
                            symbol = 112;
                        } else
                        if(extra >= 10000)
                        {
                            extra -= 10000;
                            symbol = 115;
                        }
                        // Scale grows from 0 to 1024 over the first 500 ms and shrinks the same
                        // way over the last 500: at 250 ms it is 512, half size.
                        int alpha = Math.min(1024, (floatingTexts.elapsed[idx] << 10) / 500);
                        if(floatingTexts.elapsed[idx] > floatingTexts.maxDurations[type] - 500)
                            alpha = Math.min(1024, ((floatingTexts.maxDurations[type] - floatingTexts.elapsed[idx]) << 10) / 500);
                        Device.getRenderer().setScale(alpha, alpha);
                        if(floatingTexts.icons[type] != null)
                        {
                            MathUtil.drawNumber(graphics, floatingTexts.icons[type], extra, -1, (char)symbol, true, px, py, 3);
                        } else
                        {
                            // The caption string is built only when the value changes, so a popup
                            // that stays up does not build a new string every frame.
                            if(floatingTexts.captionValue != extra)
                            {
                                floatingTexts.captionValue = extra;
                                floatingTexts.caption = null;
                                floatingTexts.caption = (new StringBuffer()).append("+").append(extra).append("").append((char)symbol).toString();
                            }
                            GameScreen.textFont.drawText(graphics, floatingTexts.caption, px, py, 17);
                        }
                        // Rotation and scale are renderer-wide, so they go back to neutral before
                        // anything else is drawn.
                        Device.getRenderer().setRotation(0);
                        Device.getRenderer().setScale(1024, 1024);
                        break;

                    default:
                        // Types 3 to 6, the power-up popups, are not drawn by this branch.
                        if((type < 3 || type > 6) && floatingTexts.icons[type] != null)
                            floatingTexts.icons[type].draw(graphics, px, py);
                        break;
                    }
                }
            }
        }

        boolean renderAfter;
        // A hanging block (state 1 or 6) or a climbing one (state 3) needs the rope drawn over it,
        // so the rope goes after the blocks; otherwise it is drawn before them.
        if(!(renderAfter = activeBlocks[0].getState() == 6 || activeBlocks[0].getState() == 1 || activeBlocks[0].getState() == 3))
            rope.draw(graphics, cameraX, cameraY, 0, cameraTargetY, renderAfter, activeBlocks[0]);
        for(int i = 0; i < 5; i++)
            activeBlocks[i].draw(graphics, cameraX, cameraY, 0, cameraTargetY, rope);

        floatingTexts.draw(graphics, cameraX, 0);
        if(renderAfter)
            rope.draw(graphics, cameraX, cameraY, 0, cameraTargetY, renderAfter, activeBlocks[0]);
        for(int i = 0; i < 50; i++)
            toons[i].draw(graphics, cameraX, cameraY, 0, cameraTargetY);

        if(threshold != null)
        {
            int baseY = background.getBaseOffset();
            if(threshold.index != -1)
            {
                int offset = cameraY - ((20 * -cameraTargetY) >> 8) - baseY + 38 - GameData.floorThresholds[threshold.type][threshold.index] * 76;
                threshold.sprite.draw(graphics, cameraX, offset);
            }
        }
    }

    /**
     * Draws the combo bar and the multiplier popup in screen space, with no camera applied.
     */
    public final void renderComboMeter(Graphics graphics)
    {
        int screenWidth = Device.getWidth();
        int barX = screenWidth >> 1;
        int screenHeight = Device.getHeight();
        if(comboMeter.comboTime > 0)
        {
            comboMeter.barSprite.setFrameIndex(0);
            comboMeter.barSprite.draw(graphics, barX, 0);
            comboMeter.barSprite.setFrameIndex(1);
            // Frame 1 is clipped to the share of the bar that comboTime / 6000 gives: with 3000 ms
            // left on a 100-pixel bar, 50 pixels show.
            int width = (comboMeter.comboTime * comboMeter.barSprite.getAnchorW()) / 6000;
            graphics.setClip(barX - comboMeter.barSprite.getAnchorW() / 2, 0, width, screenHeight);
            comboMeter.barSprite.draw(graphics, barX, 0);
            // The clip must go back to the full screen, or later drawing would be cut to the bar.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            comboMeter.barOverlay.draw(graphics, barX, 0);
        }
        if(comboMeter.popupTime > 0)
        {
            int centerX = Device.getWidth() >> 1;
            // The popup grows to full size over 500 ms and spins while under 500 ms: at 250 ms the
            // rotation is ((250 << 8) / 500) << 8 = 32768.
            int scale = Math.min(1024, (comboMeter.popupTime << 10) / 500);
            Device.getRenderer().setScale(scale, scale);
            if(comboMeter.popupTime < 500)
                Device.getRenderer().setRotation(((comboMeter.popupTime << 8) / 500) << 8);
            int baseY = -comboMeter.barSprite.getAnchorH() + comboMeter.digitSprite.getAnchorH() / 2;
            MathUtil.drawNumber(graphics, comboMeter.digitSprite, comboMeter.shownMultiplier, -1, 'x', false, centerX, baseY, 36);
            Device.getRenderer().setRotation(0);
            Device.getRenderer().setScale(1024, 1024);
        }
    }

    /**
     * Advances the session by delta milliseconds in a fixed order: camera and rope, block physics
     * and landing decisions, rehooking, sway, layout, combo decay, figures and timers. It returns
     * 0 once when the session ends and -1 otherwise.
     */
    public final int update(int delta)
    {
        cameraX = Device.getWidth() / 2;
        cameraY = 25;
        if(shakeTimer > 0)
        {
            // Shake moves the view by a small random step each frame; the camera is set again from
            // the screen centre every frame, so the shake does not build up.
            cameraX += MathUtil.nextRandomBelow(4) - 2;
            cameraY += MathUtil.nextRandomBelow(4) - 2;
        }
        elapsed += delta;
        updateCameraY(delta);
        background.updateLayers(delta);
        rope.update(activeBlocks[0], delta);
        boolean blocksMoving = false;
        lifeLost = false;
// Leaving this labelled block skips the remaining slots and the rehook check at its end.
scan:
        {
            for(int i = 0; i < 5; i++)
            {
                if(activeBlocks[i] == null)
                    continue;
                Block block = activeBlocks[i];
                int state = block.getState();
                // While the player's block hangs on the rope, no slot is moved here and no rehook
                // is tried.
                if(state == 1 || state == 6)
                    break scan;
                // State 3 pulls a missed block back up; the step comes from the time since
                // lastTickTime rather than delta, so the climb speeds up, and reaching 512 below
                // the rope anchor hangs it again as state 6.
                if(state == 3)
                {
                    activeBlocks[i].setY(activeBlocks[i].getY() + ((15 * (elapsed - lastTickTime)) >> 8));
                    if(activeBlocks[i].getY() >= rope.anchorY - 512)
                    {
                        if(phase != 2)
                        {
                            activeBlocks[0].setState(6);
                            rope.slack = 0;
                            currentTower = Math.min(4, towerCount - 1);
                            rope.reset();
                        }
                    }
                    rope.dx = activeBlocks[0].getX();
                    rope.endY = activeBlocks[0].getY();
                    break scan;
                }
                // State 7 waits out its slide delay, then takes over the current top floor's
                // position, kind and tilt and starts falling as state 5. Removing the floor
                // updates focusIndex, so the next waiting slot takes the new top.
                if(state == 7)
                {
                    if(lastTickTime + fallDelays[i] < elapsed)
                    {
                        activeBlocks[i].setPosition(stackBlocks[focusIndex].getX(), stackBlocks[focusIndex].getY());
                        activeBlocks[i].setState(5);
                        activeBlocks[i].setKind(stackBlocks[focusIndex].getKind());
                        activeBlocks[i].setVelocity(activeBlocks[i].getY());
                        activeBlocks[i].setTilt(stackBlocks[focusIndex].getTilt());
                        changeTowerCount(-1);
                    }
                    blocksMoving = true;
                    continue;
                }
                // Only the player's falling block (state 2) and falling debris (state 5) get
                // physics.
                if(state != 2 && state != 5)
                    continue;
                int timeDelta = elapsed - lastTickTime;
                int angle = activeBlocks[i].getTilt();
                int goal = activeBlocks[i].getGoalTilt();
                // Tilt closes timeDelta / 5000 of the gap to the goal each frame, never
                // overshooting; a tilt of 999 is left as it is.
                if(angle < goal && angle != 999)
                    activeBlocks[i].setTilt(Math.min(goal, angle + (timeDelta * (goal - angle)) / 5000));
                else
                if(angle > goal && angle != 999)
                    activeBlocks[i].setTilt(Math.max(goal, angle - (timeDelta * (angle - goal)) / 5000));
                int altitude = block.getY();
                // Height follows fallStart + vy*t/972 - t*t/100 with t the time since the fall
                // began: with vy at 0, after 1000 ms the block has dropped 10000 units, a little
                // over ten floors.
                block.setY(block.getFallStart() + (block.getVelocityY() * timeDelta) / 972 - (timeDelta * timeDelta) / 100);
                // A single frame may lower the block by at most 729 units, so a long frame cannot
                // carry it through a floor.
                if(block.getY() < altitude - 729)
                    block.setY(altitude - 729);
                block.setX(block.getX() + (block.getVelocityX() * delta) / 256);
                // The test point is 1.5 screen heights below the camera target, about half a
                // screen below the bottom edge; losing the player's block there costs a life.
                if(block.getY() < cameraTargetY - (Device.getHeight() << 8) / 20 * 3 / 2)
                {
                    block.setState(4);
                    if(state == 2)
                    {
                        comboMeter.flushScore();
                        loseLife(1);
                        lifeLost = true;
                    }
                }
                if(state == 2)
                {
                    boolean landed;
settle:
                    {
                        int hitTower;
                        // Walks down from currentTower: if the block is under a floor's top, it
                        // steps one slot lower, and each floor within 972 of the block on both
                        // axes becomes hitTower. The walk stops at the first floor out of reach,
                        // so hitTower ends as the lowest floor in a touching run.
                        if(towerCount != 0)
                        {
                            // walk down the visible stack to find the tower the block overlaps
                            hitTower = -1;
                            int blockX = activeBlocks[0].getX();
                            int blockY = activeBlocks[0].getY();
                            if(currentTower == -1)
                                currentTower = 0;
                            do
                            {
                                Block tower = stackBlocks[currentTower];
                                int top = tower.getY() - 64;
                                if(blockY < top)
                                {
                                    currentTower = Math.max(0, currentTower - 1);
                                    tower = stackBlocks[currentTower];
                                    top = tower.getY() - 64;
                                }
                                if(blockY >= top + 972 || blockY <= top - 972 || blockX >= tower.getX() + 972 || blockX <= tower.getX() - 972)
                                    break;
                                hitTower = currentTower;
                                currentTower--;
                            } while(currentTower >= 0);
                        } else
                        {
                            // With no tower, the block lands once its bottom reaches the ground
                            // line; hitTower is set to 1 only as a marker, since the towerCount ==
                            // 0 branch below handles it.
                            if(activeBlocks[0].getY() - 972 >= background.getScaledOffset())
                            {
                                landed = false;
                                break settle;
                            }
                            hitTower = 1;
                        }
                        // On the final floor, a fall that gets past slot 4 without touching it is
                        // a miss: the block climbs back to the rope and a life is lost.
                        if(phase == 1 && currentTower != 4 && hitTower != 4)
                        {
                            activeBlocks[0].setState(3);
                            loseLife(1);
                            landed = false;
                        } else
                        if(hitTower != -1)
                        {
                            lastTickTime = elapsed;
                            // Signed horizontal distance from the floor that was hit; positive
                            // means the block sits to its right.
                            int offset = activeBlocks[0].getX() - stackBlocks[hitTower].getX();
                            int distance = Math.abs(offset);
                            // The first block becomes the base, and its x seeds anchorX and
                            // totalOffset.
                            if(towerCount == 0)
                            {
                                switch(activeBlocks[0].getType())
                                {
                                case 2:
                                    comboMeter.startCombo(gameMode, phase, towerCount);
                                    break;
                                }
                                lastDropTime = elapsed;
                                shakeTimer = 600;
                                int firstX = activeBlocks[0].getX();
                                activeBlocks[0].setState(4);
                                activeBlocks[0].setTilt(0);
                                anchorX = firstX;
                                totalOffset = firstX;
                                stepPositions[0] = (short)firstX;
                                stepSpriteIds[0] = activeBlocks[0].getSpriteId();
                                stepKinds[0] = activeBlocks[0].getKind();
                                changeTowerCount(1);
                                landed = true;
                            } else
                            if(hitTower != Math.min(4, towerCount - 1))
                            {
                                streak = 0;
                                int sign = offset / Math.max(1, distance);
                                int distToCenter = Math.min(4, towerCount - 1) - hitTower + 1;
                                dropBlocks(-sign, distToCenter);
                                comboMeter.flushScore();
                                activeBlocks[0].setState(5);
                                activeBlocks[0].setSwing(sign * 250, 50);
                                activeBlocks[0].setVelocity(activeBlocks[0].getY());
                                activeBlocks[0].setGoalTilt(-sign * 45);
                                lastTickTime = elapsed;
                                landed = true;
                            } else
                            {
                                if(activeBlocks[0].getVelocityX() != 0)
                                    Math.abs(activeBlocks[0].getVelocityX());
                                if(tick < 1800)
                                    tick = tick;
                                else
                                    tick = tick;
                                // A landing counts when the block is within 486, half of a
                                // 972-wide floor, of the floor below.
                                if(offset <= 486 && offset >= -486)
                                {
                                    int perfectTiming = distance < GameData.perfectDistances[level] ? 1 : 0;
                                    // Kinds 24 to 27 each apply their effect; the popup type pType
                                    // + 3 - 24 maps them to types 3 to 6.
                                    if(activeBlocks[0].isPowerUp())
                                    {
                                        int pType = activeBlocks[0].getKind();
                                        if(pType == 27)
                                            addComboPoints(50, towerCount, false);
                                        else
                                        if(pType == 25)
                                            livesLeft++;
                                        else
                                        if(pType == 24)
                                            freezeTimer = 7000;
                                        else
                                        if(pType == 26)
                                            comboMeter.startCombo(gameMode, phase, towerCount);
                                        setPowerUpType(pType);
                                        floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY(), pType + 3 - 24, currentTower + 1, 0);
                                    }
                                    switch(activeBlocks[0].getType())
                                    {
                                    case 2:
                                        comboMeter.startCombo(gameMode, phase, towerCount);
                                        break;

                                    case 7:
                                        if(perfectTiming != 0)
                                            bonusPoints++;
                                        break;

                                    case 8:
                                        if(perfectTiming != 0)
                                            bonusPoints += 3;
                                        break;
                                    }
                                    activeBlocks[0].setState(4);
                                    lastDropTime = elapsed;
                                    // The offset is added and then taken back out on a perfect
                                    // landing, so only imperfect offsets build up the sway.
                                    totalOffset += offset;
                                    (new StringBuffer()).append("ccccc ").append(currentTower + 1).toString();
                                    if(perfectTiming != 0)
                                    {
                                        totalOffset -= offset;
                                        if(towerCount > 0)
                                            floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY(), 1, currentTower + 1, 0);
                                        streak++;
                                        AchievementTracker.getInstance().recordProgress(1, streak);
                                        if(gameMode == 2 && timer >= 0)
                                        {
                                            timer += 1000;
                                            // The bonus popup is skipped when this landing reaches
                                            // the next checkpoint, since changeTowerCount then
                                            // shows the checkpoint popup.
                                            if(threshold == null || towerCount + 1 < GameData.floorThresholds[1][threshold.index])
                                                floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY() + 486, 2, -1, 10001);
                                        }
                                        if(gameMode != 2)
                                            SharedUi.playCue(1);
                                        // A perfect landing stores offset 0, so the new floor sits
                                        // exactly over the one below.
                                        stepDeltas[towerCount % 20] = 0;
                                        stepSpriteIds[towerCount % 20] = activeBlocks[0].getSpriteId();
                                        stepKinds[towerCount % 20] = activeBlocks[0].getKind();
                                        comboMeter.startCombo(gameMode, phase, towerCount);
                                        if(level == 2)
                                            bonusPoints += Block.blockStats[activeBlocks[0].getSpriteId()][4];
                                        else
                                            addComboPoints(Block.blockStats[activeBlocks[0].getSpriteId()][4], towerCount, false);
                                    } else
                                    {
                                        floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY(), 0, currentTower + 1, 0);
                                        comboMeter.registerHit();
                                        streak = 0;
                                        (new StringBuffer()).append("------ ").append(offset).toString();
                                        stepDeltas[towerCount % 20] = offset;
                                        stepSpriteIds[towerCount % 20] = activeBlocks[0].getSpriteId();
                                        stepKinds[towerCount % 20] = activeBlocks[0].getKind();
                                        // The margin is 3 for a great landing, 2 for good and 1
                                        // otherwise; with, say, 10 landing points and 12 perfect
                                        // points, a great landing scores 10 + 12*3/6 = 16.
                                        int marginScore = 1;
                                        if(distance < GameData.greatDistances[level])
                                            marginScore = 3;
                                        else
                                        if(distance < GameData.goodDistances[level])
                                            marginScore = 2;
                                        int landingPoints = Block.blockStats[activeBlocks[0].getSpriteId()][3];
                                        int perfectPoints = Block.blockStats[activeBlocks[0].getSpriteId()][4];
                                        if(level == 2)
                                            bonusPoints += landingPoints + (perfectPoints * marginScore) / 6;
                                        else
                                            addComboPoints(landingPoints + (perfectPoints * marginScore) / 6, towerCount, false);
                                    }
                                    // The ring slot for this floor is written before the count
                                    // grows, so layoutBlocks finds the new floor's offset at once.
                                    changeTowerCount(1);
                                    if(phase == 1)
                                        comboMeter.flushScore();
                                    landed = true;
                                } else
                                {
                                    comboMeter.flushScore();
                                    streak = 0;
                                    if(phase == 1)
                                    {
                                        activeBlocks[0].setState(3);
                                        loseLife(1);
                                    } else
                                    {
                                        activeBlocks[0].setState(5);
                                        // The division is safe here because |offset| is over 486,
                                        // so sign is always ±1.
                                        int sign = offset / Math.abs(offset);
                                        dropBlocks(sign, -1);
                                        activeBlocks[0].setSwing(sign * 250, 50);
                                        activeBlocks[0].setVelocity(activeBlocks[0].getY());
                                        activeBlocks[0].setGoalTilt(sign * 45);
                                        lastTickTime = elapsed;
                                    }
                                    landed = false;
                                }
                            }
                        } else
                        {
                            landed = false;
                        }
                    }
                    if(landed)
                    {
                        if(phase == 4)
                            phase = 0;
                        else
                        if(towerCount == targetTowers - 1 && gameMode == 0 && phase != 1)
                        {
                            phase = 1;
                            comboMeter.flushScore();
                            activeBlocks[0].setY(rope.anchorY);
                            activeBlocks[0].setState(6);
                            activeBlocks[0].prepareNext(gameMode, level, towerCount, score, comboMeter.maxMultiplier);
                            rope.slack = 0;
                            rope.reset();
                            rope.update(activeBlocks[0], 1);
                            currentTower = Math.min(4, towerCount - 1);
                        } else
                        if(phase == 1)
                            gameOver();
                    }
                }
                blocksMoving = true;
            }

            // A new block is hooked once the landed block has rested 400 ms, or 100 ms in mode 2,
            // with nothing else moving: a landing at 5000 ms in mode 0 rehooks on the first frame
            // past 5400.
            int timeLimit = gameMode == 2 ? 100 : 400;
            if(activeBlocks[0].getState() == 4 && lastTickTime < elapsed - timeLimit && !blocksMoving)
            {
                rope.slack = 2464;
                if(phase != 2)
                {
                    activeBlocks[0].setState(1);
                    activeBlocks[0].setX(rope.dx);
                    activeBlocks[0].setY(rope.endY);
                    activeBlocks[0].setGoalTilt(rope.angle);
                    activeBlocks[0].setSwing(0, 0);
                    activeBlocks[0].prepareNext(gameMode, level, towerCount, score, comboMeter.maxMultiplier);
                    fallCount++;
                    // Running out of lives ends the session when the next block would be hooked.
                    if(livesLeft <= 0)
                    {
                        saveProgress(true);
                        outcome = 0;
                    }
                    currentTower = Math.max(0, Math.min(4, towerCount - 1));
                }
            }
        }
        if(freezeTimer > 0)
        {
            freezeTimer -= delta;
            // When the freeze runs out, setPowerUpType(-1) removes the freeze from the stacked
            // floors.
            if(freezeTimer <= 0)
                setPowerUpType(-1);
        } else
        {
            tilt = 0;
            if(phase == 2)
            {
                // After game over the sway runs down by one unit per frame instead of following
                // the cosine.
                if(swing > 0)
                    swing--;
                else
                if(swing < 0)
                    swing++;
            } else
            {
                // tick wraps every 2560 ms, and tick / 10 gives a 0 to 255 index into the cosine
                // table, so one sway cycle lasts 2.56 s.
                tick = (tick + delta) % 2560;
                tilt = MathUtil.cosine(tick / 10);
                swing = (swingScale * tilt) >> 16;
            }
            if(towerCount <= 4)
                tilt = 0;
            swayOffset = -(tilt * swingScale) / 100;
        }
        layoutBlocks();
        if(towerCount == 0 && activeBlocks[0] != null && activeBlocks[0].getState() != 1)
            hud.advance(delta);
        floatingTexts.update(delta);
        if(comboMeter.comboTime > 0)
        {
            // The combo drains faster at higher multipliers: at multiplier 4 with a 60 ms frame,
            // 60 + 3*60/6 = 90 ms are lost.
            comboMeter.comboTime = comboMeter.comboTime - delta - ((comboMeter.multiplier - 1) * delta) / 6;
            comboMeter.popupTime += delta;
            comboMeter.barOverlay.advance(delta);
            if(comboMeter.comboTime <= 0)
                comboMeter.flushScore();
        } else
        {
            // After a combo the timer keeps counting down to -2000, the same value startGame sets,
            // and the popup stays up until 3000 ms.
            if(comboMeter.comboTime > -2000)
                comboMeter.comboTime -= delta;
            if(comboMeter.popupTime > 0)
            {
                comboMeter.popupTime += delta;
                if(comboMeter.popupTime > 3000)
                    comboMeter.popupTime = 0;
            }
        }
        // Pending combo points are taken and cleared before they are added, so they count once;
        // queued = true makes addComboPoints spawn figures one slot lower.
        int pending = comboMeter.pendingScore;
        comboMeter.pendingScore = 0;
        if(pending > 0)
            addComboPoints(pending, towerCount - 1, true);
        if(threshold != null)
        {
            threshold.image.advance(delta);
            threshold.sprite.advance(delta);
        }
        for(int i = 0; i < 5; i++)
            activeBlocks[i].update(delta);

        for(int i = 0; i < Math.min(towerCount, 5); i++)
            stackBlocks[i].update(delta);

        for(int i = 0; i < 50; i++)
            toons[i].update(delta, towerCount, stackBlocks);

        // The countdown is paused while a challenge goal is already met.
        if(timer > 0 && dropping)
        {
            if(!isGoalReached())
                timer -= delta;
            if(timer <= 0)
            {
                saveProgress(true);
                outcome = 0;
            }
        }
        if(gameMode == 2 && towerCount > 0)
            ghost.time += delta;
        int result = outcome;
        outcome = -1;
        // On the end frame the player's block is parked in state 0 and any running combo is
        // scored.
        if(result == 0)
        {
            activeBlocks[0].setState(0);
            comboMeter.flushScore();
        }
        return result;
    }

    /**
     * Starts a session in the given mode: resets every pool and counter, places the camera and
     * rope, applies mode-specific setup, hooks the first block and runs update(0) so the first
     * frame draws in place.
     */
    public final void startGame(int mode, int difficulty, int unitLevel)
    {
        cameraX = Device.getWidth() / 2;
        cameraY = 25;
        AchievementTracker.getInstance().clearPending();
        GameScreen.sessionActive = true;
        SharedUi.playCue(3);
        if(hud == null)
            hud = ResourceTable.findResource(131504);
        hud.setFrameIndex(0);
        for(int i = 0; i < 50; i++)
            toons[i].setState(0);

        for(int i = 0; i < 5; i++)
            activeBlocks[i].setState(0);

        for(int i = 0; i < 5; i++)
        {
            stackBlocks[i].setState(0);
            stackBlocks[i].reset();
        }

        background.clearFlags();
        gameMode = mode;
        livesLeft = 3;
        dropping = false;
        elapsed = 0;
        // Puts the last landing 100 ms in the past, so layoutBlocks starts in the second wobble
        // stage.
        lastDropTime = elapsed - 100;
        averageOffset = 0;
        bonusPoints = 0;
        outcome = -1;
        phase = 0;
        towerCount = 0;
        anchorX = 0;
        swayOffset = 0;
        totalOffset = 0;
        currentTower = 1;
        fallCount = 0;
        freezeTimer = 0;
        score = 0;
        powerUpsUsed = 0;
        streak = 0;
        stepDeltas = new int[20];
        stepSpriteIds = new int[20];
        stepKinds = new int[20];
        for(int i = 0; i < 5; i++)
            floatingTexts.types[i] = -1;

        // Starts the camera one screen height up in world units, plus half a floor and half
        // laneWidth: a 320-pixel screen gives (320 << 8) / 20 = 4096, then 4582 before the
        // laneWidth part.
        cameraTargetY = (Device.getHeight() << 8) / 20;
        if(towerCount == 0)
        {
            cameraTargetY += 486;
            cameraTargetY += laneWidth / 2;
        }
        baseTargetY = cameraTargetY;
        shakeTimer = 0;
        background.setScroll(cameraTargetY);
        updateCameraY(0);
        level = difficulty;
        rope.setAnchor(cameraTargetY + laneWidth);
        rope.slack = 2464;
        rope.angle = 0;
        rope.time = 0;
        rope.offset = 0;
        rope.period = GameData.lowSpeedLimits[level];
        rope.amplitude = 128;
        rope.swingScale = 64;
        // With rope.time at 0, the initial rope end comes from the start of the cosine and sine
        // tables.
        rope.dx = (rope.amplitude * MathUtil.cosine((200 * rope.time / rope.period) % 256)) >> 8;
        int swingY = -((rope.swingScale * MathUtil.sine((200 * rope.time / rope.period) % 256)) >> 8);
        rope.endY = (rope.anchorY - rope.offset) - (rope.slack + rope.baseOffset) + swingY;
        rope.baseOffset = MathUtil.toFixed(Device.getHeight() - 320);
        comboMeter.comboTime = -2000;
        comboMeter.popupTime = 0;
        comboMeter.multiplier = 0;
        comboMeter.shownMultiplier = 0;
        comboMeter.baseScore = 0;
        comboMeter.maxMultiplier = 0;
        comboMeter.pendingScore = 0;
        timer = 0;
        switch(gameMode)
        {
        case 0:
            Profile.getInstance().setStat(9, 0);
            targetTowers = GameData.towerGoals[level];
            coinCount = Profile.getInstance().getStat(36 + MapScreen.selectedIndex);
            threshold = null;
            break;

        // Endless mode resumes from a saved checkpoint: stat 1 holds the checkpoint number, stats
        // 15 and up the offset ring, and the tower is rebuilt to floorThresholds[0][savedLevel -
        // 1] floors.
        case 1:
        {
            coinCount = 1;
            Profile p = Profile.getInstance();
            int savedLevel;
            if((savedLevel = p.getStat(1)) > 0)
            {
                for(int i = 0; i < stepDeltas.length; i++)
                    stepDeltas[i] = p.getStat(i + 15);

                totalOffset = p.getStat(13);
                anchorX = p.getStat(14);
                tilt = p.getStat(2);
                livesLeft = p.getStat(10);
                score = p.getStat(11);
                coinCount = p.getStat(12);
                changeTowerCount(1);
                changeTowerCount(GameData.floorThresholds[0][savedLevel - 1] - 1);
                currentTower = Math.max(0, Math.min(4, towerCount - 1));
            }
            // advance runs before configure, so the tracker finds its index for the restored
            // height before it stores the snapshot.
            threshold = new ThresholdTracker(0);
            threshold.advance(gameMode, towerCount);
            threshold.configure(livesLeft, score, coinCount, tilt, anchorX, totalOffset, stepDeltas);
            break;
        }

        // Mode 2 loads the best run from save slot GHST once per object: two bytes per floor, each
        // a time in 100 ms units, which render multiplies back by 100.
        case 2:
        {
            coinCount = 0;
            if(ghost.bestTimes == null)
            {
                byte data[];
                if((data = Device.readSaveSlot("GHST")) != null)
                    try
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        ghost.bestCount = data.length / 2;
                        ghost.bestTimes = new short[500];
                        for(int i = 0; i < ghost.bestCount; i++)
                            ghost.bestTimes[i] = dis.readShort();

                    }
                    catch(IOException ex) { }
                ghost.xOffsets = new int[500];
                ghost.xOffsets[0] = 0;
                // Each ghost floor gets a fixed random x shift, 19 pixels either way at most,
                // chosen once and kept across runs.
                for(int i = 1; i < 500; i++)
                    ghost.xOffsets[i] = MathUtil.nextRandomBelow(38) - 19;

            }
            // If the previous run built more floors than the stored best, it becomes the ghost for
            // this run.
            if(ghost.bestCount < ghost.runCount)
            {
                ghost.bestTimes = ghost.runTimes;
                ghost.bestCount = ghost.runCount;
            }
            ghost.shownFloors = 0;
            ghost.runTimes = new short[500];
            ghost.runCount = 0;
            ghost.time = 0;
            // Mode 2 starts with 30 seconds, and checkpoints and perfect landings add to it.
            timer = 30000;
            threshold = new ThresholdTracker(1);
            break;
        }

        // Challenges take their time limit and starting height from row levelIndex of
        // GameData.challengeStats; the prebuilt floors alternate offsets of 486 either way, slot 0
        // is then set to 0 so the base stays still, and totalOffset 1500 makes the tower sway from
        // the start.
        case 5:
        {
            levelIndex = unitLevel;
            coinCount = 0;
            timer = GameData.challengeStats[levelIndex][1] * 1000;
            int count = GameData.challengeStats[levelIndex][4];
            totalOffset = 1500;
            if(count > 0)
            {
                changeTowerCount(1);
                int sign = 1;
                for(int i = 0; i < count - 1; i++)
                {
                    stepDeltas[i % 20] = sign * 486;
                    changeTowerCount(1);
                    sign = -sign;
                }

                stepDeltas[0] = 0;
                currentTower = Math.max(0, Math.min(4, towerCount - 1));
            }
            Profile.getInstance().setStat(3, getProgress());
            threshold = null;
            break;
        }
        }
        savedCoins = coinCount;
        // The first block is hooked only after mode setup, because prepareNext reads the final
        // towerCount and score.
        activeBlocks[0].setState(1);
        activeBlocks[0].prepareNext(gameMode, level, towerCount, score, comboMeter.maxMultiplier);
        rope.configure(gameMode, level, towerCount, targetTowers);
        update(0);
    }

    /**
     * A drop is accepted only while the block hangs in state 1, or in state 6 once it is ready;
     * the fall starts at the rope end lowered by the rope sprite's projected height.
     */
    public final void drop()
    {
        if(activeBlocks[0] != null && (activeBlocks[0].getState() == 1 || activeBlocks[0].getState() == 6 && activeBlocks[0].isReady()))
        {
            dropping = true;
            lastTickTime = elapsed;
            activeBlocks[0].setState(2);
            int hang = (rope.ropeSprite.getBounds(0).height * MathUtil.cosine(rope.angle)) >> 10;
            // Converts pixels to world units: a 40-pixel hang gives 40*256/20 = 512.
            int fallStartY = rope.endY - (hang << 8) / 20;
            activeBlocks[0].setVelocity(fallStartY);
            activeBlocks[0].setGoalTilt(0);
        }
    }

    /**
     * Stores the block's stat, blocks further hooking through phase 2 and ends the session on the
     * next update.
     */
    private void gameOver()
    {
        Profile.getInstance().setStat(9, activeBlocks[0].getStatValue());
        phase = 2;
        outcome = 0;
        lastTickTime = elapsed;
    }

    /**
     * Adds or removes floors and keeps every value derived from the height in step: the window and
     * anchor, the sway factors, the camera target, checkpoints, ghost times and achievements.
     */
    private void changeTowerCount(int delta)
    {
        // Losing a floor costs more the better it was placed: 4 points for a perfect floor, 3 for
        // great, 2 for good, otherwise 1; floor -1 means no figures spawn.
        if(delta < 0)
        {
            int span = Math.abs(stepDeltas[(towerCount - 1) % 20]);
            if(span < GameData.perfectDistances[level])
                addComboPoints(-4, -1, false);
            else
            if(span < GameData.greatDistances[level])
                addComboPoints(-3, -1, false);
            else
            if(span < GameData.goodDistances[level])
                addComboPoints(-2, -1, false);
            else
                addComboPoints(-1, -1, false);
        }
        // Growing past five floors pushes the old lowest visible floor out of the window, so its
        // offset moves into anchorX; the old windowStart is read before it changes.
        if(delta > 0 && towerCount > 4)
            anchorX += stepDeltas[windowStart % 20];
        else
        if(delta < 0)
            totalOffset -= stepDeltas[(towerCount - 1) % 20];
        towerCount += delta;
        if(gameMode == 2)
        {
            if(delta == 1)
            {
                if(ghost.runCount < ghost.runTimes.length)
                    ghost.runTimes[ghost.runCount++] = (short)(ghost.time / 100);
            } else
            if(ghost.runCount > 0)
                ghost.runCount--;
        }
        if(gameMode == 1)
        {
            AchievementTracker.getInstance().recordProgress(3, towerCount);
            if(powerUpsUsed == 0)
                AchievementTracker.getInstance().recordProgress(7, towerCount);
        }
        if(threshold != null)
        {
            boolean advanced = threshold.advance(gameMode, towerCount);
            if(advanced)
            {
                if(gameMode == 1)
                {
                    floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY() + 486, 2, -1, 20001);
                    coinCount++;
                    threshold.configure(livesLeft, score, coinCount, tilt, anchorX, totalOffset, stepDeltas);
                } else
                if(gameMode == 2)
                {
                    floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY() + 486, 2, -1, 10012);
                    timer += 12000;
                }
            }
        }
        windowStart = Math.max(0, towerCount - 5);
        focusIndex = Math.min(4, towerCount - 1);
        // After a removal the new windowStart names the floor that came back into view, and its
        // offset is taken back out of anchorX: going from 6 to 5 floors subtracts stepDeltas[0].
        if(delta < 0)
            anchorX -= stepDeltas[windowStart % 20];
        averageOffset = 0;
        for(int i = windowStart; i < towerCount; i++)
            averageOffset += Math.abs(stepDeltas[i % 20]);

        // Five offsets of 200 give 1000 / 5 = 200, and at 10 floors 10*200/20 = 100, the cap.
        averageOffset /= 5;
        averageOffset = Math.min((towerCount * averageOffset) / 20, 100);
        // With a = towerCount / 2 + |totalOffset| / 20, the scale is min(a, towerCount*a/6), so
        // towers under six floors sway less: 3 floors and totalOffset 400 give a = 21 and a scale
        // of 10.
        swingScale = Math.min(towerCount / 2 + Math.abs(totalOffset) / 20, (towerCount * (towerCount / 2 + Math.abs(totalOffset) / 20)) / 6);
        rope.configure(gameMode, level, towerCount, targetTowers);
        if(phase != 1 && phase != 4)
        {
            timeMark = elapsed;
            // Each floor moves the camera target 972; at one floor or none it goes back to the
            // starting height that startGame uses.
            if(towerCount > 1)
                baseTargetY += delta * 972;
            else
                baseTargetY = (Device.getHeight() << 8) / 20 + 486 + laneWidth / 2;
        }
        checkGoalReached();
    }

    /**
     * Stacks the visible floors upward from anchorX: each floor shifts by its own offset plus a
     * lean that builds from the floors below under the current sway, and the newest floor gets a
     * short wobble after landing.
     */
    private void layoutBlocks()
    {
        int j = 0;
        int px = anchorX + swayOffset;
        int start = Math.max(0, towerCount - 5);
        int py = start * 972 + background.getScaledOffset();
        int lean = 0;
        for(; start < towerCount; start++)
        {
            int offset = stepDeltas[start % 20];
            stackBlocks[j].setSpriteId(stepSpriteIds[start % 20]);
            stackBlocks[j].setKind(stepKinds[start % 20]);
            int k;
            // Offsets in the direction of the sway count in full, offsets against it count half,
            // and halving lean at each floor lets the effect of lower floors fade.
            if(tilt > 0)
            {
                if(offset < 0)
                    k = lean + averageOffset * offset * tilt;
                else
                    k = lean + -(averageOffset * offset * tilt) / 2;
            } else
            if(offset > 0)
                k = lean - averageOffset * offset * tilt;
            else
                k = lean + (averageOffset * offset * tilt) / 2;
            lean = k / 2;
            int bend = lean / 30500;
            int angle = 0;
            // the newest block wobbles for a short while after landing
            if(start == towerCount - 1 && start != targetTowers - 1)
            {
                int timeElapsed = elapsed - lastDropTime;
                if(timeElapsed < 100)
                {
                    // Wobble for an offset of 400: 10 at landing, 20 at 100 ms, back to 10 at 500
                    // ms, then down to 0 by 800 ms; the goal floor does not wobble.
                    angle = 0 + offset / 40 + (timeElapsed * offset) / 4000;
                } else
                if(timeElapsed < 500)
                {
                    angle = 0 + offset / 40 + ((400 - (timeElapsed - 100)) * offset) / 16000;
                    lastAngle = angle;
                } else
                if(timeElapsed < 800)
                {
                    angle = lastAngle - (lastAngle * (timeElapsed - 500)) / 300;
                }
            }
            // rotation keeps whole units in the upper bits and the bend in the low eight bits.
            int rotation = (angle << 8) + bend;
            int degrees = rotation >> 8;
            int yShift;
            if(tilt > 0)
                yShift = (degrees * 300) / 100;
            else
                yShift = (-degrees * 300) / 100;
            stackBlocks[j].setTilt(rotation);
            if(freezeTimer > 0)
                stackBlocks[j].setTilt(0);
            // Each unit of rotation moves the floor 11 further sideways, and the floor rises 908
            // plus 3 per unit.
            px += offset + (degrees * 1100) / 100;
            stackBlocks[j].setState(9);
            stackBlocks[j].setInCombo(comboMeter.comboTime >= 0 && start >= comboMeter.comboStart);
            stackBlocks[j].setX(px);
            stackBlocks[j].setY(py + yShift + 908);
            py = stackBlocks[j].getY();
            j++;
        }

    }

    /**
     * With count set, knocks up to four floors off the top at once; without it (count -1), slides
     * off overhanging top floors one after another.
     */
    private void dropBlocks(int direction, int count)
    {
        if(count != -1)
        {
            int towerIdx = focusIndex;
            int totalCount = count;
            if(totalCount > 4)
                totalCount = 4;
            for(int i = 0; i < totalCount; i++)
            {
                // A one-floor tower loses no floor; a life is taken and the method stops.
                if(towerCount == 1)
                {
                    loseLife(1);
                    return;
                }
                Block falling = activeBlocks[i + 1];
                falling.setGoalTilt(-direction * 45);
                // Lower slots swing with less sideways speed and more lift: slot 1 gets
                // direction*400 - 120 and 170, slot 4 gets direction*400 - 30 and 80.
                falling.setSwing(direction * 400 - (4 - i) * 30, 50 + (4 - i) * 30);
                falling.setState(5);
                Block source = stackBlocks[towerIdx];
                falling.setPosition(source.getX(), source.getY());
                falling.setSpriteId(source.getSpriteId());
                falling.setVelocity(source.getFallStart());
                falling.setTilt(source.getTilt());
                fallDelays[i + 1] = 0;
                changeTowerCount(-1);
                towerIdx--;
            }

            // The life is not taken again if the block already fell off the screen this frame.
            if(!lifeLost)
                loseLife(1);
            return;
        }
        int slot = 1;
        int overhang;
        int lastTower = Math.min(4, towerCount - 1);
        // blocks overhanging the one below by more than a growing margin slide off
        for(int margin = 50; lastTower > 0 && Math.abs(overhang = stackBlocks[lastTower].getX() - stackBlocks[lastTower - 1].getX()) > margin; margin <<= 1, lastTower--)
        {
            int dir = overhang / Math.abs(overhang);
            Block falling = activeBlocks[slot];
            falling.setGoalTilt(-dir * 45);
            falling.setSwing(dir * 400, 50);
            // State 7 only marks the slide; update takes the floor off once the delay has passed.
            falling.setState(7);
            falling.setSpriteId(stackBlocks[lastTower].getSpriteId());
            fallDelays[slot] = slideDelays[slot];
            if(level != 2 && gameMode != 2)
            {
                for(int p = 0; p < 50; p++)
                    if(toons[p].getState() == 0)
                    {
                        toons[p].crash(0, stackBlocks[lastTower].getY());
                        break;
                    }

            }
            slot++;
        }
        if(activeBlocks[0].getKind() == -1)
            loseLife(1);
    }

    /**
     * Adds points, or takes them away when negative, with a height bonus of one point per ten
     * floors outside the final phase: at 25 floors, +5 gives +7 and -3 gives -5, never below 0.
     */
    private void addComboPoints(int points, int floor, boolean queued)
    {
        if(level == 2)
            return;
        (new StringBuffer()).append("add combo popultaion ").append(points).toString();
        // Points earned during a combo also go into the combo's base score.
        if(comboMeter.comboTime > 0)
            comboMeter.baseScore += points;
        if(phase == 1)
            score += points;
        else
        if(points > 0)
            score += towerCount / 10 + points;
        else
        if((score -= towerCount / 10 - points) < 0)
            score = 0;
        if(gameMode == 1)
        {
            if(towerCount < 50)
                AchievementTracker.getInstance().recordProgress(5, score);
            if(towerCount < 100)
                AchievementTracker.getInstance().recordProgress(6, score);
            AchievementTracker.getInstance().recordProgress(4, score);
        }
        if(floor >= 0)
            spawnToons(points, floor, queued);
        checkGoalReached();
    }

    /**
     * Spawns up to two figures on the floor that earned the points, using the first free pool
     * entries; mode 2 spawns none.
     */
    private void spawnToons(int points, int floor, boolean queued)
    {
        int count = Math.min((points * 100) / 100, 2);
        for(int i = 0; i < count; i++)
        {
            if(gameMode == 2)
                continue;
            int topSlot = 4;
            if(queued)
                topSlot--;
            for(int j = 0; j < 50; j++)
                if(toons[j].getState() == 0)
                {
                    // floor - 1 is clamped into the visible slots, so floor 7 uses slot 4, or slot
                    // 3 when queued.
                    toons[j].spawn(floor, 0, stackBlocks[Math.max(0, Math.min(topSlot, floor - 1))].getY());
                    break;
                }

        }

    }

    /**
     * After a floor change, the camera target jumps one floor short of its goal and moves linearly
     * to it over 500 ms: 250 ms in it is 486 away.
     */
    private void updateCameraY(int delta)
    {
        shakeTimer -= delta;
        if(cameraTargetY < baseTargetY)
        {
            if(timeMark == -1)
                timeMark = elapsed;
            cameraTargetY = Math.min(baseTargetY, baseTargetY + ((elapsed - timeMark - 500) * 972) / 500);
            // The rope anchor follows the camera except in phases 1 and 4, where the rope stays
            // put.
            if(phase != 1 && phase != 4)
                rope.setAnchor(cameraTargetY + laneWidth);
        } else
        if(cameraTargetY > baseTargetY)
        {
            if(timeMark == -1)
                timeMark = elapsed;
            cameraTargetY = Math.max(baseTargetY, baseTargetY - ((elapsed - timeMark - 500) * 972) / 500);
            if(phase != 1 && phase != 4)
                rope.setAnchor(cameraTargetY + laneWidth);
        }
    }

    public final boolean canUsePowerUp()
    {
        // A power-up needs a coin, at least one floor, at least two floors still to go before any
        // goal, a plain block, and that block hanging on the rope.
        return coinCount > 0 && towerCount != 0 && (targetTowers <= 0 || towerCount < targetTowers - 1) && !activeBlocks[0].isPowerUp() && activeBlocks[0].getState() == 1;
    }

    public final void usePowerUp()
    {
        if(canUsePowerUp())
        {
            SharedUi.playCue(0);
            powerUpsUsed++;
            // Kind 24 turns the hanging block into the freeze power-up.
            activeBlocks[0].setKind(24);
            coinCount--;
            AchievementTracker.getInstance().recordEvent(2);
        }
    }

    public final int getCoinCount()
    {
        return coinCount;
    }

    /**
     * Lives are only lost in modes 0 and 1, and only while the active block's kind is -1; outside
     * the final phase, running out ends the session when the next block would be hooked.
     */
    private void loseLife(int count)
    {
        if(gameMode == 5)
            return;
        if(gameMode == 2)
            return;
        if(activeBlocks[0].getKind() != -1)
            return;
        shakeTimer = 900;
        if(gameMode != 2)
            livesLeft--;
        if(phase == 1 && livesLeft <= 0)
        {
            saveProgress(true);
            outcome = 0;
        }
    }

    /**
     * Adds one perfect floor with offset 0 unless the tower is empty; in mode 0 reaching the goal
     * this way sets the score to six per goal floor and ends the run.
     */
    public final void onTowerLanded(int towerCount)
    {
        if(this.towerCount == 0)
            return;
        for(int i = 0; i < 1; i++)
        {
            stepDeltas[this.towerCount % 20] = 0;
            changeTowerCount(1);
        }

        if(gameMode == 0 && this.towerCount >= GameData.towerGoals[level])
        {
            score = GameData.towerGoals[level] * 6;
            gameOver();
        }
    }

    public final void activateFreeze()
    {
        freezeTimer = 7000;
    }

    /**
     * Mode 1 saves the snapshot taken at the last checkpoint, not the live values; mode 2 writes
     * the ghost only when this run built more floors than the stored best.
     */
    public final void saveProgress(boolean finished)
    {
        Profile p = Profile.getInstance();
        if(gameMode == 1)
        {
            p.saveLevel(threshold.stepDeltas, threshold.tilt, threshold.index, threshold.totalOffset, threshold.anchorX);
            p.setStat(10, threshold.lives);
            p.setStat(11, threshold.score);
            p.setStat(12, threshold.coins);
        } else
        if(gameMode == 2)
        {
            if(ghost.bestCount < ghost.runCount)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try
                {
                    for(int i = 0; i < ghost.runCount; i++)
                        dos.writeShort(ghost.runTimes[i]);

                }
                catch(IOException ex) { }
                Device.writeSaveSlot("GHST", baos.toByteArray());
            }
        }
        if(finished && gameMode == 0)
            savedCoins = coinCount;
        GameScreen.needsSave = true;
    }

    private void checkGoalReached()
    {
        if(isGoalReached())
            outcome = 0;
    }

    /**
     * Only challenges have goals: column 2 of challengeStats is the floor goal and column 3 the
     * score goal, and a value of 0 or less turns that goal off.
     */
    private boolean isGoalReached()
    {
        if(gameMode == 5)
        {
            int towerGoal;
            if((towerGoal = getLevelGoal(2)) > 0 && towerCount >= towerGoal)
                return true;
            int scoreGoal;
            if((scoreGoal = getLevelGoal(3)) > 0 && score >= scoreGoal)
                return true;
        }
        return false;
    }

    public final int getLevelGoal(int goal)
    {
        if(gameMode == 5)
            return GameData.challengeStats[levelIndex][goal];
        else
            return -1;
    }

    public final int getTowerCount()
    {
        return towerCount;
    }

    public final int getScore()
    {
        return score;
    }

    /**
     * The value reported as progress: the best multiplier or the score in mode 0, one of two
     * challengeStats columns in mode 5 depending on whether the goal was met, otherwise -1.
     */
    public final int getProgress()
    {
        if(gameMode == 0)
        {
            if(level == 2)
                return comboMeter.maxMultiplier;
            else
                return score;
        }
        if(gameMode == 5)
        {
            if(isGoalReached())
                return GameData.challengeStats[GameScreen.getUnitLevel(MapScreen.selectedIndex)][8];
            else
                return GameData.challengeStats[GameScreen.getUnitLevel(MapScreen.selectedIndex)][9];
        } else
        {
            return -1;
        }
    }

    public final int getBonusPoints()
    {
        if(gameMode == 0 && level == 2)
            return bonusPoints;
        else
            return -1;
    }

    public final int getSelection()
    {
        if(gameMode == 1)
            return threshold.index;
        else
            return -1;
    }

    public final int getGameMode()
    {
        return gameMode;
    }

    public final int getDifficulty()
    {
        return level;
    }

    public final int getLivesLeft()
    {
        return livesLeft;
    }

    public final int getTimer()
    {
        return timer;
    }

    /**
     * Only the freeze kind (24) and -1 reach the floors; the other power-up kinds are ignored
     * here.
     */
    private void setPowerUpType(int type)
    {
        if(type != -1 && type != 24)
            return;
        (new StringBuffer()).append("**********setPowerUpTypeForTower sssssssssssss ").append(type).toString();
        for(int i = 0; i < Math.min(towerCount, 5); i++)
            stackBlocks[i].setPowerUpType(type);

    }

    /**
     * Drops every pool and clears the static Block.blockCache; the constructor alone refills the
     * pools, so this object cannot be started or updated after this.
     */
    public final void release()
    {
        Block.blockCache = null;
        background.dispose();
        background = null;
        rope = null;
        for(int i = 0; i < 50; i++)
            toons[i] = null;

        toons = null;
        for(int i = 0; i < 5; i++)
            activeBlocks[i] = null;

        activeBlocks = null;
        for(int i = 0; i < 5; i++)
            stackBlocks[i] = null;

        stackBlocks = null;
        stepPositions = null;
        comboMeter = null;
        floatingTexts = null;
        ghost = null;
        System.gc();
    }

    /**
     * Adds 20 points directly, without the combo, level 2 or height rules of addComboPoints.
     */
    public final void rewardBonus()
    {
        score += 20;
    }
}
