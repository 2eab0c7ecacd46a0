/**
 * Static lookup tables read by the game's other classes. RopeRenderer.configure indexes the width,
 * height, speed-limit and tower-goal tables by level and by level+2. ThresholdTracker walks one
 * row of floorThresholds, chosen by its type. The tables are never written here, and their lengths
 * fix the ranges of indices that readers may pass.
 */
public final class GameData {
    /**
     * Base swing amplitude and vertical swing for ordinary floors, indexed by level.
     * RopeRenderer.configure scales them by floor count; with level 0 and 40 floors in mode 0, 128
     * * (100 + 50) / 100 gives 192.
     */
    public static final int[] bodyWidths = new int[]{128, 140, 153, 166, 179};
    public static final int[] bodyHeights = new int[]{76, 76, 76, 89, 102};
    /**
     * Used in place of the body tables when the next floor completes the target, that is when
     * floors + 1 equals targetFloors.
     */
    public static final int[] headWidths = new int[]{128, 140, 153, 166, 179};
    public static final int[] headHeights = new int[]{51, 51, 51, 64, 76};
    /**
     * Swing periods. configure reads index level+2, so with seven entries level can be at most 4.
     * Because every entry is equal, the interpolation 2200 - floors * (2200 - 2200) / goal always
     * yields 2200.
     */
    public static final int[] lowSpeedLimits = new int[]{2200, 2200, 2200, 2200, 2200, 2200, 2200};
    public static final int[] highSpeedLimits = new int[]{2500, 2500, 2500, 2500, 2500, 2500, 2500};
    /**
     * Used as a divisor in the mode-0 period formula, so each entry must stay nonzero; with four
     * entries, mode 0 accepts levels 0 to 3.
     */
    public static final int[] towerGoals = new int[]{15, 10, 20, 35};
    public static final int[] dropWeights = new int[]{50, 25, 5, 100};
    public static final int[] prices = new int[]{1500, 0, 4000, 10000, 1, 2000};
    public static final int[] perfectDistances = new int[]{54, 54, 54, 54};
    public static final int[] greatDistances = new int[]{74, 74, 74, 74};
    public static final int[] goodDistances = new int[]{194, 194, 194, 194};
    /**
     * One ascending row per ThresholdTracker type. The tracker stops at the first threshold not
     * yet reached, so the values must stay in increasing order. Row 0 has ten steps and row 1 has
     * twenty-five steps of 10.
     */
    public static final int[][] floorThresholds = new int[][]{{30, 60, 90, 120, 150, 200, 250, 300, 350, 400}, {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250}};
    public static final int[][] medalThresholds = new int[][]{{400, 1000, 2000}, {3000, 5000, 8000}, {3000, 6000, 10000}, {4000, 7000, 12000}, {7000, 11000, 16000}};
    public static final int[] helpPagesA = new int[]{276, 131111, 277, 131111, 278, 131111, 279, 131111, 280, 131111, 281, 131111, 282, 131111, 275, 131185};
    public static final int[] helpPagesB = new int[]{275, 131185, 283, 131185, 285, 131185, 286, 131185, 284, 131185, 287, 131185, 288, 131185};
    public static final int[] sceneColors = new int[]{1441869, 1441873, 1441877, 1441881, 1441885};
    public static final byte[] stateFlags = new byte[]{0, 0, 2, 3};
    public static final byte[] cooldowns = new byte[]{3, 5, 10, 10, 10};
    public static final int[] tintColors = new int[]{10609499, 12443673, 11190263, 16751493, 14005752};
    public static final byte[][] linkedIndices;
    public static final byte[][] messageIds;
    public static final byte[] weaponTypes;
    public static final byte[] lootIds;
    public static final byte[] questIds;
    public static final byte[] npcIds;
    public static final byte[] itemIds;
    public static final byte[][] animFrames;
    public static final int[][] challengeStats;
    public static final int[][] priceRanges;
    public static final byte[][] districtChallenges;
    public static final int[] speakerSides = new int[]{0, 1};
    public static final int[] speakerSpriteIds = new int[]{131456, 131457};
    public static final byte[] speakerOffsetsY = new byte[]{0, 0};
    public static final int[] sfxIds = new int[]{237, 234, 236, 235};
    public static final int[][] storyEvents;
    public static final int[][] achievementTable;
    public static final int[] endingScript;
    public static final int[] introScript;

    static {
        linkedIndices = new byte[][]{{0}, {3}, {0, 3}, {2}, {0, 2}, {2, 4}, {1}, {1, 2}, {1, 4}, {2, 3}, {0, 5}, {5, 3}, {2, 5}, {7}, {2, 7}, {8}, {0, 8}, {8, 7}, {2, 8}, {8, 4}, {6}, {6, 5}, {0, 6}, {9}, {9, 0}, {3, 9}, {9, 0}, {2, 9}, {0, 4}, {2, 3}, {4}, {3, 6}, {3, 5}, {9, 4}, {12, 10}, {10, 11}, {13, 14}, {12, 13}, {11, 14}, {0, 5, 6}, {0, 6, 5}, {15, 18}, {16, 17}, {17, 18}, {15, 16}, {19, 20, 21}};
        messageIds = new byte[][]{{29, 2, 23, 4}, {27, 29, 2, 26, 10}, {24, 4, 9}, {9, 2, 11, 0}, {16, 24, 26, 12, 32, 25, 5}, {2, 4, 10, 16, 22, 28, 2, 2, 45}, {16, 24, 26, 11, 2, 2, 12, 32, 31, 27, 5, 2}, {16, 24, 26, 11, 2, 2, 12, 32, 31, 27, 5, 2}};
        weaponTypes = new byte[]{0, 6, 0, 1, 2, 9, 2, 3, 23, 27, 0, 4, 25, 2, 39};
        lootIds = new byte[]{48, 30, 2, 49, 50, 41, 0, 51, 39};
        questIds = new byte[]{48, 2, 6, 5, 4, 12, 19, 0, 42, 49, 50, 26, 41, 51, 39};
        npcIds = new byte[]{2, 5, 49, 6, 30, 0, 19, 5, 0, 28, 5, 42, 52, 41, 51, 39};
        itemIds = new byte[]{48, 2, 5, 0, 42, 30, 49, 43, 2, 22, 4, 2, 42, 53, 26, 19, 41, 51, 39};
        animFrames = new byte[][]{{5, 34, 10, 35, 15, 36}, {5, 34, 10, 35, 15, 36}, {5, 34, 10, 35, 20, 36}, {5, 34, 10, 35, 20, 36}, {25, 37, 30, 38, 35, 35}};
        // Rows of ten values. The last two columns of each row equal the matching priceRanges row
        // with the second sign flipped, for example {500, -100} and {500, 100}, so editing one
        // table without the other makes them differ.
        challengeStats = new int[][]{{173, 35, 20, 0, 0, 0, 0, 229, 500, -100}, {173, 55, 35, 0, 0, 0, 1, 229, 600, -200}, {174, 75, 50, 0, 0, 0, 0, 229, 600, -200}, {182, 80, 55, 0, 0, 0, 0, 229, 800, -300}, {175, 30, 0, 100, 0, 0, 1, 230, 500, -100}, {176, 35, 0, 500, 0, 0, 0, 230, 600, -200}, {177, 60, 0, 700, 0, 0, 3, 230, 800, -300}, {178, 30, 30, 0, 20, 0, 0, 231, 800, -300}, {179, 60, 55, 0, 30, 0, 0, 231, 900, -400}, {180, 60, 0, 350, 20, 0, 0, 232, 900, -400}, {181, 80, 0, 500, 20, 0, 0, 232, 1000, -500}};
        priceRanges = new int[][]{{500, 100}, {600, 200}, {600, 200}, {800, 300}, {500, 100}, {600, 200}, {800, 300}, {800, 300}, {900, 400}, {900, 400}, {1000, 500}};
        // Every value lies between 0 and 10, the row range of challengeStats and priceRanges.
        districtChallenges = new byte[][]{{0}, {0, 4}, {1, 2, 5}, {3, 6, 7}, {3, 8, 9, 10}};
        // Each non-empty row is a flat run of pairs whose first element is 0, 1 or 2. The last two
        // rows are empty arrays rather than null, so readers see a length of 0.
        storyEvents = new int[][]{{0, 238, 2, 251}, {0, 239, 0, 240, 2, 252}, {1, 241}, {1, 242}, {2, 253}, {2, 254}, {0, 243}, {2, 255}, {1, 244}, {2, 256}, {1, 245}, {1, 246}, {2, 257}, {2, 258}, {1, 247}, {0, 248}, {0, 249}, {2, 259}, {1, 250}, {0, 261}, {0, 271}, {0, 272}, {0, 273}, {0, 274}, {0, 260}, new int[0], new int[0]};
        // Rows of four values. Within each run of rows sharing a first column, the second column
        // ascends, for example 5, 10, 15.
        achievementTable = new int[][]{{0, 5, 78, 79}, {0, 10, 80, 79}, {0, 15, 81, 79}, {1, 1, 82, 83}, {1, 5, 84, 85}, {1, 15, 86, 85}, {3, 50, 87, 88}, {3, 100, 89, 88}, {3, 250, 90, 88}, {7, 200, 91, 92}, {5, 1500, 93, 94}, {6, 3500, 96, 95}, {4, 6000, 98, 99}, {2, 5, 100, 102}, {2, 30, 101, 102}, {2, 100, 103, 102}};
        endingScript = new int[]{-1, 289, -1, 290, 0, 291};
        introScript = new int[]{-1, 292};
    }
}
