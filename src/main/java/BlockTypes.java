/**
 * Provides static helpers for block ids: text lookups into parallel id tables, and buildPayload,
 * which builds a byte sequence for one of five source lists in GameData. buildPayload copies each
 * source byte below GameData.linkedIndices.length as it is and expands each larger byte into its
 * GameData.messageIds group in shuffled order. For types 1 to 4 it then splices in fixed
 * (position, value) pairs from GameData.animFrames, chosen by GameScreen.levelCounts. levelTier
 * maps a level number to one of five tiers.
 */
public final class BlockTypes {

    public static final int[] fixedIds;

    /**
     * Text ids for getName, indexed by block id 0 to 21. Ids 20 and 21 share one text, and getName
     * tells them apart by the number, 3 or 5, that it substitutes into it.
     */
    private static int[] nameIds = new int[]{
        119, 121, 124, 130, 127, 133, 135, -1, 138, 140, 
        142, 144, 146, 147, 150, 152, 154, 156, 158, 161, 
        163, 163
    };
    
    private static int[] descriptionIds = new int[]{
        120, 122, 125, 131, 128, 134, 136, -1, 139, 141, 
        143, 145, 148, 149, 151, 153, 155, 157, 159, 162, 
        164, 164
    };

    static {
        fixedIds = new int[]{114, 115, 117, 116, 118};
    }

    /**
     * Any type other than 0 to 3 falls back to GameData.itemIds. Group expansion draws from
     * MathUtil.nextRandom, so repeated calls can return different orders.
     */
    public static byte[] buildPayload(int type) {
        byte[] source;
        // A source byte at or above this value names a group: byte firstGroupId + g expands into
        // GameData.messageIds[g]. Bytes are signed, so a negative entry is always copied as a
        // plain value.
        int firstGroupId = GameData.linkedIndices.length;
        if (type == 0) {
            source = GameData.weaponTypes;
        } else if (type == 1) {
            source = GameData.lootIds;
        } else if (type == 2) {
            source = GameData.questIds;
        } else if (type == 3) {
            source = GameData.npcIds;
        } else {
            source = GameData.itemIds;
        }
        // Sizing pass: a plain byte counts one and a group byte counts its group length, so result
        // is sized exactly. For example, source {3, firstGroupId} with a 4-entry group gives a
        // total of 5.
        int total = 0;
        for (int j = 0; j < source.length; j++) {
            if (source[j] < firstGroupId) {
                total++;
            } else {
                total = GameData.messageIds[source[j] - firstGroupId].length + total;
            }
        }
        byte[] result = new byte[total];
        int pos = 0;
        for (int j = 0; j < source.length; j++) {
            if (source[j] < firstGroupId) {
                result[pos] = source[j];
                pos++;
            } else {
                // Entries past the base range expand into their group, placed in random order
                byte[] shuffled = new byte[GameData.messageIds[source[j] - firstGroupId].length];
                for (int k = 0; k < shuffled.length; k++) {
                    shuffled[k] = -1;
                }
                // Each group value, in order, goes into the first empty (-1) slot that the random
                // draw hits, and occupied slots are drawn again. For example, group {5,6,7} with
                // draws 2,2,0,1 gives {6,7,5}.
                int placed = 0;
                while (placed < shuffled.length) {
                    int slot = MathUtil.nextRandom() % shuffled.length;
                    if (shuffled[slot] == -1) {
                        shuffled[slot] = GameData.messageIds[source[j] - firstGroupId][placed];
                        placed++;
                    }
                }
                for (int k = 0; k < shuffled.length; k++) {
                    result[pos] = shuffled[k];
                    pos++;
                }
            }
        }
        // Each GameData.animFrames row is a flat list of (position, value) pairs. Types 1 to 4 use
        // the previous type's row, and type 4 also uses pairs from its own row.
        if (type > 0) {
            int prev = type - 1;
            // A level count of 2 uses only the row's first pair, a count of 3 uses every pair in
            // it, and any other count uses none. prevPairs records how many of the pairs come from
            // the previous row.
            int extra = GameScreen.levelCounts[prev] == 2 ? 1 : 0;
            if (GameScreen.levelCounts[prev] == 3) {
                extra = GameData.animFrames[prev].length / 2;
            }
            int prevPairs = extra;
            if (type == 4) {
                if (GameScreen.levelCounts[type] == 2) {
                    extra++;
                }
                if (GameScreen.levelCounts[type] == 3) {
                    extra += GameData.animFrames[type].length / 2;
                }
            }
            if (extra > 0) {
                // Insert fixed (position, value) pairs, filling the rest from the result in order
                byte[] merged = new byte[result.length + extra];
                int src = 0;
                // Each output index takes the value of the pair whose position equals it, else the
                // next unused result byte. For example, result {a,b,c} with the single pair (1,9)
                // gives {a,9,b,c}. Positions must be distinct and below merged.length, or the fill
                // reads more bytes from result than it has.
                for (int index = 0; index < merged.length; index++) {
                    int found = 0;
                    for (int p = 0; p < (extra << 1); p += 2) {
                        if (p >= prevPairs << 1) {
                            if (type == 4) {
                                int offset = p - (prevPairs << 1);
                                if (GameData.animFrames[type][offset] == index) {
                                    merged[index] = GameData.animFrames[type][offset + 1];
                                    found = 1;
                                    break;
                                }
                            }
                        } else if (GameData.animFrames[prev][p] == index) {
                            merged[index] = GameData.animFrames[prev][p + 1];
                            found = 1;
                            break;
                        }
                    }
                    if (found == 0) {
                        merged[index] = result[src];
                        src++;
                    }
                }
                result = merged;
            }
        }
        return result;
    }

    /**
     * For the ids listed here, fixed numbers are substituted into the text's placeholders. Every
     * other id gets the raw text.
     */
    public static String getDescription(int id) {
        String text;
        if (id == 5) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"300"});
        } else if (id == 9) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 10) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 11) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 12) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 13) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 14) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 16) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"3"});
        } else if (id == 18) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"20"});
        } else if (id == 7) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"10"});
        } else if (id == 8) {
            // Substitutes the low and high bounds of GameData.priceRanges for the level of the
            // unit at MapScreen.selectedIndex.
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"" + GameData.priceRanges[GameScreen.getUnitLevel(MapScreen.selectedIndex)][0], "" + GameData.priceRanges[GameScreen.getUnitLevel(MapScreen.selectedIndex)][1]});
        } else if (id == 20) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"300", "3"});
        } else if (id == 21) {
            text = Device.format(Device.getText(descriptionIds[id]), new String[]{"500", "5"});
        } else {
            text = Device.getText(descriptionIds[id]);
        }
        return text;
    }

    /**
     * Only a few ids have a label, and pairs such as 2 and 14 share one text. Every other id
     * returns an empty string.
     */
    public static String getLabel(int id) {
        String label = "";
        if (id == 1) {
            label = Device.getText(123);
        } else if (id == 2 || id == 14) {
            label = Device.getText(126);
        } else if (id == 3 || id == 12) {
            label = Device.getText(132);
        } else if (id == 4 || id == 13) {
            label = Device.getText(129);
        } else if (id == 6) {
            label = Device.getText(137);
        } else if (id == 20 || id == 21) {
            label = Device.getText(165);
        }
        return label;
    }

    /**
     * Tiers: below 34 is tier 0, 34 to 38 is tier 1, 39 to 40 is tier 2, 41 to 44 is tier 3, and
     * 45 or more is tier 4. For example, level 40 gives tier 2.
     */
    public static byte levelTier(int level) {
        if (level < 34) {
            return 0;
        } else if (level < 39) {
            return 1;
        } else if (level < 41) {
            return 2;
        } else if (level < 45) {
            return 3;
        }
        return 4;
    }

    public static String getName(byte id) {
        if (id == 20) {
            return Device.format(Device.getText(nameIds[id]), new String[]{"3"});
        } else if (id == 21) {
            return Device.format(Device.getText(nameIds[id]), new String[]{"5"});
        }
        return Device.getText(nameIds[id]);
    }
}
