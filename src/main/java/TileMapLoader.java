/*
 * Reads a tile map from a data stream. Two ints give width and height, then a byte count and that
 * many indexes pick frame sequences from the reader. One signed byte per cell then selects a
 * frame, with -1 leaving the cell null. Each chosen frame is loaded with the marker before being
 * stored.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMapLoader {
    int width;
    int height;
    TileFrame[] cells;

    public TileMapLoader(int id, ReservedMarker marker, TileSetReader reader) throws IOException {
        int sequenceCount;
        DataInputStream stream = Device.openStream(id);
        width = stream.readInt();
        height = stream.readInt();
        FrameSequence[] sequences = new FrameSequence[sequenceCount = stream.readUnsignedByte()];
        for (int k = 0; k < sequenceCount; k++) {
            int sequenceIndex = stream.readUnsignedByte();
            sequences[k] = reader.sequences[sequenceIndex];
        }
        cells = new TileFrame[width * height];
        for (int k = 0; k < cells.length; k++) {
            int tileIndex;
            if ((tileIndex = stream.readByte()) != -1) {
                // The tile index counts the frames of all sequences laid end to end.
                int seqIndex = -1;
                FrameSequence seq;
                int length;
                // Example: sequences of 3 and 5 frames with index 4: 4-3=1 stays non-negative,
                // 1-5=-4 stops at the second sequence, and frame -4+5=1 is used.
                do {
                    seqIndex++;
                    seq = sequences[seqIndex];
                    length = seq.frames.length;
                } while ((tileIndex -= length) >= 0);
                TileFrame tile;
                (tile = seq.frames[tileIndex + length]).load(marker);
                cells[k] = tile;
            }
        }
    }
}
