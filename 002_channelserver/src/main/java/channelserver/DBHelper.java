/*
 * Keeps the channel server's devices, remote commands, connection statistics, action reports and
 * users in a database through one static JDBC connection. It can also move older data in: a SQLite
 * database can be dumped to a file with one SQL statement per line and replayed, and text report
 * folders can be imported. connectMySqlDb must run first, because it creates the schema, adds
 * missing columns, prepares the shared statements that many methods reuse and saves the connection
 * parameters. Most query methods retry once after a SQLNonTransientConnectionException by calling
 * reconnect, which closes the connection and runs connectMySqlDb again, so every prepared
 * statement is replaced.
 */
package channelserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.nt.NTEventLogAppender;

import service.RemoteDevCommand;

import utils.HexConverter;
import utils.Logger;
import utils.ParseFiles;

/**
 * All state is static, so the whole process shares one connection, one set of prepared statements
 * and one command high-water mark.
 */
public class DBHelper {
  /**
   * The connection used by every method; connectMySqlDb and connectSQLite replace it, and close
   * closes it.
   */
  static Connection cn;
  /**
   * Stored by addDevice for a new device whose password is empty.
   */
  private final static String DEFAULT_PASSWORD = "5492";
  final static boolean DEBUG_DB = false;
  /**
   * Filled by loadLanguage with one text per line of the chosen language file; addDevice shows
   * entry 36 when it finds no address, and the report import compares entries 18 to 20 with action
   * text.
   */
  public static String[] language = new String[93];
  /**
   * Largest command id already returned by getNewCommands; the next call reads only rows with a
   * larger id. It lives only in memory, so each run starts again from 0.
   */
  private static long lastSelectedCommandId = 0;
  /**
   * The prepared statements below are created in connectMySqlDb and recreated on every reconnect;
   * a parameter bound in one call stays bound until the next call sets it again.
   */
  private static PreparedStatement authPrep;
  private static PreparedStatement isAuthPrep;
  private static PreparedStatement addDevice;
  private static PreparedStatement getDevice;
  private static PreparedStatement getDeviceByAddress;
  private static PreparedStatement getDevices;
  private static PreparedStatement getPortAndIp;
  private static PreparedStatement updCommandAns;
  private static PreparedStatement updCommandAns2;
  private static PreparedStatement insDeviceAns;
  private static PreparedStatement insCommandSms;
  private static PreparedStatement updCommandSent;
  private static PreparedStatement getNewCommands;
  private static PreparedStatement checkUser;
  private static PreparedStatement getUserAccess;
  private static PreparedStatement addGprsConnectEntry;
  private static PreparedStatement addGprsDisconnectEntry;
  private static PreparedStatement editDevAddress;
  private static PreparedStatement getPortList;
  private static PreparedStatement firstIpPortExist;
  /**
   * Parses the date text of imported report lines in the default locale's date and time style.
   */
  private static DateFormat dt = DateFormat.getDateTimeInstance();
  /**
   * Host, port, user and password from the last connectMySqlDb call, reused by reconnect.
   */
  private static String[] conParams;

  /**
   * Fills language from UTF-8 text files: the first line of selected.ini names the file
   * lang/<name>.ini, and an empty or missing selection falls back to a fixed default file.
   */
  static void loadLanguage() {
    String fileName = NIOServer.getServerAppDir() + "lang/selected.ini";
    File langFile = new File(fileName);
    // A missing selection file is created empty, so the read below returns null and the default
    // language is loaded.
    if (!langFile.exists()) {
      try {
        langFile.createNewFile();
      } catch (IOException e) {
        Logger.log(e);
      }
    }
    String selectedLang = null;
    try {
      // selected.ini is looked up under the server application directory, while the language files
      // below are opened relative to the working directory.
      InputStream is = new FileInputStream(fileName);
      InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
      BufferedReader br = new BufferedReader(isr);
      selectedLang = br.readLine();
    } catch (IOException e) {
      Logger.log(e);
    }
    // readLine returns null for an empty file, which is what chooses the default file.
    if (selectedLang == null) {
      try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("lang/русский.ini"), StandardCharsets.UTF_8))) {
        for (int i = 0; i < language.length; i++) {
          // Each line needs a key, a space and the text; only the part after the first space is
          // kept, so "12 Connection lost" stores "Connection lost". The file needs at least 93
          // such lines to fill the array.
          language[i] = br.readLine().trim().split(" ", 2)[1];
        }
      } catch (IOException ex) {
        Logger.log(ex);
      }
    } else {
      // Same parse as the default branch, with the selected name forming the file path.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("lang/" + selectedLang + ".ini"), StandardCharsets.UTF_8))) {
        for (int i = 0; i < language.length; i++) {
          language[i] = br.readLine().trim().split(" ", 2)[1];
        }
      } catch (IOException ex) {
        Logger.log(ex);
      }
    }
  }

  /**
   * Replays dump.sql, as written by dumpSqlite, in one transaction: each line runs as one
   * statement, and the first failing line rolls everything back and makes the method return false.
   */
  static boolean loadDbFromDump() throws IOException, SQLException {
    Logger.logd("DB: Execute load DB from dump", DEBUG_DB);
    String fileName = NIOServer.getServerAppDir() + "dump.sql";
    Statement stat = cn.createStatement();
    // BEGIN and COMMIT are sent as plain statements, so either every line is committed or, after a
    // rollback, none is.
    stat.execute("BEGIN");
    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
      while (true) {
        // readLine also ends a line at a lone carriage return, which is the terminator dumpSqlite
        // writes after each INSERT.
        String line = br.readLine();
        if (line != null) {
          try {
            stat.executeUpdate(line);
          } catch (SQLException e) {
            Logger.log(e);
            // Later lines are not tried once one fails.
            stat.execute("ROLLBACK");
            return false;
          }
        } else break;
      }
    }
    stat.execute("COMMIT");
    Logger.logd("DB: Execute load DB from dump finished", DEBUG_DB);
    return true;
  }

  /**
   * Chooses the address for a new IP device on the configured IP: the configured first port if no
   * device uses it, otherwise the lowest unused port from the smallest used one upward, or null
   * when that port is outside the configured bounds.
   */
  static Device.Address getFreeIpAndPort() throws SQLException {
    Logger.logd("DB: Get free ip & port", DEBUG_DB);
    int port = -1;
    // The retry pattern used throughout: a lost connection on the first attempt triggers a
    // reconnect with the saved parameters and a second attempt; a second failure, or a failed
    // reconnect, rethrows.
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        firstIpPortExist.setString(1, WorkerThread.rulesIp);
        firstIpPortExist.setInt(2, WorkerThread.rulesPort1);
        boolean exist = true;
        try (ResultSet rs = firstIpPortExist.executeQuery()) {
          rs.next();
          // count(*) always returns exactly one row, so next() needs no check.
          if (rs.getInt(1) < 1) exist = false;
        }
        if (!exist) return new Device.Address(WorkerThread.rulesIp, WorkerThread.rulesPort1, true);
        HashSet<Integer> portSet = new HashSet<>();
        int minPort = 0;
        getPortList.setString(1, WorkerThread.rulesIp);
        // getPortList sorts ascending, so the first row gives the smallest used port on this IP.
        try (ResultSet rs = getPortList.executeQuery()) {
          int k = 0;
          while (rs.next()) {
            int p = rs.getInt(1);
            if (k == 0) minPort = p;
            portSet.add(p);
            k++;
          }
        }
        // Walks up from the smallest port for as many steps as there are distinct ports and stops
        // at the first gap. With ports 5000, 5001 and 5003 it stops at 5002; with 5000 and 5001
        // the loop ends and minPort has already reached 5002.
        for (int g = 0; g < portSet.size(); g++) {
          if (!portSet.contains(minPort)) {
            port = minPort;
            break;
          }
          minPort++;
        }
        // No gap means the used ports are consecutive, and minPort now holds the port just past
        // them.
        if (port == -1) port = minPort;
        Logger.logd("DB: Get free ip & port finished", DEBUG_DB);
        // Both bounds are exclusive: with a first port of 5000 and a last of 6000 only 5001 to
        // 5999 can be returned; anything else gives null, which addDevice reports as having no
        // free address.
        return (port <= WorkerThread.rulesPort1 || port >= WorkerThread.rulesPort2) ? null
                : new Device.Address(WorkerThread.rulesIp, port, true);
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    return new Device.Address(WorkerThread.rulesIp, port, true);
  }

  /**
   * Writes every row of the current database as an INSERT statement, one per line ending in a
   * carriage return, into dump.sql for loadDbFromDump to replay; an older dump is deleted first.
   */
  static void dumpSqlite() throws IOException, SQLException {
    Logger.logd("DB: Dump sqlite", DEBUG_DB);
    File dump = new File(NIOServer.getServerAppDir() + "dump.sql");
    if (dump.exists()) dump.delete();
      try (OutputStream os = new FileOutputStream(dump)) {
        try (Statement devicesStat = cn.createStatement()) {
        try (ResultSet rs = devicesStat.executeQuery("SELECT * FROM devices;")) {
          // Text columns are quoted, and nullable ones become NULL when wasNull reports that the
          // column just read was SQL NULL.
          if (rs != null) while (rs.next()) {
            String sql = "INSERT INTO devices (imei,description,state,ip,type,port"
                    + ",firmware,sim,phone1,phone2,timetable,otap,password,tc65,mode"
                    + ",serveraddress,delivery,revision,interf,hardware) VALUES ("
                    + rs.getString("imei") + ",";
            String desc = rs.getString("description");
            if (rs.wasNull()) sql += "NULL,";
            else sql += "'" + desc.replaceAll("'", "") + "',";
            sql += rs.getInt("state")
                    + ",'" + rs.getString("ip") + "'," + rs.getInt("type") + "," + rs.getInt("port")
                    + "," + rs.getInt("firmware") + "," + (rs.getBoolean("sim") ? "TRUE," : "FALSE,");
            desc = rs.getString("phone1");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            desc = rs.getString("phone2");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            desc = rs.getString("timetable");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            desc = rs.getString("otap");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            desc = rs.getString("password");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            // Boolean columns are written as TRUE or FALSE literals.
            sql += (rs.getBoolean("tc65") ? "TRUE," : "FALSE,") + (rs.getBoolean("MODE") ? "TRUE," : "FALSE,");
            desc = rs.getString("serveraddress");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            sql += (rs.getBoolean("delivery") ? "TRUE," : "FALSE,");
            int revision = rs.getInt("revision");
            sql += (rs.wasNull() ? "NULL" : revision) + ",";
            desc = rs.getString("interf");
            sql += (rs.wasNull() ? "NULL" : ("'" + desc + "'")) + ",";
            desc = rs.getString("hardware");
            sql += (rs.wasNull() ? "NULL)" : ("'" + desc + "')")) + ";";
            // Line breaks inside values are removed so the whole statement stays on one line; the
            // carriage return added after it is the terminator loadDbFromDump splits on.
            sql = sql.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
            os.write(sql.getBytes(StandardCharsets.UTF_8));
          }
        }
      }
      // This table and the ones after it sit in their own try blocks, so a failure reading one of
      // them is logged and the dump goes on with the next.
      try (Statement devactionsStat = cn.createStatement()) {
        try (ResultSet rs = devactionsStat.executeQuery("SELECT * FROM devactions;")) {
          if (rs != null) while (rs.next()) {
            String sql = "INSERT INTO devactions (date,action,imei,description,tc65,type,ip"
                    + ",port,phone1,phone2,timetable,otap) VALUES("
                    + rs.getLong("date") + "," + rs.getInt("action") + "," + rs.getString("imei")
                    + ",";
            String desc = rs.getString("description");
            sql += (rs.wasNull() ? "NULL" : "'" + desc.replaceAll("'", "") + "'") + ","
                    + (rs.getBoolean("tc65") ? "TRUE," : "FALSE,")
                    + (rs.getBoolean("type") ? "TRUE," : "FALSE,") + "'" + rs.getString("ip") + "',"
                    + rs.getInt("port") + ",";
            desc = rs.getString("phone1");
            sql += (rs.wasNull() ? "NULL" : "'" + desc + "'") + ",";
            desc = rs.getString("phone2");
            sql += (rs.wasNull() ? "NULL" : "'" + desc + "'") + ",";
            desc = rs.getString("timetable");
            sql += (rs.wasNull() ? "NULL" : "'" + desc + "'") + ",";
            desc = rs.getString("otap");
            sql += (rs.wasNull() ? "NULL" : "'" + desc + "'") + ");";
            sql = sql.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
            os.write(sql.getBytes(StandardCharsets.UTF_8));
          }
        }
      } catch (SQLException ex) { // an old file without this table has its reports in text files
        Logger.log(ex);
      }
      try (Statement gprsStat = cn.createStatement()) {
        try (ResultSet rs = gprsStat.executeQuery("SELECT * FROM gprs;")) {
          if (rs != null) while (rs.next()) {
            String sql
                    = "INSERT INTO gprs (conndate,`signal`,balance,sim,disdate,traffic,imei,firmware,revision) VALUES (";
            long number = rs.getLong("conndate");
            sql += (rs.wasNull() ? "NULL" : number) + ",";
            // The long variable also carries int columns; wasNull is checked after each read so a
            // missing value becomes NULL rather than 0.
            number = rs.getInt("signal");
            sql += (rs.wasNull() ? "NULL" : number) + ",";
            float balanceValue = rs.getFloat("balance");
            sql += (rs.wasNull() ? "NULL" : balanceValue) + "," + (rs.getBoolean("sim") ? "TRUE," : "FALSE,");
            number = rs.getLong("disdate");
            sql += (rs.wasNull() ? "NULL" : number) + ",";
            number = rs.getInt("traffic");
            sql += (rs.wasNull() ? "NULL" : number) + "," + rs.getString("imei") + ",";
            number = rs.getInt("firmware");
            sql += (rs.wasNull() ? "NULL" : number) + ",";
            number = rs.getInt("revision");
            sql += (rs.wasNull() ? "NULL" : number) + ");";
            sql = sql.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
            os.write(sql.getBytes(StandardCharsets.UTF_8));
          }
        }
      } catch (SQLException ex) {
        Logger.log(ex);
      }
      // These four tables share the same date, imei, description and result layout, so one loop
      // writes them all.
      String[] tables = {"calls", "firm", "set", "sms"};
      for (String table : tables) {
        try (Statement tableStat = cn.createStatement()) {
          // The name is quoted because set is an SQL keyword.
          try (ResultSet rs = tableStat.executeQuery("SELECT * FROM '" + table + "';")) {
            if (rs != null) while (rs.next()) {
              // Backticks on the written side let the set table be inserted on MySQL.
              String sql = "INSERT INTO `" + table + "` (date, imei, description, result) VALUES("
                      + rs.getLong("date") + "," + rs.getString("imei") + ",";
              String desc = rs.getString("description");
              sql += (rs.wasNull() ? "NULL" : "'" + desc.replaceAll("'", "") + "'") + ","
                      + rs.getInt("result") + ");";
              sql = sql.replaceAll("\r", "").replaceAll("\n", "").concat("\r");
              os.write(sql.getBytes(StandardCharsets.UTF_8));
            }
          }
        } catch (SQLException ex) {
          Logger.log(ex);
        }
      }
      try (Statement usersStat = cn.createStatement()) {
        try (ResultSet rs = usersStat.executeQuery("SELECT * FROM users;")) {
          if (rs != null) while (rs.next()) {
            // In MySQL, INSERT IGNORE turns duplicate-key errors into warnings, so a user already
            // present does not make the replay roll back.
            String sql = "INSERT IGNORE INTO users (name, password, access) VALUES('"
                    + rs.getString("name").replaceAll("'", "") + "','"
                    + rs.getString("password") + "'," + rs.getInt("access") + ");\r";
            os.write(sql.getBytes(StandardCharsets.UTF_8));
          }
        }
      }
    }
    Logger.logd("DB: Dump sqlite finished", DEBUG_DB);
  }

  /**
   * Closes the current connection and runs connectMySqlDb again, which also re-prepares every
   * shared statement; returns false when the parameters are missing or the connection fails, and
   * the callers then rethrow.
   */
  private static boolean reconnect(String[] db) {
    // conParams is null until connectMySqlDb has run, so before then this returns false and
    // callers rethrow at once.
    if (db == null || db.length < 4) return false;
    conParams = db;
    close();
    try {
      Logger.logd("DB: Reconnect", DEBUG_DB);
      connectMySqlDb(db[0], db[1], db[2], db[3]);
      Logger.logd("DB: Reconnect finished", DEBUG_DB);
      return true;
    } catch (SQLException | IOException e) {
      Logger.log(e);
    }
    return false;
  }

  /**
   * Connects to the MySQL server, creates the schema from a script, reconnects on the server's
   * database, adds the columns older schemas lack and prepares the shared statements; reconnect
   * calls it again after a lost connection.
   */
  static void connectMySqlDb(String host, String port, String user, String password) throws SQLException, IOException {
    Logger.logd("DB: connectMySqlDb", DEBUG_DB);
    // Saved before anything can fail, so a later reconnect still has the parameters.
    conParams = new String[]{host, port, user, password};
    String conn
            = "jdbc:mysql://" + host + ":" + port + "/?user=" + user + "&password=" + password + "&allowMultiQueries=true";
    // This first connection names no database, so the schema script can create it.
    cn = DriverManager.getConnection(conn);
    try (BufferedReader br = new BufferedReader(new InputStreamReader(
            new FileInputStream(new File("src/DB/mysqlSchema")), StandardCharsets.UTF_8))) {
      String line = br.readLine();
      // Every line of the script is executed on its own, so each statement must fit on one line; a
      // failing line ends this method with an exception.
      while (line != null) {
        try (Statement stat = cn.createStatement()) {
          stat.execute(line.trim());
        }
        line = br.readLine();
      }
    }
    // Reopened with the database in the URL so the statements below can use unqualified table
    // names.
    cn.close();
    cn = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/irzserver?user=" + user + "&password=" + password + "&allowMultiQueries=true");
    final Statement updateStat = cn.createStatement();
    try (Statement st = cn.createStatement()) {
      // A row from INFORMATION_SCHEMA.COLUMNS means the column exists; an existing answer column
      // is changed to varbinary(300) on every connect.
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='answer'")) {
        if (rs.next()) st.executeUpdate("ALTER TABLE `commands` MODIFY `answer` varbinary(300);");
      }
    }
    try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands_list' AND column_name='command'")) {
        if (rs.next()) st.executeUpdate("ALTER TABLE `commands_list` MODIFY `command` varbinary(300);");
      }
    }
     try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands_list' AND column_name='group'")) {
        // Columns are added only when missing, so connecting to an already updated database
        // changes nothing.
        if (!rs.next()) st.executeUpdate("ALTER TABLE `commands_list` ADD `group` int(11);");
      }
    }   
    try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands_list' AND column_name='id'")) {
        if (!rs.next()) st.executeUpdate("ALTER TABLE `commands_list` ADD `id` int(30) NOT NULL AUTO_INCREMENT, ADD PRIMARY KEY (`id`);");
      }
    }
    
    try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='csq'")) {
        // When csq is newly added, a background thread fills csq and con_time of each device from
        // the signal and connect date of its newest gprs row with a connect date.
        if (!rs.next()) {
          st.executeUpdate("ALTER TABLE `devices` ADD `csq` varchar(10) DEFAULT 0;");
          new Thread(new Runnable() {
            @Override
            public void run() {
              try {
                try (Statement devStat = cn.createStatement();
                     ResultSet rs = devStat.executeQuery("select * from `devices` where `csq`='0' ORDER BY csq DESC;")) {
                  while (rs.next()) {
                    String imei = rs.getString("imei");
                    try {
                      try (Statement gprsStat = cn.createStatement();
                           ResultSet rs2 = gprsStat.executeQuery("select * from `gprs` where `imei`='" + imei + "' and `conndate`!='' ORDER BY id DESC LIMIT 1;")) {
                        if (rs2.next()) gprsStat.executeUpdate("UPDATE `devices` SET `csq`='" + rs2.getString("signal") + "', `con_time`='" + rs2.getString("conndate") + "' WHERE `imei`='" + imei + "';");
                      }
                    } catch (SQLNonTransientConnectionException ex) {
                      Logger.log(ex);
                    }
                  }
                }
              } catch (SQLException ex) {
                Logger.log(ex);
              }
            }
          }).start();
        }
      }
    }

    try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='con_time'")) {
        if (!rs.next()) {
          st.executeUpdate("ALTER TABLE `devices` ADD `con_time` TEXT;");
        }
      }
    }
    try {
      // IF NOT EXISTS makes this a no-op once the csq table exists.
      updateStat.executeUpdate("CREATE TABLE IF NOT EXISTS `csq` (`id` int(30) NOT NULL AUTO_INCREMENT, `csq` varchar(300) NOT NULL, `imei` varchar(300) NOT NULL, `date` varchar(300) NOT NULL, PRIMARY KEY (`id`));");
    } catch (SQLSyntaxErrorException ex) {
      Logger.log(ex);
    }
    try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='devices' AND column_name='devtype'")) {
        if (!rs.next()) {
          // Two ALTER statements in one string, which relies on allowMultiQueries in the URL.
          st.executeUpdate("ALTER TABLE `devices` ADD `devtype` CHAR(30); ALTER TABLE `devactions` ADD `devtype` CHAR(30);");
        }
      }
    }
    try (Statement st = cn.createStatement()) {
      try (ResultSet rs = st.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME='commands' AND column_name='encapsulation'")) {
        if (!rs.next()) {
          // Existing command rows get encapsulation 1.0 once, at the moment the column is first
          // added.
          st.executeUpdate("ALTER TABLE `commands` ADD `encapsulation` CHAR(10); UPDATE `commands` SET `encapsulation` = '1.0';");
        }
      }
    }
    // Parameters 1 to 12 are the new values; 13 and 14 are the imei and password that must both
    // match for a row to change.
    authPrep = cn.prepareStatement(
            "update devices set state=?, firmware=?, sim=?, timetable=?, tc65=?, mode=?, serveraddress=?, revision=?, interf=?, hardware=?, encapsulation=?, devtype = ? where (imei=? AND password=?);"
    );
    isAuthPrep = cn.prepareStatement("SELECT ip, port, type FROM devices WHERE imei=? AND password=?;");
    addDevice = cn.prepareStatement(
            "insert into devices (imei, Description, port, state, ip, type, firmware, sim, phone1, phone2, timetable, otap, password, tc65, delivery, devtype, callback) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);"
    );
    getDevice = cn.prepareStatement("select * from devices where imei=?;");
    getDeviceByAddress = cn.prepareStatement("SELECT * FROM devices WHERE ip=? and type=? and port=?;");
    getDevices = cn.prepareStatement("select * from devices;");
    getPortAndIp = cn.prepareStatement("select type, ip, port from devices where imei=?;");
    updCommandSent = cn.prepareStatement("UPDATE commands SET com_date = ?, attempts = attempts+1 WHERE id = ?");
    // maxRemAttempts is read once here and built into the query text, so a later change only
    // counts after the next connect.
    getNewCommands = cn.prepareStatement(
            "SELECT * FROM commands WHERE id > ? AND NOT command is NULL AND answer is NULL AND attempts < "
            + NIOServer.maxRemAttempts + ";");
    updCommandAns = cn.prepareStatement(
            "UPDATE commands SET answer = ?, error = ?, ans_date = ? WHERE id = ?;");
    // ORDER BY with LIMIT 1 makes the update touch only the newest row with that command id and
    // imei.
    updCommandAns2 = cn.prepareStatement(
            "UPDATE commands SET answer = ?, error = ?, ans_date = ? WHERE command_id = ? and imei = ? ORDER BY id DESC LIMIT 1;");
    // INSERT with SELECT copies the device's encapsulation into the new command row; an imei
    // missing from devices inserts nothing.
    insDeviceAns = cn.prepareStatement(
            "INSERT INTO commands (imei, command_id, answer, ans_date, error, encapsulation) SELECT ?, ?, ?, ?, ?, encapsulation FROM devices WHERE devices.imei = ?;");
    insCommandSms = cn.prepareStatement(
            "insert into commands (imei, command_id, answer, ans_date, error, command) values (?, ?, ?, ?, ?, ?);"
    );
    checkUser = cn.prepareStatement("select * from users where name=? AND password=? LIMIT 1;");
    getUserAccess = cn.prepareStatement("select access from users where name=?;");
    addGprsConnectEntry = cn.prepareStatement(
            "insert into gprs (conndate, imei, `signal`, sim, balance, firmware, revision) values (?, ?, ?, ?, ?, ?, ?);"
    );
    // Closes the newest still open gprs row of an imei. The id lookup is wrapped in a derived
    // table because MySQL rejects reading the updated table in a direct subquery.
    addGprsDisconnectEntry = cn.prepareStatement(
            "UPDATE gprs SET gprs.traffic=?, gprs.disdate=? WHERE gprs.imei=? and gprs.disdate is null and id = (SELECT max(id) FROM (SELECT id FROM gprs where imei=?) AS mcd)"
    );
    editDevAddress = cn.prepareStatement("UPDATE devices SET ip=?, port=? WHERE imei=?;");
    // Ascending order matters: getFreeIpAndPort takes the first row as the smallest used port.
    getPortList = cn.prepareStatement(
            "select `port` from irzserver.devices where `ip` = ? order by port asc;"
    );
    firstIpPortExist = cn.prepareStatement(
            "SELECT count(*) FROM irzserver.devices where ip = ? AND port = ?;"
    );
    Logger.logd("DB: connectMySqlDb finished", DEBUG_DB);
  }

  /**
   * Opens the SQLite file ChannelServer in the server application directory as cn and counts
   * tables named devactions in sqlite_master.
   */
  static boolean connectSQLite() throws SQLException, ClassNotFoundException { //returns true if the database still has to be imported
    Logger.logd("DB: connectSQLite", DEBUG_DB);
    Class.forName("org.sqlite.JDBC");
    cn = DriverManager.getConnection("jdbc:sqlite:" + NIOServer.getServerAppDir() + "ChannelServer");
    try (Statement stat = cn.createStatement()) {
      try (ResultSet rs = stat.executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='devactions';")) {
        boolean b = rs.getInt(1) == 0;
        Logger.logd("DB: connectSQLite finished", DEBUG_DB);
        return b;
      }
    }
  }

  /**
   * Sets the type flag, ip and port of the device with this imei; LIMIT 1 keeps the change to a
   * single row.
   */
  static void updateDeviceAddress(String imei, Device.Address newAddress) throws SQLException {
    Logger.logd("DB: Update device address", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement(
              "UPDATE devices SET type=?, ip=?, port=? WHERE imei=? LIMIT 1;")) {
        prep.setBoolean(1, newAddress.isIp);
        prep.setString(2, newAddress.ip);
        prep.setInt(3, newAddress.port);
        prep.setString(4, imei);
        prep.executeUpdate();
        Logger.logd("DB: Update device address finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Lists the addresses of devices whose callback flag is 1; the list is empty when there are
   * none.
   */
  static List<Device.Address> getCallbackOn() throws SQLException {
    Logger.logd("DB: getCallbackOn", DEBUG_DB);
    List<Device.Address> callbackOn = new LinkedList<>();
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement("SELECT ip, port, type FROM devices WHERE callback = 1;")) {
        try (ResultSet rs = prep.executeQuery()) {
          while (rs.next()) {
            Device.Address da = new Device.Address(rs.getString("ip"), rs.getInt("port"), rs.getBoolean("type"));
            callbackOn.add(da);
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getCallbackOn finished", DEBUG_DB);
    return callbackOn;
  }

  /**
   * Appends a devactions row with the current time and the device's fields; addDevice passes
   * action 0. A null device writes nothing.
   */
  public static void addDeviceReportEntry(int action, Device device) throws SQLException {
    if (device == null) return;
    Logger.logd("DB: addDeviceReportEntry", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement(
              "insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
        prep.setLong(1, NIOServer.currentTimeMillis());
        prep.setInt(2, action);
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
        prep.setString(13, device.getDevType());
        prep.executeUpdate();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addDeviceReportEntry finished", DEBUG_DB);
  }

  /**
   * Logs an edit as action 2 with the new device's fields, only when isEqual says the two devices
   * differ; there is no reconnect retry here, so a lost connection is thrown at once.
   */
  public static void editDeviceReportEntry(Device newDev, Device oldDev) throws SQLException {
    if (newDev.isEqual(oldDev)) return;
    Logger.logd("DB: editDeviceReportEntry", DEBUG_DB);
    long now = NIOServer.currentTimeMillis();
    try (PreparedStatement preparedStatement = cn.prepareStatement(
            "insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap, devtype) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
      preparedStatement.setLong(1, now);
      preparedStatement.setInt(2, 2);
      preparedStatement.setString(3, newDev.getImei());
      preparedStatement.setString(4, newDev.getDescription());
      preparedStatement.setBoolean(5, newDev.isTC65());
      preparedStatement.setBoolean(6, newDev.isIp());
      preparedStatement.setString(7, newDev.getIP());
      preparedStatement.setInt(8, newDev.getPort());
      preparedStatement.setString(9, newDev.getPhone1());
      preparedStatement.setString(10, newDev.getPhone2());
      preparedStatement.setString(11, newDev.getTimetable());
      preparedStatement.setString(12, newDev.getOTAP());
      preparedStatement.setString(13, newDev.getDevType());
      preparedStatement.executeUpdate();
    }
    Logger.logd("DB: editDeviceReportEntry finished", DEBUG_DB);
  }

  /**
   * Returns the commands not read before, grouped by imei: rows with an id above
   * lastSelectedCommandId, a command, no answer yet and fewer attempts than the configured limit.
   */
  public static HashMap<String, ArrayList<RemoteDevCommand>> getNewCommands() throws SQLException {
    HashMap<String, ArrayList<RemoteDevCommand>> res = new HashMap<>();
    Logger.logd("DB: getNewCommands", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        getNewCommands.setLong(1, lastSelectedCommandId);
        // This runs on the shared statement, and the parameter is bound just before it, so both
        // must stay together.
        ResultSet rs = getNewCommands.executeQuery();
        while (rs.next()) {
          res.computeIfAbsent(rs.getString("imei"), k -> new ArrayList<>()).add(
                  new RemoteDevCommand(
                          rs.getBytes("command"), rs.getInt("attempts"), rs.getBoolean("interrupt"),
                          rs.getLong("queued"), rs.getLong("id"), rs.getString("encapsulation")));
          // Keeps the id of the last row read, and the next call starts after it.
          lastSelectedCommandId = rs.getLong("id");
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getNewCommands finished", DEBUG_DB);
    return res;
  }

  /**
   * Stamps a command row with the send time and adds one to its attempts; getNewCommands skips
   * rows whose attempts reach the limit.
   */
  static void updCommandSent(long id) throws SQLException {
    Logger.logd("DB: updCommandSent", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        updCommandSent.setLong(1, NIOServer.currentTimeMillis());
        updCommandSent.setLong(2, id);
        updCommandSent.executeUpdate();
        return;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: updCommandSent finished", DEBUG_DB);
  }

  /**
   * Stores answer bytes, error flag and answer time on the command row with this id; the answer is
   * also logged in hex.
   */
  static void updCommandAns(long id, byte[] answer, boolean error, long ans_date) throws SQLException {
    Logger.logd("DB: updCommandAns", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        Logger.log("Encapsulation command answer: " + HexConverter.bytesToHex(answer));
        // For id 16 with a negative first byte, that byte is read as unsigned, reduced by 100 and
        // passed as text to updCommandAns2 with command id 64: a byte of -56 gives -56 + 256 - 100
        // = 100, so "100" is written. answer must hold at least one byte here.
        if (id == 16 && answer[0] < 0) {
          updCommandAns2(Long.toString(id),
                  Integer.toString(Integer.parseInt(Byte.toString(answer[0])) + 256 - 100), 64, error, ans_date);
        }
        updCommandAns.setBytes(1, answer);
        updCommandAns.setBoolean(2, error);
        updCommandAns.setLong(3, ans_date);
        updCommandAns.setLong(4, id);
        updCommandAns.executeUpdate();
        Logger.logd("DB: updCommandAns finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Writes a text answer, error flag and time onto the newest command row whose command_id matches
   * and whose imei equals the first argument; the answer is also written to the log.
   */
  static void updCommandAns2(String id, String answer, int command_id, boolean error, long ans_date) throws SQLException {
    Logger.logd("DB: updCommandAns2", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        updCommandAns2.setString(1, answer);
        Logger.log("updCommandAnswer: " + answer);
        updCommandAns2.setBoolean(2, error);
        updCommandAns2.setLong(3, ans_date);
        updCommandAns2.setInt(4, command_id);
        updCommandAns2.setString(5, id);
        updCommandAns2.executeUpdate();
        Logger.logd("DB: updCommandAns2 finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Inserts one command row holding both the command text and its answer; insCommandSmsBatchCommit
   * executes rows queued on the same shared statement.
   */
  static void insCommandSms(String imei, String answer, int command_id, String command, boolean error, long ans_date) throws SQLException {
    Logger.logd("DB: insCommandSms", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        insCommandSms.setString(1, imei);
        insCommandSms.setInt(2, command_id);
        insCommandSms.setString(3, answer);
        insCommandSms.setLong(4, ans_date);
        insCommandSms.setBoolean(5, error);
        insCommandSms.setString(6, command);
        insCommandSms.executeUpdate();
        Logger.logd("DB: insCommandSms finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Records a device answer as a new command row; imei is bound twice, once as the stored value
   * and once to look up the device's encapsulation.
   */
  static void insDeviceAns(String imei, int commandId, byte[] answer, long ans_date, boolean error) throws SQLException {
    Logger.logd("DB: insDeviceAns", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        insDeviceAns.setString(1, imei);
        insDeviceAns.setInt(2, commandId);
        insDeviceAns.setBytes(3, answer);
        insDeviceAns.setLong(4, ans_date);
        insDeviceAns.setBoolean(5, error);
        insDeviceAns.setString(6, imei);
        insDeviceAns.executeUpdate();
        Logger.logd("DB: insDeviceAns finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if ((attempt != 0) || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Binds the same values as insDeviceAns but only queues the row; nothing is written until
   * insDeviceAnsBatchCommit runs.
   */
  static void insDeviceAnsBatch(String imei, int id, byte[] answer, long ans_date, boolean error) throws SQLException {
    Logger.logd("DB: insDeviceAnsBatch", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        insDeviceAns.setString(1, imei);
        insDeviceAns.setInt(2, id);
        insDeviceAns.setBytes(3, answer);
        insDeviceAns.setLong(4, ans_date);
        insDeviceAns.setBoolean(5, error);
        insDeviceAns.setString(6, imei);
        insDeviceAns.addBatch();
        Logger.logd("DB: insDeviceAnsBatch finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Executes the rows queued on insCommandSms.
   */
  static void insCommandSmsBatchCommit() throws SQLException {
    Logger.logd("DB: insCommandSmsBatchCommit", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        insCommandSms.executeBatch();
        Logger.logd("DB: insCommandSmsBatchCommit finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Executes the rows queued by insDeviceAnsBatch. Queuing and executing must happen on the same
   * connection: a reconnect replaces the statement, and the new one starts with an empty queue.
   */
  static void insDeviceAnsBatchCommit() throws SQLException {
    Logger.logd("DB: insDeviceAnsBatchCommit", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        insDeviceAns.executeBatch();
        Logger.logd("DB: insDeviceAnsBatchCommit finished", DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
  }

  /**
   * Checks an imei and password pair; on a match it stamps con_time with the current milliseconds
   * as text and returns the stored address, otherwise null.
   */
  static Device.Address isAuthenticated(String imei, String pass) throws SQLException {
    Logger.logd("DB: isAuthenticated", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      isAuthPrep.setString(1, imei);
      isAuthPrep.setString(2, pass);
      try (ResultSet rs = isAuthPrep.executeQuery()) {
        if (rs.next()) {
          try (PreparedStatement statement = cn.prepareStatement("UPDATE `devices` SET `con_time`=? WHERE `imei`=?")) {
            statement.setString(1, String.valueOf(NIOServer.currentTimeMillis()));
            statement.setString(2, imei);
            statement.executeUpdate();
          }
          Logger.logd("DB: isAuthenticated finished", DEBUG_DB);
          return new Device.Address(rs.getString(1), rs.getInt(2), rs.getBoolean(3));
        }
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: isAuthenticated finished", DEBUG_DB);
    return null;
  }

  /**
   * Writes a message through a named log4j logger, giving it an NT event log appender the first
   * time it has no appenders.
   */
  public static void addEventMessage(String mes, Level level) {
    org.apache.log4j.Logger myLogger = org.apache.log4j.Logger.getLogger("iRZ Collector server");
    if (!myLogger.getAllAppenders().hasMoreElements()) {
      PatternLayout myLayout = new PatternLayout("%m%n");
      NTEventLogAppender eventLogAppender = new NTEventLogAppender("iRZ Collector server", myLayout);
      myLogger.addAppender(eventLogAppender);
    }
    // The given level becomes the threshold while the message is always logged at ERROR, so it
    // appears for any threshold up to ERROR but not for FATAL or OFF.
    myLogger.setLevel(level);
    myLogger.error(mes);
  }
  
  /**
   * Synchronized because it binds the shared authPrep; stores the values a device reported on the
   * row whose imei and password both match, then returns its address and fills an empty
   * description. Returns null when nothing matched.
   */
  static synchronized Device.Address doAuthentication(String imei, String password, int state, Integer firmware, Boolean sim, String timetable, boolean tc65, boolean server, String serveraddress, Integer revision, String interf, String hardware, String encProt, String devType, String desc) throws SQLException {
    Logger.logd("DB: doAuthentication", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        authPrep.setInt(1, state);
        // firmware, sim and revision are unboxed, so none of them may be null.
        authPrep.setInt(2, firmware);
        // sim is stored inverted.
        authPrep.setBoolean(3, !sim);
        authPrep.setString(4, timetable);
        authPrep.setBoolean(5, tc65);
        authPrep.setBoolean(6, server);
        authPrep.setString(7, serveraddress);
        authPrep.setInt(8, revision);
        authPrep.setString(9, interf);
        authPrep.setString(10, hardware);
        authPrep.setString(11, encProt);
        authPrep.setString(12, devType);
        authPrep.setString(13, imei);
        authPrep.setString(14, password);
        // An update count above zero counts as a successful login; the address is then read back
        // from the row.
        if (authPrep.executeUpdate() > 0) {
          Device.Address result = getPortAndIP(imei);
          updateDeviceDescriptionIfNotExist(imei, desc);
          Logger.logd("DB: doAuthentication finished", DEBUG_DB);
          return result;
        }
        // No match ends the loop without a second attempt.
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt == 1) throw ex;
        if (!reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: doAuthentication finished", DEBUG_DB);
    return null;
  }
  
   /**
    * Writes desc only when the stored description is null or empty, or when no row has the imei,
    * in which case the update changes nothing. Any exception is logged and swallowed, so
    * doAuthentication still returns its address.
    */
   private static void updateDeviceDescriptionIfNotExist(String imei, String desc) {
    Logger.logd("DB: updateDeviceDescriptionIfNotExist",DEBUG_DB);
    try (PreparedStatement st = cn.prepareStatement("SELECT description FROM devices WHERE `imei`=?;")) {
      st.setString(1, imei);
      try (ResultSet rs = st.executeQuery()) {
        if (rs.next()) {
          String result = rs.getString(1);
          if (result == null || result.isEmpty()) {
            updateDeviceDescription(imei, desc);
          }
        } 
        else {
          updateDeviceDescription(imei, desc);
        } 
      }
    } catch (Exception e) {
      Logger.log(e);
    }
    Logger.logd("DB: updateDeviceDescriptionIfNotExist finished", DEBUG_DB);
  }
  
  /**
   * Overwrites description unconditionally; the caller decides whether that is wanted.
   */
  private static void updateDeviceDescription(String imei, String desc) throws SQLException {
    Logger.logd("DB: updateDeviceDescription",DEBUG_DB);
    try (PreparedStatement st = cn.prepareStatement("UPDATE `devices` SET `description`=? WHERE `imei`=?;")) {
      st.setString(1, desc);
      st.setString(2, imei);
      st.executeUpdate();
    } 
    Logger.logd("DB: updateDeviceDescription finished", DEBUG_DB);
  }

  /**
   * Sets one device's state; a null imei is ignored, and the log line says whether executeUpdate
   * reported a row.
   */
  static void setState(String imei, int state) throws SQLException {
    String message = "DB: setState - IMEI: " + imei;
    Logger.logd(message, DEBUG_DB);
    if (imei == null) {
      Logger.logd("DB: setState finished - IMEI: null", DEBUG_DB);
      return;
    }

    // The loop allows three attempts, but the catch rethrows on any attempt after the first, so at
    // most two run.
    for (int attempt = 0; attempt < 3; attempt++) {
      try {
        // A new statement is prepared on every attempt.
        PreparedStatement SetStatus = cn.prepareStatement(""
                + "UPDATE `devices`"
                + " SET `state`=?"
                + " WHERE `imei`=?;");
        SetStatus.setInt(1, state);
        SetStatus.setString(2, imei);
        int rowsAffected = SetStatus.executeUpdate();
        if (rowsAffected > 0) {
          String message2 = "Device status has changed";
          message2 += " - IMEI: " + imei;

          Logger.log(message2);
        } else {
          String message2 = "Device status hasn't changed";
          message2 += " - IMEI: " + imei;
          Logger.log(message2);
        }

        Logger.logd("DB: setState finished - IMEI: " + imei, DEBUG_DB);
        break;
      } catch (SQLNonTransientConnectionException ex) {
        String s = "Status hasn't changed";
        s += " (sql error) - IMEI: " + imei;
        Logger.log(s, ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: setState finished - IMEI: " + imei, DEBUG_DB);
  }
  
  /**
   * Blocks the caller while the server's process list shows a running query on the server's
   * database whose text mentions devices, polling every two seconds; queries running for at least
   * a second are logged.
   */
  private static void suspendQuery() {
    String queryOld = null;
    while(true){
      try {
        try (PreparedStatement st = cn.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.PROCESSLIST WHERE COMMAND = 'Query' and DB = 'irzserver';")) {
          try (ResultSet rs = st.executeQuery()) {
            boolean devices = false;
            while(rs.next()){
              String query = rs.getString("INFO");
              int time = rs.getInt("TIME");
              if(time > 0) Logger.log("DB: Slow query(time: " + time + ") - " + query);
              if(query.contains("devices")){
                // Repeats of the same devices query are logged once, by comparing with the last
                // one logged.
                if(!query.equals(queryOld)){
                  queryOld = query;
                  Logger.log("DB: Devices query - " + query);
                }
                devices = true;
              }
            }
            if(devices){
              Thread.sleep(2000);
              continue;
            }
          }
        }
        break;
      } catch(Exception e){
        Logger.log(e);
      }      
    }
  }
  
  

  /**
   * Synchronized so the shared getDevice statement keeps its parameter between binding and
   * execution; returns the device with this imei, or null.
   */
  public static synchronized Device getDevice(String imei) throws SQLException {
    Device device = null;
    Logger.logd("DB: getDevice1", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      getDevice.setString(1, imei);
      
	  try (ResultSet rs = getDevice.executeQuery()) {

		  if (rs != null) {
			  if (rs.next()) {
				  String phone2 = "";
				  // Null phone2 and otap become empty strings; other text columns may stay null.
				  if (rs.getString("phone2") != null) phone2 = rs.getString("phone2");
				  device = new Device(rs.getString("imei"), rs.getString("ip"), rs.getString("description"), rs.getInt("state"), rs.getInt("port"),
						  rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim"), rs.getString("phone1"), phone2,
						  rs.getString("otap") == null ? "" : rs.getString("otap"), rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65"),
						  rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery"),
						  rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"), rs.getString("encapsulation"),
						  rs.getString("devtype"), rs.getBoolean("callback"));

				  Logger.logd("DB: getDevice1 finished", DEBUG_DB);
				  return device;
			  }
		  }
		  break;
	  } catch (SQLNonTransientConnectionException ex) {
		  Logger.log(ex);
		  if (attempt == 1) throw ex;
		  // The reconnect result is not checked; the second attempt runs on whatever connection
		  // exists and rethrows if it fails again.
		  reconnect(conParams);
	  }
    }
    Logger.logd("DB: getDevice1 finished", DEBUG_DB);
    return device;
  }

  /**
   * Looks a device up by ip, the IP/non-IP type flag and port, all three needing to match; returns
   * the first match or null.
   */
  public static synchronized Device getDevice(Device.Address address) throws SQLException {
    Device device = null;
    Logger.logd("DB: getDevice2", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      getDeviceByAddress.setString(1, address.ip);
      getDeviceByAddress.setBoolean(2, address.isIp);
      getDeviceByAddress.setInt(3, address.port);
      try (ResultSet rs = getDeviceByAddress.executeQuery()) {
        if (rs != null) {
          if (rs.next()) {
            String phone2 = "";
            if (rs.getString("phone2") != null) phone2 = rs.getString("phone2");
            device = new Device(rs.getString("imei"), rs.getString("ip"), rs.getString("description"), rs.getInt("state"), rs.getInt("port"),
                    rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim"), rs.getString("phone1"), phone2,
                    rs.getString("otap") == null ? "" : rs.getString("otap"), rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65"),
                    rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery"),
                    rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"), rs.getString("encapsulation"),
                    rs.getString("devtype"), rs.getBoolean("callback"));
            Logger.logd("DB: getDevice2 finished", DEBUG_DB);
            return device;
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt == 1) throw ex;
        reconnect(conParams);
      }
    }
    Logger.logd("DB: getDevice2 finished", DEBUG_DB);
    return device;
  }

  /**
   * Reads the delivery flag of a device; an unknown imei gives false.
   */
  public static boolean isDevDeliver(String imei) throws SQLException {
    boolean deliver = false;
    Logger.logd("DB: isDevDeliver", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement stat = cn.prepareStatement("select delivery from devices where imei=?;")) {
        stat.setString(1, imei);
        try (ResultSet rs = stat.executeQuery()) {
          if ((rs != null) && rs.next()) deliver = rs.getBoolean("delivery");
          Logger.logd("DB: isDevDeliver finished", DEBUG_DB);
          return deliver;
        }
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: isDevDeliver finished", DEBUG_DB);
    return deliver;
  }

  /**
   * Finds a device whose phone1 or phone2 equals the number; with several matches, whichever row
   * the database returns first is used.
   */
  public static Device getDeviceByPhone(String phone) throws SQLException {
    Device device = null;
    Logger.logd("DB: getDeviceByPhone", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement stat = cn.prepareStatement("select * from devices where phone1=? OR phone2=?;")) {
        stat.setString(1, phone);
        stat.setString(2, phone);
        try (ResultSet rs = stat.executeQuery()) {
          if (rs.next()) {
            String phone2 = "";
            if (rs.getString("phone2") != null) phone2 = rs.getString("phone2");
            device = new Device(rs.getString("imei"), rs.getString("ip"), rs.getString("description"), rs.getInt("state"), rs.getInt("port"),
                    rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim"), rs.getString("phone1"), phone2,
                    rs.getString("otap") == null ? "" : rs.getString("otap"), rs.getString("timetable"), rs.getString("password"), rs.getBoolean("tc65"),
                    rs.getBoolean("mode"), rs.getString("serveraddress"), rs.getBoolean("delivery"),
                    rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"), rs.getString("encapsulation"),
                    rs.getString("devtype"), rs.getBoolean("callback"));
            Logger.logd("DB: getDeviceByPhone finished", DEBUG_DB);
            return device;
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getDeviceByPhone finished", DEBUG_DB);
    return device;
  }

  /**
   * Returns every device's address paired with its imei; the columns come back as type, ip, port
   * and imei and are read by position.
   */
  static Device.AddressImei[] getPortsAndIPs() throws SQLException {
    ArrayList<Device.AddressImei> addressImeiList = new ArrayList<>();
    Logger.logd("DB: getPortsAndIPs", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (Statement stat = cn.createStatement()) {
        try (ResultSet rs = stat.executeQuery("select type, ip, port, imei from devices;")) {
          while (rs.next()) {
            addressImeiList.add(new Device.AddressImei(
                    new Device.Address(rs.getString(2), rs.getInt(3), rs.getBoolean(1)),
                    rs.getString(4)));
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Device.AddressImei[] res = new Device.AddressImei[addressImeiList.size()];
    addressImeiList.toArray(res);
    Logger.logd("DB: getPortsAndIPs finished", DEBUG_DB);
    return res;
  }

  /**
   * Collects ip and port of every non-IP device with a non-empty ip as one flat array of pairs:
   * rows (3, 1) and (5, 2) give [3, 1, 5, 2]. For these devices the ip column holds a number, as
   * the report import stores it after stripping the COM prefix.
   */
  public static Integer[] getBusyComPorts() throws SQLException {
    ArrayList<Integer> ports = new ArrayList<>();
    Logger.logd("DB: getBusyComPorts", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (Statement stat = cn.createStatement()) {
        try (ResultSet rs = stat.executeQuery("select ip, port from devices where type=0 AND ip IS NOT null AND ip != '';")) {
          while (rs.next()) {
            ports.add(rs.getInt(1));
            ports.add(rs.getInt(2));
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Integer[] res = new Integer[ports.size()];
    ports.toArray(res);
    Logger.logd("DB: getBusyComPorts finished", DEBUG_DB);
    return res;
  }

  /**
   * Reads the address of the device with this imei, or null; doAuthentication calls it after a
   * successful update.
   */
  private static Device.Address getPortAndIP(String imei) throws SQLException {
    Device.Address address = null;
    Logger.logd("DB: getPortAndIP", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      getPortAndIp.setString(1, imei);
      try (ResultSet rs = getPortAndIp.executeQuery()) {
        if (rs.next()) address = new Device.Address(rs.getString(2), rs.getInt(3), rs.getBoolean(1));
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getPortAndIP finished", DEBUG_DB);
    return address;
  }

  /**
   * Registers a device: a non-IP device is handed to WorkerThread.startAppCOMThread, an IP device
   * gets an address and a listening server socket, and then devices gets either a new row or, for
   * a known imei, only the new address.
   */
  static void addDevice(Device newDevice) throws SQLException {
    if (!newDevice.isIp()) WorkerThread.startAppCOMThread(newDevice, null);
    else {
      // An ip that is null, empty or "0" means no address was chosen, so one is allocated from the
      // configured range.
      if ((newDevice.getIP() == null) || newDevice.getIP().isEmpty() || newDevice.getIP().equals("0")) {
        Device.Address deviceAddress = null;
        if (WorkerThread.rulesIp != null) deviceAddress = getFreeIpAndPort();
        // With no configured IP or no free port an error event is raised and nothing is stored.
        if (deviceAddress == null) {
          addEventMessage(language[36], Level.ERROR);
          return;
        }
        newDevice.setIP(deviceAddress.ip);
        newDevice.setPort(deviceAddress.port);
      }
      try {
        // A socket error is only logged; the device is still stored.
        NIOAppServer.addServerSocket(new Device.Address(newDevice.getIP(), newDevice.getPort(), true));
      } catch (IOException ex) {
        Logger.log(ex);
      }
    }
    Logger.logd("DB: addDevice", DEBUG_DB);
    // Read once before the loop; it decides between inserting a row and updating the address.
    Device oldDev = getDevice(newDevice.getImei());
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        if (oldDev == null) {
          addDevice.setString(1, newDevice.getImei());
          addDevice.setString(2, newDevice.getDescription());
          // Parameters are bound by index, so setting 5 before 4 makes no difference.
          addDevice.setString(3, newDevice.getPort().toString());
          addDevice.setString(5, newDevice.getIP());
          addDevice.setInt(4, newDevice.getStatus());
          addDevice.setBoolean(6, newDevice.isIp());
          addDevice.setString(7, newDevice.getFirmware().toString());
          // sim is always stored as true for a new device.
          addDevice.setBoolean(8, true);
          addDevice.setString(9, newDevice.getPhone1());
          addDevice.setString(10, newDevice.getPhone2());
          addDevice.setString(11, newDevice.getTimetable());
          // getOTAP and getPassword must not return null here; a blank OTAP is stored as NULL, and
          // an empty password becomes DEFAULT_PASSWORD.
          addDevice.setString(12, newDevice.getOTAP().trim().isEmpty() ? null : newDevice.getOTAP());
          addDevice.setString(13, newDevice.getPassword().isEmpty() ? DEFAULT_PASSWORD : newDevice.getPassword());
          addDevice.setBoolean(14, newDevice.isTC65());
          addDevice.setBoolean(15, newDevice.getDelivery());
          addDevice.setString(16, newDevice.getDevType() == null ? "" : newDevice.getDevType());
          addDevice.setBoolean(17, newDevice.getCallback());
          addDevice.executeUpdate();
          addDeviceReportEntry(0, newDevice);
        } else {
          // A known device keeps its other columns; only ip and port change, and the report entry
          // still uses action 0.
          editDevAddress.setString(1, newDevice.getIP());
          editDevAddress.setInt(2, newDevice.getPort());
          editDevAddress.setString(3, newDevice.getImei());
          editDevAddress.executeUpdate();
          addDeviceReportEntry(0, newDevice);
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addDevice finished", DEBUG_DB);
  }

  /**
   * Finds the earliest record date over all devices in gprs or csq. It returns 0 when there are no
   * devices and -1 when no device has records; errors are logged and the value found so far is
   * returned.
   */
  static long getOldestStatisticDataRecordDate(String table){
    Logger.logd("DB: getOldestStatisticDataRecordDate", DEBUG_DB);
    long oldestRecordDate = 0;
    try {
      try (PreparedStatement ps = cn.prepareStatement("select imei from devices;")){
        try(ResultSet rs = ps.executeQuery()){
          if(rs.next()){
            oldestRecordDate = getLastStatisticDataRecord(rs.getString(1), table);
            while(rs.next()){
              long date = getLastStatisticDataRecord(rs.getString(1), table);
              // A -1 so far is replaced by the next device's value, then smaller real dates win:
              // for -1, 500 and 300 the result moves from -1 to 500 to 300.
              if(oldestRecordDate == -1){
                oldestRecordDate = date; 
              }
              if(date != -1 && date < oldestRecordDate){
                oldestRecordDate = date;
              }                
            }
          }
        }
      }
    } catch (SQLException e) {
      Logger.log(e);
    }
    Logger.logd("DB: getOldestStatisticDataRecordDate finished", DEBUG_DB);
    return oldestRecordDate;
  }
  
  /**
   * Orders ascending and returns the first, so the smallest, date of an imei in gprs, or in csq
   * for any other table name; -1 when it has none or on error.
   */
  private static long getLastStatisticDataRecord(String imei, String table){
    Logger.logd("DB: getLastStatisticDataRecord", DEBUG_DB);
    String sql;
    if(table.equals("gprs")){
      sql = "select conndate from gprs where imei=? order by conndate ASC;";
    }
    else {//table == "csq"
      sql = "select date from csq where imei=? order by date ASC;";
    }
    try {
      try(PreparedStatement ps = cn.prepareStatement(sql)){
        ps.setString(1, imei);
        try(ResultSet rs = ps.executeQuery()){
          if(rs.next()){
            Logger.logd("DB: getLastStatisticDataRecord finished", DEBUG_DB);
            return rs.getLong(1);
          }
        }
      }
    } catch (SQLException e) {
      Logger.log(e);
    }
    Logger.logd("DB: getLastStatisticDataRecord finished", DEBUG_DB);
    return -1;    
  }
  
  /**
   * For every device keeps only the rows with its newest date and deletes older ones: gprs dates
   * 100, 200 and 300 leave only the 300 row. Any table name other than gprs means csq.
   */
  static void deleteOldStatisticDataRecords(String table){
    Logger.logd("DB: deleteOldStatisticDataRecords", DEBUG_DB);
    String lastImeiStStr;
    String deleteOldRecordsStStr;
    if(table.equals("gprs")){
      lastImeiStStr = "select conndate from gprs where imei=? order by conndate DESC;";
      deleteOldRecordsStStr = "delete from gprs where imei=? and conndate < ?;";
    }
    else {//table == "csq"
      lastImeiStStr = "select date from csq where imei=? order by date DESC;";
      deleteOldRecordsStStr = "delete from csq where imei=? and date < ?;";
    }
    try {
      try(PreparedStatement allImeisSt = cn.prepareStatement("select imei from devices;")){
        try(ResultSet allImeisRs = allImeisSt.executeQuery()){
          while(allImeisRs.next()){
            String imei = allImeisRs.getString(1); 
            try(PreparedStatement lastImeiSt = cn.prepareStatement(lastImeiStStr)){
              lastImeiSt.setString(1, imei);
              ResultSet lastImeiRecordRs = lastImeiSt.executeQuery();
              if(lastImeiRecordRs.next()){
                String lastRecord = lastImeiRecordRs.getString(1);
                PreparedStatement deleteOldRecordsSt = cn.prepareStatement(deleteOldRecordsStStr);
                deleteOldRecordsSt.setString(1, imei);
                deleteOldRecordsSt.setString(2, lastRecord);
                deleteOldRecordsSt.execute();
              }
            }
            catch(SQLException e){
              Logger.log(e);
            }
          }
        }
      }
    } catch (SQLException e) {
      Logger.log(e);
    } 
    Logger.logd("DB: deleteOldStatisticDataRecords finished", DEBUG_DB);
  }

  /**
   * Adds a gprs connect row. The balance text becomes a float or NULL, and when GPRS history
   * storage is off, the device's earlier rows are deleted first so only the newest remains.
   */
  static void addGPRSConnectionEntry(String imei, Integer signal, boolean sim, String balance, Integer firm, Integer revision, long connTime) throws SQLException {
    Logger.logd("DB: addGPRSConnectionEntry1. Time - " + connTime, DEBUG_DB);
    float b = -1;
    // Empty or non-numeric balance leaves b at -1, stored as NULL; a parsed balance of exactly -1
    // is stored as NULL too.
    if (!balance.isEmpty()) try {
      b = Float.parseFloat(balance);
    } catch (NumberFormatException e) {
      Logger.log(e);
    }
    // Boolean.valueOf gives true only for the text true in any letter case, so a missing setting
    // means storage is off.
    boolean storeGprsData = Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE"));
    if(!storeGprsData){
    //Set last record in gprs as a first one.
      try (PreparedStatement deleteOldRow = cn.prepareStatement("delete from gprs where imei=?;")){
        deleteOldRow.setString(1, imei);
        deleteOldRow.execute();
      } catch (SQLException e) {
        Logger.log(e);
      }
    }
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
    	addGprsConnectEntry.setLong(1, connTime);
        addGprsConnectEntry.setString(2, imei);
        // signal, firm and revision are unboxed, so they must not be null.
        addGprsConnectEntry.setInt(3, signal);
        addGprsConnectEntry.setBoolean(4, sim);
        if (b == -1) addGprsConnectEntry.setNull(5, Types.FLOAT);
        else addGprsConnectEntry.setFloat(5, b);
        addGprsConnectEntry.setInt(6, firm);
        addGprsConnectEntry.setInt(7, revision);
        addGprsConnectEntry.execute();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addGPRSConnectionEntry1 finished", DEBUG_DB);
  }

  /**
   * Closes the newest open gprs row of an imei with its traffic and disconnect time; null traffic
   * skips it. With batch set the update is only queued for executeBatchDisconnect.
   */
  static void addGPRSDisconnectionEntry(String imei, Integer traffic, long disconnectionDate, boolean batch) throws SQLException {
    if (traffic == null) return;
    Logger.logd("DB: addGPRSConnectionEntry2 - IMEI: " + imei, DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        addGprsDisconnectEntry.setInt(1, traffic);
        addGprsDisconnectEntry.setLong(2, disconnectionDate);
        addGprsDisconnectEntry.setString(3, imei);
        addGprsDisconnectEntry.setString(4, imei);
        if (!batch) addGprsDisconnectEntry.executeUpdate();
        else addGprsDisconnectEntry.addBatch();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addGPRSConnectionEntry2 finished - IMEI: " + imei, DEBUG_DB);
  }

  /**
   * Runs the queued disconnect updates; an ArrayIndexOutOfBoundsException from executeBatch is
   * logged instead of thrown.
   */
  static void executeBatchDisconnect() throws SQLException {
    Logger.logd("DB: executeBatchDisconnect", DEBUG_DB);
    try {
      addGprsDisconnectEntry.executeBatch();
    } catch (ArrayIndexOutOfBoundsException e) {
      Logger.log(e);
    }
    Logger.logd("DB: executeBatchDisconnect finished", DEBUG_DB);
  }

  /**
   * Closes the open gprs row of every connected device with its current traffic, as one batch;
   * channels with no traffic entry pass null and are skipped.
   */
  static void flushGPRSStats() throws SQLException {
    Logger.logd("DB: flushGPRSStats", DEBUG_DB);
    if (NIOServer.imeiOnline != null && NIOServer.traffic != null) {
      for (int attempt = 0; attempt < 2; attempt++) {
        try {
          for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
            String imei = entry.getValue();
            // The channel is the key of both maps, so it finds the traffic of the same connection.
            addGPRSDisconnectionEntry(imei, NIOServer.traffic.get(entry.getKey()), NIOServer.currentTimeMillis(), true);
          }
          executeBatchDisconnect();
          break;
        } catch (SQLNonTransientConnectionException ex) {
          Logger.log(ex);
          if (attempt != 0 || !reconnect(conParams)) throw ex;
        }
      }
    }
    Logger.logd("DB: flushGPRSStats finished", DEBUG_DB);
  }

  /**
   * Logs a settings result in the set table with the current time; a null device writes nothing.
   */
  static void addSettingsEntry(Device dev, int result) throws SQLException {
    if (dev == null) return;
    Logger.logd("DB: addSettingsEntry", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep
              = cn.prepareStatement("insert into `set` (date, imei, description, result) values (?" + ", ?, ?, ?);")) {
        prep.setLong(1, NIOServer.currentTimeMillis());
        prep.setString(2, dev.getImei());
        prep.setString(3, dev.getDescription());
        prep.setInt(4, result);
        prep.execute();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addSettingsEntry finished", DEBUG_DB);
  }

  /**
   * Same as addSettingsEntry for the sms table, except that the date is bound as a decimal string.
   */
  public static void addSMSEntry(Device dev, int result) throws SQLException {
    if (dev == null) return;
    Logger.logd("DB: addSMSEntry", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?" + ", ?, ?, ?);")) {
        prep.setString(1, "" + NIOServer.currentTimeMillis());
        prep.setString(2, dev.getImei());
        prep.setString(3, dev.getDescription());
        prep.setInt(4, result);
        prep.execute();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addSMSEntry finished", DEBUG_DB);
  }

  /**
   * Logs a firmware update result unless the device's newest firm row is at most 5000 ms old: with
   * a last date of 10000 and a current time of 14000 the gap is 4000, so nothing is written. dev
   * must not be null.
   */
  public static void addUpdateFirmwareEntry(Device dev, int result) throws SQLException {
    Logger.logd("DB: addUpdateFirmwareEntry", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement stat = cn.prepareStatement("SELECT date FROM firm WHERE imei=? ORDER BY DATE DESC LIMIT 1")) {
        stat.setString(1, dev.getImei());
        try (ResultSet rs = stat.executeQuery()) {
          long last;
          // The date is read as text and parsed, so the stored value must hold digits only.
          if ((rs != null) && rs.next()) last = Long.parseLong(rs.getString("date"));
          else last = 0;
          if ((NIOServer.currentTimeMillis() - last) > 5000) {
            try (PreparedStatement prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);")) {
              prep.setLong(1, NIOServer.currentTimeMillis());
              prep.setString(2, dev.getImei());
              prep.setString(3, dev.getDescription());
              prep.setInt(4, result);
              prep.execute();
            }
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addUpdateFirmwareEntry finished", DEBUG_DB);
  }

  /**
   * Logs a call result in the calls table with the current time; a null device writes nothing.
   */
  public static void addCallEntry(Device dev, int result) throws SQLException {
    if (dev == null) return;
    Logger.logd("DB: addCallEntry", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?" + ", ?, ?, ?);")) {
        prep.setLong(1, NIOServer.currentTimeMillis());
        prep.setString(2, dev.getImei());
        prep.setString(3, dev.getDescription());
        prep.setInt(4, result);
        prep.execute();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addCallEntry finished", DEBUG_DB);
  }

  /**
   * Loads a folder of semicolon-separated log files into one result table: 0 calls, 1 sms, 2 firm,
   * 3 set. Other types and missing or empty folders do nothing.
   */
  private static void importTypicReportToDB(int type) throws IOException, SQLException {
    Logger.logd("DB: importTypicReportToDB", DEBUG_DB);
    File file;
    switch (type) {
      case 0:
        file = new File("reports/remotecontrol/calls/");
        break;
      case 1:
        file = new File("reports/remotecontrol/sms/");
        break;
      case 2:
        file = new File("reports/remotecontrol/upd/");
        break;
      case 3:
        file = new File("reports/remotecontrol/settings/");
        break;
      default:
        return;
    }
    if (!file.exists()) return;
    // Only names ending in .log are read, and every line of every file goes into one batch
    // executed at the end.
    String[] dates = file.list();
    if ((dates == null) || (dates.length == 0)) return;
    byte[] buffer = new byte[1024];
    PreparedStatement prep = null;
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        switch (type) {
          case 0:
            prep = cn.prepareStatement("insert into calls (date, imei, description, result) values (?, ?, ?, ?);");
            break;
          case 1:
            prep = cn.prepareStatement("insert into sms (date, imei, description, result) values (?, ?, ?, ?);");
            break;
          case 2:
            prep = cn.prepareStatement("insert into firm (date, imei, description, result) values (?, ?, ?, ?);");
            break;
          case 3:
            prep = cn.prepareStatement("insert into `set` (date, imei, description, result) values (?, ?, ?, ?);");
            break;
          default:
            return;
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    if (prep == null) return;
    for (String f : dates) {
      if (!f.endsWith(".log")) continue;
      File date = new File(file.getPath() + "/" + f);
      String begin = "";
      InputStream is = new FileInputStream(date);
      while (true) {
        try {
          int count = is.read(buffer);
          // A read of -1 at the end gives an empty string instead of failing.
          String piece = new String(buffer, 0, Math.max(count, 0), StandardCharsets.UTF_8);
          if (!begin.isEmpty()) piece = begin + piece;
          // at the end of the file the last line counts without a newline too
          int end = is.available() <= 0 ? piece.length() : Math.max(piece.lastIndexOf("\n"), 0);
          begin = piece.substring(end);
          piece = piece.substring(0, end);
          // A carried tail that starts with a newline yields an empty first entry, which has one
          // field and is skipped.
          String[] entries = piece.split("\n");
          for (String line : entries) {
            // The -1 limit keeps trailing empty fields. Only four-field lines are stored: date,
            // imei, description and a numeric result.
            String[] params = line.split(";", -1);
            if (params.length == 4) {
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
        // available serves as the end-of-file test for the file stream.
        if (is.available() <= 0) break;
      }
    }
    prep.executeBatch();
    prep.close();
    Logger.logd("DB: importTypicReportToDB finished", DEBUG_DB);
  }

  /**
   * Loads the log files under devices_in_system into devactions; lines need 12 fields, and a line
   * with a blank date continues the previous edit.
   */
  private static void importAddDeleteReportToDB() {
    File file = new File("reports/devices_in_system/");
    if (!file.exists()) return;
    String[] dates = file.list();
    if ((dates == null) || (dates.length == 0)) return;
    Logger.logd("DB: importAddDeleteReportToDB", DEBUG_DB);
    byte[] buffer = new byte[1024];
    PreparedStatement prep = null;
    try {
      for (int attempt = 0; attempt < 2; attempt++) {
        try {
          prep = cn.prepareStatement("insert into devactions (date, action, imei, description, tc65, type, ip, port, phone1, phone2, timetable, otap) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        } catch (SQLNonTransientConnectionException ex) {
          Logger.log(ex);
          if (attempt != 0 || !reconnect(conParams)) throw ex;
        }
        break;
      }
      for (String f : dates) {
        if (!f.endsWith(".log")) continue;
        File date = new File(file.getPath() + "/" + f);
        String begin = "";
        InputStream is = new FileInputStream(date);
        // Date and imei of the last edit line in this file, reused by the lines after it that have
        // a blank date.
        long prevDate = 0;
        String prevImei = "";
        while (true) {
          try {
            int count = is.read(buffer);
            String piece = new String(buffer, 0, Math.max(count, 0), StandardCharsets.UTF_8);
            if (!begin.isEmpty()) piece = begin + piece;
            // at the end of the file the last line counts without a newline too
            int end = is.available() <= 0 ? piece.length() : Math.max(piece.lastIndexOf("\n"), 0);
            begin = piece.substring(end);
            piece = piece.substring(0, end);
            String[] entries = piece.split("\n");
            for (String line : entries) {
              String[] params = line.split(";", -1);
              if (params.length == 12) {
                boolean secondEdit = params[0].trim().isEmpty();
                // A continuation line is stored as another edit, action 2, with the remembered
                // date and imei and its own fields from the fourth onward.
                if (secondEdit) {
                  prep.setLong(1, prevDate);
                  prep.setInt(2, 2);
                  prep.setString(3, prevImei);
                } else {
                  prep.setLong(1, dt.parse(params[0].trim()).getTime());
                  // The action may be written as a number or as the language text; an edit in
                  // either form becomes the remembered one.
                  if (params[1].equals(String.valueOf(2)) || params[1].equals(language[20])) {
                    prevDate = dt.parse(params[0].trim()).getTime();
                    prevImei = params[2];
                  }
                  try {
                    prep.setInt(2, Integer.parseInt(params[1]));
                  } catch (NumberFormatException e) {
                    Logger.log(e);
                    // Text actions map language entries 20, 19 and 18 to 2, 1 and 0; any other
                    // text skips the line.
                    if (params[1].equals(language[20])) prep.setInt(2, 2);
                    else if (params[1].equals(language[19])) prep.setInt(2, 1);
                    else if (params[1].equals(language[18])) prep.setInt(2, 0);
                    else continue;
                  }
                  prep.setString(3, params[2]);
                }
                prep.setString(4, params[3]);
                prep.setBoolean(5, params[4].equals("1"));
                prep.setBoolean(6, params[5].equals("IP"));
                // COM addresses lose their prefix, so "COM4" is stored as ip "4" and a port of
                // "COM4" as 4.
                prep.setString(7, params[6].startsWith("COM") ? params[6].substring(3) : params[6]);
                prep.setInt(8, params[7].startsWith("COM") ? Integer.parseInt(params[7].substring(3)) : Integer.parseInt(params[7]));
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
          if (is.available() <= 0) break;
        }
        // Each file's batch is executed once that file has been read.
        prep.executeBatch();
      }
      if (prep != null) prep.close();
    } catch (SQLException | IOException ex) {
      Logger.log(ex);
    }
    Logger.logd("DB: importAddDeleteReportToDB finished", DEBUG_DB);
  }

  /**
   * Runs every report import in turn; each failure is logged and does not stop the imports after
   * it.
   */
  static void importRepsToDB() {
    importAddDeleteReportToDB();
    try {
      importTypicReportToDB(0);
    } catch (IOException | SQLException ex) {
      Logger.log(ex);
    }
    try {
      importTypicReportToDB(1);
    } catch (IOException | SQLException ex) {
      Logger.log(ex);
    }
    try {
      importTypicReportToDB(2);
    } catch (IOException | SQLException ex) {
      Logger.log(ex);
    }
    try {
      importTypicReportToDB(3);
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
   * Loads reports/gprs/<folder>/<imei>.log files into gprs, taking the imei from the file name
   * without the .log suffix.
   */
  private static void importGPRSReportToDB() throws SQLException, IOException {
    File file = new File("reports/gprs/");
    if (!file.exists()) return;
    String[] dates = file.list();
    if ((dates == null) || (dates.length == 0)) return;
    Logger.logd("DB: importGPRSReportToDB", DEBUG_DB);
    PreparedStatement prep = null;
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        prep = cn.prepareStatement("insert into gprs (conndate, imei, `signal`, balance, sim, disdate, traffic) values (?, ?, ?, ?, ?, ?, ?);");
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
      break;
    }
    if (prep == null) return;
    byte[] buffer = new byte[1024];
    for (String date : dates) {
      File month = new File(file.getPath() + "/" + date);
      String[] ims = month.list();
      if ((ims == null) || (ims.length == 0)) continue;
      for (String imei : ims) {
        if (!imei.endsWith(".log")) continue;
        File im = new File(month.getPath() + "/" + imei);
        String realImei = imei.substring(0, imei.indexOf(".log"));
        String begin = "";
        InputStream is = new FileInputStream(im);
        while (true) {
          try {
            int count = is.read(buffer);
            String piece = new String(buffer, 0, Math.max(count, 0), StandardCharsets.UTF_8);
            if (!begin.isEmpty()) piece = begin + piece;
            // at the end of the file the last line counts without a newline too
            int end = is.available() <= 0 ? piece.length() : Math.max(piece.lastIndexOf("\n"), 0);
            begin = piece.substring(end);
            piece = piece.substring(0, end);
            String[] entries = piece.split("\n");
            for (String line : entries) {
              // Empty entries, such as one left by a carried newline, are skipped.
              if (line.isEmpty()) continue;
              String[] params = line.split(";", -1);
              // Six fields: signal, balance, connect date, a field not read, disconnect date and
              // traffic; sim is set when the second field is "0".
              if (params.length == 6) {
                prep.setLong(1, dt.parse(params[2]).getTime());
                prep.setString(2, realImei);
                prep.setInt(3, Integer.parseInt(params[0]));
                prep.setBoolean(5, params[1].equals("0"));
                if (!params[1].isEmpty()) prep.setDouble(4, Double.parseDouble(params[1]));
                else prep.setNull(4, Types.FLOAT);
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
                if (!params[1].isEmpty()) prep.setDouble(4, Double.parseDouble(params[1]));
                else prep.setNull(4, Types.FLOAT);
                prep.setNull(6, Types.INTEGER);
                prep.setNull(7, Types.INTEGER);
                prep.addBatch();
              }
            }
          } catch (SQLException | ParseException | NumberFormatException e) {
            Logger.log(e);
          }
          if (is.available() <= 0) break;
        }
      }
    }
    // All files share one batch, executed here.
    prep.executeBatch();
    prep.close();
    Logger.logd("DB: importGPRSReportToDB finished", DEBUG_DB);
  }

  /**
   * Maps imei to a balance from gprs, one entry per type 1 device that has gprs rows.
   */
  public static HashMap<String, String> getAllBalance() throws SQLException {
    HashMap<String, String> res = new HashMap<>();
    Logger.logd("DB: getAllBalance", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (Statement stat = cn.createStatement()) {
        try (ResultSet rs = stat.executeQuery("SELECT imei, balance, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei")) {
          if ((rs != null) && rs.next()) {
            do {
              res.put(rs.getString("imei"), rs.getString("balance"));
            } while (rs.next());
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getAllBalance finished", DEBUG_DB);
    return res;
  }

  /**
   * Returns the balance of an imei's newest gprs row by id, or null when it has none.
   */
  public static String getBalance(String imei) throws SQLException {
    Logger.logd("DB: getBalance", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement stat = cn.prepareStatement("SELECT balance FROM gprs WHERE imei=? ORDER BY id DESC LIMIT 1")) {
        stat.setString(1, imei);
        try (ResultSet rs = stat.executeQuery()) {
          if ((rs != null) && rs.next()) {
            Logger.logd("DB: getBalance finished", DEBUG_DB);
            return rs.getString("balance");
          }
          break;
        }
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getBalance finished", DEBUG_DB);
    return null;
  }

  /**
   * Returns the signal of an imei's newest gprs row by id, or 99 when it has none.
   */
  public static int getSignalLevel(String imei) throws SQLException {
    Logger.logd("DB: getSignalLevel", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement stat = cn.prepareStatement("SELECT `signal` FROM gprs WHERE imei=? ORDER BY id DESC LIMIT 1")) {
        stat.setString(1, imei);
        try (ResultSet rs = stat.executeQuery()) {
          if ((rs != null) && rs.next()) {
            Logger.logd("DB: getSignalLevel finished", DEBUG_DB);
            return rs.getInt("signal");
          }
          break;
        }
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getSignalLevel finished", DEBUG_DB);
    return 99;
  }

  /**
   * Maps imei to a signal from gprs, one entry per type 1 device that has gprs rows.
   */
  public static HashMap<String, String> getAllSignals() throws SQLException {
    HashMap<String, String> res = new HashMap<>();
    Logger.logd("DB: getAllSignals", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (Statement stat = cn.createStatement()) {
        try (ResultSet rs = stat.executeQuery("SELECT imei, `signal`, max(conndate) conndate FROM gprs WHERE imei IN (SELECT imei FROM devices WHERE type=1) GROUP BY imei")) {
          if ((rs != null) && rs.next()) {
            do {
              res.put(rs.getString("imei"), rs.getString("signal"));
            } while (rs.next());
          }
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getAllSignals finished", DEBUG_DB);
    return res;
  }

  /**
   * Reads every device through the shared getDevices statement; unlike getDevice, null phone2 and
   * otap are passed on as null.
   */
  public static ArrayList<Device> getDevices() throws SQLException {
    ArrayList<Device> devices = new ArrayList<>();
    Logger.logd("DB: getDevices", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (ResultSet rs = getDevices.executeQuery()) {
        while (rs.next()) {
          Device device = new Device(rs.getString("IMEI"), rs.getString("IP"), rs.getString("Description"),
                  rs.getInt("state"), rs.getInt("port"),
                  rs.getBoolean("type"), rs.getInt("firmware"), rs.getBoolean("sim"),
                  rs.getString("phone1"), rs.getString("phone2"), rs.getString("otap"), rs.getString("timetable"),
                  rs.getString("password"), rs.getBoolean("tc65"), rs.getBoolean("mode"),
                  rs.getString("serveraddress"), rs.getBoolean("delivery"),
                  rs.getInt("revision"), rs.getString("interf"), rs.getString("hardware"), rs.getString("encapsulation"),
                  rs.getString("devtype"), rs.getBoolean("callback"));
          devices.add(device);
        }
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: getDevices finished", DEBUG_DB);
    return devices;
  }

  /**
   * Sets state 0 on every device row.
   */
  static void setAllOffline() throws SQLException {
    Logger.logd("DB: setAllOffline", DEBUG_DB);
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement("update devices set state=0;")) {
        prep.execute();
        break;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: setAllOffline finished", DEBUG_DB);
  }

  /**
   * Sets state 1 for every imei in imeiOnline; a lost connection is logged and the loop goes on
   * with no reconnect.
   */
  static void setOnline() throws SQLException {
    Logger.logd("DB: setOnline", DEBUG_DB);
    for (Map.Entry<SocketChannel, String> entry : NIOServer.imeiOnline.entrySet()) {
      String imei = NIOServer.imeiOnline.get(entry.getKey());
      try (PreparedStatement prep = cn.prepareStatement("update `devices` set `state`='1' WHERE `imei`=?")) {
        prep.setString(1, imei);
        prep.execute();
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
      }
    }
    Logger.logd("DB: setOnline finished", DEBUG_DB);
  }
  
  /**
   * Adds a signal sample with the current time; when csq storage is off, the imei's earlier
   * samples are deleted first. Errors are logged, never thrown.
   */
  static void updateCsqTable(String imei, int csq) {
    Logger.logd("DB: updateCsqTable", DEBUG_DB);
    boolean storeCsqData = Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_CSQ_DATA_STORE"));
    if(!storeCsqData){
    //Set last record in csq as a first one
      try (PreparedStatement deleteOldRow = cn.prepareStatement("delete from csq where imei=?;")){
        deleteOldRow.setString(1, imei);
        deleteOldRow.execute();
      } catch (SQLException e) {
        Logger.log(e);
      } 
    }
    try (PreparedStatement prep = cn.prepareStatement("insert into csq (imei, csq, date) values (?, ?, ?);")) {
      prep.setString(1, imei);
      prep.setInt(2, csq);
      prep.setLong(3, NIOServer.currentTimeMillis());
      prep.executeUpdate();
    } catch (SQLException ex) {
      Logger.log(ex);
    }
    Logger.logd("DB: updateCsqTable finished", DEBUG_DB);
  }

  /**
   * Adds six permission columns of N or Y, default Y, in one multi-statement string that needs
   * allowMultiQueries; a lost connection is logged while other SQL errors are thrown.
   */
  static void addColumnsToUsersTable() throws SQLException {
    String statementStr = "USE irzserver;"
            + "ALTER TABLE users ADD enc_com enum ('N','Y') DEFAULT 'Y';"
            + "ALTER TABLE users ADD mod_modem_set enum ('N','Y') DEFAULT 'Y';"
            + "ALTER TABLE users ADD update_set enum ('N','Y') DEFAULT 'Y';"
            + "ALTER TABLE users ADD add_delete_modem enum ('N','Y') DEFAULT 'Y';"
            + "ALTER TABLE users ADD mod_modem_des enum ('N','Y') DEFAULT 'Y';"
            + "ALTER TABLE users ADD firm_upgrade enum ('N','Y') DEFAULT 'Y';";
    try (PreparedStatement prep = cn.prepareStatement(statementStr)){
      // addBatch on a statement with no parameters queues it once, so executeBatch runs it.
      prep.addBatch();
      prep.executeBatch();
    } catch (SQLNonTransientConnectionException ex) {
      Logger.log(ex);
    }
  }

  /**
   * Inserts a user with the MD5 digest of the password, decoded as UTF-8 text, and the permission
   * flags as given; access is bound as a string.
   */
  static void addUser(String name, String password, int access, String encCom, String modModemSet, String updateSet, String addDeleteModem, String modModemDes, String firmUpgrade) throws SQLException {
    Logger.logd("DB: addUser", DEBUG_DB);
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      password = new String(md.digest(password.getBytes()), StandardCharsets.UTF_8);
    } catch (NoSuchAlgorithmException e) {
      Logger.log(e);
    }
    for (int attempt = 0; attempt < 2; attempt++) {
      try (PreparedStatement prep = cn.prepareStatement("insert into users (name, password, access, enc_com, mod_modem_set, update_set, add_delete_modem, mod_modem_des, firm_upgrade) values (?, ?, ?, ?, ?, ?, ?, ?, ?);")) {
        prep.setString(1, name);
        prep.setString(2, password);
        prep.setString(3, "" + access);
        prep.setString(4, encCom);
        prep.setString(5, modModemSet);
        prep.setString(6, updateSet);
        prep.setString(7, addDeleteModem);
        prep.setString(8, modModemDes);
        prep.setString(9, firmUpgrade);
        prep.executeUpdate();
        Logger.logd("DB: addUser finished", DEBUG_DB);
        return;
      } catch (SQLNonTransientConnectionException ex) {
        Logger.log(ex);
        if (attempt != 0 || !reconnect(conParams)) throw ex;
      }
    }
    Logger.logd("DB: addUser finished", DEBUG_DB);
  }

  /**
   * Synchronized because it binds the shared checkUser statement; true when a user has this name
   * and the digest of the password, computed as in addUser. Any SQL error gives false.
   */
  public static synchronized boolean checkUser(String name, String password) {
    Logger.logd("DB: checkUser", DEBUG_DB);
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      password = new String(md.digest(password.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    } catch (NoSuchAlgorithmException e) {
      Logger.log(e);
    }
    try {
      for (int attempt = 0; attempt < 2; attempt++) {
        checkUser.setString(1, name);
        checkUser.setString(2, password);
        try (ResultSet rs = checkUser.executeQuery()) {
          Logger.logd("DB: checkUser finished", DEBUG_DB);
          return (rs != null) && rs.next();
        } catch (SQLNonTransientConnectionException ex) {
          Logger.log(ex);
          if (attempt != 0 || !reconnect(conParams)) throw ex;
        }
      }
    } catch (SQLException e) {
      Logger.log(e);
    }
    Logger.logd("DB: checkUser finished", DEBUG_DB);
    return false;
  }

  /**
   * True only when the users table has no rows; an error gives false.
   */
  static boolean isUsersEmpty() {
    Logger.logd("DB: isUsersEmpty", DEBUG_DB);
    try {
      for (int attempt = 0; attempt < 2; attempt++) {
        try (Statement stat = cn.createStatement()) {
          try (ResultSet rs = stat.executeQuery("select * from users;")) {
            Logger.logd("DB: isUsersEmpty finished", DEBUG_DB);
            return !((rs != null) && rs.next());
          }
        } catch (SQLNonTransientConnectionException ex) {
          Logger.log(ex);
          if (attempt != 0 || !reconnect(conParams)) throw ex;
        }
      }
    } catch (SQLException e) {
      Logger.log(e);
    }
    Logger.logd("DB: isUsersEmpty finished", DEBUG_DB);
    return false;
  }

  /**
   * Returns the access value of a user, or -1 when the name is unknown or a query fails.
   */
  public static int getUserAccess(String name) {
    Logger.logd("DB: getUserAccess", DEBUG_DB);
    try {
      for (int attempt = 0; attempt < 2; attempt++) {
        getUserAccess.setString(1, name);
        try (ResultSet rs = getUserAccess.executeQuery()) {
          Logger.logd("DB: getUserAccess finished", DEBUG_DB);
          if ((rs != null) && rs.next()) return rs.getInt(1);
          else return -1;
        } catch (SQLNonTransientConnectionException ex) {
          Logger.log(ex);
          if (attempt != 0 || !reconnect(conParams)) throw ex;
        }
      }
    } catch (SQLException e) {
      Logger.log(e);
    }
    Logger.logd("DB: getUserAccess finished", DEBUG_DB);
    return -1;
  }

  /**
   * Closes the connection if one exists; cn keeps pointing at the closed connection until the next
   * connect replaces it.
   */
  static void close() {
    try {
      if (cn != null) cn.close();
    } catch (SQLException ex) {
      Logger.log(ex);
    }
  }
}
