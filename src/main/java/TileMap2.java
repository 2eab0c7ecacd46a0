/*
 * Builds a grid of tile frames from a resource stream read in fixed order: column and row counts,
 * a table of indexes into the reader's sequences, then one signed byte per cell, where -1 leaves
 * that cell null.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap2
{
  private int columns;
  private int rows;
  TileFrame[] cells;

  public TileMap2(int resourceId, ReservedMarker marker, TileSetReader reader)
    throws IOException
  {
    DataInputStream stream = Device.openStream(resourceId);
    this.columns = stream.readInt();
    this.rows = stream.readInt();

    FrameSequence[] sequences = new FrameSequence[stream.readUnsignedByte()];

    for (int i = 0; i < sequences.length; i++) {
      int sequenceIndex = stream.readUnsignedByte();
      sequences[i] = reader.sequences[sequenceIndex];
    }

    this.cells = new TileFrame[this.columns * this.rows];
    for (int i = 0; i < this.cells.length; i++)
    {
      int tileIndex;
      if ((tileIndex = stream.readByte()) != -1)
      {
        // the byte is a flat frame index across all sequences in order
        int sequenceIndex = -1;
        FrameSequence seq;
        int length;
        // With sequence lengths 3 and 4, byte 5 leaves 2 after the first and -2 after the second,
        // so frame 2 of the second sequence.
        do {
          sequenceIndex++;
          seq = sequences[sequenceIndex];
          length = seq.frames.length;
        } while ((tileIndex -= length) >= 0);

        TileFrame frame = seq.frames[tileIndex + length];
        frame.load(marker);
        this.cells[i] = frame;
      }
    }
  }
}
