/**
 * Empty class; TileMapLoader passes an instance to each tile's load call.
 */
public final class ReservedMarker {
}
