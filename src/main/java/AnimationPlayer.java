import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    private SpriteData[] frames;
    private SpriteData currentSequence;
    private int frameIndex;
    private int frameTime;
    private boolean resetTimeOnFrame;
    private int loopMode;
    private int repeatCount;
    private boolean reversed;

    private static boolean cacheEnabled = true;
    private static Vector cachePool;
    private static Vector cacheInUse;

    private static int TIME_SHIFT = 10;
    private static int SPEED_ONE = 1 << TIME_SHIFT;
    private int speedScale = SPEED_ONE;
    private int wrapCount;

    public AnimationPlayer(SpriteData[] frames) {
        setFrames(frames, -2);
    }

    public AnimationPlayer(SpriteData frame) {
        this(new SpriteData[] { frame });
    }

    public AnimationPlayer(SpriteData[] frames, boolean forward) {
        setFrames(frames, forward ? -1 : 1);
    }

    public AnimationPlayer(SpriteData frame, boolean forward) {
        this(new SpriteData[] { frame }, forward);
    }

    public AnimationPlayer() {
    }

    public final AnimationPlayer copy() {
        if (loopMode == -2) {
            return new AnimationPlayer(frames);
        }
        return new AnimationPlayer(frames, loopMode == -1);
    }

    private void setFrames(SpriteData[] frames, int mode) {
        if (this.frames != null) {
            release();
        }
        this.frames = frames;
        int i = frames.length;
        while (--i >= 0) {
            ImageCache.adjustLifetimes(frames[i], 1);
        }
        setSequence(0, mode, true);
    }

    public final int getTotalTime() {
        return currentSequence.getTotalTime();
    }

    public final int getElapsedTime() {
        return currentSequence.getStartTime(frameIndex) + (frameTime >> TIME_SHIFT);
    }

    public final SpriteData getSequence() {
        return currentSequence;
    }

    public final Bounds getFrame(int id) {
        return currentSequence.getCell(frameIndex).getBounds(id);
    }

    public final void seek(int time) {
        int target = time;
        boolean looping = false;
        int total = currentSequence.getTotalTime();
        boolean oldReset;
        if (looping = isReversePlayback()) {
            target %= total;
        } else if (target >= total) {
            target = total - 1;
        }
        setFrameIndex(0);
        oldReset = resetTimeOnFrame;
        int speed = speedScale;
        resetTimeOnFrame = false;
        speedScale = SPEED_ONE;
        advance(target);
        speedScale = speed;
        resetTimeOnFrame = oldReset;
        if (looping) {
            wrapCount = time / total;
        }
    }

    public final void advance(int delta) {
        int maxTime;
        int duration;
        int modDelta = delta;
        if ((modDelta > 0) && ((modDelta *= speedScale) == 0) && (speedScale > 0)) {
            modDelta = 1;
        }
        if (!reversed) {
            duration = currentSequence.getDuration(frameIndex);
            maxTime = duration << TIME_SHIFT;
            frameTime = frameTime + modDelta;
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
                maxTime = Integer.MAX_VALUE;
                if (duration != maxTime) {
                    duration <<= TIME_SHIFT;
                }
                frameTime = frameTime + duration;
                if (resetTimeOnFrame) {
                    frameTime = duration - 1;
                }
            }
        }
    }

    public final void setSequence(int id, int loops, boolean resetTime) {
        currentSequence = frames[id];
        loopMode = loops;
        resetTimeOnFrame = resetTime;
        if (!reversed) {
            setFrameIndex(0);
        } else {
            setFrameIndex(currentSequence.getCellCount() - 1);
        }
    }

    public final int getSequenceIndex() {
        int seq = 0;
        while (currentSequence != frames[seq]) {
            ++seq;
        }
        return seq;
    }

    public final int getSequenceCount() {
        return frames.length;
    }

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

    public final void release() {
        if (frames != null) {
            int i = frames.length;
            while (--i >= 0) {
                frames[i].release();
            }
            ImageCache.purgeUnused();
            frames = null;
        }
    }

    public static void flushRender() {
        Device.getRenderer().setFlushing(true);
    }

    public final void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    private boolean isReversePlayback() {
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

    public final void drawAt(Graphics gfx, int x, int y, int time) {
        Device.getRenderer().setGraphics(gfx);
        setFrameIndex(0);
        advance(time);
        draw(gfx, x, y);
    }

    public final void renderFrame(int x, int y) {
        SpriteData seq = currentSequence;
        Frame frame = seq.getCell(frameIndex);
        int[][] drawList = frame.getCommands();
        int commandCount = drawList.length;
        if (commandCount == 0) {
            return;
        }
        ClearSaveState renderer = Device.getRenderer();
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
        if (hasModifiers) {
            AnimationPlayer player = this;
            x += (player.currentSequence.hasModifiers() ? player.currentSequence.getModifierValue(1, player.getElapsedTime(),
                    player.isReversePlayback()) : 0);
            AnimationPlayer player1 = this;
            y += (player1.currentSequence.hasModifiers() ? player1.currentSequence.getModifierValue(2, player1.getElapsedTime(),
                    player1.isReversePlayback()) : 0);
            boolean reverse = isReversePlayback();
            int offsetModifier = seq.getModifierValue(5, elapsed, reverse);
            finalColor = savedColor;
            if (finalColor == -8355712) {
                finalColor = seq.getModifierValue(0, elapsed, reverse);
            }
            finalOffsetX = originalOffsetX + offsetModifier;
            int scaleModX = seq.getModifierValue(3, elapsed, reverse);
            int scaleModY = seq.getModifierValue(4, elapsed, reverse);
            finalScaleX = (scaleModX * originalScaleX) >> 10;
            finalScaleY = (scaleModY * originalScaleY) >> 10;
        } else {
            finalColor = savedColor;
            finalOffsetX = originalOffsetX;
            finalScaleX = originalScaleX;
            finalScaleY = originalScaleY;
        }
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
        if ((renderer.getColor() != -8355712) || (renderer.getScaleX() != 1024)
                || (renderer.getScaleY() != 1024)
                || (renderer.getOffsetX() != 0) || (renderer.getRotation() != 0)
                || (renderer.getRepeatX() > 1) || (renderer.getRepeatY() > 1)) {
            if ((renderer.getRepeatX() > 1) || (renderer.getRepeatY() > 1)) {
                useCustomDraw = true;
            }
            for (int i = 0; i < commandCount; ++i) {
                int[] params = drawList[i];
                boolean requiresCustomDraw = false;
                switch (params[0]) {
                    case 1:
                        if (commandCount == 1) {
                            simpleDraw = true;
                            offsetX = -params[1];
                            offsetY = -params[2];
                            texture = ImageCache.getImage(params[3]);
                            if ((params[4] & 0x01) != 0) {
                                transform = 1;
                            }
                            if ((params[4] & 0x02) != 0) {
                                transform |= 2;
                            }
                        }
                        requiresCustomDraw = true;
                        break;
                    case 5:
                        if ((params[4] == params[5]) || (renderer.getOffsetX() == 0)) {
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
        if (finalColor != -8355712) {
            useCustomDraw = true;
        }
        boolean useCache = false;
        ImageBuffer cacheImage = null;
        int frameOffset = elapsed + (wrapCount * seq.getTotalTime());
        if (!useCustomDraw) {
            seq.paintAt(x, y, frameOffset);
            if (hasModifiers) {
                renderer.endPass();
            }
            return;
        }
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
                if (!found) {
                    int nw = cacheWidth * 12 / 10;
                    int nh = cacheHeight * 12 / 10;
                    cacheImage = new ImageBuffer(nw, nh);
                }
                if (cacheWidth != cacheImage.getWidth() || cacheHeight != cacheImage.getHeight()) {
                    cacheImage.resize(0, cacheWidth, cacheHeight);
                }
                cachePool.addElement(cacheImage);
                texture = cacheImage;
            } else {
                texture = frame.getBuffer();
                if (!frame.isDirect()) {
                    skipRender = renderer.isCached(texture);
                }
            }
            if (!skipRender) {
                renderer.beginPass();
                int savedState = renderer.saveState();
                renderer.reset();
                renderer.setState(savedState);
                renderer.setSource(texture, cacheWidth, cacheHeight);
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
