/*
 * Static fields the UI shares for playback state; nothing here synchronizes access, and
 * selectedIndex and pendingIndex start at -1.
 */
package app.ui;

public class AppState {
    public static boolean serviceBound = false;
    public static int playingIndex = 0;
    public static int selectedIndex = -1;
    public static int pendingIndex = -1;
    public static String currentBitrate = "";
    public static String lastAction = "";
    public static String currentStationName = "";
    public static Boolean isPlaying = false;
    public static Boolean stoppedByTimer = false;
}
