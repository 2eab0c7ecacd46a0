/*
 * Static services shared by the whole MIDlet. The canvas set by GameMidlet provides the screen
 * size and key mapping. Texts are loaded from the JAR on first use. Resource ids map to JAR paths,
 * and saves are kept in one RecordStore per name. registerCommand records a label and a type per
 * command id. setSoftKey then copies a label into softKeyLabels, which GameMidlet's canvas paints
 * and hit-tests. Every member is static, so any screen can change the soft keys or language that
 * the others see.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Screen, texts, resources, properties, soft keys, keys and saves of the running MIDlet
public final class Device {
    // the full-screen game canvas, set by GameMidlet
    static Canvas canvas;

    /**
     * This field is null until the first getText, which loads language 0.
     */
    private static Hashtable texts;
    private static Renderer renderer;

    // command id -> label text / type
    private static final Hashtable commandLabels = new Hashtable();
    /**
     * A command's type decides its side when setSoftKey is given position 0.
     */
    private static final Hashtable commandTypes = new Hashtable();
    // by position: 1 = left soft key, 3 = right soft key
    static final int[] softKeys = {-1, -1, -1, -1};
    /**
     * These labels are copied when setSoftKey is called, so a later setLanguage does not relabel
     * keys that are already set.
     */
    static final String[] softKeyLabels = new String[4];
    static BitmapFont softKeyFont;

    // ---- screen size

    public static int getWidth() {
        // This needs canvas, which GameMidlet.startApp sets before the loop runs.
        return canvas.getWidth();
    }

    public static int getHeight() {
        return canvas.getHeight();
    }

    // ---- texts

    public static String getText(int id) {
        if (texts == null) {
            texts = loadTexts(0);
        }
        // An id with no line in the file gives null.
        return (String) texts.get(new Integer(id));
    }

    public static void setLanguage(int index) {
        Hashtable table = loadTexts(index);
        // A missing or empty file leaves the current language in place.
        if (table.size() > 0) {
            texts = table;
        }
    }

    // file /text/<index>.txt, UTF-8, one "<id>\t<text>" per line
    private static Hashtable loadTexts(int index) {
        Hashtable table = new Hashtable();
        byte[] data = readFile(new StringBuffer().append("/text/").append(index).append(".txt").toString());
        if (data == null) {
            return table;
        }
        String all;
        try {
            // If UTF-8 is unsupported, the text falls back to the platform's default encoding.
            all = new String(data, "UTF-8");
        } catch (Exception e) {
            all = new String(data);
        }
        int pos = 0;
        while (pos < all.length()) {
            int end = all.indexOf('\n', pos);
            if (end == -1) {
                end = all.length();
            }
            String line = all.substring(pos, end);
            // Stripping \r lets files with CRLF line endings load cleanly.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            int tab = line.indexOf('\t');
            // tab > 0 skips lines with no tab or with an empty id. A non-numeric id throws
            // NumberFormatException out of the loader.
            if (tab > 0) {
                // If an id appears twice, the later line wins.
                table.put(new Integer(Integer.parseInt(line.substring(0, tab).trim())), line.substring(tab + 1));
            }
            pos = end + 1;
        }
        return table;
    }

    // replaces %0, %1, ... by args[0], args[1], ...
    public static String format(String pattern, String[] args) {
        if (pattern == null) {
            return null;
        }
        String text = pattern;
        for (int i = 0; i < args.length; i++) {
            String mark = new StringBuffer().append("%").append(i).toString();
            int at;
            // Every occurrence is replaced, so format("%0 of %1", {"3", "5"}) gives "3 of 5".
            while ((at = text.indexOf(mark)) != -1) {
                text = new StringBuffer().append(text.substring(0, at)).append(args[i]).append(text.substring(at + mark.length())).toString();
            }
        }
        return text;
    }

    // ---- resources: one file /r/<id >>> 16>/<id & 0xFFFF> per id

    public static byte[] loadData(int id) {
        // -1 stands for no resource.
        if (id == -1) {
            return null;
        }
        // The high 16 bits pick the folder and the low 16 bits the file, so id 0x20005 reads
        // "/r/2/5".
        return readFile(new StringBuffer().append("/r/").append(id >>> 16).append("/").append(id & 0xFFFF).toString());
    }

    private static byte[] readFile(String path) {
        InputStream in = Device.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // The file is copied in 1 KB chunks until read returns -1.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            // A read error returns null, the same as a missing file, so callers check one value.
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static Image loadImage(int id) {
        byte[] data = loadData(id);
        if (data == null) {
            return null;
        }
        // Data that is not a decodable image makes createImage throw IllegalArgumentException.
        return Image.createImage(data, 0, data.length);
    }

    public static DataInputStream openStream(int id) {
        byte[] data = loadData(id);
        if (data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void collectGarbage() {
        System.gc();
    }

    // ---- properties

    // numbered property: the application property "Property-<id>", null if absent
    public static String getProperty(int id) {
        // For example, id 7 reads the property "Property-7".
        return getAppProperty(new StringBuffer().append("Property-").append(id).toString());
    }

    public static String getAppProperty(String name) {
        // This relies on the instance stored by the GameMidlet constructor.
        return GameMidlet.getInstance().getAppProperty(name);
    }

    public static String getSuffix(int id) {
        return "";
    }

    // ---- soft keys

    public static void registerCommand(int id, int textId, int type) {
        Integer key = new Integer(id);
        // The label is looked up once, in the current language.
        String label = getText(textId);
        if (label == null) {
            // A missing text drops any old label, but the type is still recorded.
            commandLabels.remove(key);
        } else {
            commandLabels.put(key, label);
        }
        commandTypes.put(key, new Integer(type));
    }

    public static int getCommandType(int id) {
        Integer type = (Integer) commandTypes.get(new Integer(id));
        if (type == null) {
            // An unregistered id gives -1, which setSoftKey puts on the right.
            return -1;
        }
        return type.intValue();
    }

    // position 1 = left, 3 = right; 0 = left for type 0, else right
    public static void setSoftKey(int id, int position) {
        if (position == 0) {
            // For example, a type-0 command given position 0 goes to 1 (left); any other type goes
            // to 3 (right).
            position = getCommandType(id) == 0 ? 1 : 3;
        }
        softKeys[position] = id;
        // A null label is not painted, and that corner is not tappable.
        softKeyLabels[position] = (String) commandLabels.get(new Integer(id));
    }

    public static int getSoftKey(int position) {
        return softKeys[position];
    }

    public static void clearSoftKeys() {
        for (int i = 0; i < softKeys.length; i++) {
            softKeys[i] = -1;
            softKeyLabels[i] = null;
        }
    }

    // font of the soft-key labels
    public static void setFont(BitmapFont font) {
        softKeyFont = font;
    }

    // ---- keys: 48..57 pass through, else 50 up, 52 left, 53 fire, 54 right, 56 down, 0 other

    public static int getKeyAction(int keyCode) {
        // KEY_NUM0..KEY_NUM9 are 48..57, so pressing key 2 and the UP action both give 50.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        int action;
        try {
            // getGameAction throws for a key code the device does not know; such keys give 0.
            action = canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
        }
        return 0;
    }

    // ---- draw state: one object under both names

    public static Renderer getRenderer() {
        if (renderer == null) {
            // This is one shared instance, and GameMidlet hands it the Graphics of each paint.
            renderer = new Renderer();
        }
        return renderer;
    }

    // ---- saves: one RecordStore per name, the data in its first record

    public static byte[] readSaveSlot(String name) {
        try {
            // Passing false makes a missing store throw, and the catch turns that into null.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = null;
            if (store.getNumRecords() > 0) {
                // RecordStore ids start at 1, so this is the first record added.
                data = store.getRecord(1);
            }
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeSaveSlot(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        // The close sits outside the try, so a store that opened is closed even when the write
        // failed.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void writeSave(String name, byte[] data, int unused) {
        // The third argument is not used.
        writeSaveSlot(name, data);
    }

    // writes are immediate
    public static void flushSaves() {
    }
}
