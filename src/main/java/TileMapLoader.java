import java.io.DataInputStream;
import java.io.IOException;

public final class TileMapLoader {
    int width;
    int height;
    TileFrame[] cells;

    public TileMapLoader(int id, ReservedMarker marker, TileSetReader tileSets) throws IOException {
        int sequenceCount;
        int id1 = id;
        Object unused = null;
        DataInputStream stream = Device.openStream(id1);
        width = stream.readInt();
        height = stream.readInt();
        FrameSequence[] sequences = new FrameSequence[sequenceCount = stream.readUnsignedByte()];
        for (int k = 0; k < sequenceCount; k++) {
            int setIndex = stream.readUnsignedByte();
            sequences[k] = tileSets.sequences[setIndex];
        }
        cells = new TileFrame[width * height];
        for (int k = 0; k < cells.length; k++) {
            int value;
            if ((value = stream.readByte()) != -1) {
                // The value indexes the frames of all sequences laid end to end.
                int seqIndex = -1;
                FrameSequence seq;
                int length;
                do {
                    seqIndex++;
                    FrameSequence seq1 = seq = sequences[seqIndex];
                    Object unused1 = null;
                    length = seq1.frames.length;
                } while ((value -= length) >= 0);
                int offset = value + length;
                Object unused2 = null;
                TileFrame tile;
                (tile = seq.frames[offset]).load(marker);
                cells[k] = tile;
            }
        }
    }
}
