/*
 * Report tests run inside the client. setUp fixes the language file, starts the main window,
 * points DBHelper at MariaDB and inserts gprs, commands, devactions, calls, firm, set and sms rows
 * for two fresh IMEIs on one day picked per run; tearDown deletes those rows and any settings
 * files the run created. Each test asks DBHelper for a report, waits through shown() or table()
 * until its window is up with the expected rows, then closes it. The window's model goes to a
 * WriteExcel method, and excel() reads the sheet back for comparison. All waits poll through
 * waitFor.
 */
package clientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.CommandsReportDialog;
import gui.ReportWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import reports.GeneralTableModel;
import reports.WriteExcel;

/**
 * The reports through the client's own code: the report requests of the main window run on the DBHelper
 * worker against MariaDB (own rows on a private day of the year 2000, own IMEIs), open their
 * windows with the rows of the range, and each window's data goes to WriteExcel; jxl reads the
 * .xls back. Needs a display (CI: Xvfb on DISPLAY=:99).
 */
public class ReportsTest {
    static final String URL = "jdbc:mysql://127.0.0.1:3306/irzserver?user=admin&password=CHANGE_ME";
    /**
     * IMEI1 is "report", the milliseconds mod 10^9 and "a", so each run's IMEIs differ from
     * earlier runs' and tearDown deletes by them.
     */
    static final String IMEI1 = "report" + System.currentTimeMillis() % 1000000000 + "a", IMEI2 = IMEI1 + "b";
    /** 10:00 of a day of the year 2000 that no other run uses. */
    static final long T = 946684800000L + (System.currentTimeMillis() / 1000 % 3000) * 86400000L + 36000000L;
    /**
     * FROM is T minus ten hours, the start of the chosen day, and TO is 86000000 ms after that
     * start. The rows at T..T+5000 fall inside, while the state-report row at T+60000000 lies past
     * TO and stays out of the other tests' counts.
     */
    static final Date FROM = new Date(T - 36000000L), TO = new Date(T + 50000000L);
    static final String[] TABLES = {"devices", "gprs", "commands", "devactions", "calls", "firm", "`set`", "sms"};
    /** Files of the working folder's settings folders before the run: the main window creates defaults. */
    static final List<File> before = settingsFiles();

    @BeforeClass
    public static void setUp() throws Exception {
        // Written before the client starts; if the file is new, tearDown deletes it, since lang is
        // one of the listed folders.
        FileUtils.writeStringToFile(new File("lang/selected.ini"), "english", StandardCharsets.UTF_8);
        LoginTest.startBehindLicence(0);
        LoginTest.schema();
        DBHelper.setDbParams(new String[]{"127.0.0.1", "3306", "admin", "CHANGE_ME"}, false);
        // gprs gets two IMEI1 sessions of 3723 s and 60 s with traffic 1500 and 500, and one IMEI2
        // session that only the all-connections report covers.
        sql("INSERT INTO devices (imei, description, ip, type, port) VALUES (?, 'report one', '127.0.0.1', 1, 15612), (?, 'report two', '127.0.0.1', 1, 15613)", IMEI1, IMEI2);
        sql("INSERT INTO gprs (imei, conndate, disdate, traffic, balance, `signal`, sim, firmware, revision) VALUES (?, " + T + ", " + (T + 3723000) + ", 1500, 12.5, 25, 1, 12, 3), (?, "
                + (T + 4000000) + ", " + (T + 4060000) + ", 500, 0, 18, 0, 12, 3), (?, " + (T + 100) + ", " + (T + 100100) + ", 77, 0, 10, 1, 12, 3)", IMEI1, IMEI1, IMEI2);
        // Three IMEI1 commands with ids 6, 14 and 17; the test expects all three in the
        // all-commands report and one each in the GPIO, state and settings reports.
        sql("INSERT INTO commands (imei, command, command_id, queued, com_date, attempts, answer, ans_date, encapsulation) VALUES (?, '$gpio?', 6, " + (T + 1000) + ", " + (T + 1100) + ", 1, 'OK', " + (T + 1200)
                + ", 'COLPROT'), (?, '$csq?', 14, " + (T + 2000) + ", " + (T + 2100) + ", 1, 'OK', " + (T + 2200) + ", 'COLPROT'), (?, '$ipr=115200', 17, " + (T + 3000) + ", " + (T + 3100) + ", 1, 'OK', " + (T + 3200) + ", 'COLPROT')", IMEI1, IMEI1, IMEI1);
        // The three device actions carry a timetable that is a time value, NULL and '-', checked
        // by the device-change report test.
        sql("INSERT INTO devactions (date, action, imei, description, tc65, type, ip, port, timetable) VALUES (" + T + ", 0, ?, 'report added', 0, 1, '127.0.0.1', 15612, '" + (T - 60000) + "'), ("
                + (T + 1000) + ", 2, ?, 'report old', 0, 1, '127.0.0.1', 15612, NULL), (" + (T + 1000) + ", 2, ?, 'report new', 0, 1, '127.0.0.1', 15613, '-')", IMEI1, IMEI1, IMEI1);
        // Each of the four tables used by the remote report types gets one IMEI1 row inside the
        // range.
        for (String table : new String[]{"calls", "firm", "`set`", "sms"}) {
            sql("INSERT INTO " + table + " (date, imei, description, result) VALUES (" + (T + 5000) + ", ?, 'report one', 1)", IMEI1);
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        for (String table : TABLES) {
            sql("DELETE FROM " + table + " WHERE imei IN (?, ?)", IMEI1, IMEI2);
        }
        // Only files missing from the list taken at class load are deleted; File equality compares
        // paths, so files that existed before stay.
        for (File f : settingsFiles()) {
            if (!before.contains(f)) {
                f.delete();
            }
        }
    }

    @Test
    public void everyReportOpensWithTheRangeRowsAndExportsToExcel() throws Exception {
        // Row 2 is the total row. Traffic is 1500+500=2000, and time is 3723 s + 60 s = 3783 s = 1
        // h 3 min 3 s, shown as "01:03:03".
        DBHelper.getGPRSReport(FROM, TO, IMEI1);
        GPRSTableModel gprs = (GPRSTableModel) shown(MainWindow.gprsReportDialog, MainWindow.gprsTable, 2).getModel();
        assertEquals(2000L, gprs.getAllTraffic());
        assertEquals("01:03:03", gprs.getValueAt(2, 7));
        List<String[]> xls = excel(we -> we.writeGPRSReport(gprs.getData(), gprs.getAllTime(), gprs.getAllTraffic()));
        // The sheet has the header, both sessions and the total row: four rows, the last one
        // holding the label, empty cells, the traffic and the time.
        assertEquals(4, xls.size());
        assertEquals("[" + MainWindow.language[388] + ", , , , , , 2000, 01:03:03]", java.util.Arrays.toString(xls.get(3)));

        DBHelper.getAllConnectionsReport(FROM, TO);
        GeneralTableModel all = (GeneralTableModel) table(ReportWindow.class, MainWindow.language[437]).getModel();
        // The range holds the two IMEI1 sessions and the IMEI2 one, so the all-connections report
        // has three rows.
        assertEquals(3, all.getRowCount());
        assertEquals("3", all.getValueAt(2, 2));
        assertSameRows(all, excel(we -> we.writeCommandReport(all)));

        DBHelper.getAllCommandsReport(FROM, TO);
        // Each command report opens its own window titled by a language text, plus the IMEI for a
        // single device; table() matches that title exactly.
        assertCommands(MainWindow.language[440], 3);
        DBHelper.getCommandGpioReport(FROM, TO, IMEI1);
        assertCommands(MainWindow.language[354] + " " + IMEI1, 1);
        DBHelper.getCommandStateReport(FROM, TO, IMEI1);
        assertCommands(MainWindow.language[379] + " " + IMEI1, 1);
        DBHelper.getCommandSettingsReport(FROM, TO, IMEI1);
        assertCommands(MainWindow.language[381] + " " + IMEI1, 1);

        DBHelper.getDevicesReport(FROM, TO);
        DevicesReportTableModel devs = (DevicesReportTableModel) shown(MainWindow.devicesReportDialog,
                MainWindow.devicesReportTable, 3).getModel();
        xls = excel(we -> we.writeDevicesReport(devs.getData()));
        assertHeaders(MainWindow.devicesReportTable, xls);
        // Sheet row 0 is the header, so row 3 is the third action, 'report new'.
        assertEquals(IMEI1, xls.get(3)[2]);
        assertEquals("report new", xls.get(3)[3]);

        int[] titles = {442, 441, 436, 443};
        // Each remote report type must open with the title at the same position of titles and one
        // row built from the single IMEI1 row of its table.
        for (int type = 0; type < 4; type++) {
            DBHelper.getRemoteReport(FROM, TO, type);
            JTable remote = shown(MainWindow.remoteDialog, MainWindow.remoteReportTable, 1);
            assertEquals(MainWindow.language[titles[type]], MainWindow.remoteDialog.getTitle());
            RemoteReportTableModel m = (RemoteReportTableModel) remote.getModel();
            xls = excel(we -> we.writeRemoteReport(m.getData(), remote.getColumnName(1)));
            assertHeaders(remote, xls);
            // Columns 1 and 3 of the first data row must read the same in the sheet and in the
            // model, compared as text.
            assertEquals("[" + xls.get(1)[1] + ", " + xls.get(1)[3] + "]", "[" + m.getValueAt(0, 1) + ", " + m.getValueAt(0, 3) + "]");
        }

        // No rows lie between one day before FROM and FROM, so the client shows a message instead
        // of a window, which closeMessage() reads and closes.
        DBHelper.getAllConnectionsReport(new Date(T - 86400000L), FROM);
        assertEquals(MainWindow.language[89], closeMessage());
    }

    /** Rows with a NULL or non-numeric timetable are shown in the device-change report. */
    @Test
    public void deviceChangeReportShowsNullAndTextTimetables() throws Exception {
        DBHelper.getDevicesReport(FROM, TO);
        JTable t = shown(MainWindow.devicesReportDialog, MainWindow.devicesReportTable, 3);
        // The test expects insert order: the numeric timetable T-60000 formatted as a date, NULL
        // as "" and '-' unchanged.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(T - 60000)), t.getValueAt(0, 9));
        assertEquals("", t.getValueAt(1, 9));
        assertEquals("-", t.getValueAt(2, 9));
    }

    /** The GPRS table paints a session with a balance above one without, and its export has the table's headers. */
    @Test
    public void gprsTableRendersEveryCellAndExportHasItsHeaders() throws Exception {
        DBHelper.getGPRSReport(FROM, TO, IMEI1);
        JTable t = shown(MainWindow.gprsReportDialog, MainWindow.gprsTable, 2);
        // prepareRenderer for every cell on the EDT runs each renderer once, including for the
        // session with a balance and the total row, so a renderer error fails the test.
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    t.prepareRenderer(t.getCellRenderer(r, c), r, c);
                }
            }
        });
        GPRSTableModel m = (GPRSTableModel) t.getModel();
        assertHeaders(t, excel(we -> we.writeGPRSReport(m.getData(), m.getAllTime(), m.getAllTraffic())));
        String[] english = MainWindow.language;
        // Russian is loaded only for one model refresh; finally restores English and refreshes
        // again, so later tests see English headers.
        MainWindow.language = MainWindow.loadLanguage("русский");
        try {
            SwingUtilities.invokeAndWait(m::modelChanged);
            assertEquals(MainWindow.language[387], m.getColumnName(7));
        } finally {
            MainWindow.language = english;
            SwingUtilities.invokeAndWait(m::modelChanged);
        }
    }

    /** A USSD answer of digits alone (a short number, not UCS-2 hex) opens the state report as it came. */
    @Test
    public void stateReportShowsShortDigitUssdAnswer() throws Exception {
        // t is T plus 60000000 ms, after TO, so this row stays out of the other reports, and the
        // range t±1000 selects only it.
        long t = T + 60000000L;
        sql("INSERT INTO commands (imei, command, command_id, queued, com_date, attempts, answer, ans_date, encapsulation) VALUES (?, '$ussd=*100#', 21, "
                + t + ", " + (t + 100) + ", 1, '100', " + (t + 200) + ", 'COLPROT')", IMEI2);
        DBHelper.getCommandStateReport(new Date(t - 1000), new Date(t + 1000), IMEI2);
        GeneralTableModel m = (GeneralTableModel) table(CommandsReportDialog.class, MainWindow.language[379] + " " + IMEI2).getModel();
        assertEquals(1, m.getRowCount());
        boolean shown = false;
        for (int c = 0; c < m.getColumnCount(); c++) {
            shown |= "100".equals(m.getValueAt(0, c));
        }
        assertTrue(shown);
    }

    private void assertCommands(String title, int rows) throws Exception {
        GeneralTableModel m = (GeneralTableModel) table(CommandsReportDialog.class, title).getModel();
        assertEquals(rows, m.getRowCount());
        assertSameRows(m, excel(we -> we.writeCommandReport(m)));
    }

    /**
     * The sheet must have one header row plus the model's rows, and a null model cell is expected
     * as an empty cell.
     */
    private static void assertSameRows(GeneralTableModel m, List<String[]> xls) {
        assertEquals(m.getRowCount() + 1, xls.size());
        assertEquals(java.util.Arrays.toString(m.getHeaders()), java.util.Arrays.toString(xls.get(0)));
        for (int r = 0; r < m.getRowCount(); r++) {
            for (int c = 0; c < m.getColumnCount(); c++) {
                assertEquals(m.getValueAt(r, c) == null ? "" : m.getValueAt(r, c), xls.get(r + 1)[c]);
            }
        }
    }

    /**
     * Only the table's own columns are compared; extra sheet columns are not checked.
     */
    private static void assertHeaders(JTable t, List<String[]> xls) {
        for (int c = 0; c < t.getColumnCount(); c++) {
            assertEquals(t.getColumnName(c), xls.get(0)[c]);
        }
    }

    /** Waits for the report dialog to show its table with the given number of rows, then hides it. */
    private static JTable shown(JDialog dialog, JTable table, int rows) throws Exception {
        // Waits for at least the expected rows, then checks the exact count, minus the GPRS total
        // row. Hiding the dialog makes the next wait on the same dialog need a fresh report.
        assertTrue(dialog.getTitle(), waitFor(() -> dialog.isShowing() && table.getModel().getRowCount() >= rows));
        assertEquals(rows, table.getModel() instanceof GPRSTableModel ? table.getRowCount() - 1 : table.getRowCount());
        SwingUtilities.invokeAndWait(() -> dialog.setVisible(false));
        return table;
    }

    /** The table of the showing report window of this class and title; the window is closed. */
    private static JTable table(Class<? extends Window> type, String title) throws Exception {
        // The array hands the table out of the EDT lambda. Each window is cast to Frame for its
        // title, so type must be a Frame subclass; if several windows match, the last one wins.
        JTable[] found = new JTable[1];
        assertTrue(title, waitFor(() -> {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing() && title.equals(((java.awt.Frame) w).getTitle())) {
                        found[0] = (JTable) find(w, JTable.class);
                        w.dispose();
                    }
                }
            });
            return found[0] != null;
        }));
        return found[0];
    }

    private static String closeMessage() throws Exception {
        String[] text = new String[1];
        // Any showing window containing a JOptionPane counts: its message is taken as text and the
        // window is disposed.
        assertTrue("a message", waitFor(() -> {
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    JOptionPane p = w.isShowing() ? (JOptionPane) find(w, JOptionPane.class) : null;
                    if (p != null) {
                        text[0] = String.valueOf(p.getMessage());
                        w.dispose();
                    }
                }
            });
            return text[0] != null;
        }));
        return text[0];
    }

    /**
     * Depth-first search that returns the first component of the type in child order, or null.
     */
    private static Component find(Component c, Class<?> type) {
        if (type.isInstance(c)) {
            return c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            Component f = find(child, type);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Checks up to 80 times, 250 ms apart (about 20 seconds), then returns one final check.
     */
    private static boolean waitFor(Check c) throws Exception {
        for (int i = 0; i < 80 && !c.ok(); i++) {
            Thread.sleep(250);
        }
        return c.ok();
    }

    private static List<File> settingsFiles() {
        List<File> files = new ArrayList<>();
        for (String dir : new String[]{"serv", "acc", "pass", "lang"}) {
            // listFiles gives null for a missing folder, which counts as no files.
            File[] list = new File(dir).listFiles();
            files.addAll(java.util.Arrays.asList(list == null ? new File[0] : list));
        }
        return files;
    }

    interface Export {
        void write(WriteExcel we) throws Exception;
    }

    /** Writes an .xls through WriteExcel and reads its cells back with jxl. */
    private static List<String[]> excel(Export export) throws Exception {
        // The temporary file is deleted in finally, even when writing or reading fails.
        File f = File.createTempFile("report", ".xls");
        try {
            WriteExcel we = new WriteExcel();
            we.setOutputFile(f.getPath());
            export.write(we);
            Sheet s = Workbook.getWorkbook(f).getSheet(0);
            List<String[]> rows = new ArrayList<>();
            // Each row gets s.getColumns() cells read as display text by getContents, so numbers
            // come back as strings such as "2000".
            for (int r = 0; r < s.getRows(); r++) {
                String[] row = new String[s.getColumns()];
                for (int c = 0; c < row.length; c++) {
                    row[c] = s.getCell(c, r).getContents();
                }
                rows.add(row);
            }
            return rows;
        } finally {
            f.delete();
        }
    }

    /**
     * Opens a new connection for each statement and binds only strings; numbers are written into
     * the SQL text.
     */
    static void sql(String sql, String... args) throws Exception {
        try (Connection cn = DriverManager.getConnection(URL); PreparedStatement st = cn.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                st.setString(i + 1, args[i]);
            }
            st.executeUpdate();
        }
    }
}
