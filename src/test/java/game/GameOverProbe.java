package game;

/** Runs inside the emulated game: the game over screen (GameEngine.showGameOver) waits for a key. */
public class GameOverProbe {
    public static boolean gameOver() {
        GameEngine engine = GameEngine.instance;
        // The game over screen is taken as sparkSprite being set while the engine still runs.
        return engine != null && engine.sparkSprite != null && engine.running;
    }
}
