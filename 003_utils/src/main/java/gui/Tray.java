/*
 * Starts a Windows tray utility that first prepares the server's database and then offers a tray
 * menu for configuration, language, users, database, COM pairs and service start/stop. main builds
 * the Tray, which creates the frames and menu listeners, and starts two background scans for the
 * MySQL command-line tools. It then imports writables, asks for a license if needed and migrates
 * old SQLite data. Next it waits for database parameters and loops until a MySQL connection
 * succeeds, then seeds the users table, optionally updates history days, schedules a delayed
 * report import and returns. Menu handlers share static state such as confFrame, conf and popup,
 * and the users and database items pass through processAuthorization first.
 */
package gui;

import channelserver.DBHelper;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import utils.Com0Com;
import utils.Logger;
import utils.ParseFiles;
import utils.ServiceControl;

public class Tray {

    /**
     * Version label written to the log at launch.
     */
    private static String build = "build 191721.1";
    /**
     * Static and shared; it stays null when the system tray is unsupported, because the
     * constructor returns before creating it.
     */
    public static ConfigurationFrame confFrame;
    LanguageFrame langFrame;
    UsersFrame usersFrame;
    DataBaseFrame dbFrame;
    private ComDialog comDialog;
    InputDialog passDialog;
    private ErrorDialog authErrorDialog;

    /**
     * One menu shared by the class; the constructor appends all items to it, so each Tray
     * construction adds its own set of items.
     */
    static PopupMenu popup = new PopupMenu();

    /**
     * Confirmation dialog used by the stop-service item; assigned near the end of the constructor
     * and read only when that item is clicked.
     */
    static ConfDialog conf;
    /**
     * Four values passed by position to connectMySqlDb; it stays null until ParseFiles.getDbParams
     * returns something, which ends the wait loop in main.
     */
    static String[] dbParams = null;
    public static boolean logToFile = false;
    public static Tray tray = null;
    public static boolean serv64;
    /**
     * When nonzero, main turns on the scheduler and writes this value through updHistDays after
     * connecting; zero skips that step.
     */
    static int newHistDaysVal = 0;

    /**
     * Full path of the first mysqldump.exe found by the background scan; null until one is found.
     */
    static String MysqlExport;
    /**
     * Full path of the first mysql.exe found by the background scan; null until one is found.
     */
    private static String MysqlImport;
    /**
     * The scans start from this drive's Program Files folder, e.g. "C:" gives "C:/Program Files/".
     */
    private static String SystemDrivePath = System.getenv("SystemDrive");


    /**
     * @param args the command line arguments
     * @throws java.lang.ClassNotFoundException
     */
    public static void main(String[] args) throws ClassNotFoundException {

        // Built before anything else, so the constructor's ParseFiles.initLogging call runs before
        // the first Logger.log call below.
        tray = new Tray();
        Logger.log("Launched version: " + build);

        // Two walks of the same tree run in parallel, one per tool (act 0 and act 1), so start-up
        // does not wait for the file search.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SearchMysqlDump(SystemDrivePath + "/Program Files/", 0);
            }
        }).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SearchMysqlDump(SystemDrivePath + "/Program Files/", 1);
            }
        }).start();

        /*
         * import writables if needed
         */
        if (ParseFiles.needImportWritables()) {
            // A failed import is only logged; start-up goes on.
            try {
                ParseFiles.importWritables();
            }
            catch (IOException ex) {
                Logger.log(ex);
            }
        }
        
        // get server's location (32/64 bit)
        serv64 = ParseFiles.isServ64();
        
        if (ParseFiles.needAskLicense()) {
            new LicenseDialog(null, true).showDialog();
        }

        /*
         * old ChannelServer data present but no mysqlimp.ini yet:
         * data has to be moved to mysql
         */
        boolean needExportToMysql = new File(ParseFiles.getServerAppDir()
                + "ChannelServer").exists()
                && !new File(ParseFiles.getServerAppDir()
                + "mysqlimp.ini").exists();

        // Set from connectSQLite's result; when true, a delayed report import thread is started
        // after the MySQL connection.
        boolean needImportFromFiles = false;

        // Migration runs only when the old ChannelServer directory exists and mysqlimp.ini does
        // not. If connectSQLite throws, the flag stays false; if dumpSqlite throws, the flag keeps
        // its value and close is skipped.
        if (needExportToMysql) {
            try {
                needImportFromFiles = DBHelper.connectSQLite();
                DBHelper.dumpSqlite();
                DBHelper.close();
            }
            catch (SQLException | IOException ex) {
                Logger.log(ex);
            }
        }

        /*
         * Read mysql params, repeat every second
         * until they are available
         */
        while (dbParams == null) {
            // Polls once a second with no limit, so main blocks here until parameters become
            // available.
            dbParams = ParseFiles.getDbParams();
            if (dbParams == null) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
        }

        // Makes the error dialog appear only on the first failed attempt; later failures are only
        // logged, every 15 seconds.
        boolean firstConnect = true;

        /*
         * Connect to mysql server and making init operations on db
         */
        while (true) {
            try {
                DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2],
                        dbParams[3]);
            }
            catch (IOException | SQLException e) {
                Logger.log(e);
                if (firstConnect) {
                    new ErrorDialog().show(ConfigurationFrame.language[50],
                            ConfigurationFrame.language[102]);
                    firstConnect = false;
                }
                try {
                    Thread.sleep(15000);
                }
                catch (InterruptedException ex) {
                    Logger.log(ex);
                }
                // Retries the connection; the loop is left only through the return at the end of
                // its body.
                continue;
            }

            try {
                // Failures in table preparation are logged and do not stop start-up.
                DBHelper.addColumnsToUsersTable();
                if (DBHelper.isUsersEmpty()) {
                    // Default account with an empty five-entry access set and role value 0,
                    // created only when the users table has no rows.
                    String[] access_set = new String[5];
                    DBHelper.addUser("admin", "5492", 0, access_set);
                }
            }
            catch (SQLException e1) {
                Logger.log(e1);
            }

            if (newHistDaysVal != 0) {
                try {
                    // The returned flag tells whether this call switched the scheduler on; only
                    // then is the user informed.
                    boolean sched = DBHelper.turnOnSchedulerIfOff();
                    DBHelper.updHistDays(newHistDaysVal);
                    if (sched) {
                        // The dialog is queued on the Swing event thread, since main runs outside
                        // it.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                new MessageDialog().show(
                                        ConfigurationFrame.language[51],
                                        ConfigurationFrame.language[22]);
                            }
                        });
                    }
                }
                catch (SQLException e2) {
                    Logger.log(e2);
                }
            }

            // if imported from sqlite, need import reps to mysql
            if (needImportFromFiles) {
                // The import runs in its own thread after a 10-second pause, so main can return
                // without waiting for it.
                new Thread() {
                    @Override
                    public void run() {
                        // wait a few seconds before importing
                        try {
                            Thread.sleep(10000);
                        }
                        catch (InterruptedException e) {
                            Logger.log(e);
                        }
                        DBHelper.importRepsToDB();
                    }
                }.start();
            }

            // One successful connection finishes start-up; from here the tray works through its
            // listeners.
            return;
        }
    }

    /**
     * Depth-first walk under path that stores the first absolute path found, into MysqlExport for
     * mysqldump.exe when act is 0, or into MysqlImport for mysql.exe for any other act. Once the
     * field is set, every later recursive call returns at its first check, so the rest of the walk
     * unwinds without listing more folders.
     */
    private static void SearchMysqlDump(String path, int act) {
        if (act == 0) {
            if (MysqlExport != null) {
                return;
            }

            File root = new File(path);

            File[] list = root.listFiles();

            // listFiles gives null for a path that is not a directory or cannot be read, which
            // ends that branch.
            if (list == null) {
                return;
            }

            // Each subdirectory is searched fully before the entries after it, in whatever order
            // listFiles returns them.
            for (File f : list) {
                if (f.isDirectory()) {
                    SearchMysqlDump(f.getAbsolutePath(), act);
                }
                else if ("mysqldump.exe".equals(f.getName())) {
                    MysqlExport = f.getAbsoluteFile().toString();
                    return;
                }
            }
        }
        else {
            // Same walk as above, for the import tool.
            if (MysqlImport != null) {
                return;
            }

            File root = new File(path);

            File[] list = root.listFiles();

            if (list == null) {
                return;
            }

            for (File f : list) {
                if (f.isDirectory()) {
                    SearchMysqlDump(f.getAbsolutePath(), act);
                }
                else if ("mysql.exe".equals(f.getName())) {
                    MysqlImport = f.getAbsoluteFile().toString();
                    return;
                }
            }
        }
    }

    /**
     * Applies tooltip and popup colours, builds the frames and dialogs, fills the shared popup,
     * adds the icon to the tray and wires each menu item. If the system tray is unsupported, it
     * returns after the colour settings and leaves the frames null.
     */
    public Tray() {

        ParseFiles.initLogging();

        // UIManager defaults apply only to components created afterwards, so they are set before
        // any frame is built.
        UIManager.put("ToolTip.foreground", new Color(122, 121, 121));
        UIManager.put("ToolTip.background", new Color(242, 242, 242));
        UIManager.put("ToolTip.border", BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory
                .createEmptyBorder(1, 2, 1, 2)));

        UIManager.put("PopupMenu.background", new Color(241, 241, 241));

        UIManager.put("Separator.foreground", new Color(172, 168, 153));

        if (!SystemTray.isSupported()) {
            Logger.log("no tray supported");
            return;
        }

        // Created first: later windows use it as their owner, and every menu label is read from
        // ConfigurationFrame.language.
        confFrame = new ConfigurationFrame();

        langFrame = new LanguageFrame(confFrame);

        passDialog = new InputDialog(confFrame, true);

        usersFrame = new UsersFrame(ConfigurationFrame.language);

        dbFrame = new DataBaseFrame(ConfigurationFrame.language);

        authErrorDialog = new ErrorDialog();

        // Relative path, resolved against the working directory.
        Image image = Toolkit.getDefaultToolkit().getImage("pic/icon15.png");

        TrayIcon trayIcon = new TrayIcon(image);
        SystemTray st = SystemTray.getSystemTray();

        MenuItem configureItem = new MenuItem(ConfigurationFrame.language[2]);
        MenuItem languageItem = new MenuItem(ConfigurationFrame.language[0]);
        MenuItem exitItem = new MenuItem(ConfigurationFrame.language[1]);
        MenuItem usersItem = new MenuItem(ConfigurationFrame.language[57]);
        MenuItem comItem = new MenuItem(ConfigurationFrame.language[98]);
        MenuItem startService = new MenuItem(ConfigurationFrame.language[90]);
        MenuItem stopService = new MenuItem(ConfigurationFrame.language[89]);
        MenuItem DataBase = new MenuItem(ConfigurationFrame.language[104]);

        popup.add(configureItem);
        popup.addSeparator();
        popup.add(languageItem);
        popup.addSeparator();
        popup.add(usersItem);
        popup.addSeparator();
        popup.add(DataBase);
        popup.addSeparator();
        popup.add(comItem);
        popup.addSeparator();
        popup.add(startService);
        popup.addSeparator();
        popup.add(stopService);
        popup.addSeparator();
        popup.add(exitItem);

        trayIcon.setPopupMenu(popup);

        /*
         * disable 'start service' and 
         * enable 'stop service' if our
         * server service running, otherwise
         * opposite
         */
        trayIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Each single press queries the service again, so the start and stop items match
                // its state before the menu is used. If the query fails, both items are enabled so
                // either can still be tried.
                if (e.getClickCount() == 1) {
                    try {
                        if (ServiceControl.isRunning()) {
                            startService.setEnabled(false);
                            stopService.setEnabled(true);
                        }
                        else {
                            startService.setEnabled(true);
                            stopService.setEnabled(false);
                        }
                    }
                    catch (IOException ex) {
                        startService.setEnabled(true);
                        stopService.setEnabled(true);
                        Logger.log(ex);
                    }
                }
            }
        });

        /*
         * if the user has a saved language, apply it
         */
        if (LanguageFrame.selectedLang != null) {
            confFrame.setLanguage(LanguageFrame.selectedLang);
        }

        /*
         * set icon to system tray
         */
        try {
            // Without the icon the menu cannot be reached, so a failure here ends the program.
            st.add(trayIcon);
        }
        catch (AWTException e) {
            Logger.log(e);
            System.exit(0);
        }

        DataBase.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent arg0) {
                // Ignores the click while this frame, the password prompt or the authorization
                // error is showing, so these windows do not stack.
                if (!dbFrame.isVisible() &&
                        !passDialog.isVisible() &&
                        !authErrorDialog.isVisible()) {
                    // Blocks on the password prompt and opens the frame only when the admin
                    // password matches.
                    if (processAuthorization()) {
                        dbFrame.setSize(dbFrame.getPreferredSize());
                        visibleAtScreenCenter(dbFrame);
                    }
                }
            }
        });

        /*
         * Show configuration frame unless it or the password dialog
         * is already visible
         */
        configureItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent arg0) {
                // Configuration and language need no password; they are only guarded against
                // opening while the prompt is showing.
                if (!confFrame.isVisible() &&
                        !passDialog.isVisible()) {
                    visibleAtScreenCenter(confFrame);
                }
            }
        });

        languageItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent arg0) {
                if (!langFrame.isVisible() &&
                        !passDialog.isVisible()) {
                    visibleAtScreenCenter(langFrame);
                }
            }
        });

        usersItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!usersFrame.isVisible() &&
                        !passDialog.isVisible() &&
                        !authErrorDialog.isVisible()) {
                    if (processAuthorization()) {
                        usersFrame.setSize(usersFrame.getPreferredSize());
                        visibleAtScreenCenter(usersFrame);
                    }
                }
            }
        });

        exitItem.addActionListener(new ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent arg0) {
                System.exit(0);
            }
        });

        stopService.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stopping asks for confirmation first; starting below does not.
                boolean res = conf.showDialog(ConfigurationFrame.language[9],
                        ConfigurationFrame.language[10]);
                if (res) {
                    try {
                        ServiceControl.stop();
                    }
                    catch (IOException ex) {
                        Logger.log(ex);
                        new ErrorDialog().show(ConfigurationFrame.language[88],
                                ConfigurationFrame.language[22]);
                    }
                }
            }
        });

        startService.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    ServiceControl.start();
                }
                catch (IOException ex) {
                    Logger.log(ex);
                    new ErrorDialog().show(ConfigurationFrame.language[87],
                            ConfigurationFrame.language[22]);
                }
            }
        });

        comItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // comDialog is null until the first use; a new dialog is built on each opening.
                if ((comDialog == null ||
                        !comDialog.isVisible()) &&
                        !passDialog.isVisible()) {
                    try {
                        ArrayList<ComDialog.ComPair> coms = Com0Com.getComs();
                        // Busy ports are marked from the database before the free pair is chosen
                        // from the list.
                        coms = DBHelper.markBusyComs(coms);
                        comDialog = new ComDialog(confFrame, true, ConfigurationFrame.language);
                        // Reads the configured starting COM number again on each opening, so a
                        // changed value takes effect.
                        setComStart();
                        comDialog.setFreeComs(Com0Com.getFreePair(coms));
                        comDialog.setComs(coms);
                        comDialog.setSize(comDialog.getPreferredSize());
                        visibleAtScreenCenter(comDialog);
                    }
                    catch (IOException | SQLException ex) {
                        Logger.log(ex);
                        new ErrorDialog().show(ex.toString(),
                                ConfigurationFrame.language[35]);
                    }
                }
            }
        });

        trayIcon.setToolTip(ConfigurationFrame.language[44] + " " + ParseFiles.getServerVersion());
        new MessageDialog();
        new ErrorDialog();
        // Assigned last, after the stop-service listener that reads it has been registered.
        conf = new ConfDialog(confFrame, true);

        setComStart();
    }

    /**
     * Reads the starting COM number as text. Null or empty leaves Com0Com unchanged, non-numeric
     * text such as "x5" is logged and ignored, and "10" sets 10.
     */
    private void setComStart() {
        String comStart = ParseFiles.getComStart();
        if (comStart != null && !comStart.isEmpty()) {
            try {
                Com0Com.setComStart(Integer.parseInt(comStart));
            }
            catch (NumberFormatException ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Centres by preferred size using integer division: a 400x300 component on a 1920x1080 screen
     * lands at (760, 390).
     */
    private static void visibleAtScreenCenter(Component jc) {
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        jc.setBounds(s.width / 2 - jc.getPreferredSize().width / 2,
                s.height / 2 - jc.getPreferredSize().height / 2,
                jc.getPreferredSize().width,
                jc.getPreferredSize().height);
        jc.setVisible(true);
    }

    /**
     * Clears the shared password field, centres and shows the password prompt, then reads the
     * field after setVisible returns, so it depends on setVisible blocking until the prompt
     * closes. Returns true only when DBHelper.checkUser accepts "admin" with the entered text.
     */
    private boolean processAuthorization() {
        InputDialog.superPassField.setText("");
        passDialog.setSize(passDialog.getPreferredSize());
        Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
        passDialog.setBounds(s.width / 2 - passDialog.getPreferredSize().width / 2,
                s.height / 2 - passDialog.getPreferredSize().height / 2,
                passDialog.getPreferredSize().width,
                passDialog.getPreferredSize().height);
        passDialog.setVisible(true);

        String pass = new String(InputDialog.superPassField.getPassword());
        if (!DBHelper.checkUser("admin", pass)) {
            // An entry of "-1" is still refused but shows no error dialog; any other refused entry
            // shows it.
            if (!pass.equals("-1")) {
                authErrorDialog.show(ConfigurationFrame.language[59],
                        ConfigurationFrame.language[22]);
            }
            return false;
        }
        else {
            return true;
        }
    }

}
