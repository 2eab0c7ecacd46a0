import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TowerGame
{
    private int outcome;
    private static int laneWidth = MathUtil.toFixed(76);
    private int phase;
    private int level;
    private int towerCount;
    private int score;
    private int swing;
    private int swingScale = 0;
    private int tick;
    private int freezeTimer;
    private int windowStart;
    private int focusIndex;
    private int anchorX = 0;
    private int currentTower;
    private int[] stepDeltas;
    private int[] stepKinds;
    private int[] stepFlags;
    private short[] stepPositions;
    private int swayOffset;
    private int totalOffset = 0;
    private int targetTowers;
    private int fallCount;
    private Block[] activeBlocks;
    private Block[] stackBlocks;
    private int streak;
    private boolean dropping;
    private int cameraX;
    private int cameraY;
    private int cameraTargetY;
    private int baseTargetY;
    private int timeMark;
    private int cooldown;
    private int gameMode;
    private int livesLeft;
    private ThresholdTracker threshold;
    private int elapsed;
    private int lastDropTime;
    private int bonusPoints;
    private boolean hasSettled;
    private int averageSpeed;
    private int lastOffset;
    private int lastTickTime;
    private ParallaxBackground background;
    private RopeRenderer hero;
    private ComboCounter comboMeter;
    private ToonEnemy[] particles;
    private int timer;
    private Ghost ghost;
    private BuffDisplay floatingTexts;
    private int coinCount;
    private int powerUpsUsed;
    private int tilt;
    private static final int[] sideOffsets = {
        0, 150, 350, 550, 750
    };
    private int[] fallOffsets;
    public static int savedCoins = 0;
    private int levelIndex;
    private AnimationPlayer hud;

    TowerGame()
    {
        fallOffsets = new int[5];
        initComponents();
    }

    private void initComponents()
    {
        hero = new RopeRenderer();
        background = new ParallaxBackground();
        particles = new ToonEnemy[50];
        for (int i = 0; i < 50; i++)
            particles[i] = new ToonEnemy();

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

    public final void render(Graphics graphics)
    {
        background.paintLayers(graphics, cameraX, cameraY, cameraTargetY);
        if(towerCount == 0 && activeBlocks[0] != null)
        {
            int blockX = cameraX + ((20 * activeBlocks[0].getX()) >> 8);
            int blockY = cameraY - ((20 * (-background.getScroll() + ((background.getScroll() - cameraTargetY) * ParallaxBackground.layerSpeeds[0]) / 1000)) >> 8);
            hud.renderFrame(blockX, blockY - background.getBaseOffset());
        }
        if(gameMode == 2)
        {
            Ghost obj = ghost;
            int baseY = background.getBaseOffset();
            int ghostX = cameraX;
            int anchorY = cameraY - ((20 * (0 - cameraTargetY)) >> 8);
            graphics.setColor(255, 0, 0);
            int rows;
            if(obj.heights == null)
            {
                rows = 0;
            } else
            {
                // reveal the next recorded floor once its recorded time has passed
                if(obj.width < obj.offset && obj.frame > obj.heights[obj.width] * 100)
                    obj.width++;
                rows = obj.width;
            }
            int offsetY = anchorY - baseY - (rows - 1) * 76;
            int row = 0;
            while(row < rows) 
            {
                obj.image.draw(graphics, ghostX + obj.colors[rows - row], offsetY);
                if(obj.image.isBlank())
                    graphics.drawRect(ghostX + obj.colors[rows - row] - 38, offsetY - 71, 76, 71);
                row++;
                offsetY += 76;
            }
        }
        if(threshold != null)
        {
            ThresholdTracker obj = threshold;
            int baseY = background.getBaseOffset();
            if(obj.index != -1)
            {
                int offset = cameraY - ((20 * -cameraTargetY) >> 8) - baseY + 38 - GameData.waveDelays[obj.type][obj.index] * 76;
                obj.image.draw(graphics, cameraX, offset);
            }
        }
        for(int i = 0; i < Math.min(towerCount, 5); i++)
        {
            stackBlocks[i].draw(graphics, cameraX, cameraY, 0, cameraTargetY, hero);
            BuffDisplay ft = floatingTexts;
            for(int idx = 0; idx < 5; idx++)
            {
                int type = ft.types[idx];
                if(type != -1 && (ft.priorities[idx] < 0 || i == ft.priorities[idx]))
                {
                    int px = cameraX + ((20 * ft.offsets[idx]) >> 8);
                    int py = cameraY - ((20 * (ft.durations[idx] - cameraTargetY)) >> 8);
                    switch(type)
                    {
                    case 2: // '\002'
                        int extra = ft.extras[idx];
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
                        int alpha = Math.min(1024, (ft.elapsed[idx] << 10) / 500);
                        if(ft.elapsed[idx] > ft.maxDurations[type] - 500)
                            alpha = Math.min(1024, ((ft.maxDurations[type] - ft.elapsed[idx]) << 10) / 500);
                        Device.getScaler().setScale(alpha, alpha);
                        if(ft.icons[type] != null)
                        {
                            MathUtil.drawNumber(graphics, ft.icons[type], extra, -1, (char)symbol, true, px, py, 3);
                        } else
                        {
                            if(ft.activeSlot != extra)
                            {
                                ft.activeSlot = extra;
                                ft.caption = null;
                                ft.caption = (new StringBuffer()).append("+").append(extra).append("").append((char)symbol).toString();
                            }
                            GameScreen.textFont.drawText(graphics, ft.caption, px, py, 17);
                        }
                        Device.getScaler().setRotation(0);
                        Device.getScaler().setScale(1024, 1024);
                        break;

                    default:
                        if((type < 3 || type > 6) && ft.icons[type] != null)
                            ft.icons[type].draw(graphics, px, py);
                        break;
                    }
                }
            }
        }

        boolean renderAfter;
        if(!(renderAfter = activeBlocks[0].getState() == 6 || activeBlocks[0].getState() == 1 || activeBlocks[0].getState() == 3))
            hero.draw(graphics, cameraX, cameraY, 0, cameraTargetY, renderAfter, activeBlocks[0]);
        for(int i = 0; i < 5; i++)
            activeBlocks[i].draw(graphics, cameraX, cameraY, 0, cameraTargetY, hero);

        floatingTexts.draw(graphics, cameraX, 0);
        if(renderAfter)
            hero.draw(graphics, cameraX, cameraY, 0, cameraTargetY, renderAfter, activeBlocks[0]);
        for(int i = 0; i < 50; i++)
            particles[i].draw(graphics, cameraX, cameraY, 0, cameraTargetY);

        if(threshold != null)
        {
            ThresholdTracker obj = threshold;
            int baseY = background.getBaseOffset();
            if(obj.index != -1)
            {
                int offset = cameraY - ((20 * -cameraTargetY) >> 8) - baseY + 38 - GameData.waveDelays[obj.type][obj.index] * 76;
                obj.sprite.draw(graphics, cameraX, offset);
            }
        }
    }

    public final void renderComboMeter(Graphics graphics)
    {
        ComboCounter _lclass = comboMeter;
        int w = Device.getWidth();
        int h = w >> 1;
        int h1 = Device.getHeight();
        if(_lclass.cooldown > 0)
        {
            _lclass.hitSound.setFrameIndex(0);
            _lclass.hitSound.draw(graphics, h, 0);
            _lclass.hitSound.setFrameIndex(1);
            int width = (_lclass.cooldown * _lclass.hitSound.getAnchorW()) / 6000;
            graphics.setClip(h - _lclass.hitSound.getAnchorW() / 2, 0, width, h1);
            _lclass.hitSound.draw(graphics, h, 0);
            graphics.setClip(0, 0, w, h1);
            _lclass.missSound.draw(graphics, h, 0);
        }
        if(_lclass.idleTicks > 0)
        {
            int centerX = Device.getWidth() >> 1;
            int scale = Math.min(1024, (_lclass.idleTicks << 10) / 500);
            Device.getScaler().setScale(scale, scale);
            if(_lclass.idleTicks < 500)
                Device.getScaler().setRotation(((_lclass.idleTicks << 8) / 500) << 8);
            AnimationPlayer player = _lclass.comboSound;
            int mode = _lclass.totalHits;
            int baseY = -_lclass.hitSound.getAnchorH() + _lclass.comboSound.getAnchorH() / 2;
            MathUtil.drawNumber(graphics, player, mode, -1, 'x', false, centerX, baseY, 36);
            Device.getScaler().setRotation(0);
            Device.getScaler().setScale(1024, 1024);
        }
    }

    public final int update(int delta)
    {
        cameraX = Device.getWidth() / 2;
        cameraY = 25;
        if(cooldown > 0)
        {
            cameraX += MathUtil.nextRandomBelow(4) - 2;
            cameraY += MathUtil.nextRandomBelow(4) - 2;
        }
        elapsed += delta;
        updateCameraY(delta);
        background.updateLayers(delta);
        hero.update(activeBlocks[0], delta);
        boolean freneticMoving = false;
        hasSettled = false;
scan:
        {
            for(int i = 0; i < 5; i++)
            {
                if(activeBlocks[i] == null)
                    continue;
                Block block = activeBlocks[i];
                int state = block.getState();
                if(state == 1 || state == 6)
                    break scan;
                if(state == 3)
                {
                    activeBlocks[i].setY(activeBlocks[i].getY() + ((15 * (elapsed - lastTickTime)) >> 8));
                    if(activeBlocks[i].getY() >= hero.anchorY - 512)
                    {
                        if(phase != 2)
                        {
                            activeBlocks[0].setState(6);
                            hero.slack = 0;
                            currentTower = Math.min(4, towerCount - 1);
                            hero.reset();
                        }
                    }
                    hero.dx = activeBlocks[0].getX();
                    hero.endY = activeBlocks[0].getY();
                    break scan;
                }
                if(state == 7)
                {
                    if(lastTickTime + fallOffsets[i] < elapsed)
                    {
                        activeBlocks[i].setPosition(stackBlocks[focusIndex].getX(), stackBlocks[focusIndex].getY());
                        activeBlocks[i].setState(5);
                        activeBlocks[i].setKind(stackBlocks[focusIndex].getKind());
                        activeBlocks[i].setVelocity(activeBlocks[i].getY());
                        activeBlocks[i].setBase(stackBlocks[focusIndex].getTarget());
                        changeTowerCount(-1);
                    }
                    freneticMoving = true;
                    continue;
                }
                if(state != 2 && state != 5)
                    continue;
                int timeDelta = elapsed - lastTickTime;
                int progress = activeBlocks[i].getTarget();
                int goal = activeBlocks[i].getLimit();
                if(progress < goal && progress != 999)
                    activeBlocks[i].setBase(Math.min(goal, progress + (timeDelta * (goal - progress)) / 5000));
                else
                if(progress > goal && progress != 999)
                    activeBlocks[i].setBase(Math.max(goal, progress - (timeDelta * (progress - goal)) / 5000));
                int altitude = block.getY();
                block.setY(block.getBase() + (block.getDrift() * timeDelta) / 972 - (timeDelta * timeDelta) / 100);
                if(block.getY() < altitude - 729)
                    block.setY(altitude - 729);
                block.setX(block.getX() + (block.getVelocity() * delta) / 256);
                if(block.getY() < cameraTargetY - (Device.getHeight() << 8) / 20 * 3 / 2)
                {
                    block.setState(4);
                    if(state == 2)
                    {
                        comboMeter.flushScore();
                        loseLife(1);
                        hasSettled = true;
                    }
                }
                if(state == 2)
                {
                    boolean landed;
settle:
                    {
                        int hittedTower;
                        if(towerCount != 0)
                        {
                            // walk down the visible stack to find the tower the block overlaps
                            hittedTower = -1;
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
                                hittedTower = currentTower;
                                currentTower--;
                            } while(currentTower >= 0);
                        } else
                        {
                            if(activeBlocks[0].getY() - 972 >= background.getScaledOffset())
                            {
                                landed = false;
                                break settle;
                            }
                            hittedTower = 1;
                        }
                        if(phase == 1 && currentTower != 4 && hittedTower != 4)
                        {
                            activeBlocks[0].setState(3);
                            loseLife(1);
                            landed = false;
                        } else
                        if(hittedTower != -1)
                        {
                            lastTickTime = elapsed;
                            int offset = activeBlocks[0].getX() - stackBlocks[hittedTower].getX();
                            int distance = Math.abs(offset);
                            if(towerCount == 0)
                            {
                                switch(activeBlocks[0].getType())
                                {
                                case 2: // '\002'
                                    comboMeter.startCombo(gameMode, phase, towerCount);
                                    break;
                                }
                                lastDropTime = elapsed;
                                cooldown = 600;
                                int firstX = activeBlocks[0].getX();
                                activeBlocks[0].setState(4);
                                activeBlocks[0].setBase(0);
                                anchorX = firstX;
                                totalOffset = firstX;
                                stepPositions[0] = (short)firstX;
                                stepKinds[0] = activeBlocks[0].getSpriteId();
                                stepFlags[0] = activeBlocks[0].getKind();
                                changeTowerCount(1);
                                landed = true;
                            } else
                            if(hittedTower != Math.min(4, towerCount - 1))
                            {
                                streak = 0;
                                int sign = offset / Math.max(1, distance);
                                int distToCenter = Math.min(4, towerCount - 1) - hittedTower + 1;
                                dropBlocks(-sign, distToCenter);
                                comboMeter.flushScore();
                                activeBlocks[0].setState(5);
                                activeBlocks[0].setSwing(sign * 250, 50);
                                activeBlocks[0].setVelocity(activeBlocks[0].getY());
                                activeBlocks[0].setAngle(-sign * 45);
                                lastTickTime = elapsed;
                                landed = true;
                            } else
                            {
                                if(activeBlocks[0].getVelocity() != 0)
                                    Math.abs(activeBlocks[0].getVelocity());
                                if(tick < 1800)
                                    tick = tick;
                                else
                                    tick = tick;
                                if(offset <= 486 && offset >= -486)
                                {
                                    int perfectTiming = distance < GameData.buttonX[level] ? 1 : 0;
                                    if(activeBlocks[0].isFalling())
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
                                    case 2: // '\002'
                                        comboMeter.startCombo(gameMode, phase, towerCount);
                                        break;

                                    case 7: // '\007'
                                        if(perfectTiming != 0)
                                            bonusPoints++;
                                        break;

                                    case 8: // '\b'
                                        if(perfectTiming != 0)
                                            bonusPoints += 3;
                                        break;
                                    }
                                    activeBlocks[0].setState(4);
                                    lastDropTime = elapsed;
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
                                            if(threshold == null || towerCount + 1 < GameData.waveDelays[1][threshold.index])
                                                floatingTexts.add(stackBlocks[currentTower + 1].getX(), stackBlocks[currentTower + 1].getY() + 486, 2, -1, 10001);
                                        }
                                        if(gameMode != 2)
                                            Difficulty.apply(1);
                                        stepDeltas[towerCount % 20] = 0;
                                        stepKinds[towerCount % 20] = activeBlocks[0].getSpriteId();
                                        stepFlags[towerCount % 20] = activeBlocks[0].getKind();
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
                                        stepKinds[towerCount % 20] = activeBlocks[0].getSpriteId();
                                        stepFlags[towerCount % 20] = activeBlocks[0].getKind();
                                        int marginScore = 1;
                                        if(distance < GameData.buttonY[level])
                                            marginScore = 3;
                                        else
                                        if(distance < GameData.buttonWidth[level])
                                            marginScore = 2;
                                        int x1 = Block.blockStats[activeBlocks[0].getSpriteId()][3];
                                        int x2 = Block.blockStats[activeBlocks[0].getSpriteId()][4];
                                        if(level == 2)
                                            bonusPoints += x1 + (x2 * marginScore) / 6;
                                        else
                                            addComboPoints(x1 + (x2 * marginScore) / 6, towerCount, false);
                                    }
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
                                        int sign = offset / Math.abs(offset);
                                        dropBlocks(sign, -1);
                                        activeBlocks[0].setSwing(sign * 250, 50);
                                        activeBlocks[0].setVelocity(activeBlocks[0].getY());
                                        activeBlocks[0].setAngle(sign * 45);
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
                            activeBlocks[0].setY(hero.anchorY);
                            activeBlocks[0].setState(6);
                            activeBlocks[0].startCombo(gameMode, level, towerCount, score, comboMeter.maxMultiplier);
                            hero.slack = 0;
                            hero.reset();
                            hero.update(activeBlocks[0], 1);
                            currentTower = Math.min(4, towerCount - 1);
                        } else
                        if(phase == 1)
                            gameOver();
                    }
                }
                freneticMoving = true;
            }

            int timeLimit = gameMode == 2 ? 100 : 400;
            if(activeBlocks[0].getState() == 4 && lastTickTime < elapsed - timeLimit && !freneticMoving)
            {
                hero.slack = 2464;
                if(phase != 2)
                {
                    activeBlocks[0].setState(1);
                    activeBlocks[0].setX(hero.dx);
                    activeBlocks[0].setY(hero.endY);
                    activeBlocks[0].setDrift(hero.angle);
                    activeBlocks[0].setSwing(0, 0);
                    activeBlocks[0].startCombo(gameMode, level, towerCount, score, comboMeter.maxMultiplier);
                    fallCount++;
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
            if(freezeTimer <= 0)
                setPowerUpType(-1);
        } else
        {
            tilt = 0;
            if(phase == 2)
            {
                if(swing > 0)
                    swing--;
                else
                if(swing < 0)
                    swing++;
            } else
            {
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
        ComboCounter combo = comboMeter;
        if(combo.cooldown > 0)
        {
            combo.cooldown = combo.cooldown - delta - ((combo.multiplier - 1) * delta) / 6;
            combo.idleTicks += delta;
            combo.missSound.advance(delta);
            if(combo.cooldown <= 0)
                combo.flushScore();
        } else
        {
            if(combo.cooldown > -2000)
                combo.cooldown -= delta;
            if(combo.idleTicks > 0)
            {
                combo.idleTicks += delta;
                if(combo.idleTicks > 3000)
                    combo.idleTicks = 0;
            }
        }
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
            particles[i].update(delta, towerCount, stackBlocks);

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
            ghost.frame += delta;
        int result = outcome;
        outcome = -1;
        if(result == 0)
        {
            activeBlocks[0].setState(0);
            comboMeter.flushScore();
        }
        return result;
    }

    public final void startGame(int mode, int difficulty, int param)
    {
        cameraX = Device.getWidth() / 2;
        cameraY = 25;
        AchievementTracker.getInstance().clearPending();
        GameScreen.sessionActive = true;
        Difficulty.apply(3);
        if(hud == null)
            hud = ResourceTable.findResource(131504);
        hud.setFrameIndex(0);
        for(int i = 0; i < 50; i++)
            particles[i].setState(0);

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
        lastDropTime = elapsed - 100;
        averageSpeed = 0;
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
        stepKinds = new int[20];
        stepFlags = new int[20];
        BuffDisplay _lclass = floatingTexts;
        for(int i = 0; i < 5; i++)
            _lclass.types[i] = -1;

        cameraTargetY = (Device.getHeight() << 8) / 20;
        if(towerCount == 0)
        {
            cameraTargetY += 486;
            cameraTargetY += laneWidth / 2;
        }
        baseTargetY = cameraTargetY;
        cooldown = 0;
        background.setScroll(cameraTargetY);
        updateCameraY(0);
        level = difficulty;
        RopeRenderer obj1 = hero;
        int speedIdx = level;
        obj1.setAnchor(cameraTargetY + laneWidth);
        obj1.slack = 2464;
        obj1.angle = 0;
        obj1.time = 0;
        obj1.offset = 0;
        obj1.limit = GameData.lowSpeedLimits[speedIdx];
        obj1.amplitude = 128;
        obj1.swingScale = 64;
        obj1.dx = (obj1.amplitude * MathUtil.cosine((200 * obj1.time / obj1.limit) % 256)) >> 8;
        int swingY = -((obj1.swingScale * MathUtil.sine((200 * obj1.time / obj1.limit) % 256)) >> 8);
        obj1.endY = (obj1.anchorY - obj1.offset) - (obj1.slack + obj1.baseOffset) + swingY;
        obj1.baseOffset = MathUtil.toFixed(Device.getHeight() - 320);
        ComboCounter _lclass1 = comboMeter;
        _lclass1.cooldown = -2000;
        _lclass1.idleTicks = 0;
        _lclass1.multiplier = 0;
        _lclass1.totalHits = 0;
        _lclass1.baseScore = 0;
        _lclass1.maxMultiplier = 0;
        _lclass1.pendingScore = 0;
        timer = 0;
        switch(gameMode)
        {
        case 0: // '\0'
            Profile.getInstance().setStat(9, 0);
            targetTowers = GameData.dropChances[level];
            coinCount = Profile.getInstance().getStat(36 + MapScreen.selectedIndex);
            threshold = null;
            break;

        case 1: // '\001'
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
                changeTowerCount(GameData.waveDelays[0][savedLevel - 1] - 1);
                currentTower = Math.max(0, Math.min(4, towerCount - 1));
            }
            threshold = new ThresholdTracker(0);
            threshold.advance(gameMode, towerCount);
            threshold.configure(livesLeft, score, coinCount, tilt, anchorX, totalOffset, stepDeltas);
            break;
        }

        case 2: // '\002'
        {
            coinCount = 0;
            Ghost _lclass2 = ghost;
            if(_lclass2.heights == null)
            {
                byte data[];
                if((data = Device.readSaveSlot("GHST")) != null)
                    try
                    {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);
                        _lclass2.offset = data.length / 2;
                        _lclass2.heights = new short[500];
                        for(int i = 0; i < _lclass2.offset; i++)
                            _lclass2.heights[i] = dis.readShort();

                    }
                    catch(IOException ex) { }
                _lclass2.colors = new int[500];
                _lclass2.colors[0] = 0;
                for(int i = 1; i < 500; i++)
                    _lclass2.colors[i] = MathUtil.nextRandomBelow(38) - 19;

            }
            if(_lclass2.offset < _lclass2.count)
            {
                _lclass2.heights = _lclass2.indices;
                _lclass2.offset = _lclass2.count;
            }
            _lclass2.width = 0;
            _lclass2.indices = new short[500];
            _lclass2.count = 0;
            _lclass2.frame = 0;
            timer = 30000;
            threshold = new ThresholdTracker(1);
            break;
        }

        case 5: // '\005'
        {
            levelIndex = param;
            coinCount = 0;
            timer = GameData.unitStats[levelIndex][1] * 1000;
            int count = GameData.unitStats[levelIndex][4];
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
        activeBlocks[0].setState(1);
        activeBlocks[0].startCombo(gameMode, level, towerCount, score, comboMeter.maxMultiplier);
        hero.configure(gameMode, level, towerCount, targetTowers);
        update(0);
    }

    public final void drop()
    {
        if(activeBlocks[0] != null && (activeBlocks[0].getState() == 1 || activeBlocks[0].getState() == 6 && activeBlocks[0].isReady()))
        {
            dropping = true;
            lastTickTime = elapsed;
            activeBlocks[0].setState(2);
            int i = (hero.ropeSprite.getFrame(0).height * MathUtil.cosine(hero.angle)) >> 10;
            int j = hero.endY - (i << 8) / 20;
            activeBlocks[0].setVelocity(j);
            activeBlocks[0].setAngle(0);
        }
    }

    private void gameOver()
    {
        Profile.getInstance().setStat(9, activeBlocks[0].getStatValue());
        phase = 2;
        outcome = 0;
        lastTickTime = elapsed;
    }

    private void changeTowerCount(int delta)
    {
        if(delta < 0)
        {
            int span = Math.abs(stepDeltas[(towerCount - 1) % 20]);
            if(span < GameData.buttonX[level])
                addComboPoints(-4, -1, false);
            else
            if(span < GameData.buttonY[level])
                addComboPoints(-3, -1, false);
            else
            if(span < GameData.buttonWidth[level])
                addComboPoints(-2, -1, false);
            else
                addComboPoints(-1, -1, false);
        }
        if(delta > 0 && towerCount > 4)
            anchorX += stepDeltas[windowStart % 20];
        else
        if(delta < 0)
            totalOffset -= stepDeltas[(towerCount - 1) % 20];
        towerCount += delta;
        if(gameMode == 2)
        {
            Ghost obj = ghost;
            int dir = delta;
            if(dir == 1)
            {
                if(obj.count < obj.indices.length)
                    obj.indices[obj.count++] = (short)(obj.frame / 100);
            } else
            if(obj.count > 0)
                obj.count--;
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
        if(delta < 0)
            anchorX -= stepDeltas[windowStart % 20];
        averageSpeed = 0;
        for(int i = windowStart; i < towerCount; i++)
            averageSpeed += Math.abs(stepDeltas[i % 20]);

        averageSpeed /= 5;
        averageSpeed = Math.min((towerCount * averageSpeed) / 20, 100);
        swingScale = Math.min(towerCount / 2 + Math.abs(totalOffset) / 20, (towerCount * (towerCount / 2 + Math.abs(totalOffset) / 20)) / 6);
        hero.configure(gameMode, level, towerCount, targetTowers);
        if(phase != 1 && phase != 4)
        {
            int delta1 = delta * 972;
            timeMark = elapsed;
            if(towerCount > 1)
                baseTargetY += delta1;
            else
                baseTargetY = (Device.getHeight() << 8) / 20 + 486 + laneWidth / 2;
        }
        checkGoalReached();
    }

    private void layoutBlocks()
    {
        int j = 0;
        int px = anchorX + swayOffset;
        int start = Math.max(0, towerCount - 5);
        int py = start * 972 + background.getScaledOffset();
        int idx = 0;
        for(; start < towerCount; start++)
        {
            int offset = stepDeltas[start % 20];
            stackBlocks[j].setSpriteId(stepKinds[start % 20]);
            stackBlocks[j].setKind(stepFlags[start % 20]);
            int k;
            if(tilt > 0)
            {
                if(offset < 0)
                    k = idx + averageSpeed * offset * tilt;
                else
                    k = idx + -(averageSpeed * offset * tilt) / 2;
            } else
            if(offset > 0)
                k = idx - averageSpeed * offset * tilt;
            else
                k = idx + (averageSpeed * offset * tilt) / 2;
            idx = k / 2;
            int bend = idx / 30500;
            int angle = 0;
            // the newest block wobbles for a short while after landing
            if(start == towerCount - 1 && start != targetTowers - 1)
            {
                int timeElapsed = elapsed - lastDropTime;
                if(timeElapsed < 100)
                {
                    angle = 0 + offset / 40 + (timeElapsed * offset) / 4000;
                } else
                if(timeElapsed < 500)
                {
                    angle = 0 + offset / 40 + ((400 - (timeElapsed - 100)) * offset) / 16000;
                    lastOffset = angle;
                } else
                if(timeElapsed < 800)
                {
                    angle = lastOffset - (lastOffset * (timeElapsed - 500)) / 300;
                }
            }
            int offset2 = (angle << 8) + bend;
            int z = offset2 >> 8;
            int z2;
            if(tilt > 0)
                z2 = (z * 300) / 100;
            else
                z2 = (-z * 300) / 100;
            stackBlocks[j].setBase(offset2);
            if(freezeTimer > 0)
                stackBlocks[j].setBase(0);
            px += offset + (z * 1100) / 100;
            stackBlocks[j].setState(9);
            stackBlocks[j].setFlipped(comboMeter.cooldown >= 0 && start >= comboMeter.comboStart);
            stackBlocks[j].setX(px);
            stackBlocks[j].setY(py + z2 + 908);
            py = stackBlocks[j].getY();
            j++;
        }

    }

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
                if(towerCount == 1)
                {
                    loseLife(1);
                    return;
                }
                Block falling = activeBlocks[i + 1];
                falling.setAngle(-direction * 45);
                falling.setSwing(direction * 400 - (4 - i) * 30, 50 + (4 - i) * 30);
                falling.setState(5);
                Block source = stackBlocks[towerIdx];
                falling.setPosition(source.getX(), source.getY());
                falling.setSpriteId(source.getSpriteId());
                falling.setVelocity(source.getBase());
                falling.setBase(source.getTarget());
                fallOffsets[i + 1] = 0;
                changeTowerCount(-1);
                towerIdx--;
            }

            if(!hasSettled)
                loseLife(1);
            return;
        }
        int count2 = 1;
        int realFooting;
        int lastTower = Math.min(4, towerCount - 1);
        // blocks overhanging the one below by more than a growing margin slide off
        for(int footings = 50; lastTower > 0 && Math.abs(realFooting = stackBlocks[lastTower].getX() - stackBlocks[lastTower - 1].getX()) > footings; footings <<= 1, lastTower--)
        {
            int dir = realFooting / Math.abs(realFooting);
            Block falling = activeBlocks[count2];
            falling.setDrift(-dir * 45);
            falling.setSwing(dir * 400, 50);
            falling.setState(7);
            falling.setSpriteId(stackBlocks[lastTower].getSpriteId());
            fallOffsets[count2] = sideOffsets[count2];
            if(level != 2 && gameMode != 2)
            {
                for(int p = 0; p < 50; p++)
                    if(particles[p].getState() == 0)
                    {
                        particles[p].crash(0, stackBlocks[lastTower].getY());
                        break;
                    }

            }
            count2++;
        }
        if(activeBlocks[0].getKind() == -1)
            loseLife(1);
    }

    private void addComboPoints(int multiplier, int column, boolean queued)
    {
        if(level == 2)
            return;
        ComboCounter combo = comboMeter;
        int multiplier1 = multiplier;
        (new StringBuffer()).append("add combo popultaion ").append(multiplier1).toString();
        if(combo.cooldown > 0)
            combo.baseScore += multiplier1;
        if(phase == 1)
            score += multiplier;
        else
        if(multiplier > 0)
            score += towerCount / 10 + multiplier;
        else
        if((score -= towerCount / 10 - multiplier) < 0)
            score = 0;
        if(gameMode == 1)
        {
            if(towerCount < 50)
                AchievementTracker.getInstance().recordProgress(5, score);
            if(towerCount < 100)
                AchievementTracker.getInstance().recordProgress(6, score);
            AchievementTracker.getInstance().recordProgress(4, score);
        }
        if(column >= 0)
            spawnParticles(multiplier, column, queued);
        checkGoalReached();
    }

    private void spawnParticles(int multiplier, int column, boolean queued)
    {
        int count = Math.min((multiplier * 100) / 100, 2);
        for(int i = 0; i < count; i++)
        {
            if(gameMode == 2)
                continue;
            int type = 4;
            if(queued)
                type--;
            for(int j = 0; j < 50; j++)
                if(particles[j].getState() == 0)
                {
                    particles[j].spawn(column, 0, stackBlocks[Math.max(0, Math.min(type, column - 1))].getY());
                    break;
                }

        }

    }

    private void updateCameraY(int delta)
    {
        cooldown -= delta;
        if(cameraTargetY < baseTargetY)
        {
            if(timeMark == -1)
                timeMark = elapsed;
            cameraTargetY = Math.min(baseTargetY, baseTargetY + ((elapsed - timeMark - 500) * 972) / 500);
            if(phase != 1 && phase != 4)
                hero.setAnchor(cameraTargetY + laneWidth);
        } else
        if(cameraTargetY > baseTargetY)
        {
            if(timeMark == -1)
                timeMark = elapsed;
            cameraTargetY = Math.max(baseTargetY, baseTargetY - ((elapsed - timeMark - 500) * 972) / 500);
            if(phase != 1 && phase != 4)
                hero.setAnchor(cameraTargetY + laneWidth);
        }
    }

    public final boolean canUsePowerUp()
    {
        return coinCount > 0 && towerCount != 0 && (targetTowers <= 0 || towerCount < targetTowers - 1) && !activeBlocks[0].isFalling() && activeBlocks[0].getState() == 1;
    }

    public final void usePowerUp()
    {
        if(canUsePowerUp())
        {
            Difficulty.apply(0);
            powerUpsUsed++;
            activeBlocks[0].setKind(24);
            coinCount--;
            AchievementTracker.getInstance().recordEvent(2);
        }
    }

    public final int getCoinCount()
    {
        return coinCount;
    }

    private void loseLife(int count)
    {
        if(gameMode == 5)
            return;
        if(gameMode == 2)
            return;
        if(activeBlocks[0].getKind() != -1)
            return;
        cooldown = 900;
        if(gameMode != 2)
            livesLeft--;
        if(phase == 1 && livesLeft <= 0)
        {
            saveProgress(true);
            outcome = 0;
        }
    }

    public final void onTowerLanded(int towerCount)
    {
        if(this.towerCount == 0)
            return;
        for(int i = 0; i < 1; i++)
        {
            stepDeltas[this.towerCount % 20] = 0;
            changeTowerCount(1);
        }

        if(gameMode == 0 && this.towerCount >= GameData.dropChances[level])
        {
            score = GameData.dropChances[level] * 6;
            gameOver();
        }
    }

    public final void activateFreeze()
    {
        freezeTimer = 7000;
    }

    public final void saveProgress(boolean idxTower)
    {
        Profile p = Profile.getInstance();
        if(gameMode == 1)
        {
            p.saveLevel(threshold.frames, threshold.height, threshold.index, threshold.delay, threshold.speed);
            p.setStat(10, threshold.posX);
            p.setStat(11, threshold.posY);
            p.setStat(12, threshold.width);
        } else
        if(gameMode == 2)
        {
            Ghost _lclass1 = ghost;
            if(_lclass1.offset < _lclass1.count)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                try
                {
                    for(int i = 0; i < _lclass1.count; i++)
                        dos.writeShort(_lclass1.indices[i]);

                }
                catch(IOException ex) { }
                Device.writeSaveSlot("GHST", baos.toByteArray());
            }
        }
        if(idxTower && gameMode == 0)
            savedCoins = coinCount;
        GameScreen.needsSave = true;
    }

    private void checkGoalReached()
    {
        if(isGoalReached())
            outcome = 0;
    }

    private boolean isGoalReached()
    {
        if(gameMode == 5)
        {
            int _towers;
            if((_towers = getLevelGoal(2)) > 0 && towerCount >= _towers)
                return true;
            int _score;
            if((_score = getLevelGoal(3)) > 0 && score >= _score)
                return true;
        }
        return false;
    }

    public final int getLevelGoal(int goal)
    {
        if(gameMode == 5)
            return GameData.unitStats[levelIndex][goal];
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
                return GameData.unitStats[GameScreen.getUnitLevel(MapScreen.selectedIndex)][8];
            else
                return GameData.unitStats[GameScreen.getUnitLevel(MapScreen.selectedIndex)][9];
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

    private void setPowerUpType(int type)
    {
        if(type != -1 && type != 24)
            return;
        (new StringBuffer()).append("**********setPowerUpTypeForTower sssssssssssss ").append(type).toString();
        for(int i = 0; i < Math.min(towerCount, 5); i++)
            stackBlocks[i].setPowerUpType(type);

    }

    public final void release()
    {
        Block.blockCache = null;
        background.dispose();
        background = null;
        hero = null;
        for(int i = 0; i < 50; i++)
            particles[i] = null;

        particles = null;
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

    public final void rewardBonus()
    {
        score += 20;
    }
}
