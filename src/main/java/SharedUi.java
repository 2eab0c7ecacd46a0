// Shared fonts, result labels and sound cues. GameScreen's constructor assigns the fonts.
public final class SharedUi {
    /**
     * Null until GameScreen's constructor assigns them. Anything drawn earlier has no font.
     */
    public static BitmapFont font;
    public static BitmapFont titleFont;
    public static BitmapFont labelFont;
    public static BitmapFont smallFont;
    public static BitmapFont mediumFont;
    public static BitmapFont largeFont;
    public static BitmapFont headerFont;

    public static String scoreLabel;
    public static String levelLabel;
    public static String bonusLabel;
    public static String rewardLabel;
    public static String bonusText;
    public static String successText;
    public static String failText;

    /**
     * Reads text ids 382 to 388 in field order. Until this runs, every label is null.
     */
    public static void loadTexts() {
        scoreLabel = Device.getText(382);
        levelLabel = Device.getText(383);
        bonusLabel = Device.getText(384);
        rewardLabel = Device.getText(385);
        bonusText = Device.getText(386);
        successText = Device.getText(387);
        failText = Device.getText(388);
    }

    // Sound cue: 0 power-up, 1 perfect drop, 2 checkpoint, 3 game start.
    // No sound data ships and there is no sound setting, so a cue plays nothing.
    public static void playCue(int cue) {
    }
}
