package game;

/** Holds the running map session: GameHub.GameDisplay is GameEngine.instance. */
public class GameHub {
    /**
     * Static, so every caller shares one engine; null until something assigns it.
     */
    public static GameEngine GameDisplay;
}
