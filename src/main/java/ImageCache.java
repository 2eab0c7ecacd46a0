/*
 * Caches decoded images in numbered slots keyed by resource id, pixel format and scale, and gives
 * callers a slot index plus flip bits. schedule finds or claims a slot, then either decodes it at
 * once or adds it to a queue sorted by resource id. loadNext drains that queue one entry per call
 * and frees it after the last. adjustUseCounts raises and lowers per-slot use counts from an
 * animation's frame commands, and purgeUnused frees the slots whose count is zero. Animation
 * players live in a second slot table, shared by animation id and released when their count
 * reaches zero. loadPalettes must run before any palette-format image is decoded.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    /**
     * Slot table: images holds each slot's ImageBuffer, null until decoded, and ids, formats,
     * useCounts and sizes hold its key and use count at the same index; the four arrays double
     * together when full.
     */
    private static Vector images = new Vector(673, 673);
    private static int[] ids = new int[673];
    private static byte[] formats = new byte[673];
    private static short[] useCounts = new short[673];
    /**
     * Stores (size - 1) << 8, the form schedule compares against, not the size itself.
     */
    private static short[] sizes = new short[673];
    /**
     * One ARGB array per palette, chosen by a palette image's format byte.
     */
    private static int[][] palettes;
    private static int queueSize;
    /**
     * queuePos is the next entry loadNext decodes; queueSize counts entries queued since the queue
     * was last emptied.
     */
    private static int queuePos;
    // pending decodes, 5 ints each: slot index, resource id, format, flip, size
    private static int[] queue;
    private static Vector players;
    private static short[] playerUseCounts;
    private static int[] playerIds;
    /**
     * Marks a player slot as taken while its animation loads.
     */
    private static Object placeholder;
    /**
     * Keyed "flip.size.size.id" by loadBitmap.
     */
    private static Hashtable cache;

    /**
     * Resource 1572946 is a list of 4-byte palette resource ids. Each palette resource is packed
     * 3-byte RGB entries made opaque, so 9 bytes give 3 colours. Entry 0 is then set to 0, fully
     * transparent. A palette whose read throws stays null.
     */
    public static void loadPalettes() {
        byte[] buf = Device.loadData(1572946);
        int count = buf.length >> 2;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
        palettes = new int[count][];
        for (int p = 0; p < count; p++) {
            try {
                int id = dis.readInt();
                byte[] data = Device.loadData(id);
                int colors = data.length / 3;
                palettes[p] = new int[colors];
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                for (int c = 0; c < colors; c++) {
                    int r = bais.read(), g = bais.read(), b = bais.read();
                    palettes[p][c] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
                palettes[p][0] = 0;
            } catch (IOException e) {
            }
        }
    }

    public static void resetQueuePos() {
        queuePos = 0;
    }

    /**
     * Without preloading, the queue position is reset first; an IOException from SpriteData yields
     * null.
     */
    public static SpriteData loadAnimation(int id, boolean preload) {
        if (!preload) {
            resetQueuePos();
        }
        SpriteData anim = null;
        try {
            anim = new SpriteData(id, preload);
        } catch (IOException e) {
        }
        return anim;
    }

    public static SpriteData loadAnimation(int id) {
        return loadAnimation(id, false);
    }

    public static SpriteData[] loadAnimations(int[] ids, boolean preload) {
        SpriteData[] result = new SpriteData[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = loadAnimation(ids[i], preload);
        }
        return result;
    }

    public static SpriteData[] loadAnimations(int[] ids) {
        return loadAnimations(ids, false);
    }

    public static Image loadImage(int id) {
        return loadBitmap(id, 0, 1024).image;
    }

    public static Image loadImage2(int id) {
        return loadBitmap(id, 0, 1024).image;
    }

    /**
     * The resource header gives a scale nibble, the pixel resource id and its format byte. A high
     * nibble of 1 gives scale 2, so size 1024 becomes 2048 and the image is doubled. Id -1 returns
     * null.
     */
    private static ImageBuffer loadBitmap(int id, int flip, int size) {
        ImageBuffer img = null;
        if (id != -1) {
            DataInputStream dis = Device.openStream(id);
            try {
                int scale = (dis.read() >> 4) + 1;
                int pixelId = dis.readInt();
                int format = dis.read();
                dis.close();
                img = decodeImage(pixelId, format, flip, scale * size);
            } catch (IOException e) {
            }
            if (cache == null) {
                cache = new Hashtable();
            }
            cache.put("" + flip + "." + size + "." + size + "." + id, img);
        }
        return img;
    }

    /**
     * size is a whole scale: the key stores it as (size - 1) << 8 (1 gives 0, 2 gives 256) and
     * decoding uses size << 10 (2 gives 2048, double size). result[0] receives the slot and
     * result[1] the flip bits, which are not applied to the stored pixels.
     */
    public static void schedule(int resourceId, int format, int flip, int size, boolean immediate, int[] result) {
        int index = -1;
        result[1] = 0;
        int s = (size - 1) << 8;
        // A slot with the same key is shared, so scheduling it again neither decodes nor queues a
        // second time.
        if ((index = findEntry(resourceId, format, s)) == -1) {
            // A slot freed by purgeUnused (id -1) is reused next, keeping its use count; only a
            // newly appended slot starts at zero.
            index = findEntry(-1, 0, 0);
            if (index == -1) {
                if ((index = images.size()) == ids.length) {
                    int[] ni = new int[index << 1];
                    byte[] nl = new byte[index << 1];
                    short[] nt = new short[index << 1];
                    short[] ns = new short[index << 1];
                    System.arraycopy(ids, 0, ni, 0, index);
                    System.arraycopy(formats, 0, nl, 0, index);
                    System.arraycopy(useCounts, 0, nt, 0, index);
                    System.arraycopy(sizes, 0, ns, 0, index);
                    ids = ni;
                    formats = nl;
                    useCounts = nt;
                    sizes = ns;
                }
                useCounts[index] = 0;
            }
            // The key is set before queueing, so later schedule calls on the same key find this
            // slot while it is still pending.
            ids[index] = resourceId;
            formats[index] = (byte) format;
            sizes[index] = (short) s;
            if (index == images.size()) {
                images.addElement(null);
            }
            if (immediate) {
                images.setElementAt(decodeImage(resourceId, format, 0, size << 10), index);
            } else {
                if (queue == null) {
                    queue = new int[3365];
                }
                int pos = queueSize * 5;
                // The queue is full after 673 entries of 5 ints, then doubles.
                if (pos == queue.length) {
                    int[] nq = new int[queue.length << 1];
                    System.arraycopy(queue, 0, nq, 0, pos);
                    queue = nq;
                }
                queue[pos] = index;
                queue[pos + 1] = resourceId;
                queue[pos + 2] = format;
                queue[pos + 3] = 0;
                queue[pos + 4] = size;
                queueSize++;
                // keep the queue sorted by resource id
                while (pos > 0 && queue[pos + 1] < queue[pos + 1 - 5]) {
                    int s1 = pos;
                    int s2 = pos - 5;
                    int j = 5;
                    while (--j >= 0) {
                        int temp = queue[s1];
                        queue[s1++] = queue[s2];
                        queue[s2++] = temp;
                    }
                    pos -= 5;
                }
            }
            result[0] = index;
            result[1] = flip;
        } else {
            result[0] = index;
            result[1] = flip;
        }
    }

    /**
     * Includes entries already loaded, not just the ones remaining.
     */
    public static int queueLength() {
        return queueSize;
    }

    /**
     * Requires a queue with queuePos below queueSize. A slot that already holds an image is
     * skipped. The decode arguments are read in order id, format, flip, size because Java
     * evaluates arguments left to right.
     */
    public static void loadNext() {
        int pos = queuePos * 5;
        int index = queue[pos++];
        ImageBuffer img = getImage(index);
        if (img == null) {
            img = decodeImage(queue[pos++], queue[pos++], queue[pos++], queue[pos] << 10);
            images.setElementAt(img, index);
        }
        // After the last entry the queue is dropped and both counters reset, so the next schedule
        // starts a fresh queue.
        if (++queuePos == queueSize) {
            queue = null;
            queuePos = 0;
            queueSize = 0;
        }
    }

    // format: palette index, or 254 = RGB, 255 = ARGB, 253 = no pixel data; size is a scale where 1024 = 1:1
    private static ImageBuffer decodeImage(int id, int format, int flip, int size) {
        // Format 253 wraps the id alone without reading any data.
        if (format == 253) {
            return new ImageBuffer(id);
        }
        int[] palette = null;
        int mode;
        int offset;
        int height;
        byte[] data = Device.loadData(id);
        // The first two bytes are the width, big-endian.
        int width = (data[0] << 8) | (data[1] & 0xFF);
        if (format != 254 && format != 255) {
            // Palette images have a 10-byte header and then one index byte per pixel, e.g. width
            // 16 and 266 bytes give 16 rows.
            offset = 10;
            height = (data.length - offset) / width;
            palette = palettes[format];
            mode = -1;
        } else {
            mode = format;
            // RGB and ARGB images have a 2-byte header, e.g. width 4 and 50 RGB bytes give 48 / 4
            // = 12 bytes per row, so 4 rows.
            offset = 2;
            int rowBytes = (data.length - offset) / width;
            height = format == 254 ? rowBytes / 3 : rowBytes >> 2;
        }
        int bytesPerPixel = mode == -1 ? 1 : (mode == 254 ? 3 : 4);
        int scaledWidth = scaleDimension(width, size);
        int scaledHeight = scaleDimension(height, size);
        int[] pixels = new int[scaledWidth * scaledHeight];
        int destIndex = 0;
        // Nearest-neighbour scaling: each output pixel reads source (dest << 10) / size, e.g. at
        // size 2048 output column 7 reads column 3.
        for (int y = 0; y < scaledHeight; y++) {
            int srcY = y;
            if (size != 1024) {
                srcY = (srcY << 10) / size;
            }
            int rowStart = offset + (srcY * (width * bytesPerPixel));
            // At 1:1 a palette row is copied straight through without per-pixel index arithmetic.
            if (mode == -1 && size == 1024) {
                int pp = rowStart;
                int x = scaledWidth;
                while (--x >= 0) {
                    pixels[destIndex++] = palette[data[pp++] & 0xff];
                }
            } else {
                for (int x = 0; x < scaledWidth; x++) {
                    int srcX = x;
                    if (size != 1024) {
                        srcX = (srcX << 10) / size;
                    }
                    int srcIndex = rowStart + (srcX * bytesPerPixel);
                    if (mode == -1) {
                        pixels[destIndex++] = palette[data[srcIndex] & 0xff];
                    } else {
                        // Bytes are red, green, blue, then alpha for ARGB.
                        int r = (data[srcIndex] & 0xff) << 16;
                        int g = (data[++srcIndex] & 0xff) << 8;
                        int b = data[++srcIndex] & 0xff;
                        if (mode == 255) {
                            int a = (data[++srcIndex] & 0xff) << 24;
                            pixels[destIndex++] = a | r | g | b;
                        } else {
                            pixels[destIndex++] = 0xff000000 | r | g | b;
                        }
                    }
                }
            }
        }
        if (flip != 0) {
            // Both low bits set reverse the whole array (a 180 degree turn), bit 0 alone mirrors
            // each row, and any other nonzero value mirrors each column.
            if ((flip & 3) == 3) {
                // rotate 180 degrees
                int p1 = 0;
                int p2 = (scaledHeight * scaledWidth) >> 1;
                int p3 = scaledHeight * scaledWidth - 1;
                // With an odd pixel count the middle pixel is swapped with itself.
                while (p3 >= p2) {
                    int temp = pixels[p3];
                    pixels[p3--] = pixels[p1];
                    pixels[p1++] = temp;
                }
            } else if ((flip & 1) != 0) {
                // mirror horizontally
                int p1 = 0;
                int p2 = scaledWidth >> 1;
                int y = scaledHeight;
                while (--y >= 0) {
                    int pe = p1 + scaledWidth - 1;
                    int pm = p1 + p2;
                    while (p1 < pm) {
                        int temp = pixels[p1];
                        pixels[p1++] = pixels[pe];
                        pixels[pe--] = temp;
                    }
                    // p1 stops p2 pixels into the row; this moves it to the next row's start.
                    p1 += scaledWidth - p2;
                }
            } else {
                // mirror vertically
                int p1 = 0;
                // E.g. 3 wide and 5 high: start 12, p2 6; column 0 swaps 0 with 12 and 3 with 9,
                // leaving the middle row untouched.
                int start = (scaledHeight - 1) * scaledWidth;
                int p2 = (scaledHeight >> 1) * scaledWidth;
                int x = scaledWidth;
                while (--x >= 0) {
                    int p3 = p1++;
                    int p4 = start + p3;
                    int pm = p3 + p2;
                    while (p3 < pm) {
                        int temp = pixels[p3];
                        pixels[p3] = pixels[p4];
                        pixels[p4] = temp;
                        p3 += scaledWidth;
                        p4 -= scaledWidth;
                    }
                }
            }
        }
        // processAlpha is off only for RGB, so palette transparency and ARGB alpha are kept.
        return new ImageBuffer(Image.createRGBImage(pixels, scaleDimension(width, size), scaleDimension(height, size), mode != 254));
    }

    /**
     * Scale is in 1024ths and the result is at least 1: dim 3 at 256 gives 0, returned as 1.
     */
    private static int scaleDimension(int dim, int scale) {
        int size = (dim * scale) >> 10;
        return size > 0 ? size : 1;
    }

    /**
     * Visits each cell for which isLinked is false. Command type 1 adjusts the image slot in
     * command[3], never below zero. Type 9 adjusts the player slot in command[4], and at zero
     * releases the player and clears the slot so addPlayer can reuse it.
     */
    public static void adjustUseCounts(SpriteData sequence, int delta) {
        if (sequence != null) {
            int cell = sequence.getCellCount();
            while (--cell >= 0) {
                if (!sequence.isLinked(cell)) {
                    Frame frame = sequence.getCell(cell);
                    int[][] commands = frame.getCommands();
                    int j = commands.length;
                    while (--j >= 0) {
                        int[] command = commands[j];
                        int type = command[0];
                        if (type == 1) {
                            int count;
                            if ((count = useCounts[command[3]] + delta) < 0) {
                                count = 0;
                            }
                            useCounts[command[3]] = (short) count;
                        } else if (type == 9) {
                            int id = command[4];
                            playerUseCounts[id] += delta;
                            if (playerUseCounts[id] <= 0) {
                                playerUseCounts[id] = 0;
                                AnimationPlayer player;
                                if ((player = getPlayer(id)) != null) {
                                    player.release();
                                    players.setElementAt(null, id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Id -1 matches any freed slot whatever its format and size; otherwise all three must match.
     * Searches from the last slot down.
     */
    private static int findEntry(int resourceId, int format, int size) {
        int i = images.size();
        while (--i >= 0) {
            if (ids[i] == resourceId && (resourceId == -1 || (format == (formats[i] & 255) && size == sizes[i]))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only zero-count slots holding a decoded image are freed and marked -1; a zero-count slot
     * still waiting in the queue keeps its id, so loadNext still fills it.
     */
    public static void purgeUnused() {
        int i = images.size();
        while (--i >= 0) {
            if (useCounts[i] == 0) {
                if (getImage(i) != null) {
                    images.setElementAt(null, i);
                    ids[i] = -1;
                }
            }
        }
    }

    /**
     * Returns the slot of a live player with this id if there is one, shared without touching
     * counts. Otherwise it claims the first null slot or appends one, loads the animation and
     * starts sequence 0. The arrays are created on first use.
     */
    public static int addPlayer(int id, boolean preload) {
        if (playerIds == null) {
            playerIds = new int[673];
            playerUseCounts = new short[673];
            players = new Vector(673);
        }
        int count = players.size();
        int slot = 0;
        while (slot < count) {
            if (id == playerIds[slot] && players.elementAt(slot) != null) {
                break;
            }
            slot++;
        }
        AnimationPlayer player;
        if (slot >= count) {
            for (slot = 0; slot < count && players.elementAt(slot) != null; slot++) {
            }
            // Ids and counts double when the slot reaches their length; the Vector grows on its
            // own.
            if (slot >= playerIds.length) {
                int length = playerIds.length;
                int s = length << 1;
                short[] nc = new short[s];
                int[] na = new int[s];
                System.arraycopy(playerUseCounts, 0, nc, 0, length);
                System.arraycopy(playerIds, 0, na, 0, length);
                playerUseCounts = nc;
                playerIds = na;
            }
            if (slot == count) {
                players.addElement(null);
            }
            if (placeholder == null) {
                placeholder = new Object();
            }
            // The slot scan treats only null as free, so this keeps the slot claimed while loading
            // runs.
            players.setElementAt(placeholder, slot);
            playerIds[slot] = id;
            player = new AnimationPlayer(loadAnimation(id, preload));
            player.setSequence(0, -2, false);
            players.setElementAt(player, slot);
        }
        return slot;
    }

    public static ImageBuffer getImage(int index) {
        return (ImageBuffer) images.elementAt(index);
    }

    public static AnimationPlayer getPlayer(int index) {
        return (AnimationPlayer) players.elementAt(index);
    }

    /**
     * Each channel is interpolated separately; green stays in place at 0xff00 and is masked
     * afterwards. From opaque black to white at step 1 of 2, each channel is 255 * 1 / 2 = 127,
     * giving 0xFF7F7F7F.
     */
    public static int blendColor(int color1, int color2, int step, int steps) {
        int oa = lerp(color1 >>> 24, color2 >>> 24, step, steps);
        int or = lerp((color1 >> 16) & 0xff, (color2 >> 16) & 0xff, step, steps);
        int og = lerp((color1) & 0xff00, (color2) & 0xff00, step, steps);
        int ob = lerp((color1) & 0xff, (color2) & 0xff, step, steps);
        return (oa << 24) | (or << 16) | (og & 0xff00) | ob;
    }

    /**
     * Integer division truncates and max must not be zero; lerp(10, 20, 1, 3) = 13, i = 0 gives a
     * and i = max gives b.
     */
    public static int lerp(int a, int b, int i, int max) {
        return a + ((b - a) * i / max);
    }
}
