/*
 * Application subclass that opens a private preferences store at startup and offers static helpers
 * to read and write the sound flag and high score.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager extends android.support.multidex.MultiDexApplication {

    /**
     * Both are set only in onCreate, so the static helpers rely on it having run first.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;

    public static Context appContext; // Static context holder

    public static void saveHighScore(long score) {
        editor.putLong(PreferenceKeys.highScoreKey, score).commit();
    }

    public static void saveSound(boolean value) {
        editor.putBoolean(PreferenceKeys.soundKey, value).commit();
    }

    public static boolean isSoundEnabled() {
        // Sound counts as on when nothing has been stored yet.
        return prefs.getBoolean(PreferenceKeys.soundKey, true);
    }

    public static long getHighScore() {
        return prefs.getLong(PreferenceKeys.highScoreKey, 0);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        prefs = getSharedPreferences("myGamePreferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
}
