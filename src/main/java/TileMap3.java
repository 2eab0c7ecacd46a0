/*
 * Reads a width-by-height tile map from a resource stream. The header lists which of the reader's
 * frame sequences the map uses. Each cell byte then indexes the frames of those sequences taken
 * one after another, and -1 leaves the cell null. Every tile found is loaded with the marker
 * before it is stored.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap3 {
    private int width;
    private int height;
    TileFrame[] tiles;

    public TileMap3(int resourceId, ReservedMarker marker, TileSetReader reader) throws IOException {
        DataInputStream stream = Device.openStream(resourceId);
        width = stream.readInt();
        height = stream.readInt();
        FrameSequence[] sequences = new FrameSequence[stream.readUnsignedByte()];

        for (int i = 0; i < sequences.length; ++i) {
            // An unsigned byte that indexes the reader's full sequence table.
            int sequenceIndex = stream.readUnsignedByte();
            sequences[i] = reader.sequences[sequenceIndex];
        }

        tiles = new TileFrame[width * height];

        for (int i = 0; i < tiles.length; ++i) {
            int tileIndex;
            if ((tileIndex = stream.readByte()) != -1) {
                int sequenceIndex = -1;

                // the tile index runs across all sequences in order
                while (true) {
                    ++sequenceIndex;
                    FrameSequence sequence;
                    // With sequences of 4 and 6 frames, index 7 gives 7 - 4 = 3, then 3 - 6 = -3,
                    // and adding 6 back gives 3: frame 3 of the second sequence.
                    if ((tileIndex -= (sequence = sequences[sequenceIndex]).frames.length) < 0) {
                        tileIndex += sequence.frames.length;
                        TileFrame tile;
                        (tile = sequence.frames[tileIndex]).load(marker);
                        tiles[i] = tile;
                        break;
                    }
                }
            }
        }

    }
}
