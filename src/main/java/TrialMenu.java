/*
 * Shows a run-limit notice driven by device properties: 10 activates it and gives a link, 11 a
 * timeout in seconds, 12 a run limit. With a non-zero limit each construction counts one run in
 * save slot pc. Once the count exceeds the limit, screen 1 is chosen. update lazily builds three
 * ListMenu screens, resets a screen when it becomes current, then feeds it input and maps its
 * soft-key results to actions or app exit. handleKey switches between the screens.
 */
import javax.microedition.lcdui.Image;

public final class TrialMenu implements Runnable {
    ListMenu currentScreen;
    private ListMenu[] screens;
    private String linkUrl;
    int screenIndex = 0;
    int hours;
    int timeoutMs;
    boolean exitFlag;
    private int count;
    private int limit;
    private boolean linkEnabled;
    boolean active;
    boolean expired;

    public TrialMenu() {
        linkUrl = Device.getProperty(10);
        // Only a set property 10 activates this; the value nolink keeps it active but hides the
        // link command.
        active = linkUrl != null;
        linkEnabled = !"nolink".equals(linkUrl);
        String timeoutText;
        if ((timeoutText = Device.getProperty(11)) != null) {
            // The property holds seconds and is stored as milliseconds.
            timeoutMs = Integer.parseInt(timeoutText) * 1000;
        }
        String limitText;
        if ((limitText = Device.getProperty(12)) != null) {
            limit = Integer.parseInt(limitText);
            if (limit != 0) {
                byte[] bs;
                // The run count is one byte, starting from zero when the slot is absent. Example:
                // stored 3 with limit 3 becomes 4, exceeds the limit and selects screen 1.
                if ((bs = Device.readSaveSlot("pc")) != null) {
                    count = bs[0];
                } else {
                    bs = new byte[1];
                }
                count++;
                bs[0] = (byte) count;
                Device.writeSave("pc", bs, 1);
                if (count > limit) {
                    screenIndex = 1;
                }
            }
        }
    }

    /**
     * Key 2 flushes saves and returns to screen 0, or to screen 1 once over the limit; key 4 shows
     * screen 2 and clears exitFlag. Returns whether the key was used, and false while inactive.
     */
    public final boolean handleKey(int i) {
        if (!active) {
            return false;
        }
        if (i == 2) {
            Device.flushSaves();
            if (count > limit) {
                screenIndex = 1;
            } else {
                screenIndex = 0;
            }
            return true;
        }
        if (i == 4) {
            exitFlag = false;
            screenIndex = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 while inactive, 4 when a screen yields command 1 or 5, else 0. A screen is only
     * reset on the call that makes it current, so input reaches it from the next call on.
     */
    public final int update(int i) {
        if (!active) {
            return 2;
        }
        if (expired) {
            return 0;
        }
        int action = 0;
        if (screens == null) {
            buildScreens();
        }
        if (currentScreen == null || currentScreen != screens[screenIndex]) {
            currentScreen = screens[screenIndex];
            currentScreen.reset();
        } else {
            int[] result;
            if ((result = currentScreen.update(i)) != null) {
                // result[1] is the chosen command: 24 opens the link, and 24 or 6 ends the app.
                if (result[1] == 1) {
                    exitFlag = true;
                    action = 4;
                } else if (result[1] == 24) {
                    GameMidlet.openPlatformUrl(linkUrl);
                    expired = true;
                } else if (result[1] == 5) {
                    exitFlag = true;
                    action = 4;
                } else if (result[1] == 6) {
                    expired = true;
                }
            }
        }
        // After an action the screens are dropped, so the next call rebuilds them starting at
        // screen 0.
        if (action != 0) {
            screenIndex = 0;
            Device.collectGarbage();
            currentScreen = null;
            screens = null;
        }
        if (expired) {
            // Only the call that sets expired destroys the app, because later calls return 0
            // early; exceptions are ignored.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception exception) {
            }
        }
        return action;
    }

    public final void run() {
    }

    /**
     * Screen 0 adds the runs left when a limit is set: limit 5 and count 3 give 5-3+1 = 3. Screens
     * 1 and 2 map command 24 when the link is enabled. Screen 2 uses command 5 while runs remain
     * and command 6 once over the limit.
     */
    public final void buildScreens() {
        String message = Device.getText(319);
        String choice;
        if (limit > 0) {
            message = new StringBuffer().append(message).append("\\n")
                    .append(Device.format(Device.getText(320), new String[]{new StringBuffer().append("").append(limit - count + 1).toString()}))
                    .toString();
            if (count > limit) {
                choice = Device.getText(321);
            } else {
                choice = Device.getText(63);
            }
        } else {
            choice = Device.getText(63);
        }
        String body;
        String label;
        if (linkEnabled) {
            // Registers command 24 so the soft keys of screens 1 and 2 can map to it.
            Device.registerCommand(24, 322, 0);
            body = new StringBuffer().append(choice).append("\\n").append(Device.getText(64)).toString();
            label = Device.getText(54);
        } else {
            label = Device.getText(323);
            body = new StringBuffer().append(choice).append("\\n").append(label).toString();
        }
        screens = new ListMenu[3];
        String header = Device.getText(324);
        screens[0] = GameMidlet.createScreen();
        screens[0].initialize(1, 2, 0);
        screens[0].setHeader(header, null, 1);
        screens[0].setItem(1, 1, message, (Image[]) null, 0);
        screens[0].softKeyMap[0] = 1;
        screens[0].layout(Device.getWidth(), Device.getHeight(), false);

        screens[1] = GameMidlet.createScreen();
        screens[1].initialize(1, 2, 0);
        screens[1].setHeader(header, null, 1);
        screens[1].setItem(1, 1, body, (Image[]) null, 0);
        if (linkEnabled) {
            screens[1].softKeyMap[0] = 24;
        }
        screens[1].softKeyMap[1] = 6;
        screens[1].layout(Device.getWidth(), Device.getHeight(), false);

        screens[2] = GameMidlet.createScreen();
        screens[2].initialize(1, 2, 0);
        screens[2].setHeader(header, null, 1);
        screens[2].setItem(1, 1, label, (Image[]) null, 0);
        if (linkEnabled) {
            screens[2].softKeyMap[0] = 24;
        }
        if (count > limit) {
            screens[2].softKeyMap[1] = 6;
        } else {
            screens[2].softKeyMap[1] = 5;
        }
        screens[2].layout(Device.getWidth(), Device.getHeight(), false);
    }

    public final String getTitle() {
        if (!active) {
            return null;
        }
        return Device.getText(53);
    }

    public final int getKind() {
        if (active) {
            return 4;
        }
        return 2;
    }
}
