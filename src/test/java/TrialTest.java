/*
 * Checks the trial behaviour driven by JAD application properties, which are written into the
 * emulator's loaded JAD by reflection. The "pc" save slot is used as a play counter. Properties
 * are cleared after every test, so each test starts with only what it sets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.JadProperties;

public class TrialTest {
    static final int RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, UP = -1;

    // the application properties of the JAD, as the person who starts the game gives them
    private static Attributes jad() throws Exception {
        GameDriver.device();
        Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        return ((JadProperties) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
    }

    @After
    public void clearProperties() throws Exception {
        // The JAD object is shared across tests, so properties left over from one test would
        // change the screens of the next.
        jad().clear();
    }

    @Test
    public void eachStartCountsAPlayAndThePlaysPastTheLimitAreBlocked() throws Exception {
        // The counter starts at 0 and the play limit is 2. Starts one, two and three bring it to
        // 1, 2 and 3.
        Device.writeSaveSlot("pc", new byte[]{0});
        jad().putValue("Property-10", "nolink");
        jad().putValue("Property-12", "2");
        GameDriver game = new GameDriver().waitFor(GameScreen.TRIAL);
        assertEquals(1, Device.readSaveSlot("pc")[0]);
        game.softKey(LEFT_SOFT).waitFor(GameScreen.MAIN); // OK: play
        game.stop();

        new GameDriver().waitFor(GameScreen.TRIAL).stop();
        game = new GameDriver().waitFor(GameScreen.TRIAL);
        assertEquals(3, Device.readSaveSlot("pc")[0]);
        game.softKey(LEFT_SOFT);
        // A fixed sleep is used, since the expected result is that the screen does not change.
        Thread.sleep(300);
        assertEquals(GameScreen.TRIAL, game.flow().currentCell); // no way on to the game
        game.softKey(-7); // Exit
        Thread.sleep(500);
        assertFalse(game.running());
    }

    @Test
    public void theTimeLimitReachedInAGameBringsTheTrialScreen() throws Exception {
        jad().putValue("Property-10", "nolink");
        jad().putValue("Property-11", "1");
        GameDriver game = new GameDriver().waitFor(GameScreen.TRIAL);
        game.softKey(LEFT_SOFT).waitFor(GameScreen.MAIN);
        // Two DOWN presses move from row 0 to row 2, the Time attack row.
        game.press(-2).press(-2).press(FIRE).waitFor(GameScreen.GAME); // Time attack
        // No keys are pressed here. Only the time limit of 1 from Property-11 can bring the trial
        // screen back.
        game.waitFor(GameScreen.TRIAL);
        game.softKey(-7).waitFor(GameScreen.MAIN); // Back
        game.stop();
    }

    @Test
    public void withoutThePropertiesThereIsNoTrialScreenAndNoMoreGamesRow() throws Exception {
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        // A null label means the menu has no row 7.
        assertEquals(null, GameDriver.label(game.menu(), 7));
        game.stop();
    }

    @Test
    public void moreGamesPagesFollowTheLinksAndOpenOpensTheSelectedOne() throws Exception {
        // Two URLs joined by "!.!", which the menu counts as 2 links.
        jad().putValue("Property-5", "http://localhost/a?x=1!.!http://localhost/b?x=2");
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        assertEquals("More games", GameDriver.label(game.menu(), 7));
        // With the extra row, two UP presses from row 0 wrap to row 7, More games.
        game.press(UP).press(UP).press(FIRE).waitFor(GameScreen.LINKS);
        assertEquals(2, LinkMenu.linkCount);
        game.press(RIGHT);
        assertEquals(1, LinkMenu.focusIndex);
        game.softKey(LEFT_SOFT); // Open
        // Only the start of the selected URL is compared.
        assertTrue(LinkMenu.selectedUrl.startsWith("http://localhost/b?x=2"));
        game.softKey(-7).waitFor(GameScreen.MAIN); // Back
        game.stop();
    }
}
