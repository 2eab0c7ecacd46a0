/*
 * Plays one of a set of SpriteData sequences over time and draws its current frame through the
 * shared Device renderer. Time is held in fixed point: frameTime counts time units scaled by 1024,
 * so advance, seek and the reverse path all step frames by comparing frameTime >> 10 with each
 * cell's duration. setFrameIndex rebuilds the loop counters that advance uses up, and it picks the
 * starting end from the reversed flag, so setReversed belongs before setSequence or setFrameIndex.
 * renderFrame either paints the sequence straight through the renderer or, when color, scale,
 * offset, rotation or tiling is active, composes it into an off-screen ImageBuffer first and blits
 * that, recycling scratch buffers through two static Vectors.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    private SpriteData[] sequences;
    private SpriteData currentSequence;
    private int frameIndex;
    private int frameTime;
    /**
     * When true, leftover time is dropped on each frame change, so a single advance call moves at
     * most one frame.
     */
    private boolean resetTimeOnFrame;
    /**
     * -2 takes looping from the sequence's own flag, -1 loops endlessly, and a positive value is
     * the number of passes to play.
     */
    private int loopMode;
    /**
     * Remaining passes: -1 for endless, 0 once playback has stopped at an end, otherwise counted
     * down each time the sequence wraps.
     */
    private int repeatCount;
    private boolean reversed;

    /**
     * Gates only the per-frame buffer path in renderFrame; pooled scratch buffers are used when
     * this is false or the sequence is not cacheable.
     */
    private static boolean cacheEnabled = true;
    /**
     * Scratch buffers lent out for the draw in progress; cacheInUse holds the idle ones waiting
     * for reuse, and a buffer moves back there after its blit.
     */
    private static Vector cachePool;
    private static Vector cacheInUse;

    /**
     * 1 << 10 = 1024 is one time unit in frameTime, and the same value means normal speed for
     * speedScale.
     */
    private static int TIME_SHIFT = 10;
    private static int SPEED_ONE = 1 << TIME_SHIFT;
    private int speedScale = SPEED_ONE;
    /**
     * Wraps since the last setFrameIndex; renderFrame adds wrapCount times the total time so cell
     * animations see continuous time across loops.
     */
    private int wrapCount;

    public AnimationPlayer(SpriteData[] sequences) {
        setSequences(sequences, -2);
    }

    public AnimationPlayer(SpriteData sequence) {
        this(new SpriteData[] { sequence });
    }

    public AnimationPlayer(SpriteData[] sequences, boolean looping) {
        setSequences(sequences, looping ? -1 : 1);
    }

    public AnimationPlayer(SpriteData sequence, boolean looping) {
        this(new SpriteData[] { sequence }, looping);
    }

    public AnimationPlayer() {
    }

    /**
     * Builds a fresh player over the same sequences array with the same loop setting; frame
     * position, direction and speed start from defaults, and the new player takes its own use
     * counts, so each copy needs its own release.
     */
    public final AnimationPlayer copy() {
        if (loopMode == -2) {
            return new AnimationPlayer(sequences);
        }
        return new AnimationPlayer(sequences, loopMode == -1);
    }

    /**
     * Releases any previous set first, then takes one use count per sequence and rewinds to
     * sequence 0 with per-frame time reset on.
     */
    private void setSequences(SpriteData[] sequences, int mode) {
        if (this.sequences != null) {
            release();
        }
        this.sequences = sequences;
        int i = sequences.length;
        while (--i >= 0) {
            ImageCache.adjustUseCounts(sequences[i], 1);
        }
        setSequence(0, mode, true);
    }

    public final int getTotalTime() {
        return currentSequence.getTotalTime();
    }

    /**
     * Start time of the current cell plus whole time units spent in it; a cell starting at 100
     * with frameTime 20480 gives 120.
     */
    public final int getElapsedTime() {
        return currentSequence.getStartTime(frameIndex) + (frameTime >> TIME_SHIFT);
    }

    public final SpriteData getSequence() {
        return currentSequence;
    }

    public final Bounds getBounds(int id) {
        return currentSequence.getCell(frameIndex).getBounds(id);
    }

    /**
     * Jumps to an absolute time by rewinding to frame 0 and replaying forward. A repeating player
     * wraps the time and a non-repeating one clamps to the last tick: with total 300, time 750
     * gives target 150 and wrapCount 2, while a one-shot player gets 299.
     */
    public final void seek(int time) {
        int target = time;
        boolean repeating = false;
        int total = currentSequence.getTotalTime();
        boolean oldReset;
        // The repeat state is read here because setFrameIndex(0) below rebuilds repeatCount.
        if (repeating = isRepeating()) {
            target %= total;
        } else if (target >= total) {
            target = total - 1;
        }
        setFrameIndex(0);
        oldReset = resetTimeOnFrame;
        int speed = speedScale;
        // Normal speed and carried-over time let the single advance call cover the whole target,
        // crossing as many frames as needed.
        resetTimeOnFrame = false;
        speedScale = SPEED_ONE;
        advance(target);
        speedScale = speed;
        resetTimeOnFrame = oldReset;
        // The reduced target never wraps, so the wrap count is recomputed from the original time.
        if (repeating) {
            wrapCount = time / total;
        }
    }

    /**
     * Moves playback by delta time units scaled by speedScale / 1024, forward or backward per the
     * reversed flag. Finishing a pass spends one repeat; when none remain the player parks on the
     * last tick of the final frame going forward, or the first tick of frame 0 going backward, and
     * isFinished turns true.
     */
    public final void advance(int delta) {
        int maxTime;
        int duration;
        int modDelta = delta;
        // Ensures a positive delta at a positive speed never produces a zero step.
        if ((modDelta > 0) && ((modDelta *= speedScale) == 0) && (speedScale > 0)) {
            modDelta = 1;
        }
        if (!reversed) {
            duration = currentSequence.getDuration(frameIndex);
            maxTime = duration << TIME_SHIFT;
            frameTime = frameTime + modDelta;
            // With durations {100, 50}, frame 0 and frameTime 0, advance(120) gives 122880; 120 >=
            // 100, so 20480 carries into frame 1, where 20 < 50 ends the loop.
            while ((frameTime >> TIME_SHIFT) >= duration) {
                frameTime = frameTime - maxTime;
                if (resetTimeOnFrame) {
                    frameTime = 0;
                }
                int cellCount = currentSequence.getCellCount();
                ++frameIndex;
                if (frameIndex >= cellCount) {
                    if (repeatCount > 0) {
                        --repeatCount;
                    }
                    if (repeatCount == 0) {
                        frameIndex = cellCount - 1;
                        // maxTime - 1 is the last fixed-point tick of the final frame, keeping
                        // frameTime >> 10 just below its duration.
                        frameTime = maxTime - 1;
                        return;
                    }
                    frameIndex = 0;
                    ++wrapCount;
                }
                duration = currentSequence.getDuration(frameIndex);
                maxTime = duration << TIME_SHIFT;
            }
        } else {
            frameTime = frameTime - modDelta;
            while (frameTime < 0) {
                --frameIndex;
                if (frameIndex == -1) {
                    if (repeatCount > 0) {
                        --repeatCount;
                    }
                    if (repeatCount == 0) {
                        frameIndex = 0;
                        frameTime = 0;
                        return;
                    }
                    frameIndex = currentSequence.getCellCount() - 1;
                    ++wrapCount;
                }
                duration = currentSequence.getDuration(frameIndex);
                // An endless cell keeps its duration unshifted
                if (duration != Integer.MAX_VALUE) {
                    duration <<= TIME_SHIFT;
                }
                frameTime = frameTime + duration;
                if (resetTimeOnFrame) {
                    // With reset on, the borrowed remainder is discarded and playback resumes from
                    // the last tick of the frame just entered.
                    frameTime = duration - 1;
                }
            }
        }
    }

    /**
     * Switches to sequence id with the given loop mode and rewinds to the start for the current
     * direction.
     */
    public final void setSequence(int id, int loops, boolean resetTime) {
        currentSequence = sequences[id];
        loopMode = loops;
        resetTimeOnFrame = resetTime;
        if (!reversed) {
            setFrameIndex(0);
        } else {
            setFrameIndex(currentSequence.getCellCount() - 1);
        }
    }

    /**
     * currentSequence is only ever assigned from sequences, so the reference search stops on a
     * match.
     */
    public final int getSequenceIndex() {
        int seq = 0;
        while (currentSequence != sequences[seq]) {
            ++seq;
        }
        return seq;
    }

    public final int getSequenceCount() {
        return sequences.length;
    }

    /**
     * Rewinds the loop bookkeeping with the frame: wrapCount clears and repeatCount is rebuilt
     * from loopMode, so calling this mid-playback restarts the pass count. In reverse the frame
     * starts on its last tick.
     */
    public final void setFrameIndex(int index) {
        frameIndex = index;
        wrapCount = 0;
        if (loopMode == -2) {
            if (currentSequence.isLooping()) {
                repeatCount = -1;
            } else {
                repeatCount = 1;
            }
        } else {
            repeatCount = loopMode;
        }
        if (!reversed) {
            frameTime = 0;
        } else {
            frameTime = (currentSequence.getDuration(index) << TIME_SHIFT) - 1;
        }
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    // whether the current frame draws nothing, as a blank placeholder
    public final boolean isBlank() {
        return currentSequence.getCell(frameIndex).getCommands().length == 0;
    }

    /**
     * Only a finite loop count reaches zero, so an endlessly looping player never reports
     * finished.
     */
    public final boolean isFinished() {
        if (repeatCount == 0) {
            return true;
        }
        return false;
    }

    public final int getAnchorX() {
        return currentSequence.getAnchorX();
    }

    public final int getAnchorY() {
        return currentSequence.getAnchorY();
    }

    public final int getAnchorW() {
        return currentSequence.getAnchorW();
    }

    public final int getAnchorH() {
        return currentSequence.getAnchorH();
    }

    /**
     * Each sequence's release lowers its use count before unused images are purged; clearing
     * sequences makes a second call do nothing.
     */
    public final void release() {
        if (sequences != null) {
            int i = sequences.length;
            while (--i >= 0) {
                sequences[i].release();
            }
            ImageCache.purgeUnused();
            sequences = null;
        }
    }

    public static void flushRender() {
        Device.getRenderer().setFlushing(true);
    }

    /**
     * advance follows the new direction at once, but the starting end is chosen only by the next
     * setSequence or setFrameIndex.
     */
    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    /**
     * Endless or more than one pass still to play; decides whether seek and the modifier tracks
     * wrap time.
     */
    private boolean isRepeating() {
        if (repeatCount == -1) {
            return true;
        }
        if (repeatCount > 1) {
            return true;
        }
        return false;
    }

    public final void draw(Graphics gfx, int x, int y) {
        Device.getRenderer().setGraphics(gfx);
        renderFrame(x, y);
    }

    /**
     * Positions the player itself at the given time by rewinding and advancing, so its previous
     * position is overwritten; speedScale still applies.
     */
    public final void drawAt(Graphics gfx, int x, int y, int time) {
        Device.getRenderer().setGraphics(gfx);
        setFrameIndex(0);
        advance(time);
        draw(gfx, x, y);
    }

    public final void renderFrame(int x, int y) {
        SpriteData seq = currentSequence;
        Frame frame = seq.getCell(frameIndex);
        int[][] commands = frame.getCommands();
        int commandCount = commands.length;
        if (commandCount == 0) {
            return;
        }
        Renderer renderer = Device.getRenderer();
        int savedColor = renderer.getColor();
        int originalOffsetX = renderer.getOffsetX();
        int originalScaleX = renderer.getScaleX();
        int originalScaleY = renderer.getScaleY();
        int elapsed = getElapsedTime();
        boolean hasModifiers = seq.hasModifiers();
        int finalColor;
        int finalOffsetX;
        int finalScaleX;
        int finalScaleY;
        // Tracks 0 to 5 feed color, x, y, scale X, scale Y and offset X, each sampled at the
        // elapsed time.
        if (hasModifiers) {
            x += (currentSequence.hasModifiers() ? currentSequence.getModifierValue(1, getElapsedTime(),
                    isRepeating()) : 0);
            y += (currentSequence.hasModifiers() ? currentSequence.getModifierValue(2, getElapsedTime(),
                    isRepeating()) : 0);
            boolean repeating = isRepeating();
            int offsetModifier = seq.getModifierValue(5, elapsed, repeating);
            finalColor = savedColor;
            // The color track applies only while the renderer still holds the color value
            // -8355712; any other color already set wins.
            if (finalColor == -8355712) {
                finalColor = seq.getModifierValue(0, elapsed, repeating);
            }
            finalOffsetX = originalOffsetX + offsetModifier;
            int scaleModX = seq.getModifierValue(3, elapsed, repeating);
            int scaleModY = seq.getModifierValue(4, elapsed, repeating);
            // Scales are 1024-based fixed point: a modifier of 512 on a renderer scale of 1024
            // gives 512, half size.
            finalScaleX = (scaleModX * originalScaleX) >> 10;
            finalScaleY = (scaleModY * originalScaleY) >> 10;
        } else {
            finalColor = savedColor;
            finalOffsetX = originalOffsetX;
            finalScaleX = originalScaleX;
            finalScaleY = originalScaleY;
        }
        // A color whose top byte is zero returns before any pass begins, so nothing needs closing.
        if ((finalColor & 0xFF000000) == 0) {
            return;
        }
        if (hasModifiers) {
            renderer.beginPass();
            renderer.setColor(finalColor);
            renderer.setOffsetX(finalOffsetX);
            renderer.setScale(finalScaleX, finalScaleY);
        }
        int offsetX = seq.getBaseX();
        int offsetY = seq.getBaseY();
        boolean simpleDraw = false;
        int transform = 0;
        boolean useCustomDraw = false;
        ImageBuffer texture = null;
        // Only a renderer state that differs from color -8355712, scales of 1024, zero offset,
        // zero rotation and no tiling can require the composite path; tiling alone always does.
        if ((renderer.getColor() != -8355712) || (renderer.getScaleX() != 1024)
                || (renderer.getScaleY() != 1024)
                || (renderer.getOffsetX() != 0) || (renderer.getRotation() != 0)
                || (renderer.getRepeatX() > 1) || (renderer.getRepeatY() > 1)) {
            if ((renderer.getRepeatX() > 1) || (renderer.getRepeatY() > 1)) {
                useCustomDraw = true;
            }
            // A command of type 1, 7 or 9, or of type 5 with differing values at indexes 4 and 5
            // while an offset is set, switches to the composite, and the first such command ends
            // the scan.
            for (int i = 0; i < commandCount; ++i) {
                int[] command = commands[i];
                boolean requiresCustomDraw = false;
                switch (command[0]) {
                    case 1:
                        // A frame made of a single type 1 command skips the off-screen pass: that
                        // image is blitted directly, its position negated into the offsets and
                        // flag bits 0 and 1 turned into transform bits 1 and 2.
                        if (commandCount == 1) {
                            simpleDraw = true;
                            offsetX = -command[1];
                            offsetY = -command[2];
                            texture = ImageCache.getImage(command[3]);
                            if ((command[4] & 0x01) != 0) {
                                transform = 1;
                            }
                            if ((command[4] & 0x02) != 0) {
                                transform |= 2;
                            }
                        }
                        requiresCustomDraw = true;
                        break;
                    case 5:
                        // Otherwise falls through to the cases that require the composite.
                        if ((command[4] == command[5]) || (renderer.getOffsetX() == 0)) {
                            break;
                        }
                    case 7:
                    case 9:
                        requiresCustomDraw = true;
                        break;
                }
                if (requiresCustomDraw) {
                    useCustomDraw = true;
                    break;
                }
            }
        }
        // A color other than -8355712 forces the composite path even when no command asked for it.
        if (finalColor != -8355712) {
            useCustomDraw = true;
        }
        boolean useCache = false;
        ImageBuffer cacheImage = null;
        // Total 300, wrapCount 2 and elapsed 40 give 640; paintAt wraps that back, while cells
        // with absolute timing see the full value.
        int frameOffset = elapsed + (wrapCount * seq.getTotalTime());
        if (!useCustomDraw) {
            seq.paintAt(x, y, frameOffset);
            if (hasModifiers) {
                renderer.endPass();
            }
            return;
        }
        // Cacheable sequences render into the frame's own buffer; the rest borrow a pooled scratch
        // buffer.
        useCache = cacheEnabled && seq.isCacheable();
        if (!simpleDraw) {
            int cacheWidth = seq.getBaseW();
            int cacheHeight = seq.getBaseH();
            boolean skipRender = false;
            if (!useCache) {
                if (cachePool == null) {
                    cachePool = new Vector();
                    cacheInUse = new Vector();
                }
                // Reuse a pooled off-screen buffer that is large enough
                boolean found = false;
                // resize(0, 0, 0) clears each candidate's logical size so getWidth and getHeight
                // report its full image size for the fit test.
                int i = cacheInUse.size();
                while (--i >= 0) {
                    cacheImage = (ImageBuffer) cacheInUse.elementAt(i);
                    cacheImage.resize(0, 0, 0);
                    if (((cacheWidth <= cacheImage.getWidth()) && (cacheHeight <= cacheImage.getHeight()))) {
                        cacheInUse.removeElementAt(i);
                        found = true;
                        break;
                    }
                }
                // A new buffer is made 20% larger than needed so somewhat bigger frames can reuse
                // it later; 100 by 50 yields 120 by 60.
                if (!found) {
                    int nw = cacheWidth * 12 / 10;
                    int nh = cacheHeight * 12 / 10;
                    cacheImage = new ImageBuffer(nw, nh);
                }
                // The logical size is narrowed to exactly the frame's size so clearing and
                // clipping cover only that area.
                if (cacheWidth != cacheImage.getWidth() || cacheHeight != cacheImage.getHeight()) {
                    cacheImage.resize(0, cacheWidth, cacheHeight);
                }
                cachePool.addElement(cacheImage);
                texture = cacheImage;
            } else {
                texture = frame.getBuffer();
                // A frame buffer that the renderer reports as already cached is not redrawn,
                // unless the frame is direct.
                if (!frame.isDirect()) {
                    skipRender = renderer.isCached(texture);
                }
            }
            if (!skipRender) {
                // Paints into the cleared buffer at the sequence's base offset, inside its own
                // pass with translation zeroed; the blit below draws the buffer back shifted by
                // that offset.
                renderer.beginPass();
                int savedState = renderer.saveState();
                renderer.reset();
                renderer.setState(savedState);
                renderer.clearPixels(texture, cacheWidth, cacheHeight);
                renderer.setTranslate(0, 0);
                renderer.setImage(texture);
                seq.paintAt(offsetX, offsetY, frameOffset);
                renderer.endPass();
            }
        }
        int prevTx = renderer.getTranslateX();
        int prevTy = renderer.getTranslateY();
        renderer.setTranslate(x, y);
        renderer.drawImage(texture, -offsetX, -offsetY, transform, 20);
        renderer.setTranslate(prevTx, prevTy);
        // Only scratch buffers return to the idle list; a simple draw used an image from
        // ImageCache and a per-frame buffer belongs to its frame.
        if (!useCache) {
            if (!simpleDraw) {
                cachePool.removeElement(texture);
                cacheInUse.addElement(texture);
            }
        }
        if (hasModifiers) {
            renderer.endPass();
        }
    }
}
