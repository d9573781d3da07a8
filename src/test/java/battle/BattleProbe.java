package battle;

import game.GameEngine;

/** Runs inside the emulated game: reads and steers the battle. */
public class BattleProbe {
    public static boolean inMenu() {
        BattleScreen b = BattleScreen.instance;
        return b != null && b.mode == BattleScreen.MODE_MENU;
    }

    public static String dump() {
        BattleScreen b = BattleScreen.instance;
        if (b == null) return "no battle";
        StringBuffer s = new StringBuffer();
        s.append("mode=" + b.mode + " turn=" + b.turnState + " round=" + b.roundCount + " team=" + b.teamNo + " allies=" + b.allyCount + " monsters=" + b.monsterCount);
        for (int i = 0; i < b.allyCount; i++) s.append(" A" + i + ":" + b.allies[i].engine.name + " hp=" + b.allies[i].engine.getHp() + "/" + b.allies[i].getMaxHp() + " st=" + b.allies[i].items.size());
        for (int i = 0; i < b.monsterCount; i++) s.append(" M" + i + ":" + b.monsters[i].engine.name + " hp=" + b.monsters[i].engine.getHp() + "/" + b.monsters[i].getMaxHp() + " act=" + b.monsters[i].animation.isActive());
        s.append(" msg=" + b.message + " running=" + b.runningEffect + " fx=" + b.effectsActive + " music=" + b.bgMusic + " banner=" + b.banner);
        return s.toString();
    }
}
