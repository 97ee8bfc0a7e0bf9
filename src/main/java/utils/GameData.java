/*
 * Keeps one shared, lazily created record of the sound setting and high score.
 */
package utils;

public class GameData {

    // Singleton
    static  GameData instance;
    public boolean soundEnabled = true;
    public long highScore = 0;

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }
}
