// Grid positions of the item slots, one [x, y] row per slot.
public class ItemSlots {
    int[][] grid;

    public ItemSlots(int count) {
        // A count of zero gives an empty grid; a negative one throws.
        grid = new int[count][2];
    }
}
