/**
 * Carries FrameSequence arrays, passed into TileMap's constructor beside the marker.
 */
public final class TileSetReader {
    FrameSequence[] sequences;
}
