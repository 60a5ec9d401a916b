/*
 * Runs the client's MySQL work on one background thread: the static request methods put Callable
 * jobs on a shared blocking queue, and run() takes them one at a time in FIFO order, so device
 * edits, command inserts and reports never overlap on that thread. The static connection cn is
 * also used by the shared Timer, which reloads the device list and refreshes command answers, and
 * by two polling threads for GPIO/ADC and SMS/USSD rows. When a job hits an SQLException it logs
 * it and calls disconnect(), which sets cn to null; most jobs also clear the queue first, and the
 * device-reload timer reconnects while connected is false. Results reach Swing through
 * SwingUtilities.invokeLater, mostly into MainWindow dialogs and table models.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import gui.CommandsReportDialog;
import gui.ReportWindow;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.SwingUtilities;

import reports.AllConnectionsReportEntry;
import reports.CommandReportEntry;
import reports.DevicesReportEntry;
import reports.GPRSReportEntry;
import reports.RemoteReportEntry;

import utils.HexConverter;

/**
 * All state is static; an instance only supplies the run() loop, so queued tasks execute only once
 * a DBHelper thread has been started.
 */
public class DBHelper extends Thread {

    /**
     * The one shared connection. It is null before the first connect and after disconnect(). Tasks
     * read it without a null check, so a task run while it is null throws NullPointerException,
     * which run() catches and logs.
     */
    static Connection cn;
    /**
     * Unbounded FIFO of pending jobs, drained by run(). Most failing jobs clear it, so work queued
     * behind a failure is dropped rather than run against a dead connection.
     */
    private static final BlockingQueue<Callable> tasks = new LinkedBlockingQueue<>();
    /**
     * Set to true by a successful connectMySqlDb() and to false by a failed one or by
     * disconnect(). The device-reload timer task reads it to decide whether to reconnect before
     * reloading.
     */
    public static boolean connected = false;
    /**
     * One Timer thread runs both the device-list reload chain and every RefreshCommands task, so a
     * slow query in one delays the others.
     */
    private static Timer timer = new Timer();
    /**
     * In seconds; scheduleCommandsRefresh multiplies it by 1000, so the default 10 gives a 10,000
     * ms first delay and a 10,000 ms period. A change affects only tasks scheduled after it.
     */
    private static int refreshPeriod = 10;
    /**
     * Delay in milliseconds between the end of one device-list reload and the start of the next.
     */
    private static final long DEVICE_LIST_REFRESH_PERIOD = 5000;
    /**
     * Four entries, read by connectMySqlDb as host, port, user and password in that order;
     * setIpPort replaces only the first two.
     */
    private static String[] dbParams;
    
    //device actions
    public static final int ADD = 0;
    /**
     * DELETE and EDIT are the codes written to devactions.action by RemoveDevices and
     * editDeviceReportEntry.
     */
    public static final int DELETE = 1;
    public static final int EDIT = 2;
    
    //db connection state
    public static final int NOTREADY = -1;
    /**
     * Values for loginResult: NOTREADY until the first connection attempt, then OK or NOCONN as
     * set by connectMySqlDb().
     */
    public static final int NOCONN = 0;
    public static final int OK = 1;
    //login result
    public static int loginResult = NOTREADY;
    
    /**
     * The command-refresh task in use, or null. A TimerTask can be scheduled only once, so
     * rescheduling always builds a new RefreshCommands.
     */
    private static RefreshCommands commandsRefreshTt;
    
    /**
     * Starts a new refresh task on the shared timer. With refreshPeriod 10 its first run is 10 s
     * away and it repeats every 10 s.
     */
    private static void scheduleCommandsRefresh(ArrayList<CommandReportEntry> data) {
        if(commandsRefreshTt == null) {
            commandsRefreshTt = new RefreshCommands(data);
            
        } else {
            // When a task already exists, the new one is built from the old task's accumulated
            // list, not from data. The caller in InsCommandsToSend has already appended data to
            // that list through addDataToCommandsRefresh, so its rows are still covered.
            commandsRefreshTt = new RefreshCommands(commandsRefreshTt.data);
        }
        timer.scheduleAtFixedRate(commandsRefreshTt, refreshPeriod*1000, refreshPeriod*1000);
    }
    
    /**
     * Cancels and forgets the refresh task, so the next command batch sent with no open dialog
     * starts a new task with a fresh id list.
     */
    public static void setRefreshCommandsToNull() {
        if(commandsRefreshTt != null) {
            commandsRefreshTt.cancel();
        }
        commandsRefreshTt = null;
    }
    
    /**
     * Appends to the current refresh task, if there is one (a GPIO window held in crd has none).
     */
    private static void addDataToCommandsRefresh(ArrayList<CommandReportEntry> data) {
        if(commandsRefreshTt != null) {
            commandsRefreshTt.addData(data);
        }
    }
    
    /**
     * Runs on the caller's thread, not through the queue. Two statements fit in one
     * PreparedStatement only because the connection URL sets allowMultiQueries=true. It returns
     * false without a connection or on an SQL error, and unlike the queued tasks it does not
     * disconnect.
     */
    static boolean truncateGprsCsqTables() {
        if(cn == null) {
            return false;
        }
        try(PreparedStatement st = cn.prepareStatement("truncate csq; truncate gprs;")){
            st.executeUpdate();
        } catch(SQLException sqlError) {
            MainWindow.log(sqlError);
            return false;
        }
        return true;
    }
 
    /**
     * Timer task that re-reads the listed command rows and pushes them to MainWindow.crd until
     * every entry is complete. Its static members also run the GPIO/ADC and SMS/USSD pollers.
     */
    public static class RefreshCommands extends TimerTask {

        /**
         * Sleep in milliseconds for the two polling threads; the timer-driven run() uses
         * refreshPeriod instead.
         */
        private static final int REFRESH_COMMANDS_PERIOD = 10_000;
        /**
         * The same list object the caller passed in, so appending through addData also changes the
         * caller's list.
         */
        ArrayList data;
        /**
         * Comma-separated row ids for the SQL IN list: entries with ids 7 and 9 give "7,9".
         */
        String idIn = "";
        /**
         * Set when this task has cancelled itself; each RefreshCommands has its own flag.
         */
        boolean canceled = false;
        
        boolean isCanceled() {
            return canceled;
        } 
        
        /**
         * Builds idIn as "7,9," and then drops the trailing comma; with no entries idIn stays
         * empty, and the first run() cancels the task.
         */
        RefreshCommands(ArrayList<CommandReportEntry> data) {
            this.data = data;
            for(CommandReportEntry cre: data) {
                idIn += cre.entryId + ",";
            }
            if(!idIn.isEmpty()) {
                idIn = idIn.substring(0, idIn.length() - 1);
            }
        }

        /**
         * Each new id is prefixed with a comma, so "7,9" plus an entry with id 12 becomes
         * "7,9,12".
         */
        public void addData(ArrayList<CommandReportEntry> data) {
            this.data.addAll(data);
            for(CommandReportEntry cre: data) {
                idIn += "," + cre.entryId;
            }
        }

        @Override
        public void run() {
            // With nothing to query, the task marks itself canceled so InsCommandsToSend knows to
            // schedule a new one for the next batch.
            if(idIn.isEmpty()) {
                canceled = true;
                this.cancel();
                return;
            }
            // While a database error has left no connection (cn null), this run is skipped, so
            // the shared Timer thread does not die; refreshing goes on once cn is reconnected.
            Connection c = cn;
            if(c == null) {
                return;
            }
            ArrayList<CommandReportEntry> res = new ArrayList<>();
            try {
                // The ids are concatenated into the IN list rather than bound. The LEFT JOIN adds
                // the device description, which is NULL for commands whose imei has no devices
                // row.
                try (PreparedStatement st = c.prepareStatement("SELECT commands.*, devices.description FROM commands LEFT JOIN devices ON (commands.imei = devices.imei)  WHERE id in (" + idIn + ");");
                        ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        byte[] answer= rs.getBytes("answer");
                        // getBytes returns null for SQL NULL, which would fail at answer.length
                        // below. An unanswered row therefore gets the one-byte array {0x05}
                        // instead.
                        if(rs.getString("answer") == null) {
                            answer = new byte[]{0x05};
                        }
                        if(answer.length>0)
                        {
                            MainWindow.log("Enc command answer from DBHelper: " + HexConverter.bytesToHex(answer) );
                        }
                        // Rows with the TEMPID command id also log their raw answer bytes as a
                        // decimal array.
                        if (rs.getInt("command_id") == Command.TEMPID) {
                            MainWindow.log("DB: "+ Arrays.toString(rs.getBytes("answer")));
                        }
                        res.add(new reports.CommandReportEntry(rs.getLong("com_date"),
                                rs.getInt("command_id"),
                                rs.getBytes("command"),
                                rs.getLong("ans_date"),
                                answer,
                                rs.getBoolean("error"),
                                rs.getLong("id"),
                                rs.getInt("attempts"),
                                rs.getLong("queued"),
                                rs.getString("imei"),
                                rs.getString("description"),
                                rs.getString("encapsulation")));
                    }
                }
                // Stops repeating once the dialog counts all its entries as complete, or at once
                // if no dialog is open. Cancelling inside run() prevents only later runs.
                if(MainWindow.crd != null) {
                    MainWindow.crd.updData(res);
                    if(MainWindow.crd.getAllCount() == MainWindow.crd.getCompleteCount()) {
                        canceled = true;
                        this.cancel();
                    }
                } else {
                    canceled = true;
                    this.cancel();
                }
                
            } catch (SQLException ex) {
                MainWindow.log(ex);
                // On a query error the queue is emptied and the connection closed. This task stays
                // scheduled and returns early while cn is null, so it resumes after the
                // device-reload timer reconnects.
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException exx) {
                    MainWindow.log(exx);
                }
            }
        }
        
         /**
          * Starts an endless thread that sleeps 10 s and then runs the five checks in a fixed
          * order. An exception in one check skips the remaining checks of that round, and the next
          * round begins after the next sleep.
          */
         static void startListenGpioAndAdcData() {
                new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(REFRESH_COMMANDS_PERIOD);
                                checkGpioStateChangedData();
                                checkAdcVoltagePeriodData();
                                checkAdcCurrentPeriodData();
                                checkAdcVoltageChangedData();
                                checkAdcCurrentChangedData();
                            } catch (SQLException | NullPointerException | InterruptedException ex) {
                                // A null cn while disconnected surfaces as NullPointerException.
                                // Catching it, and catching InterruptedException, keeps the loop
                                // running; the wait comes first, so a failing poll cannot spin.
                                MainWindow.log(ex);
                            }
                        }
                    }
                }).start();
        }    
        
        /**
         * Starts an endless thread that polls for SMS/USSD answer rows every 10 s. Any exception
         * from one poll is logged, and the loop carries on.
         */
        static void startListenSmsUssdData() {
                new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            try {
                                Thread.sleep(REFRESH_COMMANDS_PERIOD);
                                getSmsUssdData();
                            } catch (SQLException | NullPointerException | UnsupportedEncodingException | InterruptedException ex) {
                                MainWindow.log(ex);
                            }
                        }
                    }
                }).start();
        }
        
        /**
         * Collects rows whose command column is 'ussd_sms' and renames each one to 'ussd_sms_old'
         * while the result set is still open, so the next poll does not return it again. Answers
         * are decoded as Cp1251 and re-encoded in the platform default charset.
         */
        private static void getSmsUssdData() throws SQLException, UnsupportedEncodingException {
            ArrayList<CommandReportEntry> res = new ArrayList<>();
            try (PreparedStatement st = cn.prepareStatement("SELECT * FROM `commands` WHERE `command`='ussd_sms';");
                    PreparedStatement upd = cn.prepareStatement("UPDATE `commands` SET `command`='ussd_sms_old' WHERE id = ?;");
                    ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    // The row's first column is taken as its id for the rename.
                    upd.setInt(1, rs.getInt(1));
                    upd.executeUpdate();
                    res.add(new reports.CommandReportEntry(rs.getLong("com_date"),
                            rs.getInt("command_id"), rs.getBytes("command"),
                            rs.getLong("ans_date"), rs.getBytes("answer") == null ? null : new String(rs.getBytes("answer"),"Cp1251").getBytes(),
                            rs.getBoolean("error"), rs.getLong("id"),
                            rs.getInt("attempts"), rs.getLong("queued"),
                            rs.getString("imei"), "SMS", rs.getString("encapsulation")));
                }
            }
            // All rows of one poll go to the dialog at once. Without an open dialog, one new
            // dialog is made on the event thread, and it is not stored in MainWindow.crd.
            if (!res.isEmpty()) {
                if (MainWindow.crd != null) {
                    MainWindow.crd.setTitle("SMS Information");
                    MainWindow.crd.updData(res);
                } else {                           
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            CommandsReportDialog crd = new CommandsReportDialog(CommandsReportDialog.MIXEDREPORTTYPE, res);
                            crd.setSize(crd.getPreferredSize());
                            crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                            crd.setTitle("SMS Information");
                            crd.setVisible(true);
                            crd.setIconImage(MainWindow.logo);
                        }
                    });                   
                }
            }
        }

        /**
         * Turns each answer into readable text: byte 0 is printed as the pin and byte 1 as the
         * state, both as signed decimals, so {3, 1} becomes "GPIO3 state = 1". Answers shorter
         * than two bytes are left raw.
         */
        private static void checkGpioStateChangedData() throws SQLException {
            ArrayList<CommandReportEntry> result = getGpioNewData(Command.GPIOCHANGEID,Command.GPIOCHANGEID_OLD);
            if (!result.isEmpty()) {
                for(CommandReportEntry entry:result)
                {
                    byte[] ans=entry.ans;
                    if(ans.length<2) continue;
                    String gpioState= "GPIO"+ans[0]+" state = "+ans[1];
                    entry.ans=gpioState.getBytes();
                }
                showGpioInfoWindow(result);
            }
        }
        
        /**
         * Bytes 1 and 2 are hex-encoded together and parsed in base 16 as one unsigned value, and
         * byte 0 is ignored. With two hex digits per byte, {x, 0x01, 0x2C} gives "012C", which is
         * 300, shown as "300". Answers shorter than three bytes are left raw.
         */
        private static void checkAdcVoltagePeriodData() throws SQLException {
            ArrayList<CommandReportEntry> result = getGpioNewData(Command.ADCPERIODVOLTID,Command.ADCPERIODVOLTID_OLD);
            if (!result.isEmpty()) {
                for(CommandReportEntry entry:result)
                {
                    byte[] ans=entry.ans;
                    if(ans.length<3) continue;
                    int iadcval;
                    String adcval=HexConverter.bytesToHex(new byte[]{ans[1],ans[2]});
                    iadcval=Integer.parseInt(adcval,16);
                    adcval=String.valueOf(iadcval);
                    entry.ans=adcval.getBytes();
                }
                showGpioInfoWindow(result);
            }
        }
        
        /**
         * Same decoding as the voltage reading, then divided by 10 as a float: "012C" gives 300,
         * then 30.0, shown as "30.0".
         */
        private static void checkAdcCurrentPeriodData() throws SQLException {
            ArrayList<CommandReportEntry> result = getGpioNewData(Command.ADCPERIODCURID,Command.ADCPERIODCURID_OLD);
            if (!result.isEmpty()) {
                for(CommandReportEntry entry:result)
                {
                    byte[] ans=entry.ans;
                    if(ans.length<3) continue;
                    float fadcval;
                    String adcval=HexConverter.bytesToHex(new byte[]{ans[1],ans[2]});
                    fadcval=Integer.parseInt(adcval,16);
                    fadcval=fadcval/10;
                    adcval=String.valueOf(fadcval);
                    entry.ans=adcval.getBytes();
                }
                showGpioInfoWindow(result);
            }
        }

        /**
         * Same integer decoding as checkAdcVoltagePeriodData, applied to the change-event command
         * ids.
         */
        private static void checkAdcVoltageChangedData() throws SQLException {
            ArrayList<CommandReportEntry> result = getGpioNewData(Command.ADCCHANGEVOLTID,Command.ADCCHANGEVOLTID_OLD);
            if (!result.isEmpty()) {
                for(CommandReportEntry entry:result)
                {
                    byte[] ans=entry.ans;
                    if(ans.length<3) continue;
                    int iadcval;
                    String adcval=HexConverter.bytesToHex(new byte[]{ans[1],ans[2]});
                    iadcval=Integer.parseInt(adcval,16);
                    adcval=String.valueOf(iadcval);
                    entry.ans=adcval.getBytes();
                }
                showGpioInfoWindow(result);
            }
        }
        
        /**
         * Same divide-by-10 decoding as checkAdcCurrentPeriodData, applied to the change-event
         * command ids.
         */
        private static void checkAdcCurrentChangedData() throws SQLException {
            ArrayList<CommandReportEntry> result = getGpioNewData(Command.ADCCHANGECURID,Command.ADCCHANGECURID_OLD);
            if (!result.isEmpty()) {
                for(CommandReportEntry entry:result)
                {
                    byte[] ans=entry.ans;
                    if(ans.length<3) continue;
                    float fadcval;
                    String adcval=HexConverter.bytesToHex(new byte[]{ans[1],ans[2]});
                    fadcval=Integer.parseInt(adcval,16);
                    fadcval=fadcval/10;
                    adcval=String.valueOf(fadcval);
                    entry.ans=adcval.getBytes();
                }
                showGpioInfoWindow(result);
            }
        }      

        /**
         * Shows entries only while the listener checkbox is ticked. The rows have already been
         * renumbered by getGpioNewData, so rows polled while it is unticked are never shown. A new
         * dialog is stored in MainWindow.crd, and later polls append to it.
         */
        private static void showGpioInfoWindow(ArrayList<CommandReportEntry> result) {
            if (MainWindow.enableGpioStateListener.isSelected()) {
                if (MainWindow.crd == null) {
                    MainWindow.crd = new CommandsReportDialog(CommandsReportDialog.GPIOREPORTSTATE, result);
                    MainWindow.crd.setLocationRelativeTo(MainWindow.mw);
                    MainWindow.crd.setIconImage(MainWindow.logo);
                    MainWindow.crd.setVisible(true);
                    MainWindow.crd.setTitle("GPIO Information");
                    MainWindow.crd.updData(result);
                } else {
                    MainWindow.crd.addData(result);
                }
            }
        }
        
        /**
         * Selects rows with commandId and renumbers each one to commandIdOld as it is read, so
         * every row is reported by exactly one poll. Entries carry the fixed description "GPIO".
         */
        private static ArrayList<CommandReportEntry> getGpioNewData(int commandId, int commandIdOld) throws SQLException {
            ArrayList<CommandReportEntry> result = new ArrayList<>();
            try (PreparedStatement st = cn.prepareStatement("SELECT * FROM `commands` WHERE `command_id` = ?;");
                    PreparedStatement upd = cn.prepareStatement("UPDATE `commands` SET `command_id`= ? WHERE id = ?;")) {
                st.setInt(1, commandId);
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        upd.setInt(1, commandIdOld);
                        upd.setInt(2, rs.getInt(1));
                        upd.executeUpdate();
                        byte[] ans=rs.getBytes("answer");
                        addGpioCommandReportEntryToResult(result, rs, ans);
                    }
                }
            }
            return result;
        }

        /**
         * Builds an entry from the current row, with the caller's value in place of the stored
         * answer.
         */
        private static void addGpioCommandReportEntryToResult(List<CommandReportEntry> result, ResultSet rs, byte[] value) throws SQLException {
            result.add(new reports.CommandReportEntry(rs.getLong("com_date"),
                    rs.getInt("command_id"), rs.getBytes("command"),
                    rs.getLong("ans_date"), value,
                    rs.getBoolean("error"), rs.getLong("id"),
                    rs.getInt("attempts"), rs.getLong("queued"),
                    rs.getString("imei"), "GPIO", rs.getString("encapsulation")));
        }
    }
    
    public static boolean isConnected() {
        return connected;
    }
    
    /**
     * Drops queued jobs; a job already running in run() is not affected.
     */
    static void forgetTasks() {
        tasks.clear();
    }
    
    /**
     * Opens the irzserver database from dbParams. allowMultiQueries=true is needed by the
     * multi-statement SQL in truncateGprsCsqTables, RegisterDeviceTask and RemoveDevices. On
     * failure it sets the state flags and shows the lost-connection indicator, then rethrows so
     * callers see the failure.
     */
    private static void connectMySqlDb() throws SQLException {
        try {
            cn = DriverManager.getConnection("jdbc:mysql://" + dbParams[0] + ":" + dbParams[1] + "/irzserver?user="
                                            + dbParams[2] + "&password=" + dbParams[3] + "&allowMultiQueries=true");
            MainWindow.log("Connected to DB. Address: " + dbParams[0] + ":" + dbParams[1]);
            connected = true;
            loginResult = OK;
            MainWindow.showSqlConnLost(false);
        } catch(SQLException ex) {
            MainWindow.log(ex);
            loginResult = NOCONN;
            connected = false;
            MainWindow.log("Connection to DB failed. Address: " + dbParams[0] + ":" + dbParams[1]);
            MainWindow.showSqlConnLost(true);
            throw ex;
        }
    }

    /**
     * Closes and forgets the connection. It always logs the failure message and raises the
     * lost-connection indicator, even when setDbParams calls it before reconnecting; a successful
     * connect then clears the indicator. dbParams must already be set, because the log line reads
     * it.
     */
    public static void disconnect() throws SQLException {
        if(cn != null && !cn.isClosed()) {
            cn.close();
        }
        cn = null;
        connected = false;
        MainWindow.log("Connection to DB failed. Address: " + dbParams[0] + ":" + dbParams[1]);
        MainWindow.showSqlConnLost(true);
    }
    
    /**
     * Value in seconds, used only when scheduleCommandsRefresh next runs.
     */
    static void setRefreshPeriod(int rp) {
        refreshPeriod = rp;
    }
    
    /**
     * Order matters: pending jobs are cleared, then the old connection is closed, then a new one
     * is opened. If the connect throws, cn stays null and device refreshing is not started here.
     */
    static void setDbParams(String[] p, boolean startRefreshing) throws SQLException {
        dbParams = p;
        tasks.clear();
        disconnect();
        connectMySqlDb();
        if(startRefreshing) {
            startDeviceRefreshing();
        }
    }
    
    /**
     * Ignored unless four parameters with a non-empty user and password are already set. It
     * overwrites host and port in the same array and then reconnects through setDbParams.
     */
    static void setIpPort(String ip, String port, boolean startRefreshing) throws SQLException {
        if(dbParams == null || dbParams.length != 4 || dbParams[2] == null || dbParams[2].isEmpty() || dbParams[3] == null || dbParams[3].isEmpty()) {
            return;
        }
        dbParams[0] = ip;
        dbParams[1] = port;
        setDbParams(dbParams, startRefreshing);
    }
    
    /**
     * Queues the job; the form values are applied later on the DBHelper thread.
     */
    static void deviceApproved(String imei, String pass, String description, boolean ipType, String address, boolean tc65, 
            Device existingDev, String devType) {
        tasks.add(new DeviceApprovedTask(imei, pass, description, ipType, address, tc65, existingDev, devType));
    }
    
    /**
     * Each imPass element holds imei at index 0, password at 1, description at 2 and encapsulation
     * at 3, as read by InsCommandsToSend.call(); the password is used only when needPass is true.
     */
    public static void sendCommandToDevs(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
        tasks.add(new InsCommandsToSend(imPass, command, commandId, interrupt, needPass));
    }
    
    /**
     * Queued job that inserts one command row per device, then opens or extends the command report
     * dialog and its refresh task.
     */
    static class InsCommandsToSend implements Callable {
        ArrayList<String[]> imPass;
        byte[] command;
        boolean interrupt;
        boolean needPass;
        int commandId;

        InsCommandsToSend(ArrayList<String[]> imPass, byte[] command, int commandId, boolean interrupt, boolean needPass) {
            this.imPass = imPass;
            this.command = command;
            this.interrupt = interrupt;
            this.needPass = needPass;
            this.commandId = commandId;
        }
        
        @Override
        public Void call() {
            // One timestamp serves as the queued time for every row of the batch.
            long currentTime = MainWindow.currentTimeMillis();
            final ArrayList<CommandReportEntry> data = new ArrayList<>();
            // INSERT ... SELECT writes a row only when the imei exists in devices, taking the
            // encapsulation from that device row. For an unknown imei nothing is inserted, no key
            // is generated, and "NO GENERATED KEYS" is logged.
            try(PreparedStatement st = cn.prepareStatement("INSERT INTO commands (imei, queued, interrupt, command, command_id, encapsulation) SELECT ?, ?, ?, ?, ?, encapsulation FROM devices WHERE devices.imei = ?;", PreparedStatement.RETURN_GENERATED_KEYS)) {
                for(String[] ip: imPass) {
                    st.setString(1, ip[0]);
                    st.setLong(2, currentTime);
                    st.setBoolean(3, interrupt);
                    byte[] comm;
                    // With a 4-byte password and a 3-byte command, the stored command is 7 bytes:
                    // the password's UTF-8 bytes followed by the command. The report entry built
                    // below keeps the command without the prefix.
                    if(needPass) {
                        byte[] pass = ip[1].getBytes(StandardCharsets.UTF_8);
                        comm = new byte[pass.length + command.length];
                        System.arraycopy(pass, 0, comm, 0, pass.length);
                        System.arraycopy(command, 0, comm, pass.length, command.length);
                    } else {
                        comm = command;
                    }
                    st.setBytes(4, comm);
                    st.setInt(5, commandId);
                    st.setString(6, ip[0]);
                    st.executeUpdate();
                    MainWindow.log("Send inc command: " + ip[0] +
											" - time: " + currentTime +
											" - command: " + Arrays.toString(comm) +
											" - commandId: " + commandId);
                    ResultSet rs = st.getGeneratedKeys();
                    if(rs != null && rs.next()) {
                        // A placeholder entry: no send or answer time, an empty answer, and the
                        // generated id that RefreshCommands later uses to re-read the row.
                        data.add(new CommandReportEntry(0, commandId, command, 0, new byte[0], false, rs.getLong(1), 0, currentTime, ip[0], ip[2], ip[3]));
                    } else {
                        MainWindow.log("NO GENERATED KEYS");
                    }
                }
                // Called once, after all rows of the batch are inserted.
                HostConnection.commandDevices();
            } catch (SQLException sqlError) {
                MainWindow.log(sqlError);
                // The rollback needs cn, so it has to run before disconnect() sets cn to null.
                DBHelper.rollback();
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[348], MainWindow.language[12]);
                    }
                });
            }
            // Runs even after an error, with whatever rows were inserted before the failure,
            // possibly none. With no dialog it creates one and a new refresh task. Otherwise it
            // appends to both, and schedules a new task when the old one is missing or has
            // cancelled itself.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if(MainWindow.crd == null) {
                        MainWindow.crd = new CommandsReportDialog(CommandsReportDialog.MIXEDREPORTTYPE, data);
                        MainWindow.crd.setLocationRelativeTo(MainWindow.mw);
                        MainWindow.crd.setIconImage(MainWindow.logo);
                        MainWindow.crd.setVisible(true);

                        DBHelper.scheduleCommandsRefresh(data);
                    } else {
                        MainWindow.crd.addData(data);
                        DBHelper.addDataToCommandsRefresh(data);
                        if(DBHelper.commandsRefreshTt == null || DBHelper.commandsRefreshTt.isCanceled()) {
                            DBHelper.scheduleCommandsRefresh(data);
                        }
                    }
                    // The title shows the completed count and, in brackets, the total count of the
                    // dialog's entries.
                    MainWindow.crd.setTitle(MainWindow.language[386] + " " + MainWindow.crd.getCompleteCount() + "(" + MainWindow.crd.getAllCount() + ")");
                }
            });
            return null;
        }
        
    }
    
    /**
     * Queued job for an approved device form. It updates existingDev, or builds a new Device from
     * the form values, and then edits the devices row if the imei exists or inserts it if not.
     */
    static class DeviceApprovedTask implements Callable {
        String imei;
        String pass;
        String description;
        boolean ipType;
        String address;
        boolean tc65;
        Device existingDev;
        String devType;

        DeviceApprovedTask(String imei, String pass, String description, boolean ipType, String address, boolean tc65, Device existingDev, String devType) {
            this.imei = imei;
            this.pass = pass;
            this.description = description;
            this.ipType = ipType;
            this.address = address;
            this.tc65 = tc65;
            this.existingDev = existingDev;
            this.devType = devType;
        }

        @Override
        public Void call() {
            try {
                try(PreparedStatement st = cn.prepareStatement("SELECT * FROM devices WHERE imei=?;")) {
                    st.setString(1, imei);
                    try(ResultSet rs = st.executeQuery()) {
                        Device newDev = null;
                        if(existingDev != null) {
                            existingDev.setDescription(description);
                            existingDev.setTC65(tc65);
                            existingDev.setDevType(devType);
                            existingDev.setIp(ipType);
                            existingDev.setPassword(pass);
                            // With ipType the address is "host:port", so "host:8080" gives host
                            // and 8080. Otherwise it is "value (port)", split on " (", and the
                            // trailing ")" is cut off, so "abc (5000)" gives "abc" and 5000.
                            if(!address.isEmpty()) {
                                String[] p = address.split(ipType?":":" \\(");
                                // When the split does not give exactly two parts, the device keeps
                                // its previous IP and port.
                                if(p.length == 2) {
                                    existingDev.setIP(p[0]);
                                    existingDev.setPort(Integer.parseInt(ipType?p[1]:p[1].substring(0, p[1].length()-1)));
                                }
                            } else {
                                existingDev.setIP(null);
                                existingDev.setPort(0);
                            }
                            newDev = existingDev;
                        } else {
                            String params;
                            if(!address.isEmpty()) {
                                String[] p = address.split(ipType?":":" \\(");
                                // A "~"-joined list of key=value fields for the Device
                                // constructor. The ip and port fields are added only here, with an
                                // empty ip and port 0 when the address does not split into two
                                // parts.
                                params = "imei=" + imei +
                                    "~description=" + description +
                                    "~timetable=" +
                                    "~type=" + (ipType?"1":"0") +
                                    "~phone1=" +
                                    "~phone2=" +
                                    "~modbus=" +
                                    "~otap=" +
                                    "~password=" + pass +
                                    "~ip=" + (p.length==2?p[0]:"") +
                                    "~port=" + (p.length==2?(ipType?p[1]:p[1].substring(0, p[1].length()-1)):0) +
                                    "~tc65=" + (tc65?"1":"0") +  
                                    "~devType=" + devType; 
                            } else {
                                params = "imei=" + imei +
                                    "~description=" + description +
                                    "~timetable=" +
                                    "~type=" + (ipType?"1":"0") +
                                    "~phone1=" +
                                    "~phone2=" +
                                    "~modbus=" +
                                    "~otap=" +
                                    "~password=" + pass +
                                    "~tc65=" + (tc65?"1":"0") +
                                    "~devType=" + devType;                              
                            }
                            // limit -1 keeps empty trailing elements of the split.
                            newDev = new Device(params.split("~", -1));
                        }
                        // The stored row is read before the edit so the change can be logged
                        // against it. Both branches call the tasks directly, so they run inside
                        // this job instead of being queued. The edit passes true, so the password
                        // column is always rewritten.
                        if(rs.next()) {
                            Device oldDev = formDevice(rs);
                            // The table's device holds con_time in its timetable slot: keep the stored timetable.
                            if(existingDev != null) newDev.setTimetable(rs.getString("timetable"));
                            new EditDeviceTask(newDev, true).call();
                            // A change writes the old and the new state to devactions; an
                            // unchanged device writes nothing.
                            if(!newDev.isEqual(oldDev)) {
                                editDeviceReportEntry(newDev, oldDev);
                            }
                        } else {
                            new RegisterDeviceTask(newDev, true).call();
                        }
                    }
                }
            } catch (SQLException sqlError) {
                MainWindow.log(sqlError);
                try {
                    // On failure: roll back, drop queued work, close the connection, then report
                    // the imei to the user.
                    PreparedStatement rollback = cn.prepareStatement("ROLLBACK");
                    rollback.execute();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[182] + ": " + imei, MainWindow.language[12]);
                    }
                });
            }
            return null;
        }

    }
    
    /**
     * Inserts a devices row. BEGIN and the INSERT go in one statement, which relies on
     * allowMultiQueries, and COMMIT is sent separately after the insert succeeds.
     */
    static class RegisterDeviceTask implements Callable {
        Device dev;
        boolean informServer;

        RegisterDeviceTask(Device dev, boolean informServer) {
            this.dev = dev;
            this.informServer = informServer;
        }
        
        @Override
        public Void call() {
            try {
                try(PreparedStatement st = cn.prepareStatement("BEGIN;" + 
                        "insert into devices (imei, description, port, state, ip, type, firmware, sim, phone1, phone2, timetable, otap, password, tc65, delivery, devtype, callback) " +
                            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")
                        ) 
                {
                    st.setString(1, dev.getImei());
                    st.setString(2, dev.getDescription());
                    // Port 0 or null and an empty or null IP are stored as SQL NULL; the other
                    // text fields store "" for null.
                    st.setObject(3, dev.getPort() != null && dev.getPort() != 0?dev.getPort():null);
                    st.setObject(4, dev.getStatus());
                    st.setString(5, (dev.getIP() != null && !dev.getIP().isEmpty())?dev.getIP():null);
                    st.setBoolean(6, dev.isIp());
                    st.setObject(7, dev.getFirmware());
                    st.setBoolean(8, dev.getFirstSim());
                    st.setString(9, dev.getPhone1() == null?"":dev.getPhone1());
                    st.setString(10, dev.getPhone2() == null?"":dev.getPhone2());
                    st.setString(11, dev.getTimetable() == null?"":dev.getTimetable());
                    st.setString(12, dev.getOTAP() == null?"":dev.getOTAP());
                    st.setString(13, dev.getPassword() == null?"":dev.getPassword());
                    st.setBoolean(14, dev.isTC65());
                    st.setBoolean(15, dev.getDelivery());
                    st.setString(16, dev.getDevType() == null?"": dev.getDevType());
                    st.setInt(17, dev.getCallback()?1:0);
                    try (PreparedStatement commit = cn.prepareStatement("COMMIT;")) {
                        st.executeUpdate();
                        commit.execute();
                        // The server is told about the new device only after the commit, with null
                        // as the previous device.
                        if(informServer) {
                            HostConnection.editDevice(dev, null);
                        }
                    }
                }
            } catch (SQLException sqlError) {
                MainWindow.log(sqlError);
                DBHelper.rollback();
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[11] + ": " + dev.getImei(), MainWindow.language[12]);
                    }
                });
            }
            return null;
        }
        
    }
    
    /**
     * Needs cn, so callers invoke it before disconnect(). An SQL error during the rollback is only
     * logged.
     */
    private static void rollback() {
        try(PreparedStatement rollback = cn.prepareStatement("ROLLBACK")) {
            rollback.execute();
        } catch (SQLException ex) {
            MainWindow.log(ex);
        }
    }
    
    /**
     * Queues an edit. passChanged decides whether the password column is part of the UPDATE.
     */
    public static void editDevice(Device dev, boolean passChanged) {
        tasks.add(new EditDeviceTask(dev, passChanged));
    }
    
    /**
     * Writes two devactions rows with the same timestamp and the EDIT action, old state first and
     * then new, so the devices report can show a before/after pair.
     */
    private static void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException {
        if(newDev.isEqual(oldDev)) {
            return;
        }
        long now = MainWindow.currentTimeMillis();
        try(PreparedStatement prep2 = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            for(Device device:new Device[]{oldDev, newDev}) {
                prep2.setLong(1, now);
                prep2.setInt(2, EDIT);
                prep2.setString(3, device.getImei());
                prep2.setString(4, device.getDescription());
                prep2.setBoolean(5, device.isTC65());
                prep2.setBoolean(6, device.isIp());
                prep2.setString(7, device.getIP());
                prep2.setInt(8, device.getPort());
                prep2.setString(9, device.getPhone1());
                prep2.setString(10, device.getPhone2());
                prep2.setString(11, device.getTimetable());
                prep2.setString(12, device.getOTAP());
                prep2.setString(13, device.getDevType());
                prep2.executeUpdate();
            }
        }
    }
    
    /**
     * Queued or directly called job that updates an existing devices row from newDev, refreshes
     * its table row and informs the server.
     */
    static class EditDeviceTask implements Callable {
        Device newDev;
        boolean passChanged;

        EditDeviceTask(Device newDev, boolean passChanged) {
            this.newDev = newDev;
            this.passChanged = passChanged;
        }
        
        @Override
        public Void call() {
            try {
                // BEGIN is prepared here but executed only when the row exists. For an unknown
                // imei nothing is written and no error is raised.
                try(PreparedStatement begin = cn.prepareStatement("BEGIN");
                            PreparedStatement st = cn.prepareStatement("SELECT * FROM devices WHERE imei=? LIMIT 1;")) {
                    st.setString(1, newDev.getImei());
                    try(ResultSet rs = st.executeQuery()) {
                        // The optional password column shifts the parameter numbers: with
                        // passChanged, 13 is the password and 14 the imei; without it, 13 is the
                        // imei.
                        try(PreparedStatement prep = cn.prepareStatement("update devices set ip=?, description=?, port=?, type=?, phone1=?, phone2=?, timetable=?, otap=?, tc65=?, delivery=?, devtype=?, callback=?" + (passChanged?", password=?":"") + " where imei=? LIMIT 1;")) {
                            try(PreparedStatement commit = cn.prepareStatement("COMMIT")) {
                                if(rs.next()) {
                                    begin.execute();
                                    Device oldDev = formDevice(rs);
                                    oldDev.setTimetable(rs.getString("timetable")); // formDevice puts con_time there; the server compares timetables
                                    // A blank new IP keeps the stored IP only if the connection
                                    // type is unchanged. If the type was switched it is cleared to
                                    // "", so an address of the old kind is not kept.
                                    if(newDev.getIP() != null && !newDev.getIP().isEmpty()) {
                                        prep.setString(1, newDev.getIP());
                                    } else {
                                        if(newDev.isIp() == oldDev.isIp()) {
                                            prep.setString(1, oldDev.getIP());
                                        } else {
                                            prep.setString(1, "");
                                        }
                                    }
                                    prep.setString(2, newDev.getDescription());
                                    // Port 0 follows the same rule as the IP: keep the stored port
                                    // when the type is unchanged, otherwise store 0.
                                    if(newDev.getPort() != 0) {
                                        prep.setInt(3, newDev.getPort());
                                    } else {
                                        if(newDev.isIp() == oldDev.isIp()) {
                                            prep.setInt(3, oldDev.getPort());
                                        } else {
                                            prep.setInt(3, 0);
                                        }
                                    }
                                    prep.setBoolean(4, newDev.isIp());
                                    prep.setString(5, newDev.getPhone1());
                                    if(newDev.getPhone2() != null) {
                                        prep.setString(6, newDev.getPhone2());
                                    } else {
                                        prep.setString(6, "");
                                    }
                                    if(newDev.getTimetable() != null) {
                                        prep.setString(7, newDev.getTimetable());
                                    } else {
                                        prep.setString(7, "");
                                    }
                                    if(newDev.getOTAP() != null) {
                                        prep.setString(8, newDev.getOTAP());
                                    } else {
                                        prep.setString(8, "");
                                    }
                                    prep.setBoolean(9, newDev.isTC65());
                                    prep.setBoolean(10, newDev.getDelivery());
                                    prep.setString(11, newDev.getDevType() == null?"": newDev.getDevType());
                                    prep.setBoolean(12, newDev.getCallback());
                                    if(passChanged) {
                                        prep.setString(13, newDev.getPassword());
                                        prep.setString(14, newDev.getImei());
                                    } else {
                                        prep.setString(13, newDev.getImei());
                                    }
                                    prep.executeUpdate();
                                    // After the commit, the table row is updated on the event
                                    // thread, and the server gets both the new and the old device.
                                    commit.execute();
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            ((DeviceTableModel)MainWindow.devicesTable.getModel()).updateRow(newDev);
                                        }
                                    });
                                    HostConnection.editDevice(newDev, oldDev);
                                }
                            }
                        }
                    }
                }
            } catch (SQLException sqlError) {
                MainWindow.log(sqlError);
                DBHelper.rollback();
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
            }   
            return null;
        }
        
    }
    
    /**
     * Queues removal of the given imeis and all their rows in related tables.
     */
    static void removeDevices(String[] imeis) {
        tasks.add(new RemoveDevices(imeis));
    }
    
    /**
     * Queued job that logs each device in devactions, deletes it from seven tables and informs the
     * server.
     */
    static class RemoveDevices implements Callable {
        String[] imeis;

        RemoveDevices(String[] imeis) {
            this.imeis = imeis;
        }
        
        @Override
        public Void call() {
            // One placeholder per imei: three imeis give "?,?,?".
            StringBuilder ims = new StringBuilder();
            for(int i = 0; i < imeis.length; i++) {
                ims.append("?").append(i==imeis.length-1?"":",");
            }
            final ArrayList<Device> list = new ArrayList<>();
            try {
                // Seven DELETE statements in one PreparedStatement, which relies on
                // allowMultiQueries; their placeholders are numbered across all seven statements
                // in sequence.
                try (PreparedStatement st = cn.prepareStatement("DELETE FROM devices WHERE imei in (" + ims + 
                                                        ");DELETE FROM calls WHERE imei IN (" + ims + 
                                                        ");DELETE FROM commands WHERE imei IN (" + ims + 
                                                        ");DELETE FROM firm WHERE imei IN (" + ims + 
                                                        ");DELETE FROM gprs WHERE imei IN (" + ims + 
                                                        ");DELETE FROM `set` WHERE imei IN (" + ims + 
                                                        ");DELETE FROM sms WHERE imei IN (" + ims + ");");
                        PreparedStatement st2 = cn.prepareStatement("SELECT * FROM devices WHERE imei in (" + ims + ");")) {
                    // the same imei list is bound once for each of the seven DELETE statements
                    for(int statement = 0; statement < 7; statement++) {
                        for(int i = 0; i < imeis.length; i++) {
                            // With 3 imeis, the first imei of the third statement (statement 2)
                            // gets index 2 * 3 + 0 + 1 = 7.
                            st.setString(statement * imeis.length + i + 1, imeis[i]);
                        }
                    }
                    for(int i = 0; i < imeis.length; i++) {
                        st2.setString(i + 1, imeis[i]);
                    }
                    // The devices are read before deletion, so the devactions rows record their
                    // last state. Order: log batch, then deletes, then notify the server with the
                    // devices actually found.
                    try(ResultSet rs = st2.executeQuery()) {
                        try(PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
                            if(rs != null) {
                                while(rs.next()) {
                                    Device device = formDevice(rs);
                                    list.add(device);
                                    // Each logged row gets its own current time, not one timestamp
                                    // shared by the batch.
                                    prep.setLong(1, MainWindow.currentTimeMillis());
                                    prep.setInt(2, DELETE);
                                    prep.setString(3, device.getImei());
                                    prep.setString(4, device.getDescription());
                                    prep.setBoolean(5, device.isTC65());
                                    prep.setBoolean(6, device.isIp());
                                    prep.setString(7, device.getIP());
                                    prep.setInt(8, device.getPort());
                                    prep.setString(9, device.getPhone1());
                                    prep.setString(10, device.getPhone2());
                                    prep.setString(11, device.getTimetable());                            
                                    prep.setString(12, device.getOTAP());
                                    prep.setString(13, device.getDevType() == null?"": device.getDevType());
                                    prep.addBatch();
                                }
                                prep.executeBatch();
                            }
                            st.executeUpdate();
                            HostConnection.removeDevice(list);
                        }
                    }
                }
            } catch (SQLException sqlError) {
                MainWindow.log(sqlError);
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
            }
            return null;
        }
    }
    
    /**
     * Reads every devices column by name, so it needs a result set with all of them; each caller
     * selects * from devices.
     */
    private static Device formDevice(ResultSet rs) throws SQLException {
        return new Device(rs.getString("imei"), rs.getString("ip"), rs.getString("description"), rs.getInt("state"), rs.getInt("port"), rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim"), rs.getString("phone1"), rs.getString("phone2"), rs.getString("otap"), rs.getString("csq"), rs.getString("con_time"), rs.getString("password"), rs.getBoolean("tc65"), rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery"), rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"), rs.getString("encapsulation"), rs.getString("devtype"), rs.getBoolean("callback"));
    }
    
    /**
     * Runs one reload on the caller's thread. Each reload schedules the next on the timer, so one
     * call starts a chain that goes on as long as the timer lives.
     */
    static void startDeviceRefreshing() {
        new GetDevicesThread().call();
    }
    
    /**
     * One device-list reload: it connects if cn is null, reads all devices, updates the table on
     * the event thread and schedules the next reload.
     */
    static class GetDevicesThread implements Callable {

        @Override
        public Void call() {
            final ArrayList<Device> dev = new ArrayList<>();
            // cn is null both before the first connect and after any disconnect, so this path also
            // handles reconnecting.
            final boolean firstConn = cn == null;
            try {
                if(firstConn) {
                    connectMySqlDb();
                }
                try (PreparedStatement st = cn.prepareStatement("SELECT * FROM devices;");
                        ResultSet rs = st.executeQuery()) {
                    if(rs != null) {
                        while(rs.next()) {
                            dev.add(formDevice(rs));
                        }
                    }
                }
            } catch (SQLException sqlError) {
                MainWindow.log(sqlError);
                tasks.clear();
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
            } finally {
                // Runs whether or not the read succeeded; after a failure dev is empty, so the
                // device table is cleared.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((DeviceTableModel)MainWindow.devicesTable.getModel()).setDataVector(dev);
                        // On the first-connection path, connectMySqlDb has already set the
                        // indicator, so it is updated here only on later reloads.
                        if(!firstConn) {
                            if(!connected) {
                                MainWindow.log("Connection to DB failed. Address: " + dbParams[0] + ":" + dbParams[1]);
                            }
                            MainWindow.showSqlConnLost(!connected);
                        }
                        if(connected) {
                            MainWindow.curLabel.setText(DeviceTableModel.getCurText());
                        }
                    }
                });
                // If the reconnect fails, startDeviceRefreshing still runs, finds cn null and
                // tries once more itself, so each tick makes at most two attempts.
                TimerTask tt = new TimerTask() {
                    public void run() {
                        try {
                            if(!connected) {
                                connectMySqlDb();
                            }
                        } catch(SQLException ex) {
                            MainWindow.log(ex);
                        }
                        DBHelper.startDeviceRefreshing();
                    }
                };
                // A one-shot schedule with a new TimerTask each time, so the 5 s gap is counted
                // from the end of this reload.
                timer.schedule(tt, DEVICE_LIST_REFRESH_PERIOD);
            }
            return null;
        }
        
    }
    
    static void getAllConnectionsReport(Date one, Date two) {
        tasks.add(new GetAllConnectionsReport(one, two));
    }

    /**
     * Queued report of GPRS sessions per device whose conndate lies in [one, two], in epoch
     * milliseconds, with totals over the whole range.
     */
    public static class GetAllConnectionsReport implements Callable {
        
        private Date one;
        private Date two;

        GetAllConnectionsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Void call() {
            final ArrayList<AllConnectionsReportEntry> data = new ArrayList<>();
            long allTime = 0;
            long allTraffic = 0;
            // Session time is disdate - conndate, and 0 when either is 0 or NULL or conndate is
            // later; conndate 1000 and disdate 61000 give 60000. Only rows of devices present in
            // devices are grouped, but the totals subquery reads all gprs rows in the range.
            try(PreparedStatement st = cn.prepareStatement("SELECT gprs.imei, description, COUNT(*) AS `count`, SUM(traffic) AS traffic, allTime, allTraffic, SUM(IF(disdate = 0 OR conndate = 0 OR disdate IS null OR conndate IS null OR conndate > disdate, 0, disdate - conndate)) AS `time` FROM `gprs` INNER JOIN devices ON (devices.imei = gprs.imei) JOIN (SELECT SUM(traffic) AS allTraffic, SUM(IF(disdate = 0 OR conndate = 0 OR disdate IS null OR conndate IS null OR conndate > disdate, 0, disdate - conndate)) AS allTime FROM gprs WHERE conndate >= " + one.getTime() + " AND conndate <= " + two.getTime() + ") tt WHERE conndate >= " + one.getTime() + " AND conndate <= " + two.getTime() + " GROUP BY imei;");
                    ResultSet rs = st.executeQuery()) {
                while(rs.next()) {
                    data.add(new AllConnectionsReportEntry(rs.getInt("count"), rs.getLong("traffic"), rs.getLong("time"), rs.getString("imei"), rs.getString("description")));
                    // The totals are the same on every row, so the first row supplies them; while
                    // allTime is 0 the check repeats on later rows and reads the same values.
                    if(allTime == 0) {
                        allTime = rs.getLong("allTime");
                        allTraffic = rs.getLong("allTraffic");
                    }
                }
            } catch(SQLException sqlError) {
                MainWindow.log(sqlError);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                return null;
            }
            // An empty range shows a message instead of a window.
            if(data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[89], MainWindow.language[217]);
                    }
                });
            } else {
                final long time = allTime;
                final long traffic = allTraffic;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ReportWindow rw = new ReportWindow(0, data, time, traffic);
                        rw.setLocationRelativeTo(MainWindow.mw);
                        rw.setTitle(MainWindow.language[437]);
                        rw.setVisible(true);
                    }
                });
            }
            return null;
        }

    }

    static void getAllCommandsReport(Date one, Date two) {
        tasks.add(new GetAllCommandsReport(one, two));
    }

    /**
     * Queued report of every command queued within [one, two], shown without device descriptions.
     */
    public static class GetAllCommandsReport implements Callable {
        
        private Date one;
        private Date two;

        GetAllCommandsReport(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Void call() {
            final ArrayList<CommandReportEntry> data = new ArrayList<>();
            long allTime = 0;
            long allTraffic = 0;
            String query = "SELECT * FROM commands WHERE queued >= " + one.getTime() + " AND queued <= " + two.getTime() + ";";
            try(PreparedStatement st = cn.prepareStatement(query);
                    ResultSet rs = st.executeQuery()) {
                while(rs.next()) {
                    data.add(new CommandReportEntry(rs.getLong("com_date"), rs.getInt("command_id"), rs.getBytes("command"), rs.getLong("ans_date"), rs.getBytes("answer"), rs.getBoolean("error"), rs.getLong("id"), rs.getInt("attempts"), rs.getLong("queued"), rs.getString("imei"), null, rs.getString("encapsulation")));
                }
            } catch(SQLException sqlError) {
                MainWindow.log(sqlError);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                return null;
            }
            if(data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[89], MainWindow.language[217]);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // A new dialog each time, not stored in MainWindow.crd, so RefreshCommands
                        // and the pollers never update it.
                        CommandsReportDialog crd = new CommandsReportDialog(CommandsReportDialog.ALLCOMMANDSREPORT, data);
                        crd.setSize(crd.getPreferredSize());
                        crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        crd.setTitle(MainWindow.language[440]);
                        crd.setVisible(true);
                        crd.setIconImage(MainWindow.logo);
                    }
                });
            }
            return null;
        }

    }
    
    static void getDevicesReport(Date one, Date two) {
        tasks.add(new GetDeviceReportThread(one, two));
    }
    
    /**
     * Runs on the caller's thread and returns the device's con_time. It returns "0" when cn is
     * null, when the query fails, or when no row matches, since getString after a failed next()
     * throws.
     */
    public static String lastDate(String imei){
        try (PreparedStatement st = cn.prepareStatement("SELECT * FROM `devices` WHERE `imei`=? LIMIT 1;")) {
            st.setString(1, imei);
            ResultSet rs = st.executeQuery();
            rs.next(); 
            return rs.getString("con_time");     
        } catch (SQLException | NullPointerException ex) {
            MainWindow.log(ex);
        }
        return "0";
    }

    /**
     * The device's stored timetable (the table's devices hold con_time in that slot), "" when
     * unknown.
     */
    public static String getTimetable(String imei){
        try (PreparedStatement st = cn.prepareStatement("SELECT timetable FROM `devices` WHERE `imei`=? LIMIT 1;")) {
            st.setString(1, imei);
            try (ResultSet rs = st.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return rs.getString(1);
                }
            }
        } catch (SQLException | NullPointerException ex) {
            MainWindow.log(ex);
        }
        return "";
    }
  
    /**
     * Queued report of devactions rows (add, edit and delete logs) dated within [one, two].
     */
    public static class GetDeviceReportThread implements Callable {
        
        private Date one;
        private Date two;

        GetDeviceReportThread(Date one, Date two) {
            this.one = one;
            this.two = two;
        }

        @Override
        public Void call() {
            final ArrayList<DevicesReportEntry> data = new ArrayList<>();
            try(PreparedStatement st = cn.prepareStatement("SELECT * FROM devactions WHERE date >= " + one.getTime() + " AND date <= " + two.getTime() + ";");
                    ResultSet rs = st.executeQuery()) {
                if(rs != null) {
                    while(rs.next()) {
                        // timetable in devactions holds epoch milliseconds as text. It is shown as
                        // dd.MM.yyyy HH:mm:ss in the default time zone; any other value (empty,
                        // NULL or a timetable text) is shown as it is.
                        String date = rs.getString("timetable");
                        if(date != null && date.matches("\\d+")) {
                            date =  new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(Long.parseLong(rs.getString("timetable"))));
                        }
                        data.add(new DevicesReportEntry(rs.getLong("date"), rs.getInt("action"), rs.getString("imei"), rs.getString("description"), rs.getBoolean("tc65"), rs.getBoolean("type"), rs.getString("ip"), rs.getInt("port"), rs.getString("phone1"), rs.getString("phone2"), date, rs.getString("otap"), rs.getString("devtype")));
                    }
                }
            } catch(SQLException sqlError) {
                MainWindow.log(sqlError);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                return null;
            }
            if(data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[89], MainWindow.language[217]);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((DevicesReportTableModel)MainWindow.devicesReportTable.getModel()).setDataVector(data);
                        MainWindow.devicesReportDialog.setTitle(MainWindow.language[445]);
                        MainWindow.devicesReportDialog.setSize(MainWindow.devicesReportDialog.getPreferredSize());
                        MainWindow.devicesReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        MainWindow.devicesReportDialog.setVisible(true);
                    }
                });
            }
            return null;
        }

    }
    
    /**
     * The group numbers 3, 2 and 1 select commands_list.group in the query and also choose the
     * dialog type and title.
     */
    static void getCommandSettingsReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, 3));
    }
    
    static void getCommandStateReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, 2));
    }

    static void getCommandGpioReport(Date d1, Date d2, String imei) {
        tasks.add(new CommandReportThread(d1, d2, imei, 1));
    }
    
    /**
     * Queued report of one device's commands from one commands_list group.
     */
    private static class CommandReportThread implements Callable {
        
        private Date one;
        private Date two;
        private String imei;
        private int group;

        CommandReportThread(Date one, Date two, String imei, int group) {
            this.one = one;
            this.two = two;
            this.imei = imei;
            this.group = group;
        }

        /**
         * If every character is 0-9 or A-F, the text is read as groups of four hex digits, each
         * one UTF-16 code unit: "0041" gives "A" and "04100411" gives two characters. Lowercase
         * hex, any other character, or a length that is not a multiple of four (a short number
         * such as "100") returns the input unchanged, and "" returns "".
         */
        static String ConvertToText(String input) {
            boolean allHex = true;
            final int ASCII_0 = 0x30;
            final int ASCII_9 = 0x39;
            final int ASCII_A = 0x41;
            final int ASCII_F = 0x46;
            for (int index = 0; index < input.length(); index++) {
                boolean currentOk = (input.charAt(index) >= ASCII_0 && input.charAt(index) <= ASCII_9)
                        || (input.charAt(index) >= ASCII_A && input.charAt(index) <= ASCII_F);
                allHex = allHex && currentOk;
                if (!currentOk) {
                    break;
                }
            }

            StringBuilder result = new StringBuilder();
            if (allHex && input.length() % 4 == 0) {
                // Because the length is a multiple of four, every chunk is a full four digits:
                // "00410042" gives chunks at offsets 0 and 4 and the text "AB".
                for (int offset = 0; offset < input.length() - 1; offset += 4) {
                    String chunk = input.substring(offset, offset + 4);
                    int code = Integer.valueOf(chunk, 16);
                    result.append((char) code);
                }
            } else {
                result = new StringBuilder(input);
            }
            return result.toString();
        }
        
        @Override
        public Void call() {
            final ArrayList<CommandReportEntry> data = new ArrayList<>();
            // Matches commands for the imei that were queued or answered within the range and
            // whose command_id belongs to the group, ordered by id. The outer join supplies
            // raw_command for rows whose own command is NULL.
            try(PreparedStatement st = cn.prepareStatement("SELECT commands.*, commands_list.command as raw_command FROM commands LEFT OUTER JOIN commands_list ON (commands.command_id = commands_list.id) WHERE imei = ? AND ((queued >= " + one.getTime() + " AND queued <= " + two.getTime() + ") OR (ans_date >= " + one.getTime() + " AND ans_date <= " + two.getTime() + ")) AND command_id IN (SELECT id FROM commands_list WHERE `group` = " + group + ") ORDER BY id;")) {
                st.setString(1, imei);
                try(ResultSet rs = st.executeQuery()) {
                    while(rs.next()) {       
                        byte []answer = rs.getBytes("answer");
                        int commandId = rs.getInt("command_id"); 
                        // Command 21 answers are decoded as windows-1251, passed through
                        // ConvertToText, then re-encoded in the platform default charset.
                        if (commandId == Command.USSDID && answer!=null) {
                              try {
                                MainWindow.log(Arrays.toString(answer));
                                String ans = new String(answer, "windows-1251");
                                String text = ConvertToText(ans);
                                answer = text.getBytes();
                            } catch (UnsupportedEncodingException ex) {
                                MainWindow.log(ex);  
                            }
                        }
                        // The stored command is shown when present; otherwise the commands_list
                        // text is used.
                        data.add(new CommandReportEntry(
                                    rs.getLong("com_date"),
                                    rs.getInt("command_id"), 
                                    rs.getBytes("command")==null?rs.getBytes("raw_command"):rs.getBytes("command"), 
                                    rs.getLong("ans_date"), 
                                    answer, 
                                    rs.getBoolean("error"), 
                                    rs.getLong("id"), 
                                    rs.getInt("attempts"), 
                                    rs.getLong("queued"), 
                                    rs.getString("imei"), 
                                    null, 
                                    rs.getString("encapsulation")));
                    }
                }
            } catch(SQLException sqlError) {
                MainWindow.log(sqlError);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Unlike the other reports, the error message also includes the SQL error
                        // text.
                        MainWindow.showError(MainWindow.language[352] + sqlError.toString(), MainWindow.language[12]);
                    }
                });
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                return null;
            }
            if(data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[353], MainWindow.language[217]);
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The group number doubles as the dialog type; groups 1 and 2 and every
                        // other value pick three different titles.
                        CommandsReportDialog crd = new CommandsReportDialog(group, data);
                        crd.setSize(crd.getPreferredSize());
                        crd.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        crd.setTitle(MainWindow.language[group==1?354:(group==2?379:381)] + " " + imei);
                        crd.setVisible(true);
                        crd.setIconImage(MainWindow.logo);
                    }
                });
            }
            return null;
        }

    }
    
    static void getGPRSReport(Date one, Date two, String imei) {
        tasks.add(new GetGPRSReportThread(one, two, imei));
    }
    
    /**
     * Queued report of one device's GPRS sessions within the range, with totals from a one-row
     * subquery for the same imei and range; the imei is bound twice, once for each WHERE.
     */
    private static class GetGPRSReportThread implements Callable {
        
        private Date one;
        private Date two;
        private String imei;

        GetGPRSReportThread(Date one, Date two, String imei) {
            this.one = one;
            this.two = two;
            this.imei = imei;
        }

        @Override
        public Void call() {
            final ArrayList<GPRSReportEntry> data = new ArrayList<>();
            long allTraffic = 0;
            long allTime = 0;
            try(PreparedStatement st = cn.prepareStatement("SELECT * FROM gprs JOIN (SELECT SUM(traffic) AS allTraffic, SUM(IF(disdate = 0 OR conndate = 0  OR disdate IS null OR conndate IS null OR conndate > disdate, 0, disdate - conndate)) AS allTime FROM gprs WHERE imei=? AND conndate >= " + one.getTime() + " AND conndate <= " + two.getTime() + ") tt WHERE imei=? AND conndate >= " + one.getTime() + " AND conndate <= " + two.getTime() + ";")) {
                st.setString(1, imei);
                st.setString(2, imei);
                try(ResultSet rs = st.executeQuery()) {
                    if(rs != null) {
                        while(rs.next()) {
                            data.add(new GPRSReportEntry(rs.getInt("signal"), rs.getLong("conndate"), rs.getLong("disdate"), rs.getInt("traffic"), rs.getBoolean("sim"), rs.getFloat("balance"), rs.getInt("firmware"), rs.getInt("revision")));
                            // The totals are the same on every row, so they are taken from the
                            // first row while allTraffic is still 0.
                            if(allTraffic == 0) {
                                allTraffic = rs.getLong("allTraffic");
                                allTime = rs.getLong("allTime");
                            }
                        }
                    }
                }
            } catch(SQLException sqlError) {
                MainWindow.log(sqlError);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                return null;
            }
            if(data.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showMessage(MainWindow.language[52], MainWindow.language[217]);
                    }
                });
            } else {
                final long time = allTime;
                final long traffic = allTraffic;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((GPRSTableModel)MainWindow.gprsTable.getModel()).setDataVector(data, time, traffic);
                        MainWindow.gprsReportDialog.setSize(MainWindow.gprsReportDialog.getPreferredSize());
                        MainWindow.gprsReportDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        MainWindow.gprsReportDialog.setTitle(MainWindow.language[43] + " " + imei);
                        MainWindow.gprsReportDialog.setVisible(true);
                    }
                });
            }
            return null;
        }

    }
    
    public static void getRemoteReport(Date one, Date two, int type) {
        tasks.add(new GetRemoteReport(one, two, type));
    }

    /**
     * Queued report of SMS, call, settings or firmware rows whose date lies within [one, two].
     */
    private static class GetRemoteReport implements Callable {
        
        Date one;
        Date two;
        int type;

        private GetRemoteReport(Date one, Date two, int type) {
            this.one = one;
            this.two = two;
            this.type = type;
        }

        @Override
        public Void call() {
            final LinkedList<RemoteReportEntry> res = new LinkedList<>();
            final String table;
            // type selects the table: SMS is sms, CALL is calls, SETTINGS is `set`, and anything else is firm.
            // `set` is backquoted because SET is a MySQL reserved word. Only the four types get an
            // empty-result message or a title.
            switch(type) {
                case RemoteReportEntry.SMS:
                    table = "sms";
                    break;
                case RemoteReportEntry.CALL:
                    table = "calls";
                    break;
                case RemoteReportEntry.SETTINGS:
                    table = "`set`";
                    break;
                default:
                    table = "firm";
                    break;
            }
            // Only the four fixed table names can reach the concatenated SQL; the dates are bound
            // as parameters.
            try(PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + table + " WHERE date >= ? AND date <= ?;")) {
                ps.setLong(1, one.getTime());
                ps.setLong(2, two.getTime());
                try(ResultSet rs = ps.executeQuery()) {
                    if(rs != null) {
                        while(rs.next()) {
                            res.add(new RemoteReportEntry(rs.getLong("date"), rs.getString("imei"), rs.getString("description"), rs.getInt("result"), type));
                        }
                    }
                }
            } catch(SQLException sqlError) {
                MainWindow.log(sqlError);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainWindow.showError(MainWindow.language[313], MainWindow.language[12]);
                    }
                });
                try {
                    DBHelper.disconnect();
                } catch (SQLException ex) {
                    MainWindow.log(ex);
                }
                return null;
            }
            // For a type outside the four known values, an empty result shows nothing.
            if(res.isEmpty()) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        switch(type) {
                            case RemoteReportEntry.SMS:
                                MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);
                                break;
                            case RemoteReportEntry.CALL:
                                MainWindow.showMessage(MainWindow.language[7], MainWindow.language[217]);
                                break;
                            case RemoteReportEntry.SETTINGS:
                                MainWindow.showMessage(MainWindow.language[44], MainWindow.language[217]);
                                break;
                            case RemoteReportEntry.UPDATE:
                                MainWindow.showMessage(MainWindow.language[51], MainWindow.language[217]);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ((RemoteReportTableModel)MainWindow.remoteReportTable.getModel()).setDataVector(res);
                        ((RemoteReportTableModel)MainWindow.remoteReportTable.getModel()).reportType = type;
                        String title = "";
                        switch(type) {
                            case RemoteReportEntry.SMS:
                                title = MainWindow.language[443];
                                break;
                            case RemoteReportEntry.CALL:
                                title = MainWindow.language[442];
                                break;
                            case RemoteReportEntry.SETTINGS:
                                title = MainWindow.language[436];
                                break;
                            case RemoteReportEntry.UPDATE:
                                title = MainWindow.language[441];
                                break;
                            default:
                                break;
                        }
                        MainWindow.remoteDialog.setTitle(title);
                        MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                        MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                        MainWindow.remoteDialog.setVisible(true);
                        MainWindow.remoteDialog.toFront();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Blocks on take() until a job arrives, then runs it. Any exception from a job is logged so
     * later jobs still run, and an interrupt is only logged, so the loop never ends.
     */
    @Override
    public void run() {
        while(true) {
            try {
                Callable task = tasks.take();
                try {
                    task.call();
                } catch (Exception ex) {
                    MainWindow.log(ex);
                }
            } catch (InterruptedException ex) {
                MainWindow.log(ex);
            }
        }
    }

}
