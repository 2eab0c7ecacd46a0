/*
 * Runs the game from one thread: input callbacks only queue events, and the loop delivers them.
 * Each frame, the loop hands pending events to the subclass's handlers and calls update, both
 * under frameLock. It then repaints and waits for the paint before sleeping out the rest of the
 * frame. paint takes the same lock, so drawing never overlaps an update. Pause, resume, resize and
 * exit reach the subclass as onAppEvent ids 5, 1, 4 and 3. Taps and presses on the painted
 * soft-key labels become commands, using the ids set through Device.setSoftKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// Base MIDlet: a full-screen canvas and one loop thread that updates, delivers input and paints
public abstract class GameMidlet extends MIDlet implements Runnable {
    /**
     * This is the target frame length in ms. A slower frame still sleeps 1 ms before the next one.
     */
    private static final int FRAME_MS = 35;

    /**
     * This is set when the subclass is constructed, and getInstance returns null before that.
     */
    private static GameMidlet instance;
    /**
     * This is the time the last delta was measured from, and markSkipUpdate moves it to now.
     */
    private static long lastTime;

    private Surface surface;
    private Thread loop;
    /**
     * volatile lets the loop thread see a destroyApp call made on another thread.
     */
    private volatile boolean exiting;
    /**
     * This is false until the loop starts, so a resize before that is not reported.
     */
    private boolean running;
    /**
     * pauseApp and hideNotify can both fire, and this flag queues only one pause event (and one
     * resume event) per change.
     */
    private boolean away;

    // queued events: {0, keyCode, type} key, {1, x, y, type} pointer, {2, id} scene
    private final Vector events = new Vector();
    // held by the loop during update and by the canvas during paint
    private final Object frameLock = new Object();

    protected GameMidlet() {
        instance = this;
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    // the next delta is measured from now
    public static void markSkipUpdate() {
        lastTime = System.currentTimeMillis();
    }

    public static ListMenu createScreen() {
        return new ListMenu();
    }

    public static boolean openPlatformUrl(String url) {
        try {
            // A true result only means the request raised no exception.
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public abstract void update(int delta);

    public abstract void paint(Graphics g);

    public abstract void onKeyPressed(int keyCode, int type);

    public abstract void onPointerEvent(int x, int y, int type);

    public abstract void onAppEvent(int id);

    public abstract String[][] getStrings();

    public abstract String getString(int value);

    public abstract void setLanguage(int language);

    protected void startApp() {
        // The first start builds the canvas and the loop, and later starts count as a resume.
        if (surface == null) {
            surface = new Surface();
            Device.canvas = surface;
            Display.getDisplay(this).setCurrent(surface);
            loop = new Thread(this);
            loop.start();
        } else {
            comeBack();
        }
    }

    protected void pauseApp() {
        goAway();
    }

    // ends the app: the loop sends onAppEvent(3), stops and calls notifyDestroyed
    public void destroyApp(boolean unconditional) {
        exiting = true;
    }

    public void run() {
        // The loop polls every 10 ms until the canvas is on screen or the app is exiting.
        while (!exiting && !surface.isShown()) {
            sleep(10);
        }
        // The first delta counts from when the canvas appeared, not from thread start.
        markSkipUpdate();
        running = true;
        while (!exiting) {
            long start = System.currentTimeMillis();
            int delta = (int) (start - lastTime);
            // Clamping to at least 1 ms means update never gets 0 or a negative delta if the clock
            // steps back.
            if (delta < 1) {
                delta = 1;
            }
            lastTime = start;
            // Events are delivered before update so that a key seen this frame already affects
            // this frame's state.
            synchronized (frameLock) {
                deliverEvents();
                update(delta);
            }
            surface.repaint();
            // serviceRepaints blocks until paint has run, so each frame is drawn before the sleep.
            surface.serviceRepaints();
            // For example, a frame that took 20 ms sleeps 15, and one that took 50 sleeps 1.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            sleep(wait < 1 ? 1 : wait);
        }
        synchronized (frameLock) {
            // Event 3 is sent under the lock, and events still in the queue are not delivered.
            onAppEvent(3);
        }
        notifyDestroyed();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private void queue(int[] event) {
        synchronized (events) {
            events.addElement(event);
        }
    }

    private void deliverEvents() {
        int[][] pending;
        synchronized (events) {
            // The queue is copied and cleared under its own lock, and handlers run outside it.
            // Events they queue wait for the next frame.
            pending = new int[events.size()][];
            events.copyInto(pending);
            events.removeAllElements();
        }
        for (int i = 0; i < pending.length; i++) {
            int[] e = pending[i];
            if (e[0] == 0) {
                onKeyPressed(e[1], e[2]);
            } else if (e[0] == 1) {
                onPointerEvent(e[1], e[2], e[3]);
            } else {
                onAppEvent(e[1]);
            }
        }
    }

    private void goAway() {
        if (!away) {
            away = true;
            // 5 is the pause event and 1 the resume event.
            queue(new int[]{2, 5});
        }
    }

    private void comeBack() {
        if (away) {
            away = false;
            queue(new int[]{2, 1});
        }
    }

    // a soft key sends the command shown at its position
    private void softKey(int position) {
        int id = Device.getSoftKey(position);
        if (id != -1) {
            // The command id travels as a key code with type 3, which GameBoard.tipKey tells apart
            // from real keys.
            queue(new int[]{0, id, 3});
        }
    }

    private final class Surface extends Canvas {
        private int leftLabelW, rightLabelW, labelH;
        private boolean labelTapped;

        Surface() {
            setFullScreenMode(true);
        }

        protected void paint(Graphics g) {
            synchronized (frameLock) {
                // The clip is reset before the game draws and again before the labels, so no clip
                // carries over from one to the other.
                g.setClip(0, 0, getWidth(), getHeight());
                Device.getRenderer().setGraphics(g);
                GameMidlet.this.paint(g);
                g.setClip(0, 0, getWidth(), getHeight());
                paintSoftKeys(g);
            }
        }

        // the labels of positions 1 and 3 in the bottom corners, light text on a black box
        private void paintSoftKeys(Graphics g) {
            // The widths are zeroed first so that, with no font or no label, pointerPressed finds
            // no label area.
            leftLabelW = 0;
            rightLabelW = 0;
            BitmapFont font = Device.softKeyFont;
            if (font == null) {
                return;
            }
            String left = Device.softKeyLabels[1];
            String right = Device.softKeyLabels[3];
            int w = getWidth();
            int h = getHeight();
            // labelH keeps the last painted height and is 0 before the first paint.
            labelH = font.getHeight() + 2;
            if (left != null) {
                leftLabelW = font.measureWidth(left) + 4;
                g.setColor(0x000000);
                g.fillRect(0, h - labelH, leftLabelW, labelH);
                font.drawText(g, left, 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (right != null) {
                rightLabelW = font.measureWidth(right) + 4;
                g.setColor(0x000000);
                g.fillRect(w - rightLabelW, h - labelH, rightLabelW, labelH);
                font.drawText(g, right, w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        protected void keyPressed(int keyCode) {
            // -6 and -7 are taken as the left and right soft keys, and their releases are not
            // queued.
            if (keyCode == -6) {
                softKey(1);
            } else if (keyCode == -7) {
                softKey(3);
            } else {
                queue(new int[]{0, keyCode, 0});
            }
        }

        protected void keyReleased(int keyCode) {
            if (keyCode != -6 && keyCode != -7) {
                queue(new int[]{0, keyCode, 1});
            }
        }

        protected void pointerPressed(int x, int y) {
            labelTapped = false;
            // The hit areas are the label boxes from the last paint.
            if (y >= getHeight() - labelH) {
                if (x < leftLabelW) {
                    labelTapped = true;
                    softKey(1);
                } else if (x >= getWidth() - rightLabelW) {
                    labelTapped = true;
                    softKey(3);
                }
            }
            // A press on a label, and the drags and release after it, never reach the game.
            if (!labelTapped) {
                queue(new int[]{1, x, y, 0});
            }
        }

        protected void pointerReleased(int x, int y) {
            if (!labelTapped) {
                queue(new int[]{1, x, y, 1});
            }
        }

        protected void pointerDragged(int x, int y) {
            if (!labelTapped) {
                queue(new int[]{1, x, y, 2});
            }
        }

        protected void showNotify() {
            comeBack();
        }

        protected void hideNotify() {
            goAway();
        }

        protected void sizeChanged(int w, int h) {
            // A resize reaches the game as event 4 once the loop is running.
            if (running) {
                queue(new int[]{2, 4});
            }
        }
    }
}
