package clientapp;

import java.util.Arrays;

/** Test helper: a placeholder language table and quiet logging for the client classes under test. */
public class PlaceholderLanguage {
    public static void init() {
        if (MainWindow.language == null) {
            String[] l = new String[446];
            Arrays.fill(l, "t");
            MainWindow.language = l;
        }
        MainWindow.loggers = "0";
    }
}
