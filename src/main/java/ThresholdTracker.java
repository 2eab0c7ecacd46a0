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

    public final boolean advance(int mode, int value) {
        boolean advanced;
        for (advanced = false; index != -1 && value >= GameData.waveDelays[type][index]; advanced = true) {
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

    public final void configure(int posX, int posY, int width, int height, int speed, int delay, int[] frames) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        this.speed = speed;
        this.delay = delay;
        this.frames = new int[frames.length];
        System.arraycopy(frames, 0, this.frames, 0, frames.length);
    }
}
