/*
 * Plays the tower game through GameDriver on the emulated device and checks scores, lives, coins,
 * timers and saved records. Each test reaches a game from the main menu by key presses, then
 * drives drops by waiting for the crane to reach a chosen point before pressing fire. Private
 * fields are read and written by reflection through get and set, and each check runs inside the
 * frame lock, so it sees the state between two frames. Tests that lower GameData.floorThresholds
 * restore them in finally, so later tests see the usual values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

// The tower game as a player plays it: drops, misses, checkpoints, time attack, power-ups, pause.
// A block dropped at the far end of the crane's swing on the tower's side lands;
// one dropped at the far end on the other side lands more than half a block off, which costs a life.
public class GameTest {
    /**
     * Key codes as the driver feeds them to the display: -2 down, -5 fire, -6 left and -7 right
     * soft key.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void dropsRaiseTheFloorCountAndTheScore() throws Exception {
        GameDriver d = startEndless(new GameDriver().waitFor(GameScreen.MAIN));
        TowerGame g = game(d);
        assertEquals(0, g.getTowerCount());
        // land returns only once the floor count has risen, so each assertion that follows sees
        // the landed floor.
        land(d);
        assertEquals(1, g.getTowerCount());
        int score = g.getScore();
        land(d);
        assertEquals(2, g.getTowerCount());
        assertTrue(g.getScore() > score);
        land(d);
        assertEquals(3, g.getTowerCount());
        // Landed drops cost no life, so all three remain.
        assertEquals(3, g.getLivesLeft());
        d.stop();
    }

    @Test
    public void threeMissesEndTheGameWithTheResultsAndAHighScore() throws Exception {
        // device() runs first, so the emulated record store exists before the write.
        GameDriver.device();
        // Overwrites the high-score record before the run, so row 0 of each table can be checked
        // against this run alone.
        Device.writeSaveSlot("hs", new byte[160]);
        GameDriver d = startEndless(new GameDriver().waitFor(GameScreen.MAIN));
        TowerGame g = game(d);
        land(d);
        land(d);
        assertTrue(g.getScore() > 0);
        // Each miss costs one life: 3 becomes 2, then 1, then 0, which ends the game.
        for (int lives = 2; lives >= 0; lives--) {
            miss(d);
            assertEquals(lives, g.getLivesLeft());
        }
        waitUntil(d, "the results popup", new Check() {
            public boolean ok(GameDriver d) throws Exception {
                return get(d.screen(), "popup") != null;
            }
        });
        // Read once the popup is up, when the run has ended and score and floors no longer change.
        int score = g.getScore(), floors = g.getTowerCount();
        assertTrue(score > 0 && floors > 0);
        closePopups(d);
        DataInputStream hs = new DataInputStream(new ByteArrayInputStream(Device.readSaveSlot("hs")));
        assertEquals(score, hs.readInt()); // table 0 (endless score), row 0
        // Reading 4 bytes and then skipping 16 reaches table 1, so each table here spans 20 bytes,
        // five 4-byte rows.
        hs.skipBytes(16);
        assertEquals(floors, hs.readInt()); // table 1 (endless floors), row 0
        d.stop();
    }

    @Test
    public void continueRestoresTheCheckpointAfterARestartAndNewTowerStartsFromTheGround() throws Exception {
        // Checks the shipped value first, so the finally block restores exactly it.
        assertEquals(30, GameData.floorThresholds[0][0]);
        GameData.floorThresholds[0][0] = 2; // the first checkpoint at 2 floors instead of 30
        try {
            GameDriver d = startEndless(new GameDriver().waitFor(GameScreen.MAIN));
            TowerGame g = game(d);
            land(d);
            assertEquals(1, g.getCoinCount());
            land(d); // the checkpoint: one more coin
            assertEquals(2, g.getCoinCount());
            int score = g.getScore();
            land(d); // past the checkpoint: this floor is not kept
            // Right soft key pauses, and the pause menu's second row returns to the main menu.
            d.press(RIGHT_SOFT).waitFor(GameScreen.PAUSE).press(DOWN).press(FIRE).waitFor(GameScreen.MAIN);
            d.stop();

            Profile.getInstance().reset(); // only the record store may bring it back
            d = new GameDriver().waitFor(GameScreen.MAIN);
            // With a checkpoint saved, Endless opens its own menu, whose first row is Continue.
            d.press(DOWN).press(FIRE).waitFor(GameScreen.ENDLESS).press(FIRE).waitFor(GameScreen.GAME); // Continue
            g = game(d);
            // The checkpoint keeps 2 floors and the score as it stood there; the third floor and
            // its points are gone.
            assertEquals(2, g.getTowerCount());
            assertEquals(score, g.getScore());
            assertEquals(3, g.getLivesLeft());
            assertEquals(2, g.getCoinCount());
            land(d);
            assertEquals(3, g.getTowerCount());

            d.press(RIGHT_SOFT).waitFor(GameScreen.PAUSE).press(DOWN).press(FIRE).waitFor(GameScreen.MAIN);
            d.press(FIRE).waitFor(GameScreen.ENDLESS).press(DOWN).press(FIRE).waitFor(GameScreen.GAME); // New tower
            g = game(d);
            assertEquals(0, g.getTowerCount());
            assertEquals(0, g.getScore());
            // A new tower starts with the single coin a fresh game has.
            assertEquals(1, g.getCoinCount());
            assertEquals(0, Profile.getInstance().getStat(1));
            d.stop();
        } finally {
            GameData.floorThresholds[0][0] = 30;
        }
    }

    @Test
    public void timeAttackEndsWhenTheTimeRunsOutAndSavesABetterGhost() throws Exception {
        GameDriver.device();
        Device.writeSaveSlot("GHST", new byte[2]); // a ghost of one floor
        assertEquals(10, GameData.floorThresholds[1][0]);
        GameData.floorThresholds[1][0] = 2; // the first time bonus at 2 floors instead of 10
        try {
            GameDriver d = new GameDriver().waitFor(GameScreen.MAIN);
            d.press(DOWN).press(DOWN).press(FIRE).waitFor(GameScreen.GAME);
            TowerGame g = game(d);
            // Gives the loop a few frames, in which a running clock would have moved.
            Thread.sleep(300);
            assertEquals(30000, g.getTimer()); // the clock waits for the first drop
            land(d);
            int left = g.getTimer();
            assertTrue(left < 30000);
            land(d);
            assertTrue(g.getTimer() > left + 6000); // + 12 s at the bonus floor
            // The timer is written under the frame lock, so the loop reads it only between frames.
            synchronized (d.frameLock()) {
                set(g, "timer", 300); // instead of waiting 40 s
            }
            waitUntil(d, "the results popup", new Check() {
                public boolean ok(GameDriver d) throws Exception {
                    return get(d.screen(), "popup") != null;
                }
            });
            assertTrue(g.getTimer() <= 0);
            // The ghost record grew from 2 to 4 bytes, two bytes per floor.
            assertEquals(4, Device.readSaveSlot("GHST").length); // two floors
            closePopups(d);

            // The main menu keeps the time-attack row selected, so fire starts another run, which
            // loads the saved ghost of 2 floors.
            d.press(FIRE).waitFor(GameScreen.GAME); // the next run races the better ghost
            assertEquals(2, ((Ghost) get(game(d), "ghost")).bestCount);
            d.stop();
        } finally {
            GameData.floorThresholds[1][0] = 10;
        }
    }

    @Test
    public void aPowerUpUsesACoin() throws Exception {
        GameDriver d = startEndless(new GameDriver().waitFor(GameScreen.MAIN));
        TowerGame g = game(d);
        land(d);
        // The power-up is tried only while a block hangs from the crane.
        waitForHangingBlock(d);
        assertTrue(g.canUsePowerUp());
        assertEquals(1, g.getCoinCount());
        // The left soft key spends the coin.
        d.softKey(LEFT_SOFT);
        assertEquals(0, g.getCoinCount());
        assertEquals(24, block(g, "activeBlocks", 0).getKind()); // the freeze block
        assertTrue(!g.canUsePowerUp());
        d.stop();
    }

    @Test
    public void pauseAndResumeKeepTheGame() throws Exception {
        GameDriver d = startEndless(new GameDriver().waitFor(GameScreen.MAIN));
        TowerGame g = game(d);
        land(d);
        land(d);
        int score = g.getScore();
        d.softKey(RIGHT_SOFT).waitFor(GameScreen.PAUSE);
        // elapsed is read once the pause has settled; 300 ms later it must be unchanged.
        int elapsed = ((Integer) get(g, "elapsed")).intValue();
        Thread.sleep(300);
        assertEquals(elapsed, ((Integer) get(g, "elapsed")).intValue()); // the game stands still
        d.press(FIRE).waitFor(GameScreen.GAME); // Resume
        // Resume continues the same TowerGame object rather than a new one.
        assertSame(g, game(d));
        assertEquals(2, g.getTowerCount());
        assertEquals(score, g.getScore());
        assertEquals(3, g.getLivesLeft());
        land(d);
        assertEquals(3, g.getTowerCount());
        d.stop();
    }

    @Test
    public void theCraneSwingsOnACosineAQuarterTurnAheadOfTheSine() {
        MathUtil.initTables();
        // Sine at 64 equals cosine at 0, so 64 units make a quarter turn and a full turn is 256.
        assertEquals(MathUtil.sine(64), MathUtil.cosine(0));
    }

    // --- playing ---

    // Endless tower from the main menu; "New tower" when a checkpoint offers Continue
    private static GameDriver startEndless(GameDriver d) throws Exception {
        // Down moves from row 0 to row 1, Endless.
        d.press(DOWN).press(FIRE);
        // A saved checkpoint routes through ENDLESS first, where the second row starts a new
        // tower.
        if (waitForEither(d, GameScreen.GAME, GameScreen.ENDLESS) == GameScreen.ENDLESS) {
            d.press(DOWN).press(FIRE).waitFor(GameScreen.GAME);
        }
        // A fresh game opens with no popup.
        assertNull(get(d.screen(), "popup"));
        return d;
    }

    // closes the results popup and the achievements one that may follow; each takes keys once open
    private static void closePopups(GameDriver d) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ScorePopup p;
        while ((p = (ScorePopup) get(d.screen(), "popup")) != null && System.currentTimeMillis() < end) {
            // Fire is sent only in state 2, when the popup takes keys; the loop ends when the
            // popup field is null or after 10 s.
            if (p.getState() == 2) {
                d.press(FIRE);
            }
            Thread.sleep(20);
        }
        d.waitFor(GameScreen.MAIN);
    }

    private static void land(GameDriver d) throws Exception {
        final TowerGame g = game(d);
        final int floors = g.getTowerCount();
        // side 1 drops toward the tower, so the block lands.
        dropAtTheEnd(d, 1);
        waitUntil(d, "a floor", new Check() {
            public boolean ok(GameDriver d) throws Exception {
                return g.getTowerCount() > floors;
            }
        });
    }

    private static void miss(GameDriver d) throws Exception {
        final TowerGame g = game(d);
        final int lives = g.getLivesLeft();
        // side -1 drops from the far end on the other side, which lands more than half a block
        // off.
        dropAtTheEnd(d, -1);
        waitUntil(d, "a lost life", new Check() {
            public boolean ok(GameDriver d) throws Exception {
                return g.getLivesLeft() < lives;
            }
        });
    }

    // drops the hanging block at the far end of the swing on this side (1: right, the tower's side)
    private static void dropAtTheEnd(GameDriver d, final int side) throws Exception {
        waitForHangingBlock(d);
        final RopeRenderer hero = (RopeRenderer) get(game(d), "rope");
        waitUntil(d, "end of the swing", new Check() {
            public boolean ok(GameDriver d) throws Exception { // dx runs from -3.8 to 4 times the amplitude
                // Example: amplitude 10 gives a threshold of 40 * 93 / 100 = 37, while the ends
                // are 40 and -38, so both sides reach it; the shorter left end is 95% of four
                // times the amplitude, above the 93% bound.
                return side * hero.dx > hero.amplitude * 4 * 93 / 100;
            }
        });
        d.press(FIRE);
    }

    private static void waitForHangingBlock(GameDriver d) throws Exception {
        final TowerGame g = game(d);
        waitUntil(d, "a hanging block", new Check() {
            public boolean ok(GameDriver d) throws Exception {
                // State 1 is the block hanging from the crane, ready to drop.
                return block(g, "activeBlocks", 0).getState() == 1;
            }
        });
    }

    /**
     * Returns whichever of the two cells the flow rests on, or fails after 20 s.
     */
    private static int waitForEither(GameDriver d, int a, int b) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (d.at(a) || d.at(b)) {
                // The same settling pause as waitFor, before the cell is read.
                Thread.sleep(100);
                return d.flow().currentCell;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the flow is on " + d.flow().currentCell);
    }

    interface Check {
        boolean ok(GameDriver d) throws Exception;
    }

    /**
     * Polls every 2 ms for up to 10 s, so a short window such as the end of the swing is not
     * skipped over.
     */
    private static void waitUntil(GameDriver d, String what, Check c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!ok(d, c)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what);
            }
            Thread.sleep(2);
        }
    }

    // checked between two frames of the game loop
    private static boolean ok(GameDriver d, Check c) throws Exception {
        synchronized (d.frameLock()) {
            return c.ok(d);
        }
    }

    // --- private state ---

    static TowerGame game(GameDriver d) throws Exception {
        return (TowerGame) get(d.screen(), "game");
    }

    /**
     * Element i of a Block array field, such as the first active block.
     */
    static Block block(TowerGame g, String array, int i) throws Exception {
        return ((Block[]) get(g, array))[i];
    }

    /**
     * Looks the field up on the object's runtime class, and getDeclaredField searches only that
     * class, not its superclasses.
     */
    static Object get(Object o, String name) throws Exception {
        return get(o, o.getClass(), name);
    }

    /**
     * Takes the declaring class explicitly, for fields declared above the runtime class.
     */
    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes an int field; the caller holds the frame lock when the loop also uses it.
     */
    static void set(Object o, String name, int value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(o, value);
    }
}
