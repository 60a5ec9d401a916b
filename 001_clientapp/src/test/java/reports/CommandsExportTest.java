/*
 * Builds a CommandsReportDialog from hand-made CommandReportEntry lists and checks either the XML
 * that WriteXML writes from the dialog's table model or the cells the model shows. The dialog is
 * created through invokeAndWait, so its Swing parts are built on the event thread, and a
 * one-element array carries it out of the lambda. Each test first sets the placeholder language
 * texts and disposes the dialog in a finally block.
 */
package reports;

import static org.junit.Assert.*;

import clientapp.PlaceholderLanguage;

import gui.CommandsReportDialog;

import java.io.File;
import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The all-commands table with unanswered rows (NULL answers, one flagged error) is shown and
 * exported to XML: headers, then one row per command with every column.
 */
public class CommandsExportTest {

    @Test
    public void nullAnswersShownAndExported() throws Exception {
        PlaceholderLanguage.init();
        ArrayList<CommandReportEntry> data = new ArrayList<>();
        // Its text "d<&>1" must come back intact from the second cell, so the export has to escape
        // <, & and > in cell text.
        data.add(new CommandReportEntry(0, 21, "ussd_q*100#".getBytes(), 0, null, true, 1, 3, 1000, "imei1", "d<&>1", "1.1"));
        // This row has a null where the first row has "d<&>1", and it still has to produce a full
        // row of cells.
        data.add(new CommandReportEntry(0, 6, "gpio".getBytes(), 0, null, false, 2, 0, 2000, "imei2", null, "1.1"));
        data.add(new CommandReportEntry(0, 14, "csq".getBytes(), 0, null, true, 3, 1, 3000, "imei3", "d3", "1.1"));
        CommandsReportDialog[] made = new CommandsReportDialog[1];
        SwingUtilities.invokeAndWait(() -> made[0] = new CommandsReportDialog(CommandsReportDialog.ALLCOMMANDSREPORT, data));
        CommandsReportDialog crd = made[0];
        try {
            GeneralTableModel model = (GeneralTableModel) crd.commandsTable.getModel();
            File f = File.createTempFile("commands", ".xml");
            f.deleteOnExit();
            WriteXML.setOutputFile(f.getAbsolutePath());
            WriteXML.writeCommandsReport(CommandsReportDialog.ALLCOMMANDSREPORT, model, data);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            // 21 cells are 3 rows times 7 columns, one cell for each header.
            assertEquals(7, doc.getElementsByTagName("header").getLength());
            assertEquals(3, doc.getElementsByTagName("row").getLength());
            assertEquals(21, doc.getElementsByTagName("cell").getLength());
            // The first row's cells start with the imei and then the "d<&>1" text, in that column
            // order.
            assertEquals("imei1", doc.getElementsByTagName("cell").item(0).getTextContent());
            assertEquals("d<&>1", doc.getElementsByTagName("cell").item(1).getTextContent());
        } finally {
            crd.dispose();
        }
    }

    /** A USSD command's Parameters column shows its request, also when the device password stands before it. */
    @Test
    public void ussdParameterWithAndWithoutPassword() throws Exception {
        PlaceholderLanguage.init();
        ArrayList<CommandReportEntry> data = new ArrayList<>();
        // The same USSD request is sent bare and after the password 1111. Both must show *100# in
        // column 5, without the space after '=' and without the trailing carriage return.
        for (String com : new String[]{"$ussd= *100#\r", "1111$ussd= *100#\r"}) {
            data.add(new CommandReportEntry(0, 21, com.getBytes(), 0, null, false, 1, 0, 1000, "imei", "d", "1.1"));
        }
        CommandsReportDialog[] made = new CommandsReportDialog[1];
        SwingUtilities.invokeAndWait(() -> made[0] = new CommandsReportDialog(CommandsReportDialog.ALLCOMMANDSREPORT, data));
        try {
            for (int row = 0; row < 2; row++) {
                assertEquals("*100#", made[0].commandsTable.getModel().getValueAt(row, 5));
            }
        } finally {
            made[0].dispose();
        }
    }

    /** The state report reads the answer byte of command 16 unsigned, as the other reports do. */
    @Test
    public void stateReportCommand16Value() throws Exception {
        PlaceholderLanguage.init();
        ArrayList<CommandReportEntry> data = new ArrayList<>();
        // Answer bytes 120 and 200 must show as "20" and "100". Both fit value minus 100, and 200
        // gives 100 only when read unsigned, since as a signed byte it is -56.
        data.add(new CommandReportEntry(1000, 16, "t".getBytes(), 2000, new byte[]{120}, false, 1, 1, 1000, "imei", "d", "1.1"));
        data.add(new CommandReportEntry(1000, 16, "t".getBytes(), 2000, new byte[]{(byte) 200}, false, 2, 1, 1000, "imei", "d", "1.1"));
        CommandsReportDialog[] made = new CommandsReportDialog[1];
        SwingUtilities.invokeAndWait(() -> made[0] = new CommandsReportDialog(CommandsReportDialog.STATEREPORTTYPE, data));
        try {
            assertEquals("20", made[0].commandsTable.getModel().getValueAt(0, 3));
            assertEquals("100", made[0].commandsTable.getModel().getValueAt(1, 3));
        } finally {
            made[0].dispose();
        }
    }
}
