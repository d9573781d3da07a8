package game;

/** Runs inside the emulated game: reads the map session. */
public class MapProbe {
    public static boolean playerReady() {
        GameEngine engine = GameEngine.instance;
        return engine != null && engine.player != null && "hero.png".equals(engine.player.imagePath);
    }

    /** map id, column and row of the player */
    public static int[] where() {
        GameEngine engine = GameEngine.instance;
        return new int[] {engine.level.number, engine.player.col, engine.player.row};
    }
}
