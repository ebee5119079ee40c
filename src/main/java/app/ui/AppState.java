package app.ui;

public class AppState {
    public static boolean isPlaying = false;
    public static int playingIndex = 0;
    public static int selectedIndex = -1;
    public static int pendingIndex = -1;
    public static String currentUrl = "";
    public static String currentSort = "";
    public static String currentGenre = "";
    public static Boolean cachedFlag = false;
    public static Boolean defaultFlag = false;
}
