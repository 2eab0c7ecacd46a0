/*
 * Boots the game to the main menu, checks the text-file labels of rows 0, 1 and 8, and checks that
 * one down press selects row 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

    @Test
    public void bootsToTheMainMenuWithItsRowsLabelledFromTheTextFile() throws Exception {
        GameDriver game = new GameDriver().waitFor(GameScreen.MAIN);
        ListMenu main = game.menu();
        assertEquals("Campaign", GameDriver.label(main, 0));
        assertEquals("Endless tower", GameDriver.label(main, 1));
        assertEquals("Exit", GameDriver.label(main, 8));

        game.press(-2);
        assertEquals(1, main.selectedIndex);
        game.stop();
    }
}
