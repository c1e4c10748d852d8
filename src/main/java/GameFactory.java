public final class GameFactory {
    // Called by the FGApp constructor to create the game object
    public static GameBase createGame() {
        // The concrete game type is chosen here. Every build creates a GameCanvas.
        return new GameCanvas(); 
    }

    public static boolean isCompatible() {
        return true;
    }

    public static boolean isEmulator() {
        return false;
    }

    public static boolean isDebugBuild() { return false; }
}
