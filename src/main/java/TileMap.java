import java.io.IOException;

// the tile map of section type 1; its file has the format that TileMapLoader parses
public final class TileMap {
    int width;
    int height;
    TileFrame[] cells;

    /**
     * Copies size and cells out of the loader. Any IOException comes from TileMapLoader.
     */
    public TileMap(int id, ReservedMarker marker, TileSetReader reader) throws IOException {
        TileMapLoader map = new TileMapLoader(id, marker, reader);
        width = map.width;
        height = map.height;
        cells = map.cells;
    }
}
