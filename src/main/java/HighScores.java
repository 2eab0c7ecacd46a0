/*
 * Keeps a five-entry score table for each section, one section per row of the midlet's string
 * table, and shows it as a ListMenu with one sub-list per group of sections. The constructor loads
 * the table from save slot "hs", and each insertion or reset saves it again. Screen calls are
 * passed on to the menu. A type 3 event on key 5 in keyEvent sets a value that only the next
 * update returns. The table and its sizes are static, so each construction reallocates and reloads
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScores {
    private static String[][] names;
    /**
     * Rows 0 to 4 hold the table in descending order; row 5 only receives the score pushed off the
     * bottom and is never saved.
     */
    private static int[][][] scores;
    /**
     * Slot 0 is the section count, 1 the columns per row, 2 the last section inserted into, 3 the
     * flag set by handleMode, 4 the last rank returned.
     */
    private static int[] state;
    private ListMenu menu;
    private boolean needsRedraw;
    /**
     * Returned by the next update call, then cleared.
     */
    private int result;
    private boolean resumed;
    /**
     * Sections shown in each sub-list, paired by position with the header text ids in groupIds.
     */
    private static final int[][] groups = {{0, 1}, {3, 4, 5, 6, 7}, {2}};
    private static final int[] groupIds = {46, 62, 48};


    public HighScores() {
        state = new int[5];
        String[][] strings = GameMidlet.getInstance().getStrings();
        state[0] = strings.length;
        state[1] = 1;
        scores = new int[state[0]][6][state[1]];
        loadScores();
        result = 0;
        if (menu == null) {
            buildMenu();
        }
        needsRedraw = true;
    }

    // returns the rank of the new entry, or -1 if it did not make the table
    public final int insertScore(int section, int[] values, String playerName) {
        state[2] = section;
        int rank = 6;
        int[] entry = new int[1];
        for (int i = 0; i < values.length; i++) {
            entry[i] = values[i];
        }
        if (entry[0] > scores[section][4][0]) {
            for (int row = 4; row >= 0; row--) {
                if (entry[0] > scores[section][row][0]) {
                    scores[section][row + 1] = scores[section][row];
                    rank--;
                    if (row == 0) {
                        scores[section][row] = entry;
                        break;
                    }
                }
                // After a shift this test fails because the row still holds a smaller score, so it
                // only fires at the first row the entry does not beat.
                if (entry[0] <= scores[section][row][0]) {
                    scores[section][row + 1] = entry;
                    break;
                }
            }
            saveScores();
        } else {
            rank = -1;
        }
        state[4] = rank;
        return state[4];
    }

    public final boolean handleMode(int mode) {
        needsRedraw = true;
        resumed = mode == 1;
        if (state[0] == 1 || resumed) {
            state[3] = 1;
        } else {
            state[3] = 0;
        }
        if (mode == 2 || mode == 1) {
            return false;
        }
        return true;
    }

    public final int update(int delta) {
        if (needsRedraw) {
            Device.clearSoftKeys();
            Device.setSoftKey(5, 0);
            needsRedraw = false;
        }
        GameMidlet.markSkipUpdate();
        menu.update(delta);
        // Cleared after reading so each action is reported by one update call.
        int action = result;
        result = 0;
        return action;
    }

    public final void paint(Graphics g) {
        if (menu != null) {
            menu.paintDefault(g);
        }
    }

    public final void keyEvent(int key, int type) {
        if (type == 3 && key == 5) {
            result = 1;
        }
        if (menu != null) {
            menu.handleKey(key, type);
            // For event types 0 and 1, key actions 52 and 54 make the next update set the soft
            // keys again.
            if (type == 0 || type == 1) {
                switch (Device.getKeyAction(key)) {
                    case 52 /* '4' */:
                    case 54: /* '6' */
                        needsRedraw = true;
                        break;
                }
            }
        }
    }

    public final void pointerEvent(int x, int y, int type) {
        if (menu != null) {
            menu.handlePointer(x, y, type);
            needsRedraw = true;
        }
        needsRedraw = true;
    }

    /**
     * Builds text from row 0 of the section, its best score: each column's value is passed to
     * GameMidlet.getString and followed by a space; index does not change the result.
     */
    private static String formatScore(int section, int index) {
        String text = "";
        for (int i = 0; i < 1; i++) {
            text = new StringBuffer().append(text).append((GameMidlet.getInstance().getString(scores[section][0][i]))).toString();
            text = new StringBuffer().append(text).append(" ").toString();
        }
        return text;
    }

    /**
     * Writes sections × 5 rows × columns ints in the order loadScores reads them; any exception is
     * swallowed.
     */
    private static void saveScores() {
        if (GameScreen.saveDisabled) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int section = 0; section < state[0]; section++) {
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < state[1]; col++) {
                        dos.writeInt(scores[section][row][col]);
                    }
                }
            }
            Device.writeSaveSlot("hs", baos.toByteArray());
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
    }

    private static void loadScores() {
        try {
            // If the stored data is shorter than the table, readInt throws, the exception is
            // swallowed and the rows not yet read keep their zeros.
            byte[] data = Device.readSaveSlot("hs");
            if (data != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                for (int section = 0; section < state[0]; section++) {
                    for (int row = 0; row < 5; row++) {
                        for (int col = 0; col < state[1]; col++) {
                            scores[section][row][col] = dis.readInt();
                        }
                    }
                }
                dis.close();
                bais.close();
            }
        } catch (Exception e) {
        }
    }

    public final void reset() {
        for (int section = 0; section < state[0]; section++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < state[1]; col++) {
                    scores[section][row][col] = 0;
                }
            }
        }
        saveScores();
    }

    public final void buildMenu() {
        names = GameMidlet.getInstance().getStrings();
        menu = new ListMenu();
        menu.initialize(3, GameData.achievementTable.length, 3);
        menu.setHeaderIndicator(Device.getText(44), null, 1);
        ListMenu[] groupMenus = new ListMenu[GameData.achievementTable.length];
        for (int g = 0; g < groupIds.length; g++) {
            groupMenus[g] = new ListMenu();
            groupMenus[g].initialize(1, 6, 3);
            groupMenus[g].setHeader(Device.getText(groupIds[g]), null, 1);
            for (int r = 0; r < groups[g].length; r++) {
                // In group 1, item r stays empty when map node r is not unlocked, so later items
                // keep their positions.
                if (g == 1 && !MapScreen.isNodeUnlocked(r)) {
                    continue;
                }
                String scoreStr = formatScore(groups[g][r], 1);
                groupMenus[g].setItem(r, 1, new StringBuffer().append(names[groups[g][r]][0]).append(": ").append(scoreStr).toString(), (Image[]) null, -1);
            }
            // Each sub-list is 80 percent of the screen width and half its height, e.g. 192 by 160
            // on a 240 by 320 screen.
            groupMenus[g].layout(Device.getWidth() * 80 / 100, Device.getHeight() / 2, false);
            menu.setSubList(g, groupMenus[g]);
        }
        menu.selectItem(0);
        menu.layout(Device.getWidth(), Device.getHeight(), false);
    }

    public static String getTitle() {
        return Device.getText(44);
    }
}
