/**
 * Tags a value with which of four types it holds: 0 TileMapLoader, 1 TileMap, 2 TileMap3, 3
 * TileMap2; each public constructor sets the matching tag.
 */
public final class VariantRef {
    final int kind;
    final Object value;

    private VariantRef(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public VariantRef(TileMapLoader tileMapLoader) {
        this(0, tileMapLoader);
    }

    public VariantRef(TileMap tileMap) {
        this(1, tileMap);
    }

    public VariantRef(TileMap3 tileMap3) {
        this(2, tileMap3);
    }

    public VariantRef(TileMap2 tileMap2) {
        this(3, tileMap2);
    }
}
