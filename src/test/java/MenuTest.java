/*
 * Drives the game with simulated key and soft-key presses through GameDriver, waiting for the flow
 * to reach each screen before the next step. The tests check main-menu navigation into Help and
 * back, the reset-scores confirmation, and Exit. The "hs" save slot is seeded through Device
 * before a driver starts, then read back as raw bytes. Each test stops its driver, except the Exit
 * test, where the game ends by itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class MenuTest {
    static final int DOWN = -2, UP = -1, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void helpOpensAndBackReturnsToTheSameRowOfTheMainMenu() throws Exception {
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        game.press(UP).press(UP).waitFor(GameScreen.MAIN); // wraps to Exit, then Help
        game.press(FIRE).waitFor(GameScreen.HELP);
        ListMenu help = game.menu();
        assertEquals(15, help.itemCount);
        game.press(RIGHT);
        // RIGHT moves the Help selection from its first item to the second. Back below must still
        // restore the main menu's own row, not this index.
        assertEquals(1, help.selectedIndex);
        game.softKey(RIGHT_SOFT).waitFor(GameScreen.MAIN);
        // Row 6 is the row the two UP presses reached from row 0 before Help opened.
        assertEquals(6, game.menu().selectedIndex);
        game.stop();
    }

    @Test
    public void resetWithYesEmptiesTheHighScoresAndWithNoKeepsThem() throws Exception {
        // Called first, because the save slot is written before any GameDriver exists.
        GameDriver.device();
        byte[] stored = new byte[160];
        // 160 bytes hold 8 tables of 5 ints of 4 bytes each. readInt is big-endian, so bytes
        // 0,0,0,42 read as 42.
        stored[3] = 42; // table 0, row 0
        Device.writeSaveSlot("hs", stored);
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        openResetScores(game);
        game.press(DOWN).press(FIRE).waitFor(GameScreen.SETTINGS); // No
        assertEquals(42, bestScore());

        // The Settings selection stays on the reset row, so FIRE reopens the confirmation, and
        // FIRE again takes its default answer.
        game.press(FIRE).waitFor(GameScreen.CONFIRM).press(FIRE).waitFor(GameScreen.SETTINGS); // Yes
        assertEquals(0, bestScore());
        game.stop();
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        game.softKey(RIGHT_SOFT);
        // Polls every 20 ms for up to 5 seconds, so a game that never stops fails the assertion
        // instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (game.running() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(game.running());
    }

    private static void openResetScores(GameDriver game) throws Exception {
        // Three UP presses from row 0 wrap upward to the Settings row.
        game.press(UP).press(UP).press(UP).press(FIRE).waitFor(GameScreen.SETTINGS);
        game.press(FIRE).waitFor(GameScreen.CONFIRM);
    }

    private static int bestScore() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(Device.readSaveSlot("hs"))).readInt();
    }
}
