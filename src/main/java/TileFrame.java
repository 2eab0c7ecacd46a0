/**
 * Cell type of TileMap's cells; load accepts a ReservedMarker.
 */
public final class TileFrame {
    public final void load(ReservedMarker marker) {
    }
}
