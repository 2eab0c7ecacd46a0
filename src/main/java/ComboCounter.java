// The combo of perfect drops: TowerGame drains the bar, shows the popup and pays pendingScore.
public final class ComboCounter {
    int cooldown;
    int idleTicks;
    int multiplier;
    int totalHits;
    int baseScore;
    int pendingScore;
    int maxMultiplier;
    int comboStart;
    AnimationPlayer hitSound;
    AnimationPlayer missSound;
    AnimationPlayer comboSound;

    ComboCounter() {
        hitSound = ResourceTable.findResource(131288);
        missSound = ResourceTable.findResource(131254);
        comboSound = ResourceTable.findResource(131321);
    }

    // a perfect drop starts a combo at x1 from this floor, or raises the running one; the bar refills
    public final void startCombo(int mode, int phase, int floors) {
        if (multiplier == 0) {
            comboStart = floors;
        }
        multiplier++;
        totalHits = multiplier;
        if (multiplier > maxMultiplier) {
            maxMultiplier = multiplier;
        }
        cooldown = 6000;
        idleTicks = 1;
    }

    // an imperfect landing neither raises nor ends a running combo
    public final void registerHit() {
    }

    // the combo ends: the points made during it are paid again (multiplier - 1) times
    public final void flushScore() {
        if (multiplier == 0) {
            return;
        }
        if (baseScore > 0) {
            pendingScore += baseScore * (multiplier - 1);
        }
        baseScore = 0;
        multiplier = 0;
        if (cooldown > 0) {
            cooldown = 0;
        }
    }
}
