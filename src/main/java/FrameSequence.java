/**
 * A holder for an animation's array of TileFrame cells.
 */
public final class FrameSequence {
    TileFrame[] frames;
}
