/*
 * Declares callbacks through which a listener hears score, sound, lifecycle and game-over changes,
 * plus leaderboard, rating, sharing and liking requests.
 */
package utils;

/**
 * A simple interface for game events
 */
public interface GameEventListener {
    void onScoreChanged(long score);
    void onSoundToggled(boolean soundEnabled);
    void onPause();
    void onResume();
    void onStart();
    void onStop();
    void onReset();
    void onGameOver(long highScore);
    void onFirstRender();
    void showLeaderboard();
    void rateApp();
    void shareApp();
    void likeApp();
}
