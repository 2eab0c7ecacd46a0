import java.io.DataInputStream;
import java.io.IOException;

// One cell of an animation: a box list and a draw-command list.
//
// Record (coordinates are s8 when compact, else s16; sizes u8 when compact, else s16):
//   u8 boxCount, boxCount x { u8 id, x, y, width, height }
//   u8 commandCount, commandCount x { u8 type (1), x, y, u8 scale, s32 pixelId, u8 format, u8 flip }
// The scale byte is read as in an image descriptor: (b >> 4) + 1.
// A command becomes { type, x, y, image slot, flip }.
public final class Frame {
    private static final int[][] NO_COMMANDS = new int[0][];
    private static final Bounds[] NO_BOXES = new Bounds[0];

    private SpriteData owner;
    private int[][] commands = NO_COMMANDS;
    private int[] boxIds;
    private Bounds[] boxes = NO_BOXES;
    private ImageBuffer buffer;

    /**
     * The owner supplies the base size for getBuffer's lazily built buffer.
     */
    public Frame(boolean empty, SpriteData owner) {
        this.owner = owner;
    }

    public final void read(DataInputStream in, boolean compact, boolean preload) throws IOException {
        // Counts are single unsigned bytes, so a frame holds at most 255 boxes and 255 commands.
        int count = in.read();
        boxIds = new int[count];
        boxes = new Bounds[count];
        for (int i = 0; i < count; i++) {
            boxIds[i] = in.read();
            // Compact coordinates are signed bytes (-128..127), while compact sizes are unsigned
            // (0..255).
            int x = compact ? in.readByte() : in.readShort();
            int y = compact ? in.readByte() : in.readShort();
            int w = compact ? in.read() : in.readShort();
            int h = compact ? in.read() : in.readShort();
            boxes[i] = new Bounds(x, y, w, h);
        }
        count = in.read();
        commands = new int[count][];
        // The slot and flip pair is reused for every command; its values are copied into each
        // command row before the next schedule call.
        int[] result = new int[2];
        for (int i = 0; i < count; i++) {
            int type = in.read();
            int x = compact ? in.readByte() : in.readShort();
            int y = compact ? in.readByte() : in.readShort();
            // The high nibble plus one: a byte 0x30 gives scale 4, and 0x05 gives scale 1.
            int scale = (in.read() >> 4) + 1;
            int pixelId = in.readInt();
            int format = in.read();
            ImageCache.schedule(pixelId, format, in.read(), scale, preload, result);
            commands[i] = new int[] { type, x, y, result[0], result[1] };
        }
    }

    public final int[][] getCommands() {
        return commands;
    }

    public final void draw(int x, int y, int time) {
        Renderer renderer = Device.getRenderer();
        for (int i = 0; i < commands.length; i++) {
            int[] command = commands[i];
            // Only type 1 commands draw; other types are kept but skipped.
            if (command[0] == 1) {
                renderer.drawImage(ImageCache.getImage(command[3]), x + command[1], y + command[2], command[4], 20);
            }
        }
    }

    public final Bounds getBounds(int id) {
        // The search runs from the last box, so with duplicate ids the later box wins; null when
        // no box has the id.
        int i = boxes.length;
        while (--i >= 0) {
            if (boxIds[i] == id) {
                return boxes[i];
            }
        }
        return null;
    }

    public final ImageBuffer getBuffer() {
        // The buffer is built on first use at the owner's base size; release drops it so the next
        // call builds a fresh one.
        if (buffer == null) {
            buffer = new ImageBuffer(owner.getBaseW(), owner.getBaseH());
        }
        return buffer;
    }

    public final boolean isDirect() {
        return true;
    }

    public final void release() {
        buffer = null;
    }
}
