/*
 * Holds the key strings used to store sound and high-score preferences.
 */
package utils;

public class PreferenceKeys {
    public static String soundKey = "_sound";
    public static String highScoreKey = "high_score";

}
