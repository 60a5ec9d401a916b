/*
 * Builds and drives the dispatcher client's window. main reads the stored settings and language,
 * then on the event thread shows the licence when needed, creates the window and starts the
 * DBHelper and HostConnection workers. The constructor fills a card panel that switches between
 * the login form and a three-tab main panel; the Enter button hands the credentials to
 * LoginAttemptThread, whose result comes back through showLogin and the banner setters. Widgets
 * built through label, text, button and titled register an updater in relabel, so a language
 * switch reruns them and retitles the tables, while calls from worker threads reach the static
 * widgets through onEdt.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import gui.ChangeDialog;
import gui.CommandsReportDialog;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.jdesktop.swingx.JXDatePicker;

import reports.RemoteReportEntry;
import reports.WriteExcel;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.MyDatePickerUI;

import utils.CommonUtils;
import utils.HexConverter;

/**
 * The dispatcher client's window: the login screen, then the devices tab (0), the reports and
 * settings tab (1) and the new devices tab (2). Widgets and state are static because the workers
 * (DBHelper, HostConnection, the table models) reach them directly.
 */
public class MainWindow extends JFrame {

    /**
     * Text table filled by loadLanguage and indexed by the fixed integers used all through this
     * class; loadLanguage fills every slot with at least "", so a missing entry shows as blank
     * text.
     */
    public static String[] language;
    /**
     * Default language name; main replaces it with readSelectedLang and switchLanguage replaces it
     * when the user picks another one.
     */
    public static String selectedLang = "русский";
    /**
     * Server response wait handed to HostConnection.setResponseWait; main takes it from the third
     * client-settings field and saveServerSettings from its text field.
     */
    public static int seconds = 5;
    public static InetAddress IP;
    /**
     * Default server port, kept when the stored port cannot be parsed.
     */
    public static Integer PORT = 5009;
    /**
     * Only the value "0" stops log from writing the daily file; any other value, null included,
     * lets it write, and the logging checkbox starts ticked unless it is "0".
     */
    public static String loggers;
    /**
     * Set by the IndicationTick timer on the event thread and cleared two seconds later by the
     * IndicationTickEnd thread.
     */
    public static boolean allowUpdateTimeColumnFlag = false;
    /**
     * IMEI to the file or folder chosen in downloadSettings, put in place before the settings
     * request is sent.
     */
    public static Map<String, File> saveLoadedSettings = new HashMap<>();
    /**
     * Set at the top of the constructor so that the static helpers and the report dialogs can use
     * the frame as owner and parent.
     */
    public static MainWindow mw;
    public static Image logo;

    public static JTabbedPane jTabbedPane1;
    public static JTable devicesTable, newDevsTable, devicesReportTable, gprsTable, remoteReportTable;
    public static JScrollPane jScrollPane1, jScrollPane3;
    public static JDialog devicesReportDialog, gprsReportDialog, remoteDialog;
    public static CommandsReportDialog crd;
    public static JDialog confirmDialog;
    public static JFileChooser saveConfigFileChooser;
    public static JLabel curLabel, noConnLabel, noIrzConnLabel, sqlConnLostLabel, delSetSavedLabel, smsProgrIcon,
            smsProgrLabel;
    public static JCheckBox ActualOn, enableGpioStateListener, loggirovanie;
    public JButton enterButton;

    /**
     * Lower bound for the language array length, so indices up to 445 exist even when the .ini
     * file is shorter or could not be read.
     */
    private static final int LANGUAGE_SIZE = 446;
    /** DeviceTableModel's column keys and header indices, in its column order. */
    private static final String[] COLUMN_KEYS = {DeviceTableModel.imeiC, DeviceTableModel.descrC,
        DeviceTableModel.conTypeC, DeviceTableModel.locAdrC, DeviceTableModel.stateC, DeviceTableModel.servC,
        DeviceTableModel.csqC, DeviceTableModel.servAdrC, DeviceTableModel.firmC, DeviceTableModel.hardC,
        DeviceTableModel.intC, DeviceTableModel.simC, DeviceTableModel.phone1C, DeviceTableModel.phone2C,
        DeviceTableModel.timeC, DeviceTableModel.devTypeC, DeviceTableModel.deliveryC, DeviceTableModel.protC,
        DeviceTableModel.callbackC};
    /**
     * Language indices of the devices table headers, parallel to COLUMN_KEYS: both hold 19 entries
     * and position i titles model column i, in applyLanguage and in chooseColumns.
     */
    private static final int[] COLUMN_TEXTS = {22, 206, 253, 254, 26, 255, 417, 256, 95, 270, 271, 98, 101, 102,
        209, 208, 258, 301, 400};
    /**
     * Language indices of the twelve search options; searchOptions stores s[0] to s[11], so this
     * array must keep twelve entries in the order ParseFiles.getSearch returns its flags.
     */
    private static final int[] SEARCH_TEXTS = {22, 206, 253, 254, 256, 95, 98, 101, 209, 128, 208, 302};
    /** Commands of the commands dialog: id, text index, command prefix, suffix (the parameter goes between). */
    private static final Object[][] COMMANDS = {
        {Command.SETGPIOID, 360, "$gp", "\r"}, {Command.SETDCDID, 361, "$dcd=", "\r"},
        {Command.SETDSRID, 361, "$dsr=", "\r"}, {Command.SETCTSID, 361, "$cts=", "\r"},
        {Command.SETRIID, 361, "$ri=", "\r"}, {Command.GETGPIOID, 362, "$gpio?", "\r"},
        {Command.GETCOMID, 363, "$com?", "\r"}, {Command.CSQID, 344, "$csq?", "\r"},
        {Command.LBSID, 377, "$lbs?", "\r"}, {Command.TEMPID, 378, "$temp?", "\r"},
        {Command.IPRID, 332, "$ipr=", "\r"}, {Command.SIMID, 333, "$sim=", "\r"},
        {Command.WAITID, 394, "$wait=", "\r"}, {Command.DELCOUNTERID, 397, "$del c", "\r"},
        {Command.USSDID, 303, "$ussd= ", "\r"}};

    /**
     * Language updaters appended in build order and run by applyLanguage; the list is never
     * cleared, so every widget made through the helpers keeps its updater for the whole run.
     */
    private static final List<Runnable> relabel = new ArrayList<>();
    /**
     * Model row indices that match the search text; the row filter admits a row only through this
     * set while the text is not blank.
     */
    private static final Set<Integer> searchRows = new HashSet<>();
    /**
     * Every column of the devices table, kept even while hidden so that applyColumns can add it
     * back and applyLanguage can retitle it.
     */
    private static TableColumn[] allColumns;
    /**
     * refreshingStarted lets startRefreshing start its listeners once although it runs after every
     * server login; loggedIn is set by showLogin and gates the lost-connection banner.
     */
    private static boolean refreshingStarted = false, loggedIn = false;
    /**
     * Starts as true and is recomputed from the users table on each startRefreshing.
     */
    private static boolean addDeleteRight = true;
    /**
     * Replaced, never duplicated, by restartIndication.
     */
    private static Timer indicationTimer;
    private static JPanel cards;
    private static JLabel confirmLabel;
    private static JTextField searchField, actualDays, delNumbers, delWindow, delWait, servIp, servPort, servSeconds,
            dbHost, dbPort, gprsDays, csqDays, refreshPeriod, indicationSeconds;
    private static JCheckBox delOn, delOnline, gprsStore, csqStore, indicationOn;
    private static JComboBox<String> langBox;
    private static JXDatePicker fromDate, toDate;
    private static JTextArea settingsLoadedText;
    private static JDialog settingsLoadedDialog;
    private static JButton firmwareButton, uploadButton, deleteButton;
    private JTextField loginName, sqlName;
    private JPasswordField loginPass, sqlPass;

    /**
     * Startup runs on the main thread up to invokeLater; the Swing part and the workers then run
     * on the event thread.
     */
    public static void main(String[] args) {
        try {
            // The import runs only when Writables reports it is needed; an IOException is logged
            // and startup goes on.
            if (Writables.needImportWritables()) {
                Writables.importWritables();
            }
        } catch (IOException e) {
            log(e);
        }
        ParseFiles.initLogging();
        selectedLang = readSelectedLang();
        language = loadLanguage(selectedLang);
        // Client settings as ip, port, seconds; a null ip falls back to loopback, and a failure
        // stops the later fields, e.g. an unparsable port leaves both PORT at 5009 and seconds at
        // 5, while an unresolvable host leaves IP null and both defaults.
        String[] cs = ParseFiles.getClientSettings();
        try {
            IP = InetAddress.getByName(cs[0] == null ? "127.0.0.1" : cs[0]);
            PORT = Integer.valueOf(cs[1]);
            seconds = Integer.parseInt(cs[2]);
        } catch (IOException | NumberFormatException e) {
            log(e);
        }
        // Runs after the parsing so the wait is either the stored value or the default of 5.
        HostConnection.setResponseWait(seconds);
        logo = new ImageIcon("pic/logo.png").getImage();
        // Declining the licence exits before any window or worker exists; the workers start only
        // after the frame is visible, so they find mw and the static widgets already built.
        SwingUtilities.invokeLater(() -> {
            if (ParseFiles.askLicense() && !showLicense()) {
                System.exit(0);
            }
            mw = new MainWindow();
            mw.setVisible(true);
            new DBHelper().start();
            new HostConnection().start();
        });
    }

    /** The licence on the first run; accepting it writes the marker (ParseFiles.licenseAsked). */
    static boolean showLicense() {
        // The text is read-only and word-wrapped inside a scroll pane so a long licence fits a 15
        // by 60 area.
        JTextArea text = new JTextArea(ParseFiles.getLicenseText(), 15, 60);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        Object[] options = {language[140], language[141]};
        // The second option is the default button; only the first option returns 0, so closing the
        // dialog returns -1 and counts as declining.
        int res = JOptionPane.showOptionDialog(null, new JScrollPane(text), language[139], JOptionPane.YES_NO_OPTION,
                JOptionPane.PLAIN_MESSAGE, null, options, options[1]);
        if (res == 0) {
            ParseFiles.licenseAsked();
            return true;
        }
        return false;
    }

    /** lang/selected.ini in the dispatcher settings folder names the language; "русский" otherwise. */
    static String readSelectedLang() {
        // The name comes from the dispatcher settings folder, but the .ini it names is checked
        // relative to the working directory under lang/.
        File selected = new File(Writables.getDispatcherAppDir() + "lang/selected.ini");
        try {
            List<String> lines = selected.exists() ? Files.readAllLines(selected.toPath(), StandardCharsets.UTF_8)
                    : new ArrayList<>();
            // The trimmed first line must name an existing lang/<name>.ini; an empty file, a
            // missing file or an unknown name all give the default.
            if (!lines.isEmpty() && new File("lang/" + lines.get(0).trim() + ".ini").exists()) {
                return lines.get(0).trim();
            }
        } catch (IOException e) {
            log(e);
        }
        return "русский";
    }

    /** One entry per line, "key text": the text after the first space ("" when there is none). */
    static String[] loadLanguage(String lang) {
        // Falls back to the default language file when the chosen one is absent; if reading still
        // fails the error is logged and every entry stays "".
        File f = new File("lang/" + lang + ".ini");
        if (!f.exists()) {
            f = new File("lang/русский.ini");
        }
        List<String> lines = new ArrayList<>();
        try {
            lines = Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log(e);
        }
        // A file of 300 lines gives 446 slots with the first 300 filled; a file of 500 lines gives
        // 500 slots.
        String[] res = new String[Math.max(LANGUAGE_SIZE, lines.size())];
        Arrays.fill(res, "");
        for (int i = 0; i < lines.size(); i++) {
            // Removes U+FEFF anywhere in the line, which strips a byte-order mark at the start of
            // the first line.
            String line = lines.get(i).replace("\uFEFF", "");
            // The slot is the line's position, not its key: "abc Hello world" on the eighth line
            // becomes res[7] = "Hello world", so the file's line order must match the indices, and
            // a line with no space gives "".
            res[i] = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1).trim();
        }
        return res;
    }

    public MainWindow() {
        // Assigned before the panels and report dialogs are built because reportDialogs uses mw as
        // the owner of its dialogs.
        mw = this;
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setIconImage(logo);
        // The three banners start hidden and sit above the cards, so they show on both the login
        // and main screens.
        noIrzConnLabel = banner(8);
        noConnLabel = banner(9);
        sqlConnLostLabel = banner(10);
        JPanel banners = new JPanel();
        banners.setLayout(new javax.swing.BoxLayout(banners, javax.swing.BoxLayout.Y_AXIS));
        banners.add(noIrzConnLabel);
        banners.add(noConnLabel);
        banners.add(sqlConnLostLabel);
        // The card names "login" and "main" are the ones showLogin switches between.
        cards = new JPanel(new CardLayout());
        cards.add(loginPanel(), "login");
        cards.add(mainPanel(), "main");
        add(banners, BorderLayout.NORTH);
        add(cards, BorderLayout.CENTER);
        // One modal dialog serves every confirmation: prepareConfirm sets its text and resets the
        // result, showDialog blocks until closeConfirm hides it, then returns the stored result.
        confirmDialog = new ConfirmDialog();
        confirmDialog.setModal(true);
        confirmLabel = new JLabel();
        confirmLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel yesNo = new JPanel();
        yesNo.add(button(65, e -> closeConfirm(true)));
        yesNo.add(button(66, e -> closeConfirm(false)));
        confirmDialog.add(confirmLabel, BorderLayout.CENTER);
        confirmDialog.add(yesNo, BorderLayout.SOUTH);
        saveConfigFileChooser = new JFileChooser();
        // Needs mw already set, since each report dialog is created with the frame as owner.
        reportDialogs();
        // Registered like the other updaters so applyLanguage also sets the frame title.
        relabel.add(() -> setTitle(language[13]));
        // Until this call the helper-built widgets have empty texts, as their texts are set only
        // through relabel.
        applyLanguage();
        // Also marks the user as not logged in and sizes and centres the frame for the login card.
        showLogin(true);
    }

    /**
     * The result is stored before hiding because hiding the modal dialog is what lets showDialog
     * return and read it.
     */
    private static void closeConfirm(boolean res) {
        ((ConfirmDialog) confirmDialog).setResult(res);
        confirmDialog.setVisible(false);
    }

    /**
     * Red, centred and hidden; shown later by showNoSqlConn, showNoIrzConn or showSqlConnLost.
     */
    private static JLabel banner(int text) {
        JLabel l = label(text);
        l.setForeground(Color.RED);
        l.setAlignmentX(0.5f);
        l.setVisible(false);
        return l;
    }

    // ----- widgets whose texts follow the language -----

    private static JLabel label(int text) {
        // The label gets its text only from the registered updater, so it stays blank until
        // applyLanguage runs.
        JLabel l = new JLabel();
        relabel.add(() -> l.setText(language[text]));
        return l;
    }

    /**
     * Registers a text updater for any button or checkbox and returns it unchanged, so it can be
     * used inline.
     */
    private static <T extends AbstractButton> T text(T b, int text) {
        relabel.add(() -> b.setText(language[text]));
        return b;
    }

    /**
     * A language-following button wired to one action listener.
     */
    private static JButton button(int text, ActionListener a) {
        JButton b = text(new JButton(), text);
        b.addActionListener(a);
        return b;
    }

    /**
     * The same TitledBorder instance stays on the component, so setTitle on a language change
     * retitles it in place.
     */
    private static <T extends JComponent> T titled(T c, int text) {
        TitledBorder tb = BorderFactory.createTitledBorder("");
        c.setBorder(tb);
        relabel.add(() -> tb.setTitle(language[text]));
        return c;
    }

    /**
     * Integers become language labels and anything else is added as a component, e.g. row(69,
     * fromDate, 72, toDate) gives label, picker, label, picker.
     */
    private static JPanel row(Object... items) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Object o : items) {
            p.add(o instanceof Integer ? label((Integer) o) : (java.awt.Component) o);
        }
        return p;
    }

    /**
     * Table headers are not in relabel, so they are set here from COLUMN_TEXTS; the null checks
     * keep this working if it runs before the main panel exists.
     */
    private static void applyLanguage() {
        for (Runnable r : relabel) {
            r.run();
        }
        if (allColumns != null) {
            for (int i = 0; i < allColumns.length; i++) {
                allColumns[i].setHeaderValue(language[COLUMN_TEXTS[i]]);
            }
            devicesTable.getTableHeader().repaint();
        }
        if (jTabbedPane1 != null) {
            // Tab indices follow the addTab order in mainPanel: devices, reports and settings, new
            // devices.
            jTabbedPane1.setTitleAt(0, language[15]);
            jTabbedPane1.setTitleAt(1, language[16]);
            jTabbedPane1.setTitleAt(2, language[17]);
        }
    }

    // ----- login -----

    private JPanel loginPanel() {
        // Each field is prefilled with the account stored by ParseFiles.
        loginName = new JTextField(ParseFiles.getServerAccountLogin(), 15);
        loginPass = new JPasswordField(ParseFiles.getServerAccountPass(), 15);
        sqlName = new JTextField(ParseFiles.getSqlAccountLogin(), 15);
        sqlPass = new JPasswordField(ParseFiles.getSqlAccountPass(), 15);
        enterButton = button(6, e -> enter());
        JPanel form = titled(new JPanel(new GridLayout(0, 2, 5, 5)), 0);
        form.add(label(1));
        form.add(loginName);
        form.add(label(2));
        form.add(loginPass);
        form.add(label(3));
        form.add(sqlName);
        form.add(label(5));
        form.add(sqlPass);
        form.add(new JLabel());
        form.add(enterButton);
        // Enter in any field clicks the button, and doClick does nothing while the button is
        // disabled during a login attempt.
        for (JTextField f : new JTextField[]{loginName, loginPass, sqlName, sqlPass}) {
            f.addActionListener(e -> enterButton.doClick());
        }
        JPanel p = new JPanel(new java.awt.GridBagLayout());
        p.add(form);
        return p;
    }

    /**
     * The user name and SQL name are trimmed, the passwords are not; LoginAttemptResult later
     * re-enables the button and sets both banners.
     */
    private void enter() {
        enterButton.setEnabled(false);
        showNoSqlConn(false);
        showNoIrzConn(false);
        new LoginAttemptThread(this, loginName.getText().trim(), new String(loginPass.getPassword()),
                sqlName.getText().trim(), new String(sqlPass.getPassword())).start();
    }

    /**
     * The login card gets a 520 by 330 frame and the main card 1250 by 720, re-centred on each
     * switch.
     */
    public static void showLogin(final boolean show) {
        onEdt(() -> {
            loggedIn = !show;
            ((CardLayout) cards.getLayout()).show(cards, show ? "login" : "main");
            mw.setSize(show ? 520 : 1250, show ? 330 : 720);
            mw.setLocationRelativeTo(null);
        });
    }

    public static void showNoSqlConn(final boolean show) {
        onEdt(() -> noConnLabel.setVisible(show));
    }

    public static void showNoIrzConn(final boolean show) {
        onEdt(() -> noIrzConnLabel.setVisible(show));
    }

    /**
     * The banner shows only after login, so a lost connection on the login screen leaves it
     * hidden.
     */
    public static void showSqlConnLost(final boolean show) {
        onEdt(() -> sqlConnLostLabel.setVisible(show && loggedIn));
    }

    /** After the server login: polling of new devices, SMS-alert settings, notification listeners. */
    public static void startRefreshing() {
        // Rights and delivery settings are reloaded on every call; a missing DBHelper connection
        // throws NullPointerException, which is logged and leaves the previous right in place.
        try (PreparedStatement st = DBHelper.cn.prepareStatement("SELECT add_delete_modem FROM users WHERE name=?;")) {
            st.setString(1, HostConnection.login);
            try (ResultSet rs = st.executeQuery()) {
                // No user row gives true, a value of "N" gives false, and any other value, null
                // included, gives true.
                addDeleteRight = !rs.next() || !"N".equals(rs.getString(1));
            }
        } catch (SQLException | NullPointerException e) {
            log(e);
        }
        onEdt(() -> deleteButton.setEnabled(addDeleteRight));
        // Asked again on each login, before the one-time start below.
        HostConnection.getDeliverySet();
        if (refreshingStarted) {
            return;
        }
        // Set before the starts, so a later login returns at the check above and nothing is
        // started twice.
        refreshingStarted = true;
        new CheckNewPassThread().start();
        DBHelper.RefreshCommands.startListenGpioAndAdcData();
        DBHelper.RefreshCommands.startListenSmsUssdData();
        onEdt(MainWindow::restartIndication);
    }

    private static void restartIndication() {
        // Stopping the old timer first means repeated calls never leave two timers running; with
        // indication off, the old one is stopped and none replaces it.
        if (indicationTimer != null) {
            indicationTimer.stop();
        }
        if (ParseFiles.GetIndication()) {
            // The stored period is in seconds, e.g. 5 gives a 5000 ms timer, and each tick opens a
            // two-second window through IndicationTick.
            indicationTimer = new Timer(ParseFiles.getIndicationTimer() * 1000, new IndicationTick());
            indicationTimer.start();
        }
    }

    /**
     * Reports the add and delete right loaded by startRefreshing.
     */
    public static boolean addModem() {
        return addDeleteRight;
    }

    // ----- main window -----

    private static JComponent mainPanel() {
        // The tabs are added with empty titles, which applyLanguage fills by index.
        jTabbedPane1 = new JTabbedPane();
        jTabbedPane1.addTab("", devicesPanel());
        jTabbedPane1.addTab("", new JScrollPane(reportsAndSettingsPanel()));
        newDevsTable = new JTable(new NewDevsTableModel(new ArrayList<>()));
        jScrollPane3 = new JScrollPane(newDevsTable);
        jTabbedPane1.addTab("", jScrollPane3);
        // The new devices tab is created disabled.
        jTabbedPane1.setEnabledAt(2, false);
        resetNewDevsHeader();
        return jTabbedPane1;
    }

    /**
     * Builds the devices tab: a sortable, filtered table with search, actuality controls, the
     * device action buttons and a status row.
     */
    private static JPanel devicesPanel() {
        DeviceTableModel model = new DeviceTableModel(new ArrayList<>());
        devicesTable = new JTable(model);
        devicesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(model);
        devicesTable.setRowSorter(sorter);
        sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
            // A blank search admits every row; otherwise only rows whose model index is in
            // searchRows pass.
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                return searchField.getText().trim().isEmpty() || searchRows.contains(entry.getIdentifier());
            }
        });
        // Added after the table's own listener, so it runs first and the filter sees fresh rows
        model.addTableModelListener(e -> updateSearchRows());
        // Captured before applyColumns removes any column, so hidden columns stay reachable;
        // column 1 (the description key) is 200 wide, the rest 110.
        allColumns = new TableColumn[devicesTable.getColumnCount()];
        for (int i = 0; i < allColumns.length; i++) {
            allColumns[i] = devicesTable.getColumnModel().getColumn(i);
            allColumns[i].setHeaderRenderer(new DefaultTableHeaderCellRenderer());
            allColumns[i].setPreferredWidth(i == 1 ? 200 : 110);
        }
        applyColumns(ParseFiles.getColumnsShown());
        jScrollPane1 = new JScrollPane(devicesTable);

        searchField = new JTextField(20);
        searchField.addActionListener(e -> search());
        // Every edit of the text reruns search, so the filter follows typing; Enter also runs it.
        searchField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { search(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { search(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { search(); }
        });
        ActualOn = text(new JCheckBox(), 23);
        ActualOn.setSelected(ParseFiles.GetActual());
        actualDays = new JTextField(ParseFiles.GetEset(), 3);
        // The days value must parse as an integer before anything is stored; on failure the error
        // is shown and nothing is saved, and the table repaints in both cases.
        ActionListener actual = e -> {
            try {
                Integer.parseInt(actualDays.getText().trim());
                ParseFiles.rememberActual(ActualOn.isSelected(), actualDays.getText().trim());
            } catch (NumberFormatException | IOException ex) {
                showError(language[132] + actualDays.getText(), language[12]);
            }
            devicesTable.repaint();
        };
        ActualOn.addActionListener(actual);
        actualDays.addActionListener(actual);
        JPanel top = row(18, searchField, button(19, e -> searchOptions()), button(21, e -> chooseColumns()),
                ActualOn, actualDays);

        deleteButton = button(25, e -> deleteDevices());
        uploadButton = button(33, e -> uploadSettings());
        firmwareButton = button(34, e -> firmware());
        // Upload and firmware are enabled only in the collector's main mode.
        boolean main = ParseFiles.irzCollectorMainModeEnabled();
        uploadButton.setEnabled(main);
        firmwareButton.setEnabled(main);
        // Two rows with as many columns as needed, so the eleven buttons fill six columns.
        JPanel buttons = new JPanel(new GridLayout(2, 0, 3, 3));
        buttons.add(button(24, e -> editDevice()));
        buttons.add(deleteButton);
        buttons.add(button(29, e -> commands()));
        buttons.add(button(30, e -> call()));
        buttons.add(button(31, e -> sms()));
        buttons.add(button(32, e -> atmSms()));
        buttons.add(uploadButton);
        buttons.add(firmwareButton);
        buttons.add(button(37, e -> downloadSettings()));
        // The signal update runs on its own thread, away from the event thread.
        buttons.add(button(38, e -> new Thread(HostConnection::csqUpdate).start()));
        buttons.add(button(39, e -> exportDevices()));
        JPanel north = new JPanel(new BorderLayout());
        north.add(top, BorderLayout.NORTH);
        north.add(buttons, BorderLayout.CENTER);

        curLabel = new JLabel(" ");
        smsProgrIcon = new JLabel();
        smsProgrLabel = new JLabel();
        JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT));
        status.add(curLabel);
        status.add(smsProgrIcon);
        status.add(smsProgrLabel);

        JPanel p = new JPanel(new BorderLayout());
        p.add(north, BorderLayout.NORTH);
        p.add(jScrollPane1, BorderLayout.CENTER);
        p.add(status, BorderLayout.SOUTH);
        return p;
    }

    /**
     * The row set is recomputed first and then the sorter re-sorts, which reapplies the filter.
     */
    private static void search() {
        updateSearchRows();
        ((TableRowSorter<?>) devicesTable.getRowSorter()).sort();
    }

    private static void updateSearchRows() {
        searchRows.clear();
        // The text is trimmed and lower-cased before the model search; a blank text leaves the set
        // empty.
        String s = searchField.getText().trim().toLowerCase();
        if (!s.isEmpty()) {
            searchRows.addAll(Arrays.asList(((DeviceTableModel) devicesTable.getModel()).search(s)));
        }
    }

    /**
     * Returns null on cancel or close, otherwise one flag per text in the same order; values must
     * have at least as many entries as texts.
     */
    private static boolean[] choose(int title, int[] texts, boolean[] values) {
        JPanel p = new JPanel(new GridLayout(0, 2));
        JCheckBox[] boxes = new JCheckBox[texts.length];
        for (int i = 0; i < texts.length; i++) {
            boxes[i] = new JCheckBox(language[texts[i]], values[i]);
            p.add(boxes[i]);
        }
        if (JOptionPane.showConfirmDialog(mw, p, language[title], JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return null;
        }
        boolean[] res = new boolean[texts.length];
        for (int i = 0; i < texts.length; i++) {
            res[i] = boxes[i].isSelected();
        }
        return res;
    }

    private static void searchOptions() {
        boolean[] s = choose(19, SEARCH_TEXTS, ParseFiles.getSearch());
        if (s != null) {
            // The twelve flags are stored in SEARCH_TEXTS order and the search reruns at once with
            // them.
            ParseFiles.rememberSearchSettings(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10], s[11]);
            search();
        }
    }

    private static void chooseColumns() {
        // An empty stored list means every column is shown, so every box starts ticked.
        List<String> shown = ParseFiles.getColumnsShown();
        boolean[] values = new boolean[COLUMN_KEYS.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = shown.isEmpty() || shown.contains(COLUMN_KEYS[i]);
        }
        boolean[] s = choose(21, COLUMN_TEXTS, values);
        // Unticking every box stores an empty list, which applyColumns then treats as showing all
        // columns.
        if (s != null) {
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < s.length; i++) {
                if (s[i]) {
                    list.add(COLUMN_KEYS[i]);
                }
            }
            ParseFiles.rememberColumnsShow(list);
            applyColumns(list);
        }
    }

    /** Shows the columns whose keys are listed (all of them for an empty list), in model order. */
    private static void applyColumns(List<String> keys) {
        // Removing every column and re-adding the chosen ones in model order also undoes any
        // column drag; removing a column not in the table does nothing.
        for (TableColumn c : allColumns) {
            devicesTable.removeColumn(c);
        }
        for (int i = 0; i < allColumns.length; i++) {
            if (keys.isEmpty() || keys.contains(COLUMN_KEYS[i])) {
                devicesTable.addColumn(allColumns[i]);
            }
        }
    }

    /** The devices selected in the table, in model order. */
    private static ArrayList<Device> selectedDevices() {
        ArrayList<Device> res = new ArrayList<>();
        // Each selected view row is mapped to its model row, since sorting and filtering reorder
        // the view; an empty selection shows a message and returns an empty list, which every
        // caller checks.
        for (int row : devicesTable.getSelectedRows()) {
            res.add(DeviceTableModel.devices.get(devicesTable.convertRowIndexToModel(row)));
        }
        if (res.isEmpty()) {
            showMessage(language[40], language[217]);
        }
        return res;
    }

    private static String[] imeis(List<Device> devs) {
        // Same order and length as the device list.
        String[] res = new String[devs.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = devs.get(i).getImei();
        }
        return res;
    }

    private static void editDevice() {
        // Only the first selected device is edited; free COM ports are requested before the dialog
        // opens.
        ArrayList<Device> devs = selectedDevices();
        if (!devs.isEmpty()) {
            HostConnection.getFreeComs();
            ChangeDialog d = new ChangeDialog(mw, devs.get(0));
            d.setLocationRelativeTo(mw);
            d.setVisible(true);
        }
    }

    private static void deleteDevices() {
        ArrayList<Device> devs = selectedDevices();
        if (devs.isEmpty()) {
            return;
        }
        // Nothing is removed unless the modal confirmation returns true.
        prepareConfirm(language[41], language[42]);
        if (!((ConfirmDialog) confirmDialog).showDialog()) {
            return;
        }
        // The rows are read again after the dialog and converted to model indices for hideRow,
        // while the IMEIs come from the device list taken before it.
        int[] rows = devicesTable.getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            rows[i] = devicesTable.convertRowIndexToModel(rows[i]);
        }
        String[] imeis = imeis(devs);
        ((DeviceTableModel) devicesTable.getModel()).hideRow(rows);
        DBHelper.removeDevices(imeis);
        ParseFiles.deleteServicePass(imeis);
    }

    private static void commands() {
        ArrayList<Device> devs = selectedDevices();
        if (devs.isEmpty()) {
            return;
        }
        String[] names = new String[COMMANDS.length];
        for (int i = 0; i < names.length; i++) {
            // Each entry reads "id: text (prefix)", with the prefix trimmed only for display.
            names[i] = COMMANDS[i][0] + ": " + language[(Integer) COMMANDS[i][1]] + " (" + ((String) COMMANDS[i][2]).trim() + ")";
        }
        JComboBox<String> box = new JComboBox<>(names);
        JTextField param = new JTextField(15);
        JCheckBox withPass = new JCheckBox(language[50]);
        JCheckBox interrupt = new JCheckBox(language[54]);
        JPanel p = new JPanel(new GridLayout(0, 1));
        p.add(new JLabel(language[48]));
        p.add(box);
        p.add(new JLabel(language[49]));
        p.add(param);
        p.add(withPass);
        p.add(interrupt);
        if (JOptionPane.showConfirmDialog(mw, p, language[29], JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        Object[] c = COMMANDS[box.getSelectedIndex()];
        // Prefix, trimmed parameter and suffix are joined, e.g. the DCD command with parameter 1
        // sends the bytes of "$dcd=1\r", and the USSD prefix keeps its trailing space in what is
        // sent.
        byte[] command = (c[2] + param.getText().trim() + c[3]).getBytes(StandardCharsets.UTF_8);
        ArrayList<String[]> imPass = new ArrayList<>();
        for (Device d : devs) {
            // One entry per device: IMEI, password ("" when none), description and encryption
            // protocol.
            imPass.add(new String[]{d.getImei(), d.getPassword() == null ? "" : d.getPassword(), d.getDescription(),
                d.getEncProt()});
        }
        DBHelper.sendCommandToDevs(imPass, command, (Integer) c[0], interrupt.isSelected(), withPass.isSelected());
    }

    private static void call() {
        // Only devices with a first phone number are called.
        ArrayList<Device> devs = withPhone(selectedDevices());
        if (!devs.isEmpty()) {
            HostConnection.callDevices(imeis(devs));
        }
    }

    /**
     * Keeps the devices whose first phone is not blank; the error shows only when devices were
     * given but none has a phone, so a partial set silently drops the rest.
     */
    private static ArrayList<Device> withPhone(List<Device> devs) {
        ArrayList<Device> res = new ArrayList<>();
        for (Device d : devs) {
            if (d.getPhone1() != null && !d.getPhone1().trim().isEmpty()) {
                res.add(d);
            }
        }
        if (res.isEmpty() && !devs.isEmpty()) {
            showError(language[47], language[12]);
        }
        return res;
    }

    private static void sms() {
        ArrayList<Device> devs = withPhone(selectedDevices());
        if (devs.isEmpty()) {
            return;
        }
        String text = JOptionPane.showInputDialog(mw, language[45], language[31], JOptionPane.PLAIN_MESSAGE);
        // Cancelling or leaving the text empty sends nothing.
        if (text == null || text.isEmpty()) {
            return;
        }
        ArrayList<String> numbers = new ArrayList<>();
        for (Device d : devs) {
            numbers.add(d.getPhone1().trim());
        }
        // The progress icon and count are set before sending; setSmsProgress updates the count
        // later.
        smsProgrIcon.setIcon(new ImageIcon("pic/sms.png"));
        smsProgrLabel.setText(language[68] + numbers.size());
        HostConnection.smsDevices(numbers, text, true);
    }

    /** ATM SMS: a command from the catalogue atmsms/commands.ini, sent to phone 1 as an 8-bit PDU. */
    private static void atmSms() {
        ArrayList<Device> devs = withPhone(selectedDevices());
        if (devs.isEmpty()) {
            return;
        }
        // The first device's type alone decides which catalogue variant is read: a null or empty
        // type selects the older one.
        boolean oldDevice = devs.get(0).getDevType() == null || devs.get(0).getDevType().isEmpty();
        HashMap<String, String[]> list;
        try {
            list = ParseFiles.getListOfAtmSms("atmsms", "commands.ini", oldDevice);
        } catch (IOException | RuntimeException e) {
            log(e);
            showError(language[60] + " atmsms/commands.ini", language[12]);
            return;
        }
        ArrayList<String> keys = new ArrayList<>(list.keySet());
        keys.sort(null);
        String[] names = new String[keys.size()];
        for (int i = 0; i < names.length; i++) {
            // Catalogue values are command, name and hint; the keys are sorted so the list is in
            // key order.
            names[i] = keys.get(i) + " " + list.get(keys.get(i))[1];
        }
        JComboBox<String> box = new JComboBox<>(names);
        JTextField command = new JTextField(30);
        JLabel hint = new JLabel();
        // Choosing an entry fills the editable command and the hint; whatever the user leaves in
        // the command field is what gets sent.
        Runnable pick = () -> {
            String[] e = list.get(keys.get(box.getSelectedIndex()));
            command.setText(e[0]);
            hint.setText("<html>" + e[2] + "</html>");
        };
        box.addActionListener(e -> pick.run());
        if (!keys.isEmpty()) {
            pick.run();
        }
        JPanel p = new JPanel(new BorderLayout(5, 5));
        p.add(box, BorderLayout.NORTH);
        p.add(command, BorderLayout.CENTER);
        hint.setBorder(BorderFactory.createTitledBorder(language[143]));
        p.add(hint, BorderLayout.SOUTH);
        // An empty catalogue returns without showing the dialog.
        if (keys.isEmpty() || JOptionPane.showConfirmDialog(mw, p, language[32], JOptionPane.OK_CANCEL_OPTION)
                != JOptionPane.OK_OPTION) {
            return;
        }
        ArrayList<String> pdus = new ArrayList<>();
        for (Device d : devs) {
            pdus.add(pdu(d.getPhone1().trim(), command.getText().getBytes(StandardCharsets.UTF_8)));
        }
        HostConnection.pduSMSDevices(pdus);
    }

    /**
     * SMS-SUBMIT PDU in hex: no SMSC, first octet 11, reference 00, the number (nibble-swapped, "F"
     * padded), PID 7D, DCS 15 (8-bit), validity AA, the data length and the data.
     */
    static String pdu(String phone, byte[] data) {
        // For "+123": num is "123", the length byte is "03" (digits, not octets), the type is
        // "91", "123F" becomes "21F3", then "7D15AA" and the data length, e.g. "03" for three
        // bytes, then the data in hex.
        String num = phone.startsWith("+") ? phone.substring(1) : phone;
        StringBuilder sb = new StringBuilder("001100").append(String.format("%02X", num.length()))
                .append(phone.startsWith("+") ? "91" : "81");
        String n = num.length() % 2 == 1 ? num + "F" : num;
        for (int i = 0; i < n.length(); i += 2) {
            sb.append(n.charAt(i + 1)).append(n.charAt(i));
        }
        return sb.append("7D15AA").append(String.format("%02X", data.length)).append(HexConverter.bytesToHex(data))
                .toString();
    }

    /** The service passwords of the devices; asks for one when any is not stored yet. */
    private static String[] servicePass(String[] imeis) {
        // Stored passwords per IMEI, null where none is stored; the prompt appears only when at
        // least one is null.
        String[] pass = ParseFiles.getServicePass(imeis);
        if (!Arrays.asList(pass).contains(null)) {
            return pass;
        }
        JPasswordField f = new JPasswordField(16);
        if (JOptionPane.showConfirmDialog(mw, f, language[56], JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return null;
        }
        String p = new String(f.getPassword());
        // A password that fails the service-mode rule shows an error and cancels the whole
        // operation.
        if (!Validation.isServiceModePassword(p)) {
            showError(language[57], language[12]);
            return null;
        }
        ArrayList<String> missing = new ArrayList<>();
        // One typed password fills every gap and is stored for those IMEIs only, e.g. with A and C
        // stored and B missing, only B gets it.
        for (int i = 0; i < pass.length; i++) {
            if (pass[i] == null) {
                missing.add(imeis[i]);
                pass[i] = p;
            }
        }
        ParseFiles.rememberServicePass(missing.toArray(new String[0]), p);
        return pass;
    }

    /**
     * Returns the file bytes, or null when the chooser is cancelled or reading fails.
     */
    private static byte[] readChosenFile(int title) {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(language[title]);
        if (fc.showOpenDialog(mw) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        try {
            return Files.readAllBytes(fc.getSelectedFile().toPath());
        } catch (IOException e) {
            log(e);
            showError(language[60] + " " + fc.getSelectedFile(), language[12]);
            return null;
        }
    }

    /**
     * The password is asked only after a file was read; the first device's TC65 flag is sent for
     * all of them.
     */
    private static void uploadSettings() {
        ArrayList<Device> devs = selectedDevices();
        if (devs.isEmpty()) {
            return;
        }
        byte[] file = readChosenFile(58);
        String[] imeis = imeis(devs);
        String[] pass = file == null ? null : servicePass(imeis);
        if (pass != null) {
            HostConnection.sendRemoteSettings(imeis, file, devs.get(0).isTC65(), pass);
        }
    }

    /**
     * Same flow as uploadSettings, sending a firmware image instead.
     */
    private static void firmware() {
        ArrayList<Device> devs = selectedDevices();
        if (devs.isEmpty()) {
            return;
        }
        byte[] file = readChosenFile(59);
        String[] imeis = imeis(devs);
        String[] pass = file == null ? null : servicePass(imeis);
        if (pass != null) {
            HostConnection.firmwareATM(imeis, file, pass);
        }
    }

    /** One device: a file to save to; several: a folder that gets <imei>.atm2 files. */
    private static void downloadSettings() {
        // One device gets a file proposal named after its IMEI; several devices need a folder
        // instead.
        ArrayList<Device> devs = selectedDevices();
        if (devs.isEmpty()) {
            return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(language[37]);
        if (devs.size() == 1) {
            fc.setSelectedFile(new File(devs.get(0).getImei() + ".atm2"));
        } else {
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        if (fc.showSaveDialog(mw) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // the server prefixes the password to the settings request like a command's: the device password
        ArrayList<String[]> imPass = new ArrayList<>();
        for (Device d : devs) {
            // Every selected IMEI maps to the same chosen file or folder.
            saveLoadedSettings.put(d.getImei(), fc.getSelectedFile());
            imPass.add(new String[]{d.getImei(), d.getPassword() == null ? "" : d.getPassword()});
        }
        HostConnection.getDevSettings(imPass);
    }

    /**
     * The shared chooser keeps its last folder; the proposed name gets ".xls", a name with no dot
     * gets ".xls" appended, and overwriting an existing file needs confirmation.
     */
    private static File chooseSaveFile(String name, boolean xls) {
        if (xls) {
            CommonUtils.setFileChooserExcelMode(saveConfigFileChooser);
        }
        saveConfigFileChooser.setSelectedFile(new File(name + ".xls"));
        if (saveConfigFileChooser.showDialog(mw, language[90]) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = saveConfigFileChooser.getSelectedFile();
        if (!file.getName().contains(".")) {
            file = new File(file.getPath() + ".xls");
        }
        if (file.exists()) {
            prepareConfirm(language[178], language[179]);
            if (!((ConfirmDialog) confirmDialog).showDialog()) {
                return null;
            }
        }
        return file;
    }

    /**
     * Lets the export lambdas call WriteExcel methods that throw checked exceptions.
     */
    private interface ExcelWriter {
        void write(WriteExcel we) throws Exception;
    }

    /**
     * Cancelling the chooser writes nothing; any exception while writing is logged and shown as
     * one error.
     */
    private static void toExcel(String name, ExcelWriter writer) {
        File file = chooseSaveFile(name, true);
        if (file == null) {
            return;
        }
        try {
            WriteExcel we = new WriteExcel();
            we.setOutputFile(file.getPath());
            writer.write(we);
        } catch (Exception e) {
            log(e);
            showError(language[136], language[12]);
        }
    }

    private static void exportDevices() {
        // Exports a copy of the model's whole list, whatever the search filter or selection.
        toExcel(language[15], we -> we.writeCurrentReport(new ArrayList<>(DeviceTableModel.devices)));
    }

    // ----- reports and settings (tab 1) -----

    private static JPanel reportsAndSettingsPanel() {
        // The default report range runs from 24 hours ago to now.
        fromDate = new JXDatePicker(new Date(currentTimeMillis() - 24L * 60 * 60 * 1000));
        toDate = new JXDatePicker(new Date(currentTimeMillis()));
        fromDate.setUI(new MyDatePickerUI());
        toDate.setUI(new MyDatePickerUI());
        JPanel reports = titled(new JPanel(new GridLayout(0, 1, 3, 3)), 73);
        reports.add(row(69, fromDate, 72, toDate));
        // Buttons going through forDevice report on the first device selected on the devices tab.
        reports.add(button(74, e -> forDevice(imei -> DBHelper.getGPRSReport(from(), to(), imei))));
        reports.add(button(85, e -> DBHelper.getAllConnectionsReport(from(), to())));
        reports.add(button(87, e -> DBHelper.getAllCommandsReport(from(), to())));
        reports.add(button(91, e -> DBHelper.getDevicesReport(from(), to())));
        reports.add(button(93, e -> forDevice(imei -> DBHelper.getCommandGpioReport(from(), to(), imei))));
        reports.add(button(94, e -> forDevice(imei -> DBHelper.getCommandStateReport(from(), to(), imei))));
        reports.add(button(96, e -> forDevice(imei -> DBHelper.getCommandSettingsReport(from(), to(), imei))));
        reports.add(button(97, e -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.CALL)));
        reports.add(button(99, e -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.UPDATE)));
        reports.add(button(100, e -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.SETTINGS)));
        reports.add(button(103, e -> DBHelper.getRemoteReport(from(), to(), RemoteReportEntry.SMS)));

        delOn = text(new JCheckBox(), 105);
        delNumbers = new JTextField(25);
        delWindow = new JTextField(11);
        delOnline = text(new JCheckBox(), 108);
        delWait = new JTextField(4);
        delSetSavedLabel = label(111);
        delSetSavedLabel.setVisible(false);
        JPanel delivery = titled(new JPanel(new GridLayout(0, 1)), 104);
        delivery.add(row(delOn));
        delivery.add(row(106, delNumbers));
        delivery.add(row(107, delWindow));
        delivery.add(row(delOnline));
        delivery.add(row(109, delWait));
        delivery.add(row(button(110, e -> saveDelSet()), delSetSavedLabel));

        String[] db = ParseFiles.getDbParams();
        // Prefilled from the values main loaded, with the same loopback and 3306 fallbacks as
        // LoginAttemptThread.
        servIp = new JTextField(IP == null ? "127.0.0.1" : IP.getHostAddress(), 12);
        servPort = new JTextField(String.valueOf(PORT), 6);
        servSeconds = new JTextField(String.valueOf(seconds), 4);
        dbHost = new JTextField(db == null ? "127.0.0.1" : db[0], 12);
        dbPort = new JTextField(db == null ? "3306" : db[1], 6);
        loggirovanie = text(new JCheckBox(), 123);
        // ParseFiles.rememberLoggers gets no argument, so it stores the state by itself.
        loggirovanie.setSelected(!"0".equals(loggers));
        loggirovanie.addActionListener(e -> ParseFiles.rememberLoggers());
        enableGpioStateListener = text(new JCheckBox(), 124);
        enableGpioStateListener.setSelected(ParseFiles.getGpioStateNotification());
        enableGpioStateListener.addActionListener(e ->
                ParseFiles.rememberGpioStateNotification(enableGpioStateListener.isSelected()));
        gprsStore = text(new JCheckBox(), 125);
        gprsStore.setSelected(Boolean.parseBoolean(ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE")));
        gprsDays = new JTextField(ParseFiles.getStatisticDataSettings("GPRS_DATA_PERIOD_STORE"), 4);
        csqStore = text(new JCheckBox(), 126);
        csqStore.setSelected(Boolean.parseBoolean(ParseFiles.getStatisticDataSettings("ENABLE_CSQ_DATA_STORE")));
        csqDays = new JTextField(ParseFiles.getStatisticDataSettings("CSQ_DATA_PERIOD_STORE"), 4);
        // The refresh period field starts at "10" and is not read from stored settings.
        refreshPeriod = new JTextField("10", 4);
        indicationOn = text(new JCheckBox(), 130);
        indicationOn.setSelected(ParseFiles.GetIndication());
        indicationSeconds = new JTextField(String.valueOf(ParseFiles.getIndicationTimer()), 4);
        langBox = new JComboBox<>();
        // Every .ini in lang except selected.ini is offered, named without its extension; an
        // unreadable folder gives an empty list.
        File[] langs = new File("lang").listFiles((dir, name) -> name.endsWith(".ini") && !name.equals("selected.ini"));
        for (File f : langs == null ? new File[0] : langs) {
            langBox.addItem(f.getName().substring(0, f.getName().length() - 4));
        }
        // The selection is made before the listener is added, so setting it does not trigger
        // switchLanguage.
        langBox.setSelectedItem(selectedLang);
        langBox.addActionListener(e -> switchLanguage((String) langBox.getSelectedItem()));

        JPanel prefs = titled(new JPanel(new GridLayout(0, 1)), 113);
        prefs.add(row(115, servIp, 119, servPort, 120, servSeconds, button(110, e -> saveServerSettings())));
        prefs.add(row(121, dbHost, 122, dbPort, button(110, e -> saveDbSettings())));
        prefs.add(row(loggirovanie));
        prefs.add(row(enableGpioStateListener));
        prefs.add(row(gprsStore, gprsDays, csqStore, csqDays, button(110, e -> saveStatistics()),
                button(127, e -> clearStatistics())));
        prefs.add(row(129, refreshPeriod, button(110, e -> saveRefreshPeriod())));
        prefs.add(row(indicationOn, indicationSeconds, button(110, e -> saveIndication())));
        prefs.add(row(131, langBox));

        JPanel settings = new JPanel(new BorderLayout());
        settings.add(delivery, BorderLayout.NORTH);
        settings.add(prefs, BorderLayout.CENTER);
        JPanel p = new JPanel(new BorderLayout());
        p.add(reports, BorderLayout.WEST);
        p.add(settings, BorderLayout.CENTER);
        return p;
    }

    /**
     * Start of the chosen day at midnight; an empty picker gives the start of the day of time
     * zero.
     */
    private static Date from() {
        Calendar c = Calendar.getInstance();
        c.setTime(fromDate.getDate() == null ? new Date(0) : fromDate.getDate());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Last millisecond of the chosen day, so that whole day is included; an empty picker gives the
     * end of today.
     */
    private static Date to() {
        Calendar c = Calendar.getInstance();
        c.setTime(toDate.getDate() == null ? new Date() : toDate.getDate());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** Runs a report for the first device selected on the devices tab. */
    private static void forDevice(Consumer<String> report) {
        ArrayList<Device> devs = selectedDevices();
        if (!devs.isEmpty()) {
            report.accept(devs.get(0).getImei());
        }
    }

    /**
     * Shows the invalid value in an error when ok is false and passes ok through, so checks chain
     * with && and ||.
     */
    private static boolean valid(boolean ok, String value) {
        if (!ok) {
            showError(language[132] + value, language[12]);
        }
        return ok;
    }

    private static void saveDelSet() {
        String window = delWindow.getText().trim();
        String wait = delWait.getText().trim().isEmpty() ? "0" : delWait.getText().trim();
        for (String n : delNumbers.getText().split(",")) {
            // Numbers are checked only while delivery is on, each comma part trimmed, and the
            // first bad one stops the save.
            if (!valid(!delOn.isSelected() || Validation.isPhone(n.trim(), false), n)) {
                return;
            }
        }
        // The window may be empty or like "8:00-17:30"; "8-17" fails; the wait must be digits, an
        // empty wait having become "0".
        if (!valid(window.isEmpty() || window.matches("\\d{1,2}:\\d{2}-\\d{1,2}:\\d{2}"), window)
                || !valid(wait.matches("\\d+"), wait)) {
            return;
        }
        // Five fields in a fixed order: on flag, numbers without spaces, window, online flag,
        // wait.
        LinkedList<String> set = new LinkedList<>(Arrays.asList(delOn.isSelected() ? "+" : "-",
                delNumbers.getText().replace(" ", ""), window, delOnline.isSelected() ? "+" : "-", wait));
        HostConnection.setDeliverySet(set);
    }

    /**
     * Reads the same five positions; a shorter list leaves the rest blank or unticked.
     */
    public static void fillDelSet(final LinkedList<String> set) {
        onEdt(() -> {
            delOn.setSelected("+".equals(set.size() > 0 ? set.get(0) : ""));
            delNumbers.setText(set.size() > 1 ? set.get(1) : "");
            delWindow.setText(set.size() > 2 ? set.get(2) : "");
            delOnline.setSelected("+".equals(set.size() > 3 ? set.get(3) : ""));
            delWait.setText(set.size() > 4 ? set.get(4) : "");
        });
    }

    /**
     * Blanks all delivery fields on the event thread.
     */
    public static void clearDelSet() {
        onEdt(() -> {
            delOn.setSelected(false);
            delNumbers.setText("");
            delWindow.setText("");
            delOnline.setSelected(false);
            delWait.setText("");
        });
    }

    private static void saveServerSettings() {
        String ip = servIp.getText().trim(), port = servPort.getText().trim(), sec = servSeconds.getText().trim();
        // All three values must pass before anything is stored.
        if (!valid(Validation.isIP(ip, false), ip) || !valid(Validation.isPort(port, false), port)
                || !valid(Validation.isSeconds(sec), sec)) {
            return;
        }
        try {
            // Stored first; if resolving the host then fails, the error is shown after the values
            // were already saved.
            ParseFiles.rememberClientSettings(ip, port, sec);
            IP = InetAddress.getByName(ip);
            PORT = Integer.valueOf(port);
            seconds = Integer.parseInt(sec);
            HostConnection.IP = IP;
            HostConnection.PORT = PORT;
            HostConnection.setResponseWait(seconds);
            // The reconnect runs on its own thread with the login and password of the current
            // session.
            new Thread(() -> {
                HostConnection.disconnect();
                HostConnection.login(HostConnection.login, HostConnection.password, false);
            }).start();
        } catch (IOException e) {
            log(e);
            showError(language[132] + ip, language[12]);
        }
    }

    private static void saveDbSettings() {
        String host = dbHost.getText().trim(), port = dbPort.getText().trim();
        // Only the port is validated; the host is stored as typed.
        if (!valid(Validation.isPort(port, false), port)) {
            return;
        }
        ParseFiles.rememberDbParams(host, port);
        new Thread(() -> {
            try {
                // The new host and port are applied on a worker thread, and SQL errors are only
                // logged.
                DBHelper.setIpPort(host, port, false);
            } catch (SQLException e) {
                log(e);
            }
        }).start();
    }

    private static void saveStatistics() {
        String g = gprsDays.getText().trim(), c = csqDays.getText().trim();
        // Both day counts must be digits before the two flags and counts are stored.
        if (valid(g.matches("\\d+"), g) && valid(c.matches("\\d+"), c)) {
            ParseFiles.setStatisticDataSettings(String.valueOf(gprsStore.isSelected()),
                    String.valueOf(csqStore.isSelected()), g, c);
        }
    }

    private static void clearStatistics() {
        prepareConfirm(language[127] + "?", language[42]);
        if (((ConfirmDialog) confirmDialog).showDialog()) {
            // Truncating runs off the event thread; its messages reach the event thread through
            // onEdt.
            new Thread(() -> {
                if (DBHelper.truncateGprsCsqTables()) {
                    showMessage(language[133], language[217]);
                } else {
                    showError(language[137], language[12]);
                }
            }).start();
        }
    }

    private static void saveRefreshPeriod() {
        String p = refreshPeriod.getText().trim();
        // Only a positive integer is accepted, so "0" is rejected.
        if (valid(p.matches("\\d+") && Integer.parseInt(p) > 0, p)) {
            DBHelper.setRefreshPeriod(Integer.parseInt(p));
        }
    }

    private static void saveIndication() {
        String s = indicationSeconds.getText().trim();
        if (!valid(s.matches("\\d+") && Integer.parseInt(s) > 0, s)) {
            return;
        }
        try {
            // A failed store is only logged, and the restart then reads whatever values are still
            // stored.
            ParseFiles.rememberIndication(indicationOn.isSelected(), s);
        } catch (IOException e) {
            log(e);
        }
        restartIndication();
    }

    private static void switchLanguage(String lang) {
        // A null or unchanged choice does nothing.
        if (lang == null || lang.equals(selectedLang)) {
            return;
        }
        // The choice is written to the dispatcher settings folder, where readSelectedLang finds it
        // next start.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(
                Writables.getDispatcherAppDir() + "lang/selected.ini"), StandardCharsets.UTF_8))) {
            pw.println(lang);
        } catch (IOException e) {
            log(e);
        }
        selectedLang = lang;
        language = loadLanguage(lang);
        applyLanguage();
        ((NewDevsTableModel) newDevsTable.getModel()).modelChanged();
        ((GPRSTableModel) gprsTable.getModel()).modelChanged();
        ((RemoteReportTableModel) remoteReportTable.getModel()).modelChanged();
        ((DevicesReportTableModel) devicesReportTable.getModel()).modelChanged();
        ((DeviceTableModel) devicesTable.getModel()).fireTableDataChanged();
        // The status text is rebuilt by the model in the new language.
        curLabel.setText(DeviceTableModel.getCurText());
        if (crd != null) {
            crd.setLanguage(language);
        }
    }

    // ----- report windows -----

    private static JDialog reportDialog(JTable table, Runnable excel) {
        // Each report window gets a 1000 by 450 scrolled table and one export button.
        JDialog d = new JDialog(mw);
        d.setIconImage(logo);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new java.awt.Dimension(1000, 450));
        d.add(sp, BorderLayout.CENTER);
        d.add(row(button(81, e -> excel.run())), BorderLayout.SOUTH);
        return d;
    }

    private static void reportDialogs() {
        gprsTable = new JTable(new GPRSTableModel(new ArrayList<>(), 0, 0));
        // Each export reads the table model at click time, so it writes whatever report is loaded
        // then.
        gprsReportDialog = reportDialog(gprsTable, () -> {
            GPRSTableModel m = (GPRSTableModel) gprsTable.getModel();
            toExcel(gprsReportDialog.getTitle(), we -> we.writeGPRSReport(m.getData(), m.getAllTime(), m.getAllTraffic()));
        });
        devicesReportTable = new JTable(new DevicesReportTableModel(new ArrayList<>()));
        devicesReportDialog = reportDialog(devicesReportTable, () -> toExcel(devicesReportDialog.getTitle(),
                we -> we.writeDevicesReport(((DevicesReportTableModel) devicesReportTable.getModel()).getData())));
        remoteReportTable = new JTable(new RemoteReportTableModel(new LinkedList<>(), RemoteReportEntry.CALL));
        remoteDialog = reportDialog(remoteReportTable, () -> toExcel(remoteDialog.getTitle(),
                we -> we.writeRemoteReport(((RemoteReportTableModel) remoteReportTable.getModel()).getData(),
                        remoteReportTable.getColumnName(1))));
        resetGPRSHeader();
        resetDevicesReportHeader();
        resetRemoteHeader();
        // The settings-download log window; updSettingsLoaded appends to it.
        settingsLoadedText = new JTextArea(10, 70);
        settingsLoadedText.setEditable(false);
        settingsLoadedDialog = new JDialog(mw);
        settingsLoadedDialog.add(new JScrollPane(settingsLoadedText));
        relabel.add(() -> settingsLoadedDialog.setTitle(language[63]));
    }

    /**
     * Resets every header renderer and preferred width, presumably after a model change replaced
     * the columns.
     */
    private static void resetHeader(JTable table, int width) {
        for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setHeaderRenderer(new DefaultTableHeaderCellRenderer());
            table.getColumnModel().getColumn(i).setPreferredWidth(width);
        }
    }

    public static void resetRemoteHeader() {
        resetHeader(remoteReportTable, 240);
    }

    public static void resetNewDevsHeader() {
        resetHeader(newDevsTable, 130);
    }

    public static void resetGPRSHeader() {
        resetHeader(gprsTable, 130);
    }

    public static void resetDevicesReportHeader() {
        resetHeader(devicesReportTable, 120);
    }

    // ----- messages, progress, results -----

    private static void onEdt(Runnable r) {
        // On the event thread the work runs at once, keeping its order with the caller; from any
        // other thread it is queued.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * On the event thread this blocks until the modal dialog closes; from a worker it returns at
     * once.
     */
    public static void showError(final String message, final String title) {
        onEdt(() -> JOptionPane.showMessageDialog(mw, message, title, JOptionPane.ERROR_MESSAGE));
    }

    public static void showMessage(final String message, final String title) {
        onEdt(() -> JOptionPane.showMessageDialog(mw, message, title, JOptionPane.INFORMATION_MESSAGE));
    }

    /**
     * Must run before showDialog; the result starts false, so closing the window counts as "no".
     */
    public static void prepareConfirm(String text, String title) {
        confirmLabel.setText(text);
        confirmDialog.setTitle(title);
        ((ConfirmDialog) confirmDialog).setResult(false);
        confirmDialog.pack();
        confirmDialog.setLocationRelativeTo(mw);
    }

    public static void setSmsProgress(final String left) {
        // A count of "0", after trimming, ends the progress display instead of showing it.
        if ("0".equals(left.trim())) {
            CheckNewPassThread.stopProgress();
        } else {
            onEdt(() -> smsProgrLabel.setText(language[68] + left));
        }
    }

    public static void updSettingsLoaded(final String imei, final String status, final String path) {
        onEdt(() -> {
            // Lines read "imei: status path" with the path dropped when empty; the window opens on
            // the first line and later lines add to it.
            settingsLoadedText.append(imei + ": " + status + (path.isEmpty() ? "" : " " + path) + "\n");
            if (!settingsLoadedDialog.isVisible()) {
                settingsLoadedDialog.pack();
                settingsLoadedDialog.setLocationRelativeTo(mw);
                settingsLoadedDialog.setVisible(true);
            }
        });
    }

    /**
     * Wall-clock time used for the report date defaults.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    // ----- log: logs/dd-MM-yyyy.txt while logging is on -----

    public static void log(String message) {
        // Always printed to the console; the daily file in logs under the working folder is
        // appended to unless loggers is "0".
        String line = "[" + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date()) + "] " + message;
        System.out.println(line);
        if ("0".equals(loggers)) {
            return;
        }
        File dir = new File(System.getProperty("user.dir"), "logs");
        try (FileWriter fw = new FileWriter(new File(dir, new SimpleDateFormat("dd-MM-yyyy").format(new Date())
                + ".txt"), true)) {
            fw.append(line).append("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The stack trace follows the message on the same entry.
     */
    public static void log(String message, Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        log(message + " " + sw);
    }

    /**
     * The message is empty, so the entry starts with a space before the trace.
     */
    public static void log(Throwable t) {
        log("", t);
    }
}
