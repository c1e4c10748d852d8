/**
 * Screen subclass whose initGame caches the running game instance, cast to GameCanvas.
 */
public abstract class GameComponent extends Screen {
    public GameCanvas game;

    public void initGame() {
        game = (GameCanvas) GameBase.getInstance();
    }
}
