import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

// Starts DCGotham on MicroEmulator's headless device and plays it through the display, as a player does.
final class GameDriver {
    /**
     * Static, so the headless device is started only once for all the tests in the JVM.
     */
    private static boolean deviceReady;
    /**
     * This is the most recently started driver, so device() can stop a game that a failed test
     * left running.
     */
    private static GameDriver last;

    final DCGotham midlet;
    private final DisplayAccess display;

    // sets up MicroEmulator's headless MIDP device (record stores in memory) once,
    // and stops a game that a failed test left running
    static void device() throws Exception {
        if (!deviceReady) {
            org.microemu.app.Headless.main(new String[0]);
            deviceReady = true;
        }
        if (last != null && last.running()) {
            last.stop();
        }
    }

    GameDriver() throws Exception {
        device();
        midlet = new DCGotham();
        midlet.startApp();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        last = this;
    }

    // held by the game loop through each frame: what is read under it is read between frames
    Object frameLock() throws Exception {
        Field f = GameMidlet.class.getDeclaredField("frameLock");
        f.setAccessible(true);
        return f.get(midlet);
    }

    MenuFlow flow() throws Exception {
        Field f = DCGotham.class.getDeclaredField("currentFlow");
        f.setAccessible(true);
        return (MenuFlow) f.get(midlet);
    }

    GameScreen screen() throws Exception {
        Field f = DCGotham.class.getDeclaredField("gameScreen");
        f.setAccessible(true);
        return (GameScreen) f.get(midlet);
    }

    // waits until the flow rests on the cell (state 0)
    GameDriver waitFor(int cell) throws Exception {
        // Waits at most 20 s for the flow to reach the cell.
        long end = System.currentTimeMillis() + 20000;
        while (!at(cell)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the flow did not reach cell " + cell + ", it is on " + flow().currentCell);
            }
            Thread.sleep(20);
        }
        // Reaching the cell is not enough: this leaves a further 100 ms before the caller sends
        // any input.
        Thread.sleep(100);
        return this;
    }

    boolean at(int cell) throws Exception {
        synchronized (frameLock()) {
            MenuFlow b = flow();
            // A state of 0 with no target cell means the flow is resting rather than moving to or
            // from this cell.
            return b != null && b.currentCell == cell && b.state == 0 && b.targetCell == -1;
        }
    }

    ListMenu menu() throws Exception {
        return flow().currentMenu;
    }

    // the text a menu row shows (ListMenu keeps it wrapped into lines once laid out)
    static String label(ListMenu menu, int row) throws Exception {
        Field f = ListMenu.class.getDeclaredField("itemWrappedLines");
        f.setAccessible(true);
        String[] lines = ((String[][]) f.get(menu))[row];
        // This is null for a row that holds no text. Only the first wrapped line is returned.
        return lines == null ? null : lines[0];
    }

    GameDriver press(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        return settle();
    }

    // -6 left, -7 right soft key
    GameDriver softKey(int keyCode) throws Exception {
        return press(keyCode);
    }

    GameDriver tap(int x, int y) throws Exception {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        return settle();
    }

    // waits until the loop has taken the queued input and ended that frame
    private GameDriver settle() throws Exception {
        Field f = GameMidlet.class.getDeclaredField("events");
        f.setAccessible(true);
        java.util.Vector events = (java.util.Vector) f.get(midlet);
        long end = System.currentTimeMillis() + 5000;
        // Stops early if the loop has died, since then nothing would take the queued events, or
        // after 5 s.
        while (!events.isEmpty() && running() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The block is empty on purpose: taking the lock waits for the frame that took the input
        // to end.
        synchronized (frameLock()) {
        }
        Thread.sleep(100);
        return this;
    }

    // whether the game loop still runs
    boolean running() throws Exception {
        Field f = GameMidlet.class.getDeclaredField("loop");
        f.setAccessible(true);
        return ((Thread) f.get(midlet)).isAlive();
    }

    void stop() throws Exception {
        midlet.destroyApp(false);
        // Gives the loop time to end before the next test or a running() check.
        Thread.sleep(200);
    }
}
