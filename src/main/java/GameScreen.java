/*
 * Hooks for a menu flow. They report load costs, build and drop the map, stage and tower-game
 * objects, fill and size menus, answer branch tests, and turn item events into state changes. Each
 * frame they also poll the active non-menu cell for its next command, and they route its painting,
 * keys and pointer input to the object that owns that cell. Campaign progress lives in static
 * per-district arrays that MapScreen also reads, and save and load write it to the "sv" record
 * together with Profile and AchievementTracker. Starting a game takes two steps: handleCommand
 * stores the mode, level and parameter and sets startPending, and prepareCell for GAME later hands
 * them to TowerGame.startGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The controller of the menu flow (MenuFlow): builds the menus of the flow data,
// drives and paints the screen cells, and takes the flow's decisions.
// Cell and event numbers are those written by tools/gen_flow.py.
public final class GameScreen {
    /**
     * Values from B_BOOT upward are branch cells answered by testCondition, not screens that are
     * painted.
     */
    static final int MAIN = 0, ENDLESS = 1, SETTINGS = 2, CONFIRM = 3, HELP = 4, ACHIEVEMENTS = 5,
            CITY = 6, DISTRICT = 7, PAUSE = 8, MAP = 9, STAGE = 10, GAME = 11, SCORES = 12,
            LINKS = 13, TRIAL = 14, B_BOOT = 15, B_ENDLESS = 16, B_AFTER = 17, B_SPEND = 18;

    static BitmapFont menuFont, font, defaultFont, titleFont, bodyFont, textFont;
    static boolean saveDisabled, tutorialActive, fullRedraw, refreshRequested, needsRepaint, needsRedraw,
            introSkipped, quitRequested, sessionActive, needsSave;
    /**
     * Per-district arrays are indexed by district 0..4. nodeStates holds progress points in slots
     * 0..4 and the medals already awarded in slots 5..9. starCounts uses only the even slots, at
     * index d << 1.
     */
    static int[] clearCounts = new int[5], nodeStates = new int[10], nodeCounts = new int[5],
            starCounts = new int[10], levelCounts = new int[5];
    /**
     * Twenty-seven flags, saved and loaded one boolean each in index order. resetProgress replaces
     * the whole array.
     */
    static boolean[] unlockedFlags = new boolean[27];
    /**
     * nodeLinks refers to the GameData table itself, one row per district, read by getUnitLevel.
     * Each levelFlags row is four bytes written raw into the save, and load reads them back with
     * readFully, so the row length must stay four.
     */
    static byte[][] nodeLinks = GameData.districtChallenges, levelFlags = new byte[5][4];

    /**
     * Set by handleCommand when a game is chosen and cleared by prepareCell, so cellLoadCost
     * charges GAME one load step only while a start is waiting.
     */
    private static boolean startPending;
    /**
     * The first three are the arguments for TowerGame.startGame. stageMode is passed to
     * StageScreen.start when STAGE is entered.
     */
    private static int gameMode, gameLevel, gameParam, stageMode;

    private final DCGotham midlet;
    private final TrialMenu trial;
    private final HighScores hs;
    private MapScreen map;
    private StageScreen stage;
    private GameBoard board;
    private TowerGame game;
    /**
     * Stays -1 until the first onCellChanged. handleCommand, onPause and saveAll compare it with
     * PAUSE and GAME.
     */
    private int currentCell = -1;
    /**
     * The mode of the last finished game, or -1 before any game. The B_AFTER and B_SPEND branches
     * test it.
     */
    private int lastMode = -1;
    /**
     * pausePending is set by the pause soft key or onPause and consumed by gameCommand. gameOver
     * stops updates and keeps endGame to one run per game until prepareCell clears it.
     */
    private boolean lastSuccess, pausePending, gameOver;
    /**
     * Milliseconds of GAME frames added up by gameCommand and compared against the trial time
     * limit.
     */
    private int playTime;
    /**
     * popup is the one on screen and popups queues the rest. While popup is set, the game is
     * frozen and input goes to the popup.
     */
    private ScorePopup popup;
    private final java.util.Vector popups = new java.util.Vector();

    GameScreen(DCGotham midlet, BitmapFont largeFont, BitmapFont mediumFont, BitmapFont smallFont, BitmapFont hudFont, BitmapFont extraFont, BitmapFont spareFont) {
        this.midlet = midlet;
        titleFont = SharedUi.titleFont = SharedUi.font = SharedUi.largeFont = SharedUi.headerFont = largeFont;
        bodyFont = defaultFont = SharedUi.labelFont = SharedUi.mediumFont = mediumFont;
        menuFont = SharedUi.smallFont = smallFont;
        textFont = font = hudFont;
        SharedUi.loadTexts();
        // Defaults are set before load, so without an "sv" record district 0 starts open (state 0)
        // and the other districts locked (state -1).
        resetProgress();
        load();
        trial = new TrialMenu();
        hs = new HighScores();
    }

    // --- static parts of the flow ---

    static void applyStyle(ListMenu m, int style) {
        m.applyStyle(style);
    }

    static void setHeader(ListMenu m, String text, AnimationPlayer indicator, int align) {
        m.setHeaderIndicator(text, indicator, align);
    }

    static void setHeader(ListMenu m, String text, Image img, int align) {
        m.setHeader(text, img, align);
    }

    static boolean sharesKind(int a, int b) {
        return false;
    }

    /**
     * Only MAIN, SETTINGS, DISTRICT and MAP answer true.
     */
    static boolean tracksHistory(int cell) {
        return cell == MAIN || cell == SETTINGS || cell == DISTRICT || cell == MAP;
    }

    static boolean needsSprite(int cell) {
        return true;
    }

    static int cellLoadCost(int cell) {
        return cell == GAME && startPending ? 1 : 0;
    }

    /**
     * Picks from the district's row by the number of challenges won, clamped to the last entry:
     * with a row of three and five wins, index 2 is read.
     */
    static int getUnitLevel(int d) {
        byte[] links = nodeLinks[d];
        return links[Math.min(nodeCounts[d], links.length - 1)];
    }

    static void drawBar(int a, int v, int max, Graphics g) {
    }

    // --- loading ---

    int kindLoadCost(int kind) {
        // Kind 1 (map, stage and board) takes four load steps, kind 2 (the tower game) one step,
        // and any other kind none.
        return kind == 1 ? 4 : kind == 2 ? 1 : 0;
    }

    /**
     * Step 0 must come first, because it creates the board, the stage built on it, and the map.
     * Later steps only advance the map: step 1 sets state 1, and steps 2 and 3 set state 2.
     */
    void prepareKind(int kind, int step) {
        if (kind == 1) {
            if (step == 0) {
                stage = new StageScreen(board = new GameBoard());
                map = new MapScreen();
            }
            map.setState(step == 0 ? 0 : step == 1 ? 1 : 2);
        } else if (kind == 2) {
            game = new TowerGame();
        }
    }

    /**
     * Needs kind 2 prepared so that game exists. Clearing gameOver lets gameCommand update the new
     * game.
     */
    void prepareCell(int cell, int step) {
        if (cell == GAME) {
            startPending = false;
            gameOver = false;
            game.startGame(gameMode, gameLevel, gameParam);
        }
    }

    /**
     * Kind 2 releases the game before dropping it, and the null check covers a game that was never
     * created.
     */
    void unloadKind(int kind) {
        if (kind == 1) {
            map = null;
            stage = null;
            board = null;
        } else if (kind == 2 && game != null) {
            game.release();
            game = null;
        }
    }

    void setLoading(boolean on) {
        if (on) {
            Device.clearSoftKeys();
        }
    }

    // --- menus ---

    void setupMenu(int cell, ListMenu m, int phase) {
        // Phase 0 does nothing. Later phases fill only HELP and ACHIEVEMENTS, and other cells keep
        // the items from the flow data.
        if (phase == 0) {
            return;
        }
        if (cell == HELP) {
            // Each help array holds pairs: a text id at the even index and a resource id after it.
            // Every pair becomes one sub-list page with an image item then a text item, numbered
            // across both arrays, so arrays of 4 and 6 entries give pages 0..4.
            int[][] pairs = {GameData.helpPagesA, GameData.helpPagesB};
            int page = 0;
            for (int k = 0; k < 2; k++) {
                for (int i = 0; i < pairs[k].length; i += 2) {
                    ListMenu sub = new ListMenu();
                    sub.initialize(1, 2, 1);
                    sub.setItem(0, 1, null, ResourceTable.findResource(pairs[k][i + 1]), -1);
                    sub.setItem(1, 1, Device.getText(pairs[k][i]), (Image[]) null, -1);
                    sub.softKeyMap[1] = 5;
                    m.setSubList(page++, sub);
                }
            }
        } else if (cell == ACHIEVEMENTS) {
            AchievementTracker at = AchievementTracker.getInstance();
            for (int i = 0; i < GameData.achievementTable.length; i++) {
                // One row per achievement: its name from column 2 of the table, then one of two
                // texts chosen by isUnlocked.
                m.setItem(i, 1, new StringBuffer().append(Device.getText(GameData.achievementTable[i][2])).append(": ")
                        .append(Device.getText(at.isUnlocked(i) ? 371 : 372)).toString(), (Image[]) null, -1);
            }
        }
    }

    void layoutMenu(int cell, ListMenu m, int mode, int count, int align) {
        if (cell == HELP) {
            // Replaces the flow's count so it matches setupMenu: half the total of both help
            // arrays, so 4 + 6 entries give 5 pages.
            count = (GameData.helpPagesA.length + GameData.helpPagesB.length) >> 1;
        } else if (cell == ACHIEVEMENTS) {
            count = GameData.achievementTable.length;
        }
        m.initialize(mode, count, align);
    }

    String getMenuText(int cell, int textId, int item) {
        return Device.getText(textId);
    }

    void linkMenu(ListMenu m, int softKeyId, int slot) {
        m.softKeyMap[slot] = softKeyId;
    }

    void addItem(int cell, ListMenu m, int i, int type, String label, AnimationPlayer indicator, Image[] imgs, int event) {
        // The MAIN item with event 10 is skipped when device property 5 is absent or when no links
        // load. LinkMenu's menu is loaded lazily on first need.
        if (cell == MAIN && event == 10) {
            if (Device.getProperty(5) == null) {
                return;
            }
            if (LinkMenu.menuItems == null) {
                LinkMenu.loadMenu();
            }
            if (LinkMenu.linkCount == 0) {
                return;
            }
        }
        // An animated indicator takes precedence over the image array.
        if (indicator != null) {
            m.setItem(i, type, label, indicator, event);
        } else {
            m.setItem(i, type, label, imgs, event);
        }
    }

    void addItem(int cell, ListMenu m, int i, String label, AnimationPlayer indicator, Image[] imgs,
            String[] values, AnimationPlayer valueIndicator, Image[] valueImages, int event) {
        // The indicators are stored per index after the item itself is set.
        m.setValueItem(i, label, imgs, values, valueImages, event);
        m.itemIndicators[i] = indicator;
        m.itemValueIndicators[i] = valueIndicator;
    }

    void addItem(int cell, ListMenu m, int i, String label, AnimationPlayer indicator, Image[] imgs, int initial, int max, int event) {
        m.setSliderItem(i, label, imgs, initial, max, event);
        m.itemIndicators[i] = indicator;
    }

    void finishMenu(ListMenu m) {
        int w = Device.getWidth();
        // The height leaves room for the soft-key bar. Styles 4 and up become a centred box of the
        // preferred size capped to the screen: at 240x300 with a preferred size of 200x100, the
        // bounds are (20, 100, 200, 100). Lower styles fill the area.
        int h = Device.getHeight() - softKeyBar();
        if (m.style >= 4) {
            int bw = Math.min(w, m.preferredWidth(w));
            int bh = Math.min(h, m.preferredHeight(bw, h));
            m.setBounds((w - bw) >> 1, (h - bh) >> 1, bw, bh);
        } else {
            m.setBounds(0, 0, w, h);
        }
    }

    void onMenuEvent(int cell, ListMenu m, int phase) {
        // Phase 2 rebuilds achievements so each row shows the current unlock state.
        if (cell == ACHIEVEMENTS && phase == 2) {
            setupMenu(cell, m, 1);
            finishMenu(m);
        } else if (cell == DISTRICT && phase == 2) {
            // The district header and item 1's state are refreshed for the district currently
            // selected on the map.
            m.itemStates[1] = starCounts[MapScreen.selectedIndex << 1] > 0 ? 0 : 1; // Upgrade spends stars
            m.setHeader(Device.getText(MapScreen.districtNameIds[MapScreen.selectedIndex]), (Image) null, 1);
            finishMenu(m);
        }
    }

    void onCellChanged(int previousCell, int cell, ListMenu menuOrNull) {
        // The cell is recorded before anything starts, because pause and save checks read it.
        currentCell = cell;
        if (cell == MAP) {
            // Each non-menu cell is started on entry: map state 3, the stage with stageMode, the
            // score menu in mode 0, the game's soft keys, or a reset of the current link page.
            map.setState(3);
        } else if (cell == STAGE) {
            stage.start(stageMode);
        } else if (cell == SCORES) {
            hs.buildMenu();
            hs.handleMode(0);
        } else if (cell == GAME) {
            setGameKeys();
        } else if (cell == LINKS) {
            LinkMenu.menuItems[LinkMenu.focusIndex].reset();
        } else if (cell == TRIAL && previousCell == -1) {
            trial.handleKey(2);
        }
    }

    // --- flow decisions ---

    boolean testCondition(int branchCell) {
        // B_ENDLESS is true when stat 1, the stored checkpoint, is positive. B_AFTER is true after
        // a building (mode 0) or challenge (mode 5) game. B_SPEND also needs that building game
        // won and stars in the selected district.
        switch (branchCell) {
        case B_BOOT:
            return trial.active;
        case B_ENDLESS:
            return Profile.getInstance().getStat(1) > 0;
        case B_AFTER:
            return lastMode == 0 || lastMode == 5;
        case B_SPEND:
            return lastMode == 0 && lastSuccess && starCounts[MapScreen.selectedIndex << 1] > 0;
        default:
            return false;
        }
    }

    void handleCommand(int event) {
        switch (event) {
        case 0:
            // Event 0 saves only when it comes from the pause menu.
            if (currentCell == PAUSE) {
                saveAll();
            }
            break;
        case 3:
        case 12:
        case 13:
            // Event 3 starts mode 2, and events 12 and 13 start mode 1, all at level 0. Event 13
            // also clears stat 1, so that run ignores any stored checkpoint.
            gameMode = event == 3 ? 2 : 1;
            gameLevel = 0;
            gameParam = 0;
            startPending = true;
            if (event == 13) {
                Profile.getInstance().setStat(1, 0);
            }
            break;
        case 11:
            // The save comes before destroyApp so progress is written before the app ends.
            save();
            midlet.destroyApp(false);
            break;
        case 18:
            // Scores, achievements and progress are all wiped, then the defaults are saved so the
            // next load also starts fresh.
            hs.reset();
            AchievementTracker.getInstance().reset();
            resetProgress();
            save();
            break;
        case 20:
        case 21:
        case 22:
            // Events 20, 21 and 22 choose stageMode 8, 9 or 22 for the next STAGE entry.
            stageMode = event == 20 ? 8 : event == 21 ? 9 : 22;
            break;
        case 23:
        case 24:
            // Event 23 starts a challenge (mode 5) whose parameter is the selected district's unit
            // level. Event 24 starts building (mode 0) at Profile's active level.
            gameMode = event == 23 ? 5 : 0;
            gameLevel = event == 23 ? 0 : Profile.getInstance().getActiveLevel();
            gameParam = event == 23 ? getUnitLevel(MapScreen.selectedIndex) : 0;
            startPending = true;
            break;
        case 29:
            stageMode = 15;
            break;
        }
    }

    int nextCommand(int cell, int dt) {
        // Returns -1 to stay in the cell. Anything else is a negative code or an event number that
        // moves the flow on.
        switch (cell) {
        case MAP:
            return map.update(dt);
        case STAGE: {
            // The board's tip advances before the stage each frame.
            board.updateTip(dt);
            int r = stage.update(dt);
            // Stage result 3 becomes -3. Result 2 becomes 24, the number handleCommand treats as
            // starting a building, when stageMode is 8, and 1 otherwise.
            return r == 3 ? -3 : r == 2 ? (stageMode == 8 ? 24 : 1) : -1;
        }
        case GAME:
            return gameCommand(dt);
        case SCORES:
            return hs.update(dt) == 1 ? -3 : -1;
        case LINKS: {
            int[] r = LinkMenu.menuItems[LinkMenu.focusIndex].update(dt);
            // Reply 34 opens the page's link on a new thread unless the entry is "nolink", and
            // reply 5 leaves with -3.
            if (r != null && r[0] == 0 && r[1] == 34) {
                LinkMenu.selectedUrl = LinkMenu.links[LinkMenu.focusIndex];
                if (!"nolink".equals(LinkMenu.selectedUrl)) {
                    new Thread(new LinkMenu()).start();
                }
            }
            return r != null && r[0] == 0 && r[1] == 5 ? -3 : -1;
        }
        case TRIAL:
            return trial.update(dt) == 4 ? -2 : -1;
        default:
            return -1;
        }
    }

    // --- the game cell ---

    private int gameCommand(int dt) {
        // A popup on screen freezes the game. When the last one finishes, progress is saved and 27
        // is returned.
        if (popup != null) {
            if (popup.advance(dt)) {
                popup = null;
                if (popups.isEmpty()) {
                    save();
                    return 27;
                }
                popup = (ScorePopup) popups.elementAt(0);
                popups.removeElementAt(0);
            }
            return -1;
        }
        // A pending pause takes effect before any further game time passes.
        if (pausePending) {
            pausePending = false;
            return -2;
        }
        // The trial limit is checked only when it is positive.
        playTime += dt;
        if (trial.active && trial.timeoutMs > 0 && playTime >= trial.timeoutMs) {
            trial.handleKey(4);
            return 30;
        }
        // Each step is capped at 100 ms, so a 250 ms stall advances the game only 100 ms. A result
        // of 0 ends the game once.
        if (!gameOver && game.update(Math.min(dt, 100)) == 0) {
            gameOver = true;
            endGame();
        }
        // Soft keys are refreshed every frame because the power-up key depends on the game's
        // current state.
        setGameKeys();
        return -1;
    }

    private void setGameKeys() {
        // A popup's own keys stay while it is shown. Otherwise slot 3 gets 11, which keyPressed
        // treats as pause, and slot 1 gets 12 only when a power-up can be used.
        if (popup == null) {
            Device.setSoftKey(11, 3);
            Device.setSoftKey(game.canUsePowerUp() ? 12 : -1, 1);
        }
    }

    // the results of a finished game: tables, popups
    private void endGame() {
        // Endless (mode 1) posts its score to table 0 and its floors to table 1. Mode 2 posts
        // floors to table 2.
        lastMode = game.getGameMode();
        int score = game.getScore();
        int floors = game.getTowerCount();
        if (lastMode == 1) {
            hs.insertScore(0, new int[]{score}, null);
            hs.insertScore(1, new int[]{floors}, null);
        } else if (lastMode == 2) {
            hs.insertScore(2, new int[]{floors}, null);
        }
        // Popups are three quarters of the screen wide. Campaign modes get a district result, and
        // other modes a score-and-floors summary.
        int w = Device.getWidth() * 3 / 4;
        if (lastMode == 0 || lastMode == 5) {
            popup = new ScorePopup(w, -1, 1);
            campaignResult(popup, score);
        } else {
            popup = new ScorePopup(defaultFont, w, Device.getText(373), score, floors, -1, -1);
        }
        // An achievement popup is queued behind the result when any are pending.
        if (AchievementTracker.getInstance().hasPending()) {
            ScorePopup p = new ScorePopup(w, -1, 0);
            p.showMenu();
            popups.addElement(p);
        }
        Device.clearSoftKeys();
    }

    // a building (mode 0) or a challenge (mode 5) of the district on the map
    private void campaignResult(ScorePopup result, int score) {
        // A building succeeds when towers reach the goal for its difficulty. Its coins go into
        // stat 36 + d whether it succeeds or not, and only a success earns the score as gain.
        int d = MapScreen.selectedIndex;
        Profile profile = Profile.getInstance();
        int gain;
        if (lastMode == 0) {
            int level = game.getDifficulty();
            lastSuccess = game.getTowerCount() >= GameData.towerGoals[level];
            profile.setStat(36 + d, game.getCoinCount());
            gain = lastSuccess ? score : 0;
            if (lastSuccess) {
                profile.markCleared(d, level);
                starCounts[d << 1]++;
                // The first clear of district d opens district d + 1 if it is still locked (-1).
                // District 4 has no next district.
                if (++clearCounts[d] == 1 && d < 4 && nodeStates[d + 1] < 0) {
                    nodeStates[d + 1] = 0;
                }
                // The clears of all five districts are summed and reported to achievement 0.
                int built = 0;
                for (int i = 0; i < 5; i++) {
                    built += clearCounts[i];
                }
                AchievementTracker.getInstance().recordProgress(0, built);
                hs.insertScore(3 + d, new int[]{score}, null);
            }
            result.showCount(defaultFont, Device.getText(MapScreen.districtNameIds[d]), lastSuccess ? score : -1, lastSuccess);
        } else {
            // A challenge gains its progress value, and a positive gain counts as a win that
            // raises getUnitLevel for this district.
            gain = game.getProgress();
            lastSuccess = gain > 0;
            if (lastSuccess) {
                nodeCounts[d]++;
            }
            result.showChoice(d, lastSuccess);
        }
        // Progress never drops below 0. Medals count the thresholds reached, up to three: with
        // {100, 300, 600} and 350 points, medal is 2.
        nodeStates[d] = Math.max(0, nodeStates[d] + gain);
        int medal = 0;
        while (medal < 3 && nodeStates[d] >= GameData.medalThresholds[d][medal]) {
            medal++;
        }
        // Only newly earned medals add coins: going from one medal to two adds 1 to stat 36 + d.
        if (medal > nodeStates[d + 5]) {
            profile.setStat(36 + d, profile.getStat(36 + d) + medal - nodeStates[d + 5]);
            nodeStates[d + 5] = medal;
        }
        // The map receives the gain clamped to zero or more.
        MapScreen.setPendingGain(Math.max(0, gain));
    }

    private void paintHud(Graphics g) {
        int w = Device.getWidth();
        StringBuffer left = new StringBuffer().append(SharedUi.scoreLabel).append(' ').append(game.getScore());
        StringBuffer right = new StringBuffer().append(Device.getText(374)).append(' ').append(game.getTowerCount());
        // A building's goal comes from towerGoals, and other modes use getLevelGoal(2). A goal of
        // 0 or less hides the "/goal" suffix.
        int goal = game.getGameMode() == 0 ? GameData.towerGoals[game.getDifficulty()] : game.getLevelGoal(2);
        if (goal > 0) {
            right.append('/').append(goal);
        }
        textFont.drawText(g, left.toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
        textFont.drawText(g, right.toString(), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        int y = 4 + textFont.getHeight();
        StringBuffer status = new StringBuffer();
        if (game.getGameMode() == 2 || game.getGameMode() == 5) {
            // Timed modes 2 and 5 show seconds rounded up: 1001 ms shows 2 and 0 ms shows 0, and a
            // negative timer is clamped to 0.
            status.append(Device.getText(376)).append(' ').append(Math.max(0, game.getTimer() + 999) / 1000);
        } else {
            status.append(Device.getText(375)).append(' ').append(game.getLivesLeft());
        }
        status.append("  ").append(Device.getText(377)).append(' ').append(game.getCoinCount());
        textFont.drawText(g, status.toString(), 2, y, Graphics.TOP | Graphics.LEFT);
    }

    // --- painting ---

    void paintCell(int cell, Graphics g) {
        // PAUSE repaints the game exactly as GAME does. The map and the default cells get the
        // gradient background first.
        switch (cell) {
        case MAP:
            paintBackground(g);
            map.render(g);
            break;
        case STAGE:
            stage.paint(g);
            board.paintTip(g);
            break;
        case GAME:
        case PAUSE:
            game.render(g);
            game.renderComboMeter(g);
            paintHud(g);
            if (popup != null) {
                popup.paint(g);
            }
            break;
        default:
            paintBackground(g);
            if (cell == SCORES) {
                hs.paint(g);
            } else if (cell == LINKS) {
                paintLinks(g);
            } else if (cell == TRIAL && trial.currentScreen != null) {
                trial.currentScreen.paintDefault(g);
            }
        }
    }

    void paintMenu(int cell, Graphics g, ListMenu m) {
        m.paintDefault(g);
    }

    void paintLoading(Graphics g, int percent, int kind, int targetCell) {
        paintBackground(g);
        int w = Device.getWidth() >> 1;
        int x = w >> 1;
        int y = Device.getHeight() >> 1;
        g.setColor(0x115ea0);
        g.drawRect(x, y, w, 6);
        // The frame is half the screen wide and centred, so a 240-pixel screen gives 120 pixels at
        // x 60. The fill is (w - 3) scaled by percent, so 50% gives 58 pixels, and negative
        // percents are clamped to 0.
        g.fillRect(x + 2, y + 2, (w - 3) * Math.max(percent, 0) / 100, 3);
    }

    void paintTransition(int flags, int fromCell, int toCell, int ms, Graphics g) {
        // The black band grows by height * ms / 400: 80 pixels at 100 ms on a 320-pixel screen.
        // Flag bit 0 draws the remainder instead, 240 pixels here.
        int h = Device.getHeight() * ms / 400;
        g.setColor(0);
        g.fillRect(0, 0, Device.getWidth(), (flags & 1) != 0 ? Device.getHeight() - h : h);
    }

    void paintSlide(int flags, int fromCell, int ms, Graphics g) {
        // Flag 2 selects the shrinking form of the curtain, and any other flag the growing form.
        paintTransition(flags == 2 ? 1 : 0, fromCell, -1, ms, g);
    }

    private static void paintBackground(Graphics g) {
        ListMenu.fillGradient(g, 0, 0, Device.getWidth(), Device.getHeight(), 0x8fd0ff, 0xffffff, 2);
    }

    // the page of the selected link, with arrows to the other pages
    private static void paintLinks(Graphics g) {
        int x = 0;
        // With two or more links, arrows are drawn at both edges and the page starts past the left
        // arrow plus 5 pixels.
        if (LinkMenu.linkCount > 1) {
            int y = Device.getHeight() >> 1;
            x = LinkMenu.leftIcon.getWidth() + 5;
            g.drawImage(LinkMenu.leftIcon, 0, y, Graphics.LEFT | Graphics.VCENTER);
            g.drawImage(LinkMenu.rightIcon, Device.getWidth(), y, Graphics.RIGHT | Graphics.VCENTER);
        }
        LinkMenu.menuItems[LinkMenu.focusIndex].paint(g, x, 0);
    }

    private static int softKeyBar() {
        // Returns 0 before the fonts are set. finishMenu subtracts it from the menu height.
        return menuFont == null ? 0 : menuFont.getHeight() + 4;
    }

    // --- input ---

    void keyPressed(int cell, int keyCode, int type) {
        switch (cell) {
        case MAP:
            map.onKey(keyCode, type);
            break;
        case STAGE:
            // On STAGE the tip gets each key first, and the stage sees it only when the tip does
            // not consume it.
            if (!board.tipKey(keyCode, type)) {
                stage.handleKey(keyCode, type);
            }
            break;
        case GAME:
            if (popup != null) {
                popup.onKeyPressed(keyCode, type);
            } else if (type == 3 && keyCode == 11) {
                pausePending = true;
            } else if (type == 3 && keyCode == 12) {
                game.usePowerUp();
            } else if (type == 0 && Device.getKeyAction(keyCode) == 53) {
                game.drop();
            }
            break;
        case SCORES:
            hs.keyEvent(keyCode, type);
            break;
        case LINKS: {
            int action = type == 0 ? Device.getKeyAction(keyCode) : 0;
            if (action == 52 || action == 54) {
                // Adding linkCount - 1 steps back with wraparound: with 3 links at focus 0, going
                // left gives (0 + 2) % 3 = 2.
                LinkMenu.focusIndex = (LinkMenu.focusIndex + (action == 52 ? LinkMenu.linkCount - 1 : 1)) % LinkMenu.linkCount;
                LinkMenu.menuItems[LinkMenu.focusIndex].reset();
            } else {
                LinkMenu.menuItems[LinkMenu.focusIndex].handleKey(keyCode, type);
            }
            break;
        }
        case TRIAL:
            if (trial.currentScreen != null) {
                trial.currentScreen.handleKey(keyCode, type);
            }
            break;
        }
    }

    void pointerEvent(int cell, int x, int y, int type) {
        switch (cell) {
        case MAP:
            map.onPointer(x, y, type);
            break;
        case STAGE:
            if (!board.tipPointer(x, y, type)) {
                stage.handlePointer(x, y, type);
            }
            break;
        case GAME:
            if (popup != null) {
                popup.onPointer(x, y, type);
            } else if (type == 0) {
                game.drop();
            }
            break;
        case SCORES:
            hs.pointerEvent(x, y, type);
            break;
        case LINKS:
            LinkMenu.menuItems[LinkMenu.focusIndex].handlePointer(x, y, type);
            break;
        case TRIAL:
            if (trial.currentScreen != null) {
                trial.currentScreen.handlePointer(x, y, type);
            }
            break;
        }
    }

    // --- app events ---

    void onPause() {
        // A pause is requested only during live play, not while a result popup is showing.
        if (currentCell == GAME && popup == null) {
            pausePending = true;
        }
    }

    void onLeave() {
    }

    // the app is closing, or a game is left from the pause menu: keep the endless checkpoint too
    void saveAll() {
        // An endless game still running in GAME or PAUSE stores its checkpoint through
        // saveProgress before the record is written.
        if ((currentCell == GAME || currentCell == PAUSE) && !gameOver && game.getGameMode() == 1) {
            game.saveProgress(false);
        }
        save();
    }

    // --- saving ---

    private static void resetProgress() {
        Profile.getInstance().reset();
        for (int d = 0; d < 5; d++) {
            clearCounts[d] = nodeCounts[d] = levelCounts[d] = 0;
            // District 0 starts open (0) and the others locked (-1).
            nodeStates[d] = d == 0 ? 0 : -1;
            nodeStates[d + 5] = starCounts[d << 1] = 0;
            levelFlags[d] = new byte[4];
        }
        unlockedFlags = new boolean[27];
    }

    // record "sv": Profile, the campaign statics, the achievements
    private static void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            // The layout is Profile, then six ints and four flag bytes per district, then 27
            // booleans, then achievements. load reads in this same order, so any change must be
            // made to both.
            Profile.getInstance().write(out);
            for (int d = 0; d < 5; d++) {
                out.writeInt(clearCounts[d]);
                out.writeInt(nodeStates[d]);
                out.writeInt(nodeStates[d + 5]);
                out.writeInt(nodeCounts[d]);
                out.writeInt(starCounts[d << 1]);
                out.writeInt(levelCounts[d]);
                out.write(levelFlags[d]);
            }
            for (int i = 0; i < unlockedFlags.length; i++) {
                out.writeBoolean(unlockedFlags[i]);
            }
            AchievementTracker.getInstance().save(out);
            Device.writeSaveSlot("sv", baos.toByteArray());
            // needsSave is cleared only after a complete write. An exception leaves it set.
            needsSave = false;
        } catch (Exception e) {
        }
    }

    private static void load() {
        byte[] data = Device.readSaveSlot("sv");
        // Without a record the defaults from resetProgress stay. A read failure stops loading
        // part-way and keeps the values already read.
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            Profile.getInstance().read(in);
            for (int d = 0; d < 5; d++) {
                clearCounts[d] = in.readInt();
                nodeStates[d] = in.readInt();
                nodeStates[d + 5] = in.readInt();
                nodeCounts[d] = in.readInt();
                starCounts[d << 1] = in.readInt();
                levelCounts[d] = in.readInt();
                in.readFully(levelFlags[d]);
            }
            for (int i = 0; i < unlockedFlags.length; i++) {
                unlockedFlags[i] = in.readBoolean();
            }
            AchievementTracker.getInstance().load(in);
        } catch (Exception e) {
        }
    }
}
