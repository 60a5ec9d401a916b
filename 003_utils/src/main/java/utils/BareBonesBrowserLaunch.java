/*
 * Opens a URL in the default browser when the Desktop API can browse, otherwise logs that it
 * cannot. Any failure, including a malformed URI, is logged rather than thrown.
 */
package utils;

import java.awt.Desktop;
import java.net.URI;

/* opens a web page in the default browser */
public class BareBonesBrowserLaunch {

    public static void openURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                Logger.log("No browser to open " + url);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }
}
