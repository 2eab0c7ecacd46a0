/*
 * Plays Time attack through GameDriver and checks that results reach the high-score record and
 * that an achievement unlocks. Private fields of TowerGame, GameScreen, AchievementTracker and
 * HighScores are read or forced by reflection to reach states quickly. Every helper polls against
 * a deadline instead of failing, so a timeout only shows up in a later assertion.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class ScoresTest {
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6;

    @Test
    public void aTimeAttackResultGoesIntoItsTableAtItsRankAndSurvivesARestart() throws Exception {
        GameDriver.device();
        // Table 2 starts as 3,2,0,0,0. A result of 1 is below 2 and above 0, so it lands at index
        // 2 and pushes the zeros down.
        Device.writeSaveSlot("hs", table(2, new int[]{3, 2, 0, 0, 0}));
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        TowerGame tower = startTimeAttackWithOneFloor(game);
        assertEquals(1, tower.getTowerCount());
        endAndClosePopups(game, tower);
        game.stop();

        // A second game is started and stopped at the main menu before the static HighScores table
        // is read, so the check covers the restart in the test name.
        new GameDriver().waitFor(GameScreen.MAIN).stop();
        // A null instance works because the field is static. Index 2 picks the seeded table, and
        // column 0 of each row is compared.
        int[][] rows = ((int[][][]) get(HighScores.class, null, "scores"))[2];
        assertArrayEquals(new int[]{3, 2, 1, 0, 0}, new int[]{rows[0][0], rows[1][0], rows[2][0], rows[3][0], rows[4][0]});
    }

    @Test
    public void theFifthPowerUpUnlocksItsAchievementShowsThePopupAndMarksTheList() throws Exception {
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        // The tracker is reset and then counter 2 is set to 4, so the one power-up used below is
        // the fifth.
        AchievementTracker.getInstance().reset();
        ((int[]) get(AchievementTracker.class, AchievementTracker.getInstance(), "counters"))[2] = 4; // 4 used before
        TowerGame tower = startTimeAttackWithOneFloor(game);
        set(tower, "coinCount", 1);
        waitForPowerUp(tower);
        game.softKey(LEFT_SOFT); // power-up
        // The name is read before the game ends, so the popup and the list can be compared against
        // it.
        String name = Device.getText(GameData.achievementTable[13][2]);
        assertTrue(AchievementTracker.getInstance().isUnlocked(13));

        endGame(game, tower);
        ScorePopup results = open(game, null);
        game.press(FIRE); // the results
        // Passing the results popup as last skips it, so this waits for the next popup.
        ScorePopup popup = open(game, results);
        assertEquals(name, GameDriver.label((ListMenu) get(ScorePopup.class, popup, "menu"), 1));
        game.press(FIRE).waitFor(GameScreen.MAIN);

        openRow(game, 3).waitFor(GameScreen.ACHIEVEMENTS);
        // Row 13 of the list shows the name followed by ": " and text 371.
        assertEquals(name + ": " + Device.getText(371), GameDriver.label(game.menu(), 13));
        game.stop();
    }

    // Time attack from the main menu; drops until the first floor stands
    private static TowerGame startTimeAttackWithOneFloor(GameDriver game) throws Exception {
        openRow(game, 2).waitFor(GameScreen.GAME);
        // The running TowerGame is taken from the screen's private field, so its floor count can
        // be polled.
        TowerGame tower = (TowerGame) get(GameScreen.class, game.screen(), "game");
        // Each drop gets 1.5 seconds to settle, within a 20-second limit.
        long end = System.currentTimeMillis() + 20000;
        while (tower.getTowerCount() == 0 && System.currentTimeMillis() < end) {
            game.press(FIRE);
            Thread.sleep(1500);
        }
        return tower;
    }

    // runs the clock out: the game ends by itself and GameScreen shows the results
    private static void endGame(GameDriver game, TowerGame tower) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The private timer is forced to 1 every 30 ms until GameScreen holds a popup, or 10
        // seconds pass.
        while (get(GameScreen.class, game.screen(), "popup") == null && System.currentTimeMillis() < end) {
            set(tower, "timer", 1);
            Thread.sleep(30);
        }
    }

    // waits until a popup other than the last one is open and takes keys
    private static ScorePopup open(GameDriver game, ScorePopup last) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ScorePopup p;
        // Keeps waiting while there is no popup, while it is still the last one, or while its
        // state is not 2.
        while (((p = (ScorePopup) get(GameScreen.class, game.screen(), "popup")) == null || p == last || p.getState() != 2)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // After a timeout this can return null or the last popup.
        return p;
    }

    private static void endAndClosePopups(GameDriver game, TowerGame tower) throws Exception {
        endGame(game, tower);
        long end = System.currentTimeMillis() + 10000;
        // FIRE every 500 ms dismisses the popups one by one until the flow is back on the main
        // menu.
        while (game.flow().currentCell != GameScreen.MAIN && System.currentTimeMillis() < end) {
            game.press(FIRE);
            Thread.sleep(500);
        }
        game.waitFor(GameScreen.MAIN);
    }

    // the block hangs and the power-up soft key is up
    private static void waitForPowerUp(TowerGame tower) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!(tower.canUsePowerUp() && Device.getSoftKey(1) == 12) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    private static GameDriver openRow(GameDriver game, int row) throws Exception {
        // At most 10 DOWN presses. The loop stops as soon as the selection is on the row.
        for (int i = 0; i < 10 && game.menu().selectedIndex != row; i++) {
            game.press(DOWN);
        }
        return game.press(FIRE);
    }

    // a "hs" record: 8 tables of 5 scores, one table filled
    private static byte[] table(int section, int[] values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int s = 0; s < 8; s++) {
            for (int r = 0; r < 5; r++) {
                // DataOutputStream writes big-endian ints, giving 8 × 5 × 4 = 160 bytes.
                out.writeInt(s == section ? values[r] : 0);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The class is passed explicitly so static fields can be read with a null instance.
     * getDeclaredField finds only fields declared on that exact class.
     */
    private static Object get(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Object o, String name, int value) throws Exception {
        // Uses the runtime class of o, so the field must be declared there and not on a
        // superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }
}
