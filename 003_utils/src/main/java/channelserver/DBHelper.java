/*
 * Keeps one static JDBC connection and runs all of the channel server's database work through it.
 * It connects to MySQL, creating the schema and adding late columns, or to a local SQLite file. It
 * writes SQLite rows out as MySQL INSERT text, imports old semicolon-separated report logs into
 * tables, and reads and changes user rows. Every method reads the static field cn, so a connect
 * method must run first, and close or reconnect replace the connection for all callers. Most query
 * methods try twice: after a SQLNonTransientConnectionException on the first pass they call
 * reconnect with the saved MySQL parameters, then retry.
 */
package channelserver;

import gui.ComDialog;
import gui.ConfigurationFrame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

import utils.Logger;
import utils.ParseFiles;

public class DBHelper {
    /**
     * The single connection shared by every method. It is null until connectMySqlDb or
     * connectSQLite assigns it; only checkUser and close test for null, and the other methods
     * assume it is set.
     */
    private static Connection cn = null;
    /**
     * Selectors for importTypicReportToDB. Each value picks one report folder and the matching
     * table: calls, sms, firm or set.
     */
    private static final int TYPECALL = 0;
    private static final int TYPESMS  = 1;
    private static final int TYPEUPD  = 2;
    private static final int TYPESET  = 3;
    /**
     * Default-locale date-time format used to turn report timestamps into epoch milliseconds, so
     * parsing depends on the locale the server runs in.
     */
    private static DateFormat dt = DateFormat.getDateTimeInstance();
    /**
     * Action codes written to devactions.action when a report line names its action as localized
     * text instead of a number.
     */
    private static final int ADD = 0;
    private static final int DELETE = 1;
    private static final int EDIT = 2;
    /**
     * Public, mutable default of seven days; updHistDays takes its day count as an argument rather
     * than reading this field.
     */
    public static int defHistDays = 7;
    /**
     * Host, port, user and password, in that order, saved by connectMySqlDb and passed back in by
     * the retry loops; reconnect returns false while this is still null.
     */
    private static String[] conParams;

    /**
     * Writes dump.sql in the server app directory, with one INSERT per row of devices, devactions,
     * gprs, calls, firm, set, sms and users, each ended by a carriage return. A failure on devices
     * or users propagates; the other tables are logged and skipped when their SELECT fails. The
     * finally block closes the stream on every path.
     */
    public static void dumpSqlite() throws IOException, SQLException {

        File dump = new File(ParseFiles.getServerAppDir() + "dump.sql");
        if (dump.exists())
            dump.delete();

        OutputStream os = new FileOutputStream(dump);
        try {
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT * FROM devices;")) {
                String s;
                if (rs != null)
                    while (rs.next()) {
                        // The imei is written bare, without quotes, so it lands in the target as a
                        // numeric literal.
                        s = "INSERT INTO devices (imei,description,state,ip,type,port,firmware,sim,phone1,phone2,timetable,otap,password,tc65,mode,serveraddress,delivery,revision,interf,hardware) VALUES ("+rs.getString("imei") + ",";
                        String descr = rs.getString("description");
                        // wasNull reports on the last getter called, so it has to come straight
                        // after the getString it checks.
                        if (rs.wasNull())
                            s += "NULL,";
                        else
                            s += "'" + descr.replaceAll("'", "") + "',";
                        s += rs.getInt("state") + ",'" + rs.getString("ip") + "'," + rs.getInt("type") + "," +
                                rs.getInt("port") + "," + rs.getInt("firmware") + "," + (rs.getBoolean("sim") ? "TRUE" : "FALSE") + ",";
                        descr = rs.getString("phone1");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("phone2");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("timetable");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("otap");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("password");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        s += (rs.getBoolean("tc65") ? "TRUE" : "FALSE") + ","  + (rs.getBoolean("MODE") ? "TRUE" : "FALSE") + ",";
                        descr = rs.getString("serveraddress");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";

                        s += (rs.getBoolean("delivery") ? "TRUE" : "FALSE") + ",";
                        // getInt returns 0 for SQL NULL, so wasNull is what tells a real revision
                        // 0 apart from a missing one.
                        int d = rs.getInt("revision");
                        s += (rs.wasNull() ? "NULL" : d) + ",";
                        descr = rs.getString("interf");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("hardware");
                        s += (rs.wasNull() ? "NULL)" : "'" + descr + "')") + ";";

                        // Removes CR and LF inside values so each statement stays on one line,
                        // then appends the CR that ends the row; a description "a\nb" is written
                        // as ab.
                        s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                        os.write(s.getBytes(StandardCharsets.UTF_8));
                    }
            }

            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT * FROM devactions;")) {
                String s;
                if (rs != null) {
                    while (rs.next()) {
                        s = "INSERT INTO devactions (date,action,imei,description,tc65,type,ip,port,phone1,phone2,timetable,otap) VALUES("
                                + rs.getLong("date") + "," + rs.getInt("action") + "," + rs.getString("imei") + ",";
                        String descr = rs.getString("description");
                        // The type column is read as a boolean and written as TRUE or FALSE,
                        // matching importAddDeleteReportToDB, which stores true only when the
                        // report field is IP.
                        s += (rs.wasNull() ? "NULL" : "'" + descr.replaceAll("'", "") + "'") + "," + (rs.getBoolean("tc65") ? "TRUE" : "FALSE") +
                                "," + (rs.getBoolean("type") ? "TRUE" : "FALSE") + ",'" + rs.getString("ip") + "'," + rs.getInt("port") + ",";
                        descr = rs.getString("phone1");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("phone2");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("timetable");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ",";
                        descr = rs.getString("otap");
                        s += (rs.wasNull() ? "NULL" : "'" + descr + "'") + ");";

                        s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                        os.write(s.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (SQLException ex) { // an old file without this table has its reports in text files
                Logger.log(ex);
            }

            // The column name signal is backquoted because SIGNAL is a reserved word in MySQL.
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT * FROM gprs;")) {
                String s;
                if (rs != null)
                    while (rs.next()) {
                        s = "INSERT INTO gprs (conndate,`signal`,balance,sim,disdate,traffic,imei,firmware,revision) VALUES (";
                        // One long variable carries both long and int columns. A number
                        // concatenates as plain digits, and NULL is written only when the last
                        // getter saw SQL NULL.
                        long sig = rs.getLong("conndate");
                        s += (rs.wasNull() ? "NULL" : sig) + ",";
                        sig = rs.getInt("signal");
                        s += (rs.wasNull() ? "NULL" : sig) + ",";
                        // A balance such as 12.5 is written as 12.5; a missing balance becomes
                        // NULL rather than the 0.0 that getFloat returns.
                        float bal = rs.getFloat("balance");
                        s += (rs.wasNull() ? "NULL" : bal) + ",";
                        s += (rs.getBoolean("sim") ? "TRUE" : "FALSE") + ",";
                        sig = rs.getLong("disdate");
                        s += (rs.wasNull() ? "NULL" : sig) + ",";
                        sig = rs.getInt("traffic");
                        s += (rs.wasNull() ? "NULL" : sig) + "," + rs.getString("imei") + ",";
                        sig = rs.getInt("firmware");
                        s += (rs.wasNull() ? "NULL" : sig) + ",";
                        sig = rs.getInt("revision");
                        s += (rs.wasNull() ? "NULL" : sig) + ");";

                        s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                        os.write(s.getBytes(StandardCharsets.UTF_8));
                    }
            } catch (SQLException ex) {
                Logger.log(ex);
            }
            // These four tables share the layout date, imei, description, result, so a single loop
            // dumps all of them. Each table has its own try, so a missing one is logged and the
            // rest are still dumped.
            String[] tables = new String[]{"calls", "firm", "set", "sms"};
            for (String table : tables) {
                try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT * FROM '" + table + "';")) {
                    String s;
                    if (rs != null)
                        while (rs.next()) {
                            // The table name is backquoted in the output because set is an SQL
                            // keyword.
                            s = "INSERT INTO `" + table + "` (date, imei, description, result) VALUES(" +
                                    rs.getLong("date") + "," + rs.getString("imei") + ",";
                            String descr = rs.getString("description");
                            s += (rs.wasNull() ? "NULL" : "'" + descr.replaceAll("'", "") + "'") + "," + rs.getInt("result") + ");";
                            s = s.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
                            os.write(s.getBytes(StandardCharsets.UTF_8));
                        }
                } catch (SQLException ex) {
                    Logger.log(ex);
                }
            }
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SELECT * FROM users;")) {
                String s;
                if (rs != null)
                    while (rs.next()) {
                        // INSERT IGNORE makes a row whose key already exists in the target be
                        // skipped instead of stopping the load. Only name, password and access are
                        // written, and the stored password hash is copied unchanged.
                        s = "INSERT IGNORE INTO users (name, password, access) VALUES('" +
                                rs.getString("name").replaceAll("'", "") + "','" + rs.getString("password") + "'," + rs.getInt("access") + ");\r";
                        os.write(s.getBytes(StandardCharsets.UTF_8));
                    }
            }
        } finally {
            os.close();
        }
    }

    /**
     * Opens a server-level connection, runs src/DB/mysqlSchema one line at a time, then reopens
     * the connection on the irzserver database and adds the devtype and encapsulation columns if
     * they are missing. The parameters are saved before connecting, so reconnect can try again
     * even when this first connect fails. allowMultiQueries lets the two-statement ALTER strings
     * below run in one call.
     */
    public static void connectMySqlDb(String host, String port, String user, String password) throws SQLException, IOException {
        try {
            // A missing driver class is only logged. DriverManager can still find a driver
            // registered some other way; if it finds none, getConnection throws.
            Class.forName("com.mysql.jdbc.Driver");
        } catch(ClassNotFoundException ex) {
            Logger.log(ex);
        }
        conParams = new String[] { host, port, user, password };
        try {
            String conn = "jdbc:mysql://"+host+":"+port+"/?user="+user+"&password="+password+"&allowMultiQueries=true";
            cn = DriverManager.getConnection(conn);
        } catch(SQLException ex) {
            Logger.log(ex);
            Logger.log("SQLException: " + ex.getMessage());
            Logger.log("SQLState: " + ex.getSQLState());
            Logger.log("VendorError: " + ex.getErrorCode());
            throw ex;
        }

        String str;
        // Each line is executed as its own statement, so the script must hold one complete
        // statement per line. The path is relative to the working directory.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File("src/DB/mysqlSchema")), StandardCharsets.UTF_8))) {
            while ((str = br.readLine()) != null) {
                try (Statement stat = cn.createStatement()) {
                    stat.execute(str.trim());
                }
            }
        }
        // The first URL names no database. Reopening with /irzserver makes the unqualified table
        // names used from here on resolve there.
        cn.close();
        try {
            cn = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/irzserver?user="+user+"&password="+password+"&allowMultiQueries=true");
        } catch(SQLException ex) {
            Logger.log(ex);
            Logger.log("SQLException: " + ex.getMessage());
            Logger.log("SQLState: " + ex.getSQLState());
            Logger.log("VendorError: " + ex.getErrorCode());
            throw ex;
        }
        // Checks INFORMATION_SCHEMA first so the ALTER runs only once; a later call finds the
        // column and skips it.
        try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='devtype'")) {
            if (!rs.next())
                st.executeUpdate("ALTER TABLE `devices` ADD `devtype` CHAR(30); ALTER TABLE `devactions` ADD `devtype` CHAR(30);");
        }

        // Existing command rows get '1.0' in the new encapsulation column in the same call that
        // adds it.
        try (Statement cmdStatement = cn.createStatement(); ResultSet rs = cmdStatement.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='encapsulation'")){
            if (!rs.next())
                cmdStatement.executeUpdate("ALTER TABLE `commands` ADD `encapsulation` CHAR(10); UPDATE `commands` SET `encapsulation` = '1.0';");
        }

    }

    /**
     * Returns false for null or fewer than four entries. Otherwise it closes the current
     * connection and runs the whole of connectMySqlDb again, schema script included, returning
     * true only if that succeeds.
     */
    private static boolean reconnect(String[] db) {
        if (db == null || db.length < 4)
            return false;
        conParams = db;
        close();
            try {
                connectMySqlDb(db[0], db[1], db[2], db[3]);
                return true;
            } catch (SQLException | IOException e) {
                Logger.log(e);
                return false;
            }
    }

    /**
     * Opens or creates the ChannelServer file in the server app directory and runs the
     * src/DB/users script, its lines joined by newlines, as one update. It seeds an admin user
     * when the users table is empty. It returns true when the file has no devactions table.
     * Failures in opening or driver loading propagate; anything later is logged and gives false.
     */
    public static boolean connectSQLite() throws SQLException, ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
        cn = DriverManager.getConnection("jdbc:sqlite:"+ParseFiles.getServerAppDir()+"ChannelServer");
        StringBuilder sb = new StringBuilder(2048);
        String str;
        try {
            try (Statement st = cn.createStatement()) {
                String creation = "";
                sb.setLength(0);
                try (BufferedReader in = new BufferedReader(new FileReader("src/DB/users"))) {
                    while ((str = in.readLine()) != null) {
                        sb.append("\n").append(str);
                    }
                    creation += sb.toString();
                }
                st.executeUpdate(creation);
                // isUsersEmpty returns false on error, so a failed check does not create the
                // admin. With access 0, addUser never reads access_set, so the five null entries
                // are harmless.
                if (isUsersEmpty()) {
                    String[] access_set = new String[5];
                    addUser("admin", "5492", 0,access_set);
                }

                try (Statement sqliteStatement = cn.createStatement(); ResultSet sqliteRows = sqliteStatement.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';")) {
                    return sqliteRows.getInt(1) == 0;   // 0 - just created
                }
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Reads the global event_scheduler variable; ON in any case, or 1, counts as on. If it is off,
     * or SHOW returns no row, it sets the variable ON. Returns true when it had to switch the
     * scheduler on and false when it was already on.
     */
    public static boolean turnOnSchedulerIfOff() throws SQLException {
        boolean isOn = false;
        for (int i = 0; i < 2; ++i) {
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("SHOW GLOBAL VARIABLES LIKE 'event_scheduler';");
                     Statement setStat = cn.createStatement()) {
                if (rs.next()) {
                    isOn = (rs.getString("Value").equalsIgnoreCase("on") || rs.getString("Value").equals("1"));
                }
                if (!isOn) {
                    setStat.executeUpdate("SET GLOBAL event_scheduler = ON;");
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                // The retry happens only after the first failure and only if reconnect succeeds;
                // otherwise the original exception is rethrown.
                if (i == 0 && reconnect(conParams)) {
                    continue;
                } else
                    throw ex;
            }
        }
        return !isOn;
    }

    /**
     * Rewrites the body of clear_commands_event so that it calls clear_commands with the given day
     * count. With days = 7 the statement becomes ALTER EVENT clear_commands_event DO call
     * clear_commands(7);.
     */
    public static void updHistDays(int days) throws SQLException {
        for (int i = 0; i < 2; ++i) {
            try (Statement stat = cn.createStatement()) {
                stat.executeUpdate("ALTER EVENT clear_commands_event DO call clear_commands(" + days + ");");
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                } else
                    throw ex;
            }
        }
    }

    /**
     * For each type 0 device with a non-empty ip, column 1 (ip) is read as an int and compared
     * with each pair's com0. The first equal pair is marked used: a row with ip "3" marks the
     * ComPair whose com0 is 3. The list passed in is changed in place and returned.
     */
    public static ArrayList<ComDialog.ComPair> markBusyComs(ArrayList<ComDialog.ComPair> coms) throws SQLException {
        for (int i = 0; i < 2; ++i) {
            try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("select ip, port from devices where type=0 AND ip IS NOT null AND ip != '';")) {
                while (rs.next()) {
                    for (ComDialog.ComPair cc : coms) {
                        if (cc.com0 == rs.getInt(1)) {
                            cc.used = true;
                            break;
                        }
                    }
                }
                break;
            } catch (SQLNonTransientConnectionException ex) {
                Logger.log(ex);
                if (i == 0 && reconnect(conParams)) {
                    continue;
                } else
                    throw ex;
            }
        }
        return coms;
    }

    /**
     * Each user becomes nine strings: name, password hash, access, then enc_com, mod_modem_set,
     * update_set, add_delete_modem, mod_modem_des and firm_upgrade. Callers rely on that index
     * order. Any SQLException is logged, and the rows collected so far are returned, possibly
     * none.
     */
    public static ArrayList<String[]> getUsers() {
        ArrayList<String[]> res = new ArrayList<>();
        try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery("select * from users;")) {
            for (int i = 0; i < 2; ++i) {
                try {
                    if (rs != null)
                        while (rs.next()) {
                            String[] user = new String[9];
                            user[0] = rs.getString("name");
                            user[1] = rs.getString("password");
                            user[2] = rs.getString("access");
                        user[3] = rs.getString("enc_com");
                        user[4] = rs.getString("mod_modem_set");
                        user[5] = rs.getString("update_set");
                        user[6] = rs.getString("add_delete_modem");
                        user[7] = rs.getString("mod_modem_des");
                        user[8] = rs.getString("firm_upgrade");
                            res.add(user);
                        }
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams))
                        continue;
                    else
                        throw ex;
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }

        return res;
    }

    /**
     * Adds six Y/N permission columns, each defaulting to 'Y', to irzserver.users in one
     * multi-statement string. This relies on allowMultiQueries from the connectMySqlDb URL.
     * Returns false only when the connection is lost; any other SQLException, such as the
     * duplicate-column error from a second run, propagates.
     */
    public static boolean addColumnsToUsersTable() throws SQLException {
        String statementStr = "USE irzserver;ALTER TABLE users ADD enc_com enum ('N','Y') DEFAULT 'Y';" +
                "ALTER TABLE users ADD mod_modem_set enum ('N','Y') DEFAULT 'Y';" +
                "ALTER TABLE users ADD update_set enum ('N','Y') DEFAULT 'Y';" +
                "ALTER TABLE users ADD add_delete_modem enum ('N','Y') DEFAULT 'Y';" +
                "ALTER TABLE users ADD mod_modem_des enum ('N','Y') DEFAULT 'Y';" +
                "ALTER TABLE users ADD firm_upgrade enum ('N','Y') DEFAULT 'Y';";
        try (PreparedStatement prep = cn.prepareStatement(statementStr)) {
            // addBatch with no parameters queues the statement once, and executeBatch runs it.
            prep.addBatch();
            prep.executeBatch();
            return true;
        } catch (SQLNonTransientConnectionException ex) {
            Logger.log(ex);
            return false;
        }
    }

    /**
     * Stores the MD5 digest of the password with its raw bytes decoded as a UTF-8 String rather
     * than hex, so checkUser and editUser must compare values in this same form. It inserts the
     * row first and then sets the permission flags in a second statement.
     */
    public static boolean addUser(String name, String password, int access, String[] access_set) throws SQLException {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            password = new String(md.digest(password.getBytes()), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e);
        }
        PreparedStatement prep = null;
        try {
            prep = cn.prepareStatement("insert into users (name, password, access) values (?, ?, ?)");
            prep.setString(1, name);
            prep.setString(2, password);
            prep.setString(3, "" + access);
            prep.addBatch();
            prep.executeBatch();
            // Access 0 grants every permission whatever access_set holds.
            if (access == 0) {
                String query = "update users set enc_com = 'Y',mod_modem_set = 'Y',update_set = 'Y',add_delete_modem = 'Y',mod_modem_des = 'Y',firm_upgrade = 'Y' where name = ?";
                prep = cn.prepareStatement(query);
                prep.setString(1, name);
            } else if (access == 1) {
                // Access 1 copies access_set[0] through access_set[5] into the six flag columns,
                // so the array needs at least six entries.
                String query = "update users set enc_com = ?,mod_modem_set = ?,update_set = ?,add_delete_modem = ?,mod_modem_des = ?,firm_upgrade = ? where name = ?";
                prep = cn.prepareStatement(query);
                prep.setString(1, access_set[0]);
                prep.setString(2, access_set[1]);
                prep.setString(3, access_set[2]);
                prep.setString(4, access_set[3]);
                prep.setString(5, access_set[4]);
                prep.setString(6, access_set[5]);
                prep.setString(7, name);
            }
            prep.addBatch();
            prep.executeBatch();
            return true;
        } catch (SQLNonTransientConnectionException ex) {
            Logger.log(ex);
            if (reconnect(conParams))
                throw ex;
            else
                return false;
        } finally {
            try {
                if (prep != null)
                    prep.close();
            } catch (SQLException | NullPointerException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * Overwrites the password, access and six flags for a name, so access_set needs six entries.
     * Errors are logged, not thrown, and there is no retry.
     */
    public static void editUser(String name, String password, int access,String[] access_set) {
        String passInDB = getHashedPassword(name);
        // A caller may pass back the stored hash unchanged, as getUsers returned it, which keeps
        // the password as it is; any other value is treated as new plain text and hashed. Passing
        // "secret" stores the digest of secret.
        if(!passInDB.equals(password)){
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                password = new String(md.digest(password.getBytes()), StandardCharsets.UTF_8);
            } catch (NoSuchAlgorithmException e) {
                Logger.log(e);
            }
        }

        try (PreparedStatement prep = cn.prepareStatement("update users set password=?, access=?,enc_com = ?,mod_modem_set = ?,update_set = ?, add_delete_modem = ?,mod_modem_des = ?,firm_upgrade = ?  where name=?;")) {
            prep.setString(1, password);
            prep.setInt(2, access);
            prep.setString(3,access_set[0]);
            prep.setString(4,access_set[1]);
            prep.setString(5,access_set[2]);
            prep.setString(6,access_set[3]);
            prep.setString(7,access_set[4]);
            prep.setString(8,access_set[5]);
            prep.setString(9, name);
            prep.execute();
        } catch (SQLException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns the stored password string for the name. It returns null when no row matches or a
     * SQLException was logged.
     */
    public static String getHashedPassword(String name){
        String pass = null;
        try (PreparedStatement stat = cn.prepareStatement("select password from users where name=?;")) {
            stat.setString(1, name);
            try (ResultSet rs = stat.executeQuery()) {
                for (int i = 0; i < 2; ++i) {
                    try {
                        if (rs != null && rs.next()) {
                            pass = rs.getString("password");
                        }
                        break;
                    } catch (SQLNonTransientConnectionException ex) {
                        Logger.log(ex);
                        if (i == 0 && reconnect(conParams))
                            continue;
                        else
                            throw ex;
                    }
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
        return pass;
    }

    /**
     * Deletes every row with that name; a name that matches nothing deletes nothing and raises no
     * error. Errors are logged, not thrown.
     */
    public static void deleteUser(String name) {
        try (PreparedStatement prep = cn.prepareStatement("DELETE FROM users where name=?;")) {
            prep.setString(1, name);
            for (int i = 0; i < 2; ++i) {
                try {
                    prep.execute();
                    break;
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams))
                        continue;
                    else
                        throw ex;
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
    }

    /**
     * Returns false when there is no connection. Otherwise it hashes the password the same way
     * addUser does, but from UTF-8 bytes, and returns true only if a row matches both name and
     * hash. Errors are logged and give false.
     */
    public static boolean checkUser(String name, String password) {
        if (cn == null)
            return false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            password = new String(md.digest(password.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException e) {
            Logger.log(e);
        }
        try (PreparedStatement stat = cn.prepareStatement("select * from users where name=? AND password=?;")) {
            stat.setString(1, name);
            stat.setString(2, password);
            try (ResultSet rs = stat.executeQuery()) {
                for (int i = 0; i < 2; ++i) {
                    try {
                        // The first pass always returns; the loop reaches a second pass only after
                        // a successful reconnect.
                        return rs != null && rs.next();
                    } catch (SQLNonTransientConnectionException ex) {
                        Logger.log(ex);
                        if (i == 0 && reconnect(conParams)) {
                            continue;
                        } else
                            throw ex;
                    }
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Returns true only when the users query gives no row. A logged error gives false, so
     * connectSQLite does not seed an admin after a failed check.
     */
    public static boolean isUsersEmpty() {
        try (Statement stat = cn.createStatement(); ResultSet rs = stat.executeQuery("select * from users;")) {
            for (int i = 0; i < 2; ++i) {
                try {
                    return !(rs != null && rs.next());
                } catch (SQLNonTransientConnectionException ex) {
                    Logger.log(ex);
                    if (i == 0 && reconnect(conParams)) {
                        continue;
                    } else
                        throw ex;
                }
            }
        } catch (SQLException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Closes the connection but leaves the reference in cn; later calls fail until a connect
     * method assigns a new one.
     */
    public static void close() {
        try {
            if (cn != null)
                cn.close();
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Imports the add/delete log first, then the four typed reports, then GPRS. Each typed or GPRS
     * import has its own try, so one failure is logged and the rest still run.
     */
    public static void importRepsToDB() {
        importAddDeleteReportToDB();
        try {
            importTypicReportToDB(TYPECALL);
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
        }
        try {
            importTypicReportToDB(TYPESMS);
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
        }
        try {
            importTypicReportToDB(TYPEUPD);
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
        }
        try {
            importTypicReportToDB(TYPESET);
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
        }
        try {
            importGPRSReportToDB();
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Reads every .log file in reports/devices_in_system. Each line holds twelve semicolon fields:
     * date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable and otap.
     * One prepared insert serves every file, and its batch runs after each file.
     */
    private static void importAddDeleteReportToDB() {
        File file = new File("reports/devices_in_system/");
        if (!file.exists())
            return;
        String[] dates = file.list();
        if (dates == null || dates.length == 0)
            return;
        byte[] b = new byte[1024];
        try (PreparedStatement prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
            for (String f : dates)
                if (!f.endsWith(".log"))
                    continue;
                else {
                    File date = new File(file.getPath() + "/" + f);
                    // begin carries the unfinished tail of one 1024-byte read over to the next
                    // read.
                    String begin = "";

                    try (InputStream is = new FileInputStream(date)) {
                        long prevDate = 0;
                        String prevImei = "";
                        boolean secondEdit;
                        do {
                            try {
                                int q = is.read(b);
                                // an empty file reads -1 bytes; a piece with no newline is kept whole for the next read
                                String piece = new String(b, 0, Math.max(q, 0), StandardCharsets.UTF_8);
                                if (!begin.isEmpty())
                                    piece = begin + piece;
                                // The tail from the last newline onward moves to begin, and the
                                // part before it is parsed now. Reads "a;b\nc;d" then "e\n" give
                                // "a;b" first; next, "\nc;d" + "e\n" gives begin "\n" and piece
                                // "\nc;de". Its empty first entry fails the field-count check.
                                begin = piece.substring(Math.max(piece.lastIndexOf("\n"), 0));
                                piece = piece.substring(0, Math.max(piece.lastIndexOf("\n"), 0));

                                String[] entries = piece.split("\n");
                                for (String c : entries) {
                                    String[] params = c.split(";", -1);
                                    if (params.length == 12) {
                                        // A line with an empty date continues an edit: it reuses
                                        // the date and imei saved from the last action 2 or
                                        // language[20] line and forces the action to EDIT.
                                        secondEdit = params[0].trim().isEmpty();
                                        if (secondEdit) {
                                            prep.setLong(1, prevDate);
                                            prep.setInt(2, EDIT);
                                            prep.setString(3, prevImei);
                                        } else {
                                            prep.setLong(1, dt.parse(params[0].trim()).getTime());
                                            // The action field may be a number or localized text;
                                            // language entries 18, 19 and 20 map to ADD, DELETE
                                            // and EDIT.
                                            if (params[1].equals("2") || params[1].equals(ConfigurationFrame.language[20])) {
                                                prevDate = dt.parse(params[0].trim()).getTime();
                                                prevImei = params[2];
                                            }
                                            try {
                                                // A number is tried first. Text lands in the catch,
                                                // which logs it and maps it; unknown text skips that
                                                // line through continue.
                                                prep.setInt(2, Integer.parseInt(params[1]));
                                            } catch (NumberFormatException e) {
                                                Logger.log(e);
                                                if (params[1].equals(ConfigurationFrame.language[20]))
                                                    prep.setInt(2, EDIT);
                                                else if (params[1].equals(ConfigurationFrame.language[19]))
                                                    prep.setInt(2, DELETE);
                                                else if (params[1].equals(ConfigurationFrame.language[18]))
                                                    prep.setInt(2, ADD);
                                                else
                                                    continue;
                                            }
                                            prep.setString(3, params[2]);
                                        }
                                        prep.setString(4, params[3]);
                                        // tc65 is true only for "1", and type only for "IP". The
                                        // ip and port fields drop a leading COM, so COM3 becomes
                                        // "3" and 3.
                                        prep.setBoolean(5, params[4].equals("1"));
                                        prep.setBoolean(6, params[5].equals("IP"));
                                        prep.setString(7, (params[6].startsWith("COM") ? params[6].substring(3) : params[6]));
                                        prep.setInt(8, (params[7].startsWith("COM") ? Integer.parseInt(params[7].substring(3)) : Integer.parseInt(params[7])));
                                        prep.setString(9, params[8]);
                                        prep.setString(10, params[9]);
                                        prep.setString(11, params[10]);
                                        prep.setString(12, params[11]);
                                        prep.addBatch();
                                    }
                                }
                            } catch (SQLException | ParseException | NumberFormatException e) {
                                Logger.log(e);
                            }
                        } while (is.available() > 0);
                        prep.executeBatch();
                    }
                }
        } catch (Exception ex) {
            Logger.log(ex);
        }

    }

    /**
     * The type picks both the folder and the table; an unknown type returns before anything opens.
     * Each line holds four fields: date, imei, description and result. The batch runs once, after
     * all files.
     */
    private static void importTypicReportToDB(int type) throws IOException, SQLException {
        File file;
        switch (type) {
            case TYPECALL:
                file = new File("reports/remotecontrol/calls/");
                break;
            case TYPESMS:
                file = new File("reports/remotecontrol/sms/");
                break;
            case TYPEUPD:
                file = new File("reports/remotecontrol/upd/");
                break;
            case TYPESET:
                file = new File("reports/remotecontrol/settings/");
                break;
            default:
                return;
        }
        if (!file.exists())
            return;
        String[] dates = file.list();
        if (dates == null || dates.length == 0)
            return;
        byte[] b = new byte[1024];
        PreparedStatement prep;
        switch (type) {
            case TYPECALL:
                prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);"); break;
            case TYPESMS:
                prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);"); break;
            case TYPEUPD:
                prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);"); break;
            case TYPESET:
                prep = cn.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);"); break;
            default:
                return;
        }
        for (String f : dates)
            if (!f.endsWith(".log"))
                continue;
            else {
                File date = new File(file.getPath() + "/" + f);
                String begin = "";
                try (InputStream is = new FileInputStream(date)) {
                    do {
                        try {
                            int q = is.read(b);
                            // an empty file reads -1 bytes; a piece with no newline is kept whole for the next read
                            String piece = new String(b, 0, Math.max(q, 0), StandardCharsets.UTF_8);
                            if (!begin.isEmpty())
                                piece = begin + piece;
                            begin = piece.substring(Math.max(piece.lastIndexOf("\n"), 0));
                            piece = piece.substring(0, Math.max(piece.lastIndexOf("\n"), 0));

                            String[] entries = piece.split("\n");
                            for (String c : entries) {
                                String[] params = c.split(";", -1);
                                if (params.length == 4) {
                                    // The date is parsed without trimming, unlike in the
                                    // add/delete import, so a field with padding fails the parse
                                    // and stops that chunk.
                                    prep.setLong(1, dt.parse(params[0]).getTime());
                                    prep.setString(2, params[1]);
                                    prep.setString(3, params[2]);
                                    prep.setInt(4, Integer.parseInt(params[3]));
                                    prep.addBatch();
                                }
                            }
                        } catch (SQLException | ParseException | NumberFormatException e) {
                            Logger.log(e);
                        }
                    } while (is.available() > 0);
                }
            }
        prep.executeBatch();
    }

    /**
     * Reads reports/gprs/<dir>/<imei>.log and takes the imei from the file name: 123.log gives
     * 123. Lines with 6, 2 or 4 fields fill different column sets. All rows go into one batch,
     * which runs at the end.
     */
    private static void importGPRSReportToDB() throws SQLException, IOException {
        File file = new File("reports/gprs/");
        if (!file.exists())
            return;
        String[] dates = file.list();
        if (dates == null || dates.length == 0)
            return;
        PreparedStatement prep = cn.prepareStatement("insert into gprs (conndate, imei, `signal`, balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
        byte[] b = new byte[1024];
        for (String date : dates) {
            File month = new File(file.getPath() + "/" + date);
            String[] ims = month.list();
            if (ims == null || ims.length == 0)
                continue;
            for (String imei : ims)
                if (!imei.endsWith(".log"))
                    continue;
                else {
                    File im = new File(month.getPath() + "/" + imei);
                    String realImei = imei.substring(0, imei.indexOf(".log"));
                    String begin = "";
                    try (InputStream is = new FileInputStream(im)) {
                        do {
                            try {
                                int q = is.read(b);
                                // an empty file reads -1 bytes; a piece with no newline is kept whole for the next read
                                String piece = new String(b, 0, Math.max(q, 0), StandardCharsets.UTF_8);
                                if (!begin.isEmpty())
                                    piece = begin + piece;
                                begin = piece.substring(Math.max(piece.lastIndexOf("\n"), 0));
                                piece = piece.substring(0, Math.max(piece.lastIndexOf("\n"), 0));

                                String[] entries = piece.split("\n");
                                for (String c : entries) {
                                    // Skips empty entries such as the one a leading carried-over
                                    // newline leaves.
                                    if (c.isEmpty())
                                        continue;
                                    String[] params = c.split(";", -1);
                                    // Six fields: signal, balance, connection date, disconnection
                                    // date in field 4, and traffic in field 5. sim is set true
                                    // when field 1 is exactly "0".
                                    if (params.length == 6) {
                                        prep.setLong(1, dt.parse(params[2]).getTime());
                                        prep.setString(2, realImei);
                                        prep.setInt(3, Integer.parseInt(params[0]));
                                        prep.setBoolean(5, params[1].equals("0"));
                                        // An empty balance is stored as a FLOAT NULL; "12.5" is
                                        // stored as 12.5.
                                        if (!params[1].isEmpty())
                                            prep.setDouble(4, Double.parseDouble(params[1]));
                                        else
                                            prep.setNull(4, Types.FLOAT);
                                        prep.setLong(6, dt.parse(params[4]).getTime());
                                        prep.setInt(7, Integer.parseInt(params[5]));
                                        prep.addBatch();
                                    } else if (params.length == 2) {
                                        prep.setNull(1, Types.INTEGER);
                                        prep.setString(2, realImei);
                                        prep.setNull(3, Types.INTEGER);
                                        prep.setNull(4, Types.FLOAT);
                                        prep.setNull(5, Types.BOOLEAN);
                                        prep.setLong(6, dt.parse(params[0]).getTime());
                                        prep.setInt(7, Integer.parseInt(params[1]));
                                        prep.addBatch();
                                    } else if (params.length == 4) {
                                        prep.setLong(1, dt.parse(params[2]).getTime());
                                        prep.setString(2, realImei);
                                        prep.setInt(3, Integer.parseInt(params[0]));
                                        prep.setBoolean(5, params[3].equals("0"));
                                        if (!params[1].isEmpty())
                                            prep.setDouble(4, Double.parseDouble(params[1]));
                                        else
                                            prep.setNull(4, Types.FLOAT);
                                        prep.setNull(6, Types.INTEGER);
                                        prep.setNull(7, Types.INTEGER);
                                        prep.addBatch();
                                    }
                                }
                            } catch (SQLException | ParseException | NumberFormatException e) {
                                Logger.log(e);
                            }
                        } while (is.available() > 0);
                    }
                }
        }

        prep.executeBatch();

    }
}
