import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;

// The city campaign played through DCGotham/GameScreen: map, district, building game, upgrade, challenge, saving.
public class CampaignTest {
    /**
     * Negative key codes as the driver sends them: -6 and -7 are the left and right soft keys.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void theFirstMapVisitRunsTheIntroAndThenTheWelcomeDialog() throws Exception {
        GameDriver game = fresh();
        game.press(FIRE).waitFor(GameScreen.MAP); // Campaign
        MapScreen map = map(game);
        assertNotNull(get(map, "intro"));
        assertTrue(GameScreen.unlockedFlags[25]);
        game.softKey(LEFT_SOFT); // Next: the intro has one caption
        assertTrue(gone(map, "intro"));
        assertTrue(GameScreen.unlockedFlags[0]);
        assertTrue(opens((DialogBox) get(map, "dialog"))); // "Welcome to the city!"
        game.stop();
    }

    @Test
    public void theFirstBuildVisitShowsItsTipUntilClosedAndTheNextVisitNone() throws Exception {
        GameDriver game = fresh();
        skipStory();
        // Only the build tip's entry counts as unseen. All other story entries stay shown.
        GameScreen.unlockedFlags[9] = false;
        game.press(FIRE).waitFor(GameScreen.MAP).press(FIRE).waitFor(GameScreen.DISTRICT);
        game.press(FIRE).waitFor(GameScreen.STAGE); // Build
        GameBoard board = (GameBoard) get(game.screen(), "board");
        Thread.sleep(4500); // longer than a status line shows by itself
        assertTrue(board.hasTip());
        assertEquals(Device.getText(256), get(get(board, "statusBar"), "text"));
        // A tap inside the board closes the tip.
        game.tap(120, 250);
        Thread.sleep(300);
        assertFalse(board.hasTip());
        game.softKey(RIGHT_SOFT).waitFor(GameScreen.DISTRICT); // Back
        game.press(FIRE).waitFor(GameScreen.STAGE);
        // The first close recorded the tip as seen, so the second visit shows none.
        assertFalse(board.hasTip());
        game.stop();
    }

    @Test
    public void backFromADistrictTheMapShowsItsOwnSoftKeysAndTakesKeys() throws Exception {
        GameDriver game = fresh();
        skipStory();
        game.press(FIRE).waitFor(GameScreen.MAP).press(FIRE).waitFor(GameScreen.DISTRICT);
        game.softKey(RIGHT_SOFT).waitFor(GameScreen.MAP); // Back
        assertEquals(0, Device.getSoftKey(1)); // Select
        assertEquals(13, Device.getSoftKey(3)); // Menu
        game.softKey(RIGHT_SOFT).waitFor(GameScreen.CITY);
        game.stop();
    }

    @Test
    public void winningABuildingGameMarksItBuiltAndOpensTheNextDistrict() throws Exception {
        GameDriver game = fresh();
        skipStory();
        game.press(FIRE).waitFor(GameScreen.MAP).press(FIRE).waitFor(GameScreen.DISTRICT);
        game.press(FIRE).waitFor(GameScreen.STAGE); // Build: the House (level 0)
        game.press(FIRE); // Go
        stageState(game, 2);
        game.press(FIRE).waitFor(GameScreen.GAME); // OK
        assertEquals(0, tower(game).getGameMode());
        win(game, GameData.towerGoals[0]);
        closePopups(game);
        game.waitFor(GameScreen.STAGE); // a new building earned a star: spend it
        assertTrue(Profile.getInstance().isLevelCleared(0, 0));
        assertEquals(1, GameScreen.clearCounts[0]);
        assertEquals(1, GameScreen.starCounts[0]);
        // 0 marks a district open and -1 a locked one, as the saved state checks later show.
        assertEquals(0, GameScreen.nodeStates[1]); // Harbor is open
        assertTrue(GameScreen.nodeStates[0] > 0);
        game.softKey(RIGHT_SOFT).waitFor(GameScreen.MAP); // Done
        // Leaving with Done drops the unspent star.
        assertEquals(0, GameScreen.starCounts[0]);
        game.stop();
    }

    @Test
    public void withoutStarsTheUpgradeRowCannotBeChosen() throws Exception {
        GameDriver game = fresh();
        skipStory();
        builtHouse(0);
        game.press(FIRE).waitFor(GameScreen.MAP).press(FIRE).waitFor(GameScreen.DISTRICT);
        game.press(DOWN).press(FIRE);
        // Gives the flow time to switch. Staying on DISTRICT shows that the row refused the press.
        Thread.sleep(500);
        assertEquals(GameScreen.DISTRICT, game.flow().currentCell);
        game.stop();
    }

    @Test
    public void aChallengeResultChangesTheDistrictsPoints() throws Exception {
        GameDriver game = fresh();
        skipStory();
        // Starting from 25 points, the asserts below expect 500 to be added for the win: 525.
        GameScreen.nodeStates[0] = 25;
        game.press(FIRE).waitFor(GameScreen.MAP).press(FIRE).waitFor(GameScreen.DISTRICT);
        game.press(UP).press(FIRE).waitFor(GameScreen.GAME); // Challenge
        assertEquals(5, tower(game).getGameMode());
        win(game, tower(game).getLevelGoal(2));
        closePopups(game);
        game.waitFor(GameScreen.MAP);
        assertEquals(525, GameScreen.nodeStates[0]);
        assertEquals(1, GameScreen.nodeCounts[0]);
        assertEquals(1, GameScreen.nodeStates[5]); // the first medal
        assertEquals(1, Profile.getInstance().getStat(36)); // and a power-up coin for Downtown
        long end = System.currentTimeMillis() + 5000;
        // The label catches up after the flow returns, so it is polled for up to 5 s.
        while (!"Points: 525".equals(get(map(game), "countLabel")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("Points: 525", get(map(game), "countLabel"));
        game.stop();
    }

    @Test
    public void anUpgradeSpendsAStarAndSetsTheItemAndTheProgressSurvivesANewStart() throws Exception {
        GameDriver game = fresh();
        skipStory();
        builtHouse(1);
        openUpgrade(game);
        game.press(FIRE); // the House
        stageState(game, 1);
        game.press(FIRE).waitFor(GameScreen.MAP); // the roof: the last star is spent
        assertEquals(0, GameScreen.starCounts[0]);
        assertEquals(2, GameScreen.levelFlags[0][0]);
        game.stop(); // a new GameScreen forgets it all in memory: only the record "sv" keeps it

        // A new driver builds a fresh GameScreen, so everything asserted below was loaded from the
        // record.
        game = new GameDriver().waitFor(GameScreen.MAIN);
        assertTrue(Profile.getInstance().isLevelCleared(0, 0));
        assertFalse(Profile.getInstance().isLevelCleared(0, 1));
        assertEquals(1, GameScreen.clearCounts[0]);
        assertEquals(0, GameScreen.nodeStates[1]);
        assertEquals(-1, GameScreen.nodeStates[2]);
        assertEquals(2, GameScreen.levelFlags[0][0]);
        assertEquals(0, GameScreen.starCounts[0]);
        assertTrue(GameScreen.unlockedFlags[25]);
        game.press(FIRE).waitFor(GameScreen.MAP);
        assertNull(get(map(game), "intro")); // no intro the second time
        game.stop();
    }

    // the main menu, with the campaign as GameScreen's own reset leaves it (saved too)
    private static GameDriver fresh() throws Exception {
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        // Three UP presses reach Settings. The three DOWN presses below undo them and land on
        // Campaign.
        game.press(UP).press(UP).press(UP).press(FIRE).waitFor(GameScreen.SETTINGS); // Settings
        game.press(FIRE).waitFor(GameScreen.CONFIRM).press(FIRE).waitFor(GameScreen.SETTINGS); // Reset: Yes
        game.softKey(RIGHT_SOFT).waitFor(GameScreen.MAIN).press(DOWN).press(DOWN).press(DOWN); // back on Campaign
        // The static index outlives each test, so it is set back to the first district.
        MapScreen.selectedIndex = 0;
        return game;
    }

    // every story entry counts as shown, so no dialog waits on the map
    private static void skipStory() {
        Arrays.fill(GameScreen.unlockedFlags, true);
    }

    // the House of Downtown built, with stars to spend
    private static void builtHouse(int stars) {
        // Sets the same counters that a won building game leaves, as checked in the winning test.
        Profile.getInstance().markCleared(0, 0);
        GameScreen.clearCounts[0] = 1;
        GameScreen.nodeStates[1] = 0;
        GameScreen.starCounts[0] = stars;
    }

    private static void openUpgrade(GameDriver game) throws Exception {
        game.press(FIRE).waitFor(GameScreen.MAP).press(FIRE).waitFor(GameScreen.DISTRICT);
        game.press(DOWN).press(FIRE).waitFor(GameScreen.STAGE);
    }

    private static TowerGame tower(GameDriver game) throws Exception {
        return (TowerGame) get(game.screen(), "game");
    }

    // the tower reaches the goal: the last floor lands inside a frame of the game loop
    private static void win(GameDriver driver, int floors) throws Exception {
        TowerGame game = tower(driver);
        // Holding the frame lock keeps the game loop from running between the count change and the
        // landing. towerCount is set to floors - 1, so this one landing reaches the goal.
        synchronized (driver.frameLock()) {
            Field count = TowerGame.class.getDeclaredField("towerCount");
            count.setAccessible(true);
            count.setInt(game, floors - 1);
            game.onTowerLanded(0);
        }
    }

    // closes each result popup as a player does, until the flow leaves the game
    private static void closePopups(GameDriver game) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (game.flow().currentCell == GameScreen.GAME && System.currentTimeMillis() < end) {
            ScorePopup popup = (ScorePopup) get(game.screen(), "popup");
            // FIRE goes only to a popup in state 2. The loop polls every 50 ms for up to 20 s.
            if (popup != null && popup.getState() == 2) {
                game.press(FIRE);
            }
            Thread.sleep(50);
        }
    }

    // waits until the district screen shows the state (1 item row, 2 confirm)
    private static void stageState(GameDriver game, int state) throws Exception {
        Object stage = get(game.screen(), "stage");
        long end = System.currentTimeMillis() + 5000;
        // The state field is a byte, so reflection returns it boxed as Byte.
        while (((Byte) get(stage, "state")).intValue() != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, ((Byte) get(stage, "state")).intValue());
        Thread.sleep(100);
    }

    private static MapScreen map(GameDriver game) throws Exception {
        return (MapScreen) get(game.screen(), "map");
    }

    // waits until the field is null
    private static boolean gone(Object o, String name) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (get(o, name) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Checks once more after the deadline, so a timeout returns false.
        return get(o, name) == null;
    }

    // waits until the dialog shows its text
    private static boolean opens(DialogBox dialog) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!dialog.isActive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return dialog.isActive();
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared by the exact runtime class, not by its
        // superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
