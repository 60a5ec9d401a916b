package utils;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class CommonUtils {

    /**
     * Switches the shared save chooser to Excel files (.xls).
     */
    public static void setFileChooserExcelMode(JFileChooser chooser) {
        setMode(chooser, new FileNameExtensionFilter("Excel (*.xls)", "xls"));
    }

    /**
     * Switches the shared save chooser to XML files (.xml).
     */
    public static void setFileChooserXmlMode(JFileChooser chooser) {
        setMode(chooser, new FileNameExtensionFilter("XML (*.xml)", "xml"));
    }

    private static void setMode(JFileChooser chooser, FileNameExtensionFilter filter) {
        chooser.resetChoosableFileFilters();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(filter);
    }
}
