/*
 * Shows a window with a table of commands sent to devices and their answers, and exports that
 * table to Excel or XML files. The report type chosen at construction fixes the column set, the
 * column widths and how each row is turned into text; those three must stay in step for every
 * type. Rows come from a shared list of CommandReportEntry objects: the inner table model reads
 * that list directly, and addData/updData change it and then tell the model. Every column or data
 * change re-runs customizeTableLook, because the table rebuilds its columns and loses their widths
 * and renderers. For the mixed and GPIO-state types, closing the window also clears
 * MainWindow.crd.
 */
package gui;

import channelserver.Command;

import clientapp.DBHelper;
import clientapp.MainWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import jxl.write.WriteException;

import reports.CommandReportEntry;
import reports.GPRSReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;
import reports.WriteXML;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;
import ui.RoundBorder;

import utils.CommonUtils;

public class CommandsReportDialog extends JFrame {

    /**
     * One of the type constants below; it picks the column names, the widths and the branch of
     * getValueAt, and it never changes after construction.
     */
    private int reportType;
    /**
     * Rows backing the table, in display order; the model indexes it by row number, and updData
     * may swap in a different list.
     */
    private ArrayList<CommandReportEntry> data;
    /**
     * Scratch buffer shared by every getIOVal call; each use puts 2 or 4 bytes, flips, reads, then
     * clears, so a read never sees bytes from an earlier one. Its capacity of 4 caps any single
     * read at 4 bytes.
     */
    private ByteBuffer buf = ByteBuffer.allocate(4);
    /**
     * An entry with more attempts than this counts as finished in getCompleteCount and is shown
     * with the text at language[382] in the status columns.
     */
    private final static int maxRemAttempts = 2;
    public static final int GPIOREPORTTYPE = 1;
    public static final int STATEREPORTTYPE = 2;
    public static final int SETTINGSREPORTTYPE = 3;
    /**
     * MIXEDREPORTTYPE, GPIOREPORTSTATE and ALLCOMMANDSREPORT share one seven-column layout; the
     * other three types each have their own.
     */
    public static final int MIXEDREPORTTYPE = -1;
    public static final int GPIOREPORTSTATE = 4;
    public static final int ALLCOMMANDSREPORT = 5;
    private CommandTableModel tableModel;

    /**
     * Builds the whole UI from the given type and list; reportType and data must be set before
     * initComponents, because the table model and customizeTableLook read both while it runs.
     */
    public CommandsReportDialog(int type, ArrayList<CommandReportEntry> data) {
        this.reportType = type;
        this.data = data;
        initComponents();
        this.setPreferredSize(new Dimension(1190, 570));
        // Only these two types are tied to MainWindow.crd, so only they clear it and the DB
        // refresh state on close.
        if (reportType == MIXEDREPORTTYPE || reportType == GPIOREPORTSTATE) {
            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    try {
                        // If MainWindow.crd is already null, the synchronized statement itself
                        // throws NullPointerException; the catch below then logs it and still
                        // clears the field, but the DBHelper call is skipped.
                        synchronized (MainWindow.crd) {
                            DBHelper.setRefreshCommandsToNull();
                        }
                        MainWindow.crd = null;
                    } catch (NullPointerException ee) {
                        MainWindow.log(ee);
                        MainWindow.crd = null;
                    }
                }
            });
        }
    }

    /**
     * Counts every row, finished or not; used as the number in brackets in the mixed-report title.
     */
    public int getAllCount() {
        return data.size();
    }

    /**
     * A row counts as finished once it has an answer time or has used up its attempts. Example:
     * attempts 3 with ansDate 0 counts, attempts 2 with ansDate 0 does not.
     */
    public int getCompleteCount() {
        int c = 0;
        for (CommandReportEntry cre : data) {
            if (cre.ansDate != 0 || cre.attempts > maxRemAttempts) {
                c++;
            }
        }
        return c;
    }

    /**
     * this method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel16 = new JPanel();
        jScrollPane6 = new JScrollPane();
        // Anonymous JTable subclass that styles each cell as it is rendered, instead of using a
        // separate renderer class.
        commandsTable = new JTable() {
            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                c.setForeground(new Color(88, 99, 105));
                // Even rows get light grey and odd rows white, giving striped rows regardless of
                // the column renderer.
                c.setBackground((row % 2 == 0) ? new Color(231, 233, 234) : Color.WHITE);
                JComponent jc = (JComponent) c;
                // The tooltip shows the full cell text, which may be cut off in a fixed-width
                // column; a null cell value throws here and the tooltip is simply not set.
                try {
                    jc.setToolTipText(getValueAt(row, column).toString());
                } catch (NullPointerException e) {
                }
                return jc;
            }

        };
        // The button captions come from MainWindow.language and are set again by setLanguage when
        // the language changes.
        commandsToExcelButton = new GradientButton(MainWindow.language[81], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        commandsToXmlButton = new GradientButton(MainWindow.language[135], null, new Color(239, 239, 239), new Color(202, 202, 202), true);

        // DISPOSE_ON_CLOSE still fires windowClosing, so the listener added in the constructor
        // runs before disposal.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setPreferredSize(
                new Dimension(1190, 570));
        this.setResizable(
                false);
        this.setPreferredSize(
                new Dimension(1190, 570));

        jPanel16.setBackground(
                new Color(242, 245, 236));
        jPanel16.setPreferredSize(
                new Dimension(700, 600));

        // The scroll pane has no right border, so the custom 23-pixel vertical bar forms the right
        // edge.
        jScrollPane6.setBorder(BorderFactory.createMatteBorder(
                1, 1, 1, 0, new Color(
                        160, 159, 159)));
        jScrollPane6.setHorizontalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane6.setVerticalScrollBarPolicy(
                javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        jScrollPane6.setPreferredSize(
                new Dimension(580, 402));
        jScrollPane6.getVerticalScrollBar().setUI(
                new MyScrollBarUI());

        // Only the width is forced to 23; the height stays whatever the custom scroll bar UI
        // prefers.
        final Dimension scrollBarDim = new Dimension(23, jScrollPane6.getVerticalScrollBar().getPreferredSize().height);
        jScrollPane6.getVerticalScrollBar().setPreferredSize(scrollBarDim);

        // Fills the top-right corner beside the header, above the vertical bar, so the gap matches
        // the header style.
        JPanel corner = new JPanel();
        corner.setBackground(new Color(17, 79, 143));
        corner.setPreferredSize(new Dimension(20, 20));
        corner.setBorder(BorderFactory.createMatteBorder(
                0, 1, 0, 0, new Color(
                        129, 128, 128)));
        jScrollPane6.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner);

        commandsTable.setFont(
                new java.awt.Font("Arial", 0, 10)); // NOI18N
        commandsTable.setForeground(
                new Color(88, 99, 105));
        // The model must exist before customizeTableLook, which looks up columns by index from it.
        tableModel = new CommandTableModel();

        commandsTable.setModel(tableModel);
        // Row selection is off here, while customizeTableLook turns cell selection on, so single
        // cells rather than whole rows can be selected and copied.
        commandsTable.setRowSelectionAllowed(
                false);
        commandsTable.setShowHorizontalLines(
                false);
        // First styling pass; the model's setLanguage also queues one through invokeLater, which
        // runs after this constructor returns.
        customizeTableLook();
        jScrollPane6.setViewportView(commandsTable);

        commandsToExcelButton.setFont(
                new java.awt.Font("Arial", 1, 12)); // NOI18N
        commandsToExcelButton.setForeground(
                new Color(70, 68, 68));
        commandsToExcelButton.setPreferredSize(
                new Dimension(175, 23));
        commandsToExcelButton.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Both buttons forward to private handlers so that a handler can call itself again when
        // the user declines an overwrite.
        commandsToExcelButton.addActionListener(
                new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                commandsToExcelButtonActionPerformed(evt);
            }

        }
        );

        commandsToXmlButton.setFont(
                new java.awt.Font("Arial", 1, 12)); // NOI18N
        commandsToXmlButton.setForeground(
                new Color(70, 68, 68));
        commandsToXmlButton.setPreferredSize(
                new Dimension(175, 23));
        commandsToXmlButton.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        commandsToXmlButton.addActionListener(
                new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                commandsToXmlButtonActionPerformed(evt);
            }

        }
        );

        GroupLayout jPanel16Layout = new GroupLayout(jPanel16);

        jPanel16.setLayout(
                jPanel16Layout);
        // Buttons sit on one row 332 pixels from the left with a 137-pixel gap between them; the
        // table is fixed at 1160 pixels wide below.
        jPanel16Layout.setHorizontalGroup(
                jPanel16Layout.createParallelGroup(Alignment.LEADING
                )
                .addGroup(jPanel16Layout.createSequentialGroup()
                        .addGroup(jPanel16Layout.createParallelGroup(Alignment.LEADING
                        )
                                .addGroup(jPanel16Layout.createSequentialGroup()
                                        .addGap(332, 332, 332)
                                        .addComponent(commandsToExcelButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                        .addGap(137, 137, 137)
                                        .addComponent(commandsToXmlButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                )
                                .addGroup(jPanel16Layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addComponent(jScrollPane6, GroupLayout.PREFERRED_SIZE, 1160, GroupLayout.PREFERRED_SIZE)
                                )
                        )
                        .addContainerGap(34, Short.MAX_VALUE
                        )
                )
        );
        // Fixed 450-pixel table height, then 25 pixels down to the button row.
        jPanel16Layout.setVerticalGroup(
                jPanel16Layout.createParallelGroup(Alignment.LEADING
                )
                .addGroup(jPanel16Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jScrollPane6, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                        .addGap(25, 25, 25)
                        .addGroup(jPanel16Layout.createParallelGroup(Alignment.LEADING
                        )
                                .addComponent(commandsToExcelButton, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(commandsToXmlButton, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        )
                        .addContainerGap(84, Short.MAX_VALUE
                        )
                )
        );

        // The content pane holds only jPanel16 at a fixed 1200-pixel width, which is why the frame
        // is not resizable.
        GroupLayout layout = new GroupLayout(getContentPane());

        getContentPane()
                .setLayout(
                        layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING
                )
                .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel16, GroupLayout.PREFERRED_SIZE, 1200, GroupLayout.PREFERRED_SIZE)
                        .addGap(
                                0, 0, Short.MAX_VALUE)
                )
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING
                )
                .addComponent(jPanel16, GroupLayout.DEFAULT_SIZE, 593, Short.MAX_VALUE
                )
        );

        // Sizes the frame from the preferred sizes set above.
        pack();
    }

    /**
     * Asks for a target file, confirms an overwrite, and writes the current table model to an
     * Excel file.
     */
    private void commandsToExcelButtonActionPerformed(ActionEvent evt) {
        CommonUtils.setFileChooserExcelMode(MainWindow.saveConfigFileChooser);
        // The suggested file name is the window title plus ".xls", so a mixed report suggests a
        // name that includes its counts.
        MainWindow.saveConfigFileChooser.setSelectedFile(new File(this.getTitle() + ".xls"));
        int returnVal = MainWindow.saveConfigFileChooser.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfigFileChooser.getSelectedFile();
            // When the chosen file exists, a confirm dialog decides; declining opens the chooser
            // again through a recursive call and the return stops this call from writing as well.
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {
                    commandsToExcelButtonActionPerformed(evt);
                    return;
                }
            }
            // WriteExcel reads headers and cells from tableModel, so the file holds the same text
            // the table shows.
            WriteExcel comRep = new WriteExcel();
            comRep.setOutputFile(file.getAbsolutePath());
            // Write failures are logged and shown in an error dialog; the dialog stays open.
            try {
                comRep.writeCommandReport(tableModel);
            } catch (IOException | WriteException ex) {
                MainWindow.log(ex);
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Same flow as the Excel export, but writes XML through the static WriteXML methods.
     */
    private void commandsToXmlButtonActionPerformed(ActionEvent evt) {
        CommonUtils.setFileChooserXmlMode(MainWindow.saveConfigFileChooser);
        MainWindow.saveConfigFileChooser.setSelectedFile(new File(this.getTitle() + ".xml"));
        int returnVal = MainWindow.saveConfigFileChooser.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfigFileChooser.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                boolean res = ((ConfirmDialog) MainWindow.confirmDialog).showDialog();
                if (!res) {
                    commandsToXmlButtonActionPerformed(evt);
                    return;
                }
            }
            // setOutputFile is static, so the output path is set on WriteXML itself, not on an
            // instance, just before the write.
            WriteXML.setOutputFile(file.getAbsolutePath());
            try {
                // Besides the model, the report type and the raw entry list are passed, so the XML
                // can use entry fields that the table does not display.
                WriteXML.writeCommandsReport(reportType, tableModel, data);
            } catch (FileNotFoundException ex) {
                MainWindow.log(ex);
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Applies header colours, fixed column widths, centred cells and the bold header renderer. It
     * must run after every model structure or data change, because JTable recreates its columns
     * then and the earlier settings are lost.
     */
    private void customizeTableLook() {
        commandsTable.getTableHeader().setBackground(new Color(160, 166, 170));
        commandsTable.getTableHeader().setForeground(Color.WHITE);
        commandsTable.getTableHeader().setFont(new Font("Arial", 0, 12));

        int[] widths;

        // Each width array must have exactly as many entries as the column names built in the
        // model's setLanguage for that type: 6, 4, 5 or 7, or getColumn fails.
        if (reportType != MIXEDREPORTTYPE && reportType != GPIOREPORTSTATE && reportType != ALLCOMMANDSREPORT) {
            if (reportType == GPIOREPORTTYPE) {
                widths = new int[]{120, 260, 70, 317, 120, 248};
            } else if (reportType == STATEREPORTTYPE) {
                widths = new int[]{166, 200, 166, 600};
            } else {
                widths = new int[]{170, 280, 210, 170, 302};
            }
        } else {
            // The widths sum to 1132–1135 pixels for every type, inside the 1160-pixel pane less
            // the 23-pixel bar (1137), which matters because horizontal scrolling and auto-resize
            // are both off.
            widths = new int[]{104, 183, 120, 120, 223, 140, 245};
        }
        // With auto-resize off, the widths below are used as given instead of being stretched to
        // the viewport.
        commandsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i = 0; i < widths.length; i++) {
            commandsTable.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
            commandsTable.getColumnModel().getColumn(i).setWidth(widths[i]);
        }
        // Fixed widths and order keep the column indexes used by getValueAt matched to what the
        // user sees.
        commandsTable.getTableHeader().setResizingAllowed(false);
        commandsTable.getTableHeader().setReorderingAllowed(false);

        // One shared renderer centres the text in every column; header styling is handled
        // separately below.
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        // Replaces the header renderer of each column after the header font set earlier, so the
        // bold 12-point font here is what the headers show.
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", 1, 12));
        for (int i = 0; i < commandsTable.getColumnModel().getColumnCount(); i++) {
            commandsTable.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }

        commandsTable.setCellSelectionEnabled(
                true);
    }

    /**
     * Re-applies every language-dependent text: button captions, the mixed-report title and the
     * column names.
     */
    public void setLanguage(String[] language) {
        commandsToExcelButton.setText(language[81]);
        commandsToXmlButton.setText(language[135]);
        // Only the mixed report has a generated title. Example: 3 finished out of 5 rows gives the
        // text at language[386] followed by " 3(5)".
        if (reportType == MIXEDREPORTTYPE) {
            this.setTitle(language[386] + " " + getCompleteCount() + "(" + getAllCount() + ")");
        }
        ((CommandTableModel) (commandsTable.getModel())).setLanguage(language);
    }

    /**
     * Sorts only the new batch, in place in the caller's list, and appends it, so existing rows
     * stay first and are not merged into the new order.
     */
    public synchronized void addData(ArrayList<CommandReportEntry> data) {
        sortCommandReportDataByQueuedDate(data);
        this.data.addAll(data);
        tableModel.dataChanged();
    }

    /**
     * Swaps in the given list as the backing data after sorting it in place, so the dialog and the
     * caller then share one list object.
     */
    public synchronized void updData(ArrayList<CommandReportEntry> data) {
        sortCommandReportDataByQueuedDate(data);
        this.data = data;
        // The title counts are recomputed here because the list changed; addData does not refresh
        // them.
        if (reportType == MIXEDREPORTTYPE) {
            this.setTitle(MainWindow.language[386] + " " + getCompleteCount() + "(" + getAllCount() + ")");
        }
        tableModel.dataChanged();
    }

    // sorts entries by the time they were queued, oldest first
    private synchronized void sortCommandReportDataByQueuedDate(ArrayList<CommandReportEntry> data) {
        // Collections.sort is stable, so entries with the same queued time keep their incoming
        // order.
        Collections.sort(data, new Comparator<CommandReportEntry>() {
            @Override
            public int compare(CommandReportEntry o1, CommandReportEntry o2) {
                return Long.compare(o1.queued, o2.queued);
            }
        });
    }

    private JButton commandsToExcelButton;
    private JButton commandsToXmlButton;
    private JPanel jPanel16;
    /**
     * Static and public, so it always refers to the pane of the most recently built dialog.
     */
    public static JScrollPane jScrollPane6;
    public JTable commandsTable;

    /**
     * Turns each CommandReportEntry into display strings per report type and also supplies the
     * headers used by the export writers.
     */
    public class CommandTableModel extends AbstractTableModel implements GeneralTableModel {

        private String[] columnNames;
        /**
         * Formats times with the default locale's date-time style; shared by every getDate call of
         * this model.
         */
        private DateFormat dt = DateFormat.getDateTimeInstance();

        /**
         * Builds the column names at once, so getColumnCount works as soon as the table is given
         * this model.
         */
        public CommandTableModel() {
            this.setLanguage(MainWindow.language);
        }

        /**
         * Repaints every row and then restyles the columns on the event thread.
         */
        void dataChanged() {
            fireTableDataChanged();
            // Deferred with invokeLater so that it runs after the table has handled the change
            // event and rebuilt its columns.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    customizeTableLook();
                }
            });
        }

        /**
         * Returns the live array, which setLanguage replaces, so a caller holding an older array
         * keeps the old names.
         */
        public String[] getHeaders() {
            return columnNames;
        }

        /**
         * Picks the header set for the dialog's report type; only the six type constants set
         * columnNames, so any other type leaves it unchanged.
         */
        private void setLanguage(String[] language) {
            if (CommandsReportDialog.this.reportType == GPIOREPORTTYPE) {
                columnNames = new String[]{
                    language[355],
                    language[356],
                    language[370],
                    language[337],
                    language[358],
                    language[359]
                };
            } else if (CommandsReportDialog.this.reportType == STATEREPORTTYPE) {
                columnNames = new String[]{
                    language[355],
                    language[356],
                    language[358],
                    language[359]
                };
            } else if (CommandsReportDialog.this.reportType == SETTINGSREPORTTYPE) {
                columnNames = new String[]{
                    language[355],
                    language[356],
                    language[380],
                    language[358],
                    language[359]
                };
            } else if (CommandsReportDialog.this.reportType == MIXEDREPORTTYPE || CommandsReportDialog.this.reportType == GPIOREPORTSTATE || CommandsReportDialog.this.reportType == ALLCOMMANDSREPORT) {
                // These three types share headers, but getValueAt fills column 3 differently for
                // GPIOREPORTSTATE.
                columnNames = new String[]{
                    language[22],
                    language[78],
                    language[383],
                    language[355],
                    language[356],
                    language[384],
                    language[359]
                };
            }
            // A structure change makes the table rebuild its columns from these names, which is
            // why a restyle is queued next.
            fireTableStructureChanged();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    customizeTableLook();
                }
            });
        }

        /**
         * Follows the header array, so column count and getValueAt cases agree only while both
         * follow the same type.
         */
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Reads the outer data field each time, so a list swapped in by updData is seen without
         * rebuilding the model.
         */
        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        /**
         * Each report type has its own column-to-field mapping; a column with no matching case
         * drops out of its switch to the final empty string.
         */
        @Override
        public Object getValueAt(int row, int col) {
            CommandReportEntry entry = data.get(row);
            if (CommandsReportDialog.this.reportType == GPIOREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescr(entry.comId, entry.com);
                    case 2:
                        return getIOPart(entry);
                    case 3:
                        return getIOVal(entry, entry.ans);
                    case 4:
                        return getDate(entry.ansDate);
                    case 5:
                        //if error
                        if (entry.error) {
                            // The error code is read from the first answer byte (none: the generic text).
                            return getErrorDescr(entry.ans == null || entry.ans.length == 0 ? 0 : entry.ans[0]);
                        } else if (entry.attempts > maxRemAttempts) {
                            // Out of attempts, after the error check: an errored entry shows its
                            // error text even if it also used up its attempts.
                            return MainWindow.language[382];
                        } else if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        } else if (entry.ans.length == 0) {
                            // An answer that arrived but carries no bytes gets its own text; a
                            // non-empty answer leaves the cell blank in this report.
                            return MainWindow.language[114];
                        } else {
                            return "";
                        }
                }
            } else if (CommandsReportDialog.this.reportType == STATEREPORTTYPE) {
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescr(entry.comId, entry.com);
                    case 2:
                        return getDate(entry.ansDate);
                    // Status here also holds the measured value. Unlike the other types, running
                    // out of attempts shows the language[382] text only while no answer has
                    // arrived.
                    case 3:
                        //if error
                        if (entry.error) {
                            return getErrorDescr(entry.ans == null || entry.ans.length == 0 ? 0 : entry.ans[0]);
                        } else if (entry.attempts > maxRemAttempts && (entry.ans == null || entry.ansDate == 0)) {
                            return MainWindow.language[382];
                        } else if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        } else {
                            // Only these four command ids have a value format; any other id leaves
                            // the switches and ends in the final empty string.
                            switch (entry.comId) {
                                case Command.CSQID:
                                    // Signal label for the first answer byte, followed by that
                                    // byte as a signed number in brackets.
                                    return GPRSReportEntry.getSignalLabel(entry.ans[0]) + " (" + entry.ans[0] + ")";
                                case Command.TEMPID:
                                    // The answer byte is read unsigned and 100 is subtracted;
                                    // example: byte 125 gives "25", byte 90 gives "-10".
                                    return "" + ((entry.ans[0] & 0xFF) - 100);
                                case Command.LBSID:
                                case Command.USSDID:
                                    // Uses the platform default charset, unlike the UTF-8 decoding
                                    // of command text elsewhere.
                                    return new String(entry.ans);
                            }
                        }
                }
            } else if (CommandsReportDialog.this.reportType == SETTINGSREPORTTYPE) {
                String c;
                switch (col) {
                    case 0:
                        return getDate(entry.comDate);
                    case 1:
                        return getCommandDescr(entry.comId, entry.com);
                    case 2:
                        // A wait command carries no value, so its value cell is blank.
                        if (entry.comId == Command.WAITID) {
                            return "";
                        }
                        c = new String(entry.com, StandardCharsets.UTF_8);
                        // Value is the command text after the first "=" up to, not including, its
                        // last character; example: "a=10#" gives "10".
                        return c.substring(c.indexOf("=") + 1, c.length() - 1);
                    case 3:
                        return getDate(entry.ansDate);
                    case 4:
                        //if error
                        if (entry.error) {
                            return getErrorDescr(entry.ans == null || entry.ans.length == 0 ? 0 : entry.ans[0]);
                        } else if (entry.attempts > maxRemAttempts) {
                            return MainWindow.language[382];
                        } else if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        } else if (entry.ans.length == 0) {
                            return MainWindow.language[114];
                        } else {
                            return new String(entry.ans);
                        }
                }
            } else if (CommandsReportDialog.this.reportType == CommandsReportDialog.MIXEDREPORTTYPE || CommandsReportDialog.this.reportType == ALLCOMMANDSREPORT) {
                // The same mapping serves the mixed and all-commands reports; column 3 is the time
                // the command was sent (comDate).
                String c;
                switch (col) {
                    case 0:
                        return entry.imei;
                    case 1:
                        return entry.description;
                    case 2:
                        return getDate(entry.queued);
                    case 3:
                        return getDate(entry.comDate);
                    case 4:
                        return getCommandDescr(entry.comId, entry.com);
                    case 5:
                        // Detail column: what the command asked for, built from its command text.
                        switch (entry.comId) {
                            case Command.SETGPIOID:
                            case Command.SETDCDID:
                            case Command.SETDSRID:
                            case Command.SETCTSID:
                            case Command.SETRIID:
                                // Shows which I/O was set and the value requested, the digit after
                                // "=" as taken by getIOVal.
                                return MainWindow.language[370] + " " + getIOPart(entry) + ", " + MainWindow.language[385] + " " + getIOVal(entry, entry.ans);
                            case Command.GETGPIOID:
                            case Command.GETCOMID:
                                return "";
                            case Command.IPRID:
                                c = new String(entry.com, StandardCharsets.UTF_8);
                                // Everything after "ipr" up to the last character, with each "="
                                // turned into ", ", after the label text.
                                return MainWindow.language[36] + c.substring(c.indexOf("ipr") + 3, c.length() - 1).replace("=", ", ");
                            case Command.SIMID:
                                c = new String(entry.com, StandardCharsets.UTF_8);
                                return c.substring(c.indexOf("=") + 1, c.length() - 1);
                            case Command.DELCOUNTERID:
                                // Only the counter number is shown; the delete command has no
                                // value part.
                                return MainWindow.language[370] + " " + getIOPart(entry);
                            case Command.USSDID:
                                String ussd = new String(entry.com);
                                // The exact text "ussd_sms" is shown as "SMS". Any other USSD
                                // command is shown from after "$ussd= " (the device password may
                                // stand before it), without the closing "\r".
                                if ("ussd_sms".equals(ussd)) {
                                    return "SMS";
                                } else {
                                    // Starts 7 characters after "$ussd=", which is 6 characters
                                    // long, so the one following character is skipped too; trim
                                    // then removes surrounding whitespace, including a trailing
                                    // "\r".
                                    ussd = ussd.substring(ussd.indexOf("$ussd=") + 7).trim();
                                    return ussd;
                                }
                            default:
                                return "";
                        }
                    case 6:
                        //if error
                        if (entry.error) {
                            // An errored USSD command shows the same text as running out of
                            // attempts rather than an error code description.
                            if (entry.comId == Command.USSDID) {
                                return MainWindow.language[382];
                            }
                            return getErrorDescr(entry.ans == null || entry.ans.length == 0 ? 0 : entry.ans[0]);
                        } else if (entry.attempts > maxRemAttempts) {
                            return MainWindow.language[382];
                        } else if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        } else if (entry.comId == Command.CSQID) {
                            return GPRSReportEntry.getSignalLabel(entry.ans[0]) + " (" + entry.ans[0] + ")";
                        } else if (entry.comId == Command.TEMPID) {
                            return "" + ((entry.ans[0] & 0xFF) - 100);
                        } else if (entry.comId == Command.GETGPIOID || entry.comId == Command.GETCOMID) {
                            // For the two query commands the decoded states are shown in the
                            // status column, because the detail column is blank for them.
                            return getIOVal(entry, entry.ans);
                        } else if (entry.ans.length == 0) {
                            return MainWindow.language[114];
                        } else {
                            return new String(entry.ans);
                        }
                }
            } else if (CommandsReportDialog.this.reportType == CommandsReportDialog.GPIOREPORTSTATE) {
                // Same columns and status rules as the mixed report, except column 3 shows the
                // answer time and the temperature and GPIO answers are logged as they are shown.
                String c;
                switch (col) {
                    case 0:
                        return entry.imei;
                    case 1:
                        return entry.description;
                    case 2:
                        return getDate(entry.queued);
                    case 3:
                        return getDate(entry.ansDate);
                    case 4:
                        return getCommandDescr(entry.comId, entry.com);
                    case 5:
                        switch (entry.comId) {
                            case Command.SETGPIOID:
                            case Command.SETDCDID:
                            case Command.SETDSRID:
                            case Command.SETCTSID:
                            case Command.SETRIID:
                                return MainWindow.language[370] + " " + getIOPart(entry) + ", " + MainWindow.language[385] + " " + getIOVal(entry, entry.ans);
                            case Command.GETGPIOID:
                            case Command.GETCOMID:
                                return "";
                            case Command.IPRID:
                                c = new String(entry.com, StandardCharsets.UTF_8);
                                return MainWindow.language[36] + c.substring(c.indexOf("ipr") + 3, c.length() - 1).replace("=", ", ");
                            case Command.SIMID:
                                c = new String(entry.com, StandardCharsets.UTF_8);
                                return c.substring(c.indexOf("=") + 1, c.length() - 1);
                            case Command.DELCOUNTERID:
                                return MainWindow.language[370] + " " + getIOPart(entry);
                            case Command.USSDID:
                                String ussd = new String(entry.com);
                                if ("ussd_sms".equals(ussd)) {
                                    return "SMS";
                                } else {
                                    ussd = ussd.substring(ussd.indexOf("$ussd=") + 7).trim();
                                    return ussd;
                                }
                            default:
                                return "";
                        }
                    case 6:
                        //if error
                        if (entry.error) {
                            if (entry.comId == Command.USSDID) {
                                return MainWindow.language[382];
                            }
                            return getErrorDescr(entry.ans == null || entry.ans.length == 0 ? 0 : entry.ans[0]);
                        } else if (entry.attempts > maxRemAttempts) {
                            return MainWindow.language[382];
                        } else if (entry.ans == null || entry.ansDate == 0) {
                            return "";
                        } else if (entry.comId == Command.CSQID) {
                            return GPRSReportEntry.getSignalLabel(entry.ans[0]) + " (" + entry.ans[0] + ")";
                        } else if (entry.comId == Command.TEMPID) {
                            // Logs the raw answer bytes each time the cell is rendered, so a
                            // repaint logs it again.
                            MainWindow.log(" TEMP: " + Arrays.toString(entry.ans));
                            return "" + ((entry.ans[0] & 0xFF) - 100);
                        } else if (entry.comId == Command.GETGPIOID || entry.comId == Command.GETCOMID) {
                            MainWindow.log("GPIO: " + Arrays.toString(entry.ans));
                            return getIOVal(entry, entry.ans);
                        } else if (entry.ans.length == 0) {
                            return MainWindow.language[114];
                        } else {
                            return new String(entry.ans);
                        }
                }
            }
            // Reached when the report type or column matches no case, including a state-report
            // status whose command id has no format.
            return "";
        }

        /**
         * Zero marks a time that is not set, such as a command still waiting for its answer, and
         * shows as a blank cell.
         */
        private String getDate(long time) {
            if (time == 0) {
                return "";
            }
            return dt.format(new Date(time));
        }

        /**
         * Decodes the I/O value for a row: for set commands from the command text, for query and
         * change commands from the answer bytes.
         */
        private String getIOVal(CommandReportEntry entry, byte[] ans) {
            StringBuilder state;
            int gnum, cnum, ind;
            String c;
            // Only ids above 5 return blank on a missing answer; ids up to 5 go on into the
            // switch, where the set commands read the command text rather than the answer.
            if (ans == null && entry.comId > 5) {
                return ""; // unanswered
            }
            switch (entry.comId) {
                case Command.SETGPIOID:
                case Command.SETDCDID:
                case Command.SETDSRID:
                case Command.SETCTSID:
                case Command.SETRIID:
                    c = new String(entry.com, StandardCharsets.UTF_8);
                    // The one character right after the first "="; example: text containing "=1"
                    // gives "1".
                    return c.substring(c.indexOf("=") + 1, c.indexOf("=") + 2);
                // Each answer byte describes one GPIO: bit 7 set means present, bit 6 picks "O" or
                // "I", bits 2–4 pick the value form.
                case Command.GETGPIOID:
                    state = new StringBuilder();
                    gnum = 1;
                    for (ind = 0; ind < ans.length; ind++) {
                        // Bytes without bit 7 add nothing but still advance the GPIO number, so
                        // numbering follows the byte position, not the count of present GPIOs.
                        if (((ans[ind] >> 7) & 0x1) == 1) {
                            state.append(gnum)
                                    .append("(").append(((ans[ind] >> 6) & 0x1) == 1 ? "O" : "I").append("): ");
                            // Form 0 is a plain level in bit 1. Example: byte 0xC2 has bits 7 and
                            // 6 set, form 0 and bit 1 set, giving "1(O): 1.".
                            if (((ans[ind] >> 2) & 0x7) == 0) {
                                state.append((ans[ind] >> 1) & 0x1).append(". ");
                            } else if (((ans[ind] >> 2) & 0x7) == 1) {
                                // Forms 1 and 2 take the next two bytes as an unsigned big-endian
                                // value (ByteBuffer's default order); ind is moved past them so
                                // they are not read as GPIO bytes.
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state.append(buf.getShort() & 0xFFFF).append(" ").append(MainWindow.language[371]).append(". ");
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 0x7) == 2) {
                                buf.put(ans, ind + 1, 2);
                                buf.flip();
                                state.append(buf.getShort() & 0xFFFF).append(" ").append(MainWindow.language[372]).append(". ");
                                ind += 2;
                                buf.clear();
                            } else if (((ans[ind] >> 2) & 0x7) == 3 && entry.protVer.compareTo("1.0") > 0) {
                                buf.put(ans, ind + 1, 4);
                                buf.flip();
                                state.append(buf.getInt()).append(" ").append(MainWindow.language[398]).append(" ");
                                ind += 4;
                                buf.clear();
                            } else {
                                // Any other form drops everything decoded so far and stops the
                                // loop, so the cell ends up blank.
                                state = new StringBuilder();
                                break;
                            }
                        }
                        // Runs once per loop pass, including passes that consumed extra value
                        // bytes.
                        gnum++;
                    }
                    // Drops the last character, the space after the final ". ", so the text ends
                    // with a full stop.
                    if (state.length() > 0) {
                        state = new StringBuilder(state.substring(0, state.length() - 1));
                    }
                    return state.toString();
                // One line per answer byte for each serial port; bits 5 to 0 give the six line
                // states. Example: 0x21 gives "1: DCD=1, DTR=0, DSR=0, RTS=0, CTS=0, RI=1".
                case Command.GETCOMID:
                    ind = 0;
                    state = new StringBuilder();
                    cnum = 1;
                    while (ind < ans.length) {
                        state.append(cnum)
                                .append(": DCD=").append((ans[ind] >> 5) & 0x1)
                                .append(", DTR=").append((ans[ind] >> 4) & 0x1)
                                .append(", DSR=").append((ans[ind] >> 3) & 0x1)
                                .append(", RTS=").append((ans[ind] >> 2) & 0x1)
                                .append(", CTS=").append((ans[ind] >> 1) & 0x1)
                                .append(", RI=").append(ans[ind] & 0x1).append("\r");
                        ind++;
                        cnum++;
                    }
                    if (state.length() > 0) {
                        // Removes the trailing "\r" so the lines are only separated, not ended, by
                        // it.
                        state = new StringBuilder(state.substring(0, state.length() - 1));
                    }
                    return state.toString();
                case Command.GPIOCHANGEID:
                    // Change commands answer with the I/O number in byte 0 and the value in byte
                    // 1.
                    return "" + ans[1];
                case Command.ADCPERIODVOLTID:
                case Command.ADCPERIODCURID:
                case Command.ADCCHANGEVOLTID:
                case Command.ADCCHANGECURID:
                    // ADC answers carry an unsigned 16-bit value in bytes 1 and 2; byte 0 is the
                    // channel read by getIOPart.
                    buf.put(ans, 1, 2);
                    buf.flip();
                    state = new StringBuilder("" + (buf.getShort() & 0xFFFF));
                    buf.clear();
                    if (entry.comId == Command.ADCPERIODVOLTID
                            || entry.comId == Command.ADCCHANGEVOLTID) {
                        state.append(" ").append(MainWindow.language[371]);
                    } else {
                        // Current values carry one implied decimal place, so a single digit is
                        // padded first. Example: 7 becomes "07" and then "0.7", and 123 becomes
                        // "12.3", each followed by the label text.
                        if (state.length() == 1) {
                            state.insert(0, "0");
                        }

                        state = new StringBuilder(state.substring(0, state.length() - 1) + "." + state.substring(state.length() - 1) + " " + MainWindow.language[372]);
                    }

                    return state.toString();
                case Command.COMCHANGEID:
                    // Same layout as the GPIO change answer: value in byte 1.
                    return "" + ans[1];
                case Command.DELCOUNTERID:
                    // Shown as "0" for any delete-counter answer; the answer bytes are not read.
                    return "0";
                default:
                    return "";
            }
        }

        /**
         * Finds which I/O or counter a row refers to, from the command text for set and delete
         * commands and from the first answer byte for change and ADC commands.
         */
        private String getIOPart(CommandReportEntry entry) {
            String c;
            switch (entry.comId) {
                case Command.SETGPIOID:
                    c = new String(entry.com, StandardCharsets.UTF_8);
                    // The GPIO name runs from index 3 of the command text up to the first "=".
                    return c.substring(3, c.indexOf("="));
                case Command.SETDCDID:
                case Command.SETDSRID:
                case Command.SETCTSID:
                case Command.SETRIID:
                    c = new String(entry.com, StandardCharsets.UTF_8);
                    // For the serial-line set commands the name starts at index 1 instead.
                    return c.substring(1, c.indexOf("="));
                case Command.GETGPIOID:
                case Command.GETCOMID:
                    return "";
                case Command.GPIOCHANGEID:
                case Command.ADCPERIODVOLTID:
                case Command.ADCPERIODCURID:
                case Command.ADCCHANGEVOLTID:
                case Command.ADCCHANGECURID:
                case Command.COMCHANGEID:
                    // Reads byte 0 of the answer without a null check, unlike the null check at
                    // the start of getIOVal.
                    return "" + entry.ans[0];
                case Command.DELCOUNTERID:
                    c = new String(entry.com, StandardCharsets.UTF_8);
                    // Takes the single character after "del c"; example: text containing "del c3"
                    // gives "3".
                    return c.substring(c.indexOf("del c") + 5, c.indexOf("del c") + 6);
                default:
                    return "";
            }
        }

        /**
         * Codes 1 to 3 have their own texts; 0, passed when there are no answer bytes, and any
         * other code share the fallback text.
         */
        private String getErrorDescr(int code) {
            switch (code) {
                case 1:
                    return MainWindow.language[373];
                case 2:
                    return MainWindow.language[374];
                case 3:
                    return MainWindow.language[375];
                default:
                    return MainWindow.language[376];
            }
        }

        /**
         * Maps a command id to its display name; unknown ids show the raw command bytes decoded
         * with the platform default charset.
         */
        private String getCommandDescr(int comId, byte[] com) {
            switch (comId) {
                case Command.SETGPIOID:
                    return MainWindow.language[360];
                case Command.SETDCDID:
                case Command.SETDSRID:
                case Command.SETCTSID:
                case Command.SETRIID:
                    return MainWindow.language[361];
                case Command.GETGPIOID:
                    return MainWindow.language[362];
                case Command.GETCOMID:
                    return MainWindow.language[363];
                case Command.GPIOCHANGEID:
                    return MainWindow.language[364];
                case Command.ADCPERIODVOLTID:
                    return MainWindow.language[365];
                case Command.ADCPERIODCURID:
                    return MainWindow.language[366];
                case Command.ADCCHANGEVOLTID:
                    return MainWindow.language[367];
                case Command.ADCCHANGECURID:
                    return MainWindow.language[368];
                case Command.COMCHANGEID:
                    return MainWindow.language[369];
                case Command.CSQID:
                    return MainWindow.language[344];
                case Command.LBSID:
                    return MainWindow.language[377];
                case Command.TEMPID:
                    return MainWindow.language[378];
                case Command.IPRID:
                    return MainWindow.language[332];
                case Command.SIMID:
                    return MainWindow.language[333];
                case Command.WAITID:
                    return MainWindow.language[394];
                case Command.DELCOUNTERID:
                    return MainWindow.language[397];
                case Command.USSDID:
                    return "USSD";
                default:
                    return new String(com);
            }
        }

        /**
         * The class comes from the row-0 value of column c, so the value in the first row decides
         * the column class the table reports.
         */
        @Override
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }
    }
}
