import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap {
    int width;
    int height;
    TileFrame[] cells;

    public TileMap(int id, ReservedMarker marker, TileSetReader reader) throws IOException {
        DataInputStream stream = Device.openStream(id);
        width = stream.readInt();
        height = stream.readInt();
        FrameSequence[] sequences = new FrameSequence[stream.readUnsignedByte()];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = reader.sequences[stream.readUnsignedByte()];
        }
        cells = new TileFrame[width * height];
        for (int i = 0; i < cells.length; i++) {
            int value = stream.readByte();
            if (value != -1) {
                // the value indexes the frames of all sequences laid end to end
                int k = 0;
                while (value >= sequences[k].frames.length) {
                    value -= sequences[k].frames.length;
                    k++;
                }
                TileFrame frame = sequences[k].frames[value];
                frame.load(marker);
                cells[i] = frame;
            }
        }
    }
}
