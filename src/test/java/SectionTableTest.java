/*
 * Loads a section table from a resource, using a TileSetReader built from two frame sequences of
 * known TileFrame objects. It then checks each section's kind, its size and which cells resolve to
 * those exact frames or to null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

// Reads src/test/resources/r/9/0 (written by tools/gen_art.py): a section table with two tile maps.
public class SectionTableTest {

    @Test
    public void readsTwoTileMaps() throws Exception {
        TileFrame a = new TileFrame();
        TileFrame b = new TileFrame();
        TileFrame c = new TileFrame();
        FrameSequence first = new FrameSequence();
        first.frames = new TileFrame[] { a, b };
        FrameSequence second = new FrameSequence();
        second.frames = new TileFrame[] { c };
        TileSetReader reader = new TileSetReader();
        reader.sequences = new FrameSequence[] { first, second };

        // The id puts 9 in the upper 16 bits and 0 in the lower ones, matching the r/9/0 path
        // named above.
        SectionTable table = new SectionTable(9 << 16, new ReservedMarker(), reader);
        assertEquals(2, table.sections.length);

        // type 0: 3 x 2 cells over sequence 0
        assertEquals(0, table.sections[0].kind);
        TileMapLoader loader = (TileMapLoader) table.sections[0].value;
        assertEquals(3, loader.width);
        assertEquals(2, loader.height);
        // Null cells have no frame. assertSame below checks identity, so the cells must hold the
        // reader's own TileFrame objects.
        assertNull(loader.cells[0]);
        // Sequence 0 is {a, b}, so the cells refer to a and b from it.
        assertSame(a, loader.cells[1]);
        assertSame(b, loader.cells[2]);
        assertNull(loader.cells[3]);
        assertNull(loader.cells[4]);
        assertSame(a, loader.cells[5]);

        // type 1: 2 x 1 cells over sequences 1 then 0, so index 2 is b and index 0 is c
        assertEquals(1, table.sections[1].kind);
        // A type 1 section holds a TileMap, while type 0 holds a TileMapLoader.
        TileMap map = (TileMap) table.sections[1].value;
        assertEquals(2, map.width);
        assertEquals(1, map.height);
        assertSame(b, map.cells[0]);
        assertSame(c, map.cells[1]);
    }
}
