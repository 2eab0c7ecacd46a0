import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap2
{
  private int columns;
  private int rows;
  TileFrame[] cells;

  public TileMap2(int resourceId, ReservedMarker marker, TileSetReader tileSetReader)
    throws IOException
  {
    DataInputStream stream = Device.openStream(resourceId);
    this.columns = stream.readInt();
    this.rows = stream.readInt();

    FrameSequence[] seqs = new FrameSequence[stream.readUnsignedByte()];

    for (int i = 0; i < seqs.length; i++) {
      int j = stream.readUnsignedByte();
      seqs[i] = tileSetReader.sequences[j];
    }

    this.cells = new TileFrame[this.columns * this.rows];
    for (int i = 0; i < this.cells.length; i++)
    {
      int j;
      if ((j = stream.readByte()) != -1)
      {
        // the byte is a flat frame index across all sequences in order
        int k = -1;
        FrameSequence seq;
        int length;
        do {
          k++;
          seq = seqs[k];
          length = seq.frames.length;
        } while ((j -= length) >= 0);

        TileFrame frame = seq.frames[j + length];
        frame.load(marker);
        this.cells[i] = frame;
      }
    }
  }
}
