/**
 * Tracks progress along one row of GameData.floorThresholds, chosen by type. advance moves index
 * past every threshold the floor count meets and sets it to -1 once the row is used up. configure
 * stores the given values and copies stepDeltas, so later changes to the caller's array do not
 * reach the tracker.
 */
public final class ThresholdTracker {
    int index;
    int type;
    AnimationPlayer sprite;
    AnimationPlayer image;
    int lives;
    int score;
    int coins;
    int tilt;
    int anchorX;
    int totalOffset;
    int[] stepDeltas;

    public ThresholdTracker(int type) {
        image = ResourceTable.findResource(131250);
        sprite = ResourceTable.findResource(131254);
        this.type = type;
    }

    public final boolean advance(int mode, int floors) {
        boolean advanced;
        // One call can pass several thresholds; for type 0 with index 0, a floor count of 95
        // leaves index at 3. Once index is -1, no further advancing happens.
        for (advanced = false; index != -1 && floors >= GameData.floorThresholds[type][index]; advanced = true) {
            ++index;
            if (index == GameData.floorThresholds[type].length) {
                index = -1;
            }
        }

        if (mode == 1 && advanced) {
            // The cue plays only in mode 1, and only when at least one threshold was passed.
            SharedUi.playCue(2);
        }

        return advanced;
    }

    public final void configure(int lives, int score, int coins, int tilt, int anchorX, int totalOffset, int[] stepDeltas) {
        this.lives = lives;
        this.score = score;
        this.coins = coins;
        this.tilt = tilt;
        this.anchorX = anchorX;
        this.totalOffset = totalOffset;
        this.stepDeltas = new int[stepDeltas.length];
        System.arraycopy(stepDeltas, 0, this.stepDeltas, 0, stepDeltas.length);
    }
}
