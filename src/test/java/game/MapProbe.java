package game;

/** Runs inside the emulated game: reads the map session. */
public class MapProbe {
    public static boolean playerReady() {
        GameEngine engine = GameEngine.instance;
        return engine != null && engine.player != null && "hero.png".equals(engine.player.imagePath);
    }

    /** column and row of the crate (event 2 of the start map) */
    public static int[] crate() {
        // Position 2 in triggers, not eventIndex 2 as EventProbe.trigger matches.
        Trigger crate = (Trigger) GameEngine.instance.level.triggers.elementAt(2);
        return new int[] {crate.actor.col, crate.actor.row};
    }

    /** map id, column and row of the player */
    public static int[] where() {
        GameEngine engine = GameEngine.instance;
        // There are no null checks, unlike EventProbe.where, so this throws while a transfer loads
        // a map.
        return new int[] {engine.level.number, engine.player.col, engine.player.row};
    }
}
