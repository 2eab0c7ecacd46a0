// The combo of perfect drops: TowerGame drains the bar, shows the popup and pays pendingScore.
public final class ComboCounter {
    int comboTime;
    int popupTime;
    int multiplier;
    int shownMultiplier;
    int baseScore;
    int pendingScore;
    int maxMultiplier;
    int comboStart;
    AnimationPlayer barSprite;
    AnimationPlayer barOverlay;
    AnimationPlayer digitSprite;

    ComboCounter() {
        barSprite = ResourceTable.findResource(131288);
        barOverlay = ResourceTable.findResource(131254);
        digitSprite = ResourceTable.findResource(131321);
    }

    // a perfect drop starts a combo at x1 from this floor, or raises the running one; the bar refills
    public final void startCombo(int mode, int phase, int floors) {
        // comboStart is set only when a new combo begins, not when a running combo is raised.
        if (multiplier == 0) {
            comboStart = floors;
        }
        multiplier++;
        shownMultiplier = multiplier;
        if (multiplier > maxMultiplier) {
            maxMultiplier = multiplier;
        }
        // Every perfect drop refills the bar to full.
        comboTime = 6000;
        popupTime = 1;
    }

    // an imperfect landing neither raises nor ends a running combo
    public final void registerHit() {
    }

    // the combo ends: the points made during it are paid again (multiplier - 1) times
    public final void flushScore() {
        if (multiplier == 0) {
            return;
        }
        // For example, baseScore 50 at x3 adds 100. pendingScore keeps growing until TowerGame
        // pays it out.
        if (baseScore > 0) {
            pendingScore += baseScore * (multiplier - 1);
        }
        baseScore = 0;
        multiplier = 0;
        if (comboTime > 0) {
            comboTime = 0;
        }
    }
}
