public final class ThresholdTracker {
    int index;
    int type;
    AnimationPlayer sprite;
    AnimationPlayer image;
    int posX;
    int posY;
    int width;
    int height;
    int speed;
    int delay;
    int[] frames;

    public ThresholdTracker(int type) {
        image = ResourceTable.findResource(131250);
        sprite = ResourceTable.findResource(131254);
        this.type = type;
    }

    public final boolean advance(int mode, int floors) {
        boolean advanced;
        for (advanced = false; index != -1 && floors >= GameData.waveDelays[type][index]; advanced = true) {
            ++index;
            if (index == GameData.waveDelays[type].length) {
                index = -1;
            }
        }

        if (mode == 1 && advanced) {
            Difficulty.playSound(2);
        }

        return advanced;
    }

    public final void configure(int lives, int score, int coins, int tilt, int anchorX, int totalOffset, int[] stepDeltas) {
        this.posX = lives;
        this.posY = score;
        this.width = coins;
        this.height = tilt;
        this.speed = anchorX;
        this.delay = totalOffset;
        this.frames = new int[stepDeltas.length];
        System.arraycopy(stepDeltas, 0, this.frames, 0, stepDeltas.length);
    }
}
