/*
 * Runs a battle built from a colour array and, by its outcome, hands one of three listener vectors
 * to the caller's EventTrigger. runLoad checks the flee flag before the finished flag, so a battle
 * that sets both runs the onDone list. With neither flag set and no onFailure list, it shows game
 * over and returns true, its only true result.
 */
package game;

import battle.BattleScreen;

import java.util.Vector;

public class LoadTask extends ScreenUtil {

    int[] colors;
    Vector onSuccess;
    Vector onFailure;
    Vector onDone;

    LoadTask(int[] colors, Vector onSuccess, Vector onFailure, Vector onDone) {
        this.colors = colors;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
        this.onDone = onDone;
        // Mode 2 is the value of ScreenUtil.TYPE_PIPE.
        this.mode = 2;
    }

    boolean runLoad(EventTrigger trigger) {
        int[] colors = this.colors;
        Vector onSuccess = this.onSuccess;
        Vector onFailure = this.onFailure;
        Vector onDone = this.onDone;
        Level.reset();
        BattleScreen battle = new BattleScreen(GameHub.GameDisplay.canvas, GameHub.GameDisplay.graphics, colors);
        battle.run();
        boolean finished = battle.finished;
        boolean defeated = battle.fleeSucceeds;
        Object released = null;
        // The static reference to the battle screen is dropped before System.gc() so the finished
        // battle's memory can be reclaimed.
        BattleScreen.instance = null;
        System.gc();
        if (defeated) {
            if (onDone != null) {
                this.notifyListeners(onDone, trigger);
            }

            Level.playSound("/sound/", Level.defaultTrack, -1);
        } else if (finished) {
            if (onSuccess != null) {
                this.notifyListeners(onSuccess, trigger);
            }

            Level.playSound("/sound/", Level.defaultTrack, -1);
        } else if (onFailure == null) {
            GameHub.GameDisplay.showGameOver();
            return true;
        } else {
            this.notifyListeners(onFailure, trigger);
        }
        return false;
    }

    void notifyListeners(Vector listeners, EventTrigger trigger) {
        trigger.processEvents(listeners);
    }
}
