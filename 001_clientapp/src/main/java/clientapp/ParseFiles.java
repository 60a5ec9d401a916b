/*
 * Persists the client's settings as small line-per-value text files under the dispatcher app
 * directory, in the serv/, acc/ and pass/ folders. It also reads a localized SMS command catalog,
 * the license text and the server app's config.properties. Most settings have a writer
 * ("remember"/"set") and a reader ("get") that must agree on line order. Many readers first create
 * a missing file with default contents and then read it back. Three static fields cache the last
 * extra-set, indication and indication-timer values, and getColumnsShown refreshes the indication
 * caches as a side effect. Most failures are logged through MainWindow.log and replaced by
 * fallback values, but several writers throw IOException or Exception to their callers.
 */
package clientapp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

import utils.PasswordUtils;

/**
 * Reads and writes the dispatcher's settings files under the dispatcher app directory, using
 * "/" separators. Each file holds one value per line in UTF-8, so the order of the lines is
 * the file format.
 */
public class ParseFiles {
    /**
     * Cached indication flag, set only by GetIndication; it stays false until that method runs.
     */
    static boolean sIndication = false;
    /**
     * Cached extra-set value, updated by both GetEset and rememberActual; "1" is also the value
     * GetEset falls back to when the file cannot be read.
     */
    static String sEset = "1";
    /**
     * Cached indication timer, updated by getIndicationTimer; 10 is also the default written to a
     * missing file and the fallback on a parse or read error.
     */
    static int sIndicationTimer = 10;

    /**
     * Returns the trimmed lines of columns.ini in file order, so blank lines become empty strings;
     * if the file cannot be opened the list is empty.
     */
    public static ArrayList<String> getColumnsShown() {

        ArrayList<String> list = new ArrayList<>();
        BufferedReader br = null;
        try {
            // A missing file leaves br null, so the loop below reads nothing and exits after one
            // pass because c stays null.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    Writables.getDispatcherAppDir() + "serv/columns.ini"), StandardCharsets.UTF_8));
        } catch (FileNotFoundException ex) {
            MainWindow.log(ex);
        }
        String c = null;
        do {
            try {
                if (br != null) {
                    c = br.readLine();
                }
                if (c != null) {
                    list.add(c.trim());
                }
            } catch (IOException ex) {
                MainWindow.log(ex);
            }
        } while (c != null);
        if (br != null) {
            try {
                br.close();
            } catch (IOException ex) {
                MainWindow.log(ex);
            }
        }
        // Side effect: reloads the sIndication and sIndicationTimer caches from their files; the
        // returned values are discarded.
        GetIndication();
        getIndicationTimer();
        return list;
    }

    /**
     * Overwrites columns.ini with one entry per line, so a later getColumnsShown returns the same
     * entries, trimmed. Write failures are logged, not thrown.
     */
    public static void rememberColumnsShow(ArrayList<String> list) {

        String fileName = Writables.getDispatcherAppDir() + "serv/columns.ini";
        try {
            // FileOutputStream truncates the file, so entries missing from list are dropped rather
            // than kept from the old contents.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                    StandardCharsets.UTF_8))) {
                for (String aList : list) {
                    pw.println(aList);
                }
            }
        } catch (IOException e) {
            MainWindow.log(e);
        }
    }

    /**
     * Stores the logging checkbox as "1" or "0" and copies the same value into MainWindow.loggers,
     * the field initLogging fills from this file at startup.
     */
    static void rememberLoggers() {

        try (OutputStream os = new FileOutputStream(Writables.getDispatcherAppDir() + "serv/loggers.ini");
             PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            if (MainWindow.loggirovanie.isSelected()) {
                pw.println("1");
                MainWindow.loggers = "1";
            } else {
                pw.println("0");
                MainWindow.loggers = "0";
            }
        } catch (IOException ex) {
            MainWindow.log(ex);
        }
    }

    /**
     * Writes "1" or "0"; getGpioStateNotification treats only "1" as enabled.
     */
    static void rememberGpioStateNotification(boolean enabled) {

        try (OutputStream os = new FileOutputStream(Writables.getDispatcherAppDir() + "serv/gpio.ini");
             PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
            if (enabled) {
                pw.println("1");
            } else {
                pw.println("0");
            }
        } catch (IOException ex) {
            MainWindow.log(ex);
        }
    }

    /**
     * Returns whether logging is on, which is false only when the first line of loggers.ini trims
     * to "0". A missing file is first created with "1", so logging defaults to on. The method also
     * makes sure a logs directory exists under the working directory. On a read failure it logs
     * the error and returns true.
     */
    static boolean initLogging() {
        String loggersFileName = Writables.getDispatcherAppDir() + "serv/loggers.ini";
        File loggersFile = new File(loggersFileName);
        if (!loggersFile.exists()) {
            try {
                loggersFile.createNewFile();
                FileWriter fw = new FileWriter(loggersFile);
                fw.write("1");
                fw.close();
            } catch (IOException e) {
                MainWindow.log(e);
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(loggersFileName),
                StandardCharsets.UTF_8))) {
            // Only the first line counts, and any value other than "0", e.g. "1" or "yes", turns
            // logging on.
            MainWindow.loggers = br.readLine().trim();
            String logDirPath = System.getProperty("user.dir") + "/logs/";
            File logDir = new File(logDirPath);
            if (!logDir.exists()) {
                // mkdir creates only the last path element, which is enough because user.dir is
                // the existing working directory.
                logDir.mkdir();
            }
            return !"0".equals(MainWindow.loggers);
        } catch (IOException | NumberFormatException ex) {
            MainWindow.log(ex);
        }
        return true;
    }

    /**
     * Returns {host, port} from the first two trimmed lines of db.ini, or null if fewer than two
     * lines could be read. A missing file is created with a local host and default port and then
     * read back through the same loop.
     */
    static String[] getDbParams() {

        String fileName = Writables.getDispatcherAppDir() + "serv/db.ini";
        String line;
        String[] res = new String[2];
        int i = 0;
        File db = new File(fileName);
        if (db.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8))) {
                while ((line = br.readLine()) != null) {
                    res[i] = line.trim();
                    i++;
                    // Stops after res.length (2) lines, so extra lines are ignored and i never
                    // indexes past the array.
                    if (i >= res.length) {
                        break;
                    }
                }
            } catch (IOException e) {
                MainWindow.log(e);
            }
        } else {
            try {
                db.createNewFile();
                FileWriter dbWriter = new FileWriter(db);
                // The CRLF separators suit the reader, because readLine accepts \n, \r or \r\n as
                // a line end.
                dbWriter.write("127.0.0.1\r\n3306\r\n");
                dbWriter.close();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                        StandardCharsets.UTF_8))) {
                    while ((line = br.readLine()) != null) {
                        res[i] = line.trim();
                        i++;
                        if (i >= res.length) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    MainWindow.log(e);
                }
            } catch (IOException ex) {
                MainWindow.log(ex);
            }
        }
        // Example: a one-line file leaves i at 1, so null is returned and callers must handle a
        // missing database address.
        if (i < res.length) {
            return null;
        }
        return res;
    }

    /**
     * Writes host then port, the order getDbParams reads them back.
     */
    static void rememberDbParams(String host, String port) {

        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/db.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                    StandardCharsets.UTF_8))) {
                pw.println(host);
                pw.println(port);
            }
        } catch (IOException ex) {
            MainWindow.log(ex);
        }
    }

    /**
     * Writes ip, port and seconds on three lines in the order getClientSettings reads them; an
     * IOException from opening the file reaches the caller.
     */
    static void rememberClientSettings(String ip, String port, String seconds) throws IOException {

        String fileName = Writables.getDispatcherAppDir() + "serv/serverclient.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            pw.println(ip);
            pw.println(port);
            pw.println(seconds);
        }
    }

    /**
     * Writes the flag as "1"/"0" to actualset.ini, which GetActual reads, then Day to extraset.ini
     * and to the sEset cache. If the first file cannot be opened, the exception skips the second
     * write.
     */
    static void rememberActual(Boolean Status, String Day) throws IOException {

        String fileName = Writables.getDispatcherAppDir() + "serv/actualset.ini";
        final String st;
        if (Status) {
            st = "1";
        } else {
            st = "0";
        }
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            pw.println(st);
        }

        String fileName2 = Writables.getDispatcherAppDir() + "serv/extraset.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName2),
                StandardCharsets.UTF_8))) {
            pw.println(Day);
            // sEset changes only if extraset.ini could be opened, because opening the
            // FileOutputStream is the step that throws; PrintWriter itself does not throw on
            // println.
            sEset = Day;
        }
    }

    /**
     * Writes the flag to indication.ini and Time to indication_timer.ini. No cache field is
     * updated, so sIndication and sIndicationTimer keep their old values until GetIndication or
     * getIndicationTimer runs again. If Time does not parse as an int, getIndicationTimer falls
     * back to 10.
     */
    static void rememberIndication(Boolean Status, String Time) throws IOException {

        String fileName = Writables.getDispatcherAppDir() + "serv/indication.ini";
        final String st;
        if (Status) {
            st = "1";
        } else {
            st = "0";
        }
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            pw.println(st);
        }

        String fileName2 = Writables.getDispatcherAppDir() + "serv/indication_timer.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName2),
                StandardCharsets.UTF_8))) {
            pw.println(Time);
        }
    }

    /**
     * Writes the login and the password, each passed through PasswordUtils.encrypt, as the two
     * lines getServerAccountLogin and getServerAccountPass read. The file is opened and truncated
     * before encrypting, so an encryption failure leaves it empty, and the getters then fall back
     * to their defaults.
     */
    static void rememberServerAccount(String name, String pass) throws Exception {

        String fileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            String secureLogin = PasswordUtils.encrypt(name);
            String securePassword = PasswordUtils.encrypt(pass);
            pw.println(secureLogin);
            pw.println(securePassword);
        }
    }

    /**
     * Same two-line encrypted layout, written to acc/db.ini for getSqlAccountLogin and
     * getSqlAccountPass.
     */
    static void rememberSqlAccount(String name, String pass) throws Exception {

        String fileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            String secureLogin = PasswordUtils.encrypt(name);
            String securePassword = PasswordUtils.encrypt(pass);
            pw.println(secureLogin);
            pw.println(securePassword);
        }
    }

    /**
     * Writes name then sqlName as two lines, replacing the previous contents of lastuser.ini.
     */
    static void rememberLastUser(String name, String sqlName) throws IOException {

        String fileName = Writables.getDispatcherAppDir() + "serv/lastuser.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            pw.println(name);
            pw.println(sqlName);
        }
    }

    /**
     * Returns the line of statisticDataSettings.ini selected by param. A missing file is first
     * created with two "true" flags and two periods of 10. Lines are returned untrimmed and are
     * null if the file is shorter than four lines. Unknown param names and read failures give "1".
     */
    static String getStatisticDataSettings(String param) {
        String fileName = Writables.getDispatcherAppDir() + "serv/statisticDataSettings.ini";
        File setFile = new File(fileName);
        if (!setFile.exists()) {
            try {
                setFile.createNewFile();
                try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                        StandardCharsets.UTF_8))) {
                    pw.println("true");
                    pw.println("true");
                    pw.println("10");
                    pw.println("10");
                }
            } catch (IOException e) {
                MainWindow.log(e);
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                StandardCharsets.UTF_8))) {
            ArrayList<String> set = new ArrayList<>();
            set.add(br.readLine());
            set.add(br.readLine());
            set.add(br.readLine());
            set.add(br.readLine());
            switch (param) {
                case "ENABLE_GPRS_DATA_STORE":
                    return set.get(0);
                case "ENABLE_CSQ_DATA_STORE":
                    return set.get(1);
                case "GPRS_DATA_PERIOD_STORE":
                    return set.get(2);
                case "CSQ_DATA_PERIOD_STORE":
                    return set.get(3);
            }
        } catch (IOException e) {
            MainWindow.log(e);
        }
        // Example: param "OTHER" matches no case and falls through to this fallback.
        return "1";
    }

    /**
     * Overwrites the file with the four values in the line order that getStatisticDataSettings
     * indexes.
     */
    static void setStatisticDataSettings(String varGprs, String varCsq, String varGprsVal, String varCsqVal) {
        String fileName = Writables.getDispatcherAppDir() + "serv/statisticDataSettings.ini";
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                StandardCharsets.UTF_8))) {
            pw.println(varGprs);
            pw.println(varCsq);
            pw.println(varGprsVal);
            pw.println(varCsqVal);
        } catch (FileNotFoundException e) {
            MainWindow.log(e);
        }
    }

    /**
     * Returns the password from the second line of acc/serv.ini, first writing the default
     * encrypted account if the file is missing. A line without the "==:" marker is returned as
     * stored, so a plain-text value still works; otherwise it is decrypted. Any exception,
     * including a missing second line (null, so contains throws) or a failed decryption, returns
     * the default password.
     */
    static String getServerAccountPass() {
        String serverFileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        File serverFile = new File(serverFileName);
        String defPwd = "5492"; // Default, in case of any error
        try {
            if (!serverFile.exists()) {
                createServerAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(serverFileName),
                    StandardCharsets.UTF_8));
            // The login is on the first line, so it is read and discarded to reach the password.
            br.readLine(); // Skip login
            String encryptedPwd = br.readLine();
            if (!encryptedPwd.contains("==:")) {
                return encryptedPwd;
            }
            return PasswordUtils.decrypt(encryptedPwd);
        } catch (Exception e) {
            MainWindow.log("Error creating serv.ini file; set default server account password", e);
            return defPwd;
        }
    }

    /**
     * Mirrors getServerAccountPass for the first line of acc/serv.ini, with the same marker check,
     * and returns the default login on any exception.
     */
    static String getServerAccountLogin() {
        String serverFileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        File serverFile = new File(serverFileName);
        String defLogin = "admin"; // Default, in case of any error
        try {
            if (!serverFile.exists()) {
                createServerAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(serverFileName),
                    StandardCharsets.UTF_8));
            String encryptedLogin = br.readLine();
            if (!encryptedLogin.contains("==:")) {
                return encryptedLogin;
            }
            return PasswordUtils.decrypt(encryptedLogin);
        } catch (Exception e) {
            MainWindow.log("Error creating serv.ini file; set default server account login", e);
            return defLogin;
        }
    }

    /**
     * Writes the default login and password, each encrypted and separated by CRLF with no trailing
     * line end, which readLine handles on both lines. Exceptions go to the calling getter, which
     * turns them into its default.
     */
    private static void createServerAccountFile() throws Exception {
        String serverFileName = Writables.getDispatcherAppDir() + "acc/serv.ini";
        File sqlFile = new File(serverFileName);
        String defLogin = "admin"; // Default login
        String defPwd = "5492"; // Default password
        sqlFile.createNewFile();
        try (FileWriter fw = new FileWriter(sqlFile)) {
            String secureLogin = PasswordUtils.encrypt(defLogin);
            String securePassword = PasswordUtils.encrypt(defPwd);
            fw.write(secureLogin);
            fw.write("\r\n");
            fw.write(securePassword);
        }
    }

    /**
     * Same read-and-fallback logic as getServerAccountPass, applied to acc/db.ini: the second line
     * is skipped-to, returned as stored without the marker and decrypted otherwise.
     */
    public static String getSqlAccountPass() {
        String sqlFileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        File sqlFile = new File(sqlFileName);
        String defPwd = "5492";
        try {
            if (!sqlFile.exists()) {
                createSqlAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFileName),
                    StandardCharsets.UTF_8));
            br.readLine(); // Skip login
            String encryptedPwd = br.readLine();
            if (!encryptedPwd.contains("==:")) {
                return encryptedPwd;
            }
            return PasswordUtils.decrypt(encryptedPwd);
        } catch (Exception e) {
            MainWindow.log("Error creating db.ini file; set default DB password", e);
            return defPwd;
        }
    }

    /**
     * Same as getServerAccountLogin but for acc/db.ini; the default login is returned inline
     * instead of from a local variable.
     */
    public static String getSqlAccountLogin() {
        String sqlFileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        File sqlFile = new File(sqlFileName);
        try {
            if (!sqlFile.exists()) {
                createSqlAccountFile();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(sqlFileName),
                    StandardCharsets.UTF_8));
            String encryptedLogin = br.readLine();
            if (!encryptedLogin.contains("==:")) {
                return encryptedLogin;
            }
            return PasswordUtils.decrypt(encryptedLogin);
        } catch (Exception e) {
            MainWindow.log("Error creating db.ini file; set default DB login", e);
            return "admin";
        }
    }

    /**
     * Same default content as createServerAccountFile, in acc/db.ini; the two account files are
     * separate, so the database and server accounts diverge once either remember method runs.
     */
    private static void createSqlAccountFile() throws Exception {
        String sqlFileName = Writables.getDispatcherAppDir() + "acc/db.ini";
        File sqlFile = new File(sqlFileName);
        String defLogin = "admin"; // Default login
        String defPwd = "5492"; // Default password
        sqlFile.createNewFile();
        try (FileWriter fw = new FileWriter(sqlFile)) {
            String secureLogin = PasswordUtils.encrypt(defLogin);
            String securePassword = PasswordUtils.encrypt(defPwd);
            fw.write(secureLogin);
            fw.write("\r\n");
            fw.write(securePassword);
        }
    }

    /**
     * Writes twelve lines, "+" for true and "-" for false, in parameter order. getSearch maps them
     * back by position, so imei becomes index 0 and ccid index 11; reordering parameters changes
     * the file format.
     */
    static void rememberSearchSettings(boolean imei, boolean descr, boolean conn, boolean address,
                                       boolean servAddress,
                                       boolean firm, boolean sim, boolean phone, boolean time, boolean otap,
                                       boolean dev,
                                       boolean ccid) {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/search.ini";
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName),
                    StandardCharsets.UTF_8))) {
                if (imei) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (descr) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (conn) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (address) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (servAddress) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (firm) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (sim) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (phone) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (time) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (otap) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (dev) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
                if (ccid) {
                    pw.println("+");
                } else {
                    pw.println("-");
                }
            }
        } catch (IOException ex) {
            MainWindow.log(ex);
        }
    }

    /**
     * Returns twelve flags from search.ini, true where a line trims to "+". If the file cannot be
     * opened, all twelve stay true. If it has fewer than twelve lines, the NullPointerException
     * from the short read is logged and the partly filled array is returned.
     */
    public static boolean[] getSearch() {
        boolean[] res = {true, true, true, true, true, true, true, true, true, true, true, true};
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/search.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8))) {
                // The all-true defaults are replaced before reading, so once the file opens,
                // entries not read stay false; for example, a five-line file gives false at
                // indices 5 to 11.
                res = new boolean[12];
                for (int i = 0; i < res.length; i++) {
                    res[i] = br.readLine().trim().equals("+");
                }
            } catch (NullPointerException exx) {
                MainWindow.log(exx);
            }
        } catch (IOException ex) {
            MainWindow.log(ex);
        }
        return res;
    }

    /**
     * Returns {ip, port, seconds} from serverclient.ini, creating it with a local address, port
     * 5009 and 5 seconds when missing. On a short file or read error the array itself is still
     * returned, with null in the entries not read, rather than null as getDbParams returns.
     */
    static String[] getClientSettings() {
        String[] s = new String[3];
        String fileName = Writables.getDispatcherAppDir() + "serv/serverclient.ini";
        File serverclient = new File(fileName);
        if (serverclient.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8))) {
                s[0] = br.readLine().trim();
                s[1] = br.readLine().trim();
                s[2] = br.readLine().trim();

            } catch (NullPointerException | IOException exx) {

                MainWindow.log(exx);

            }
        } else {
            try {
                serverclient.createNewFile();
                FileWriter clientWriter = new FileWriter(serverclient);
                clientWriter.write("127.0.0.1\r\n5009\r\n5\r\n");
                clientWriter.close();
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                        StandardCharsets.UTF_8))) {
                    s[0] = br.readLine().trim();
                    s[1] = br.readLine().trim();
                    s[2] = br.readLine().trim();
                } catch (NullPointerException | IOException exx) {

                    MainWindow.log(exx);

                }
            } catch (IOException ex) {
                MainWindow.log(ex);
            }
        }
        return s;
    }

    /**
     * Returns the trimmed first line of extraset.ini and caches it in sEset; a missing or
     * unreadable file gives "1". An empty file makes readLine return null, and the resulting
     * NullPointerException reaches the caller because only IOException is caught.
     */
    public static String GetEset() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/extraset.ini";
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            sEset = s;
            return s;
        } catch (IOException ex) {
            MainWindow.log(ex);
            sEset = "1";
            return "1";
        }
    }

    /**
     * True only when the first line of actualset.ini trims to "1", matching the "1"/"0" encoding
     * of rememberActual; a missing file gives false.
     */
    public static Boolean GetActual() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/actualset.ini";
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            return "1".equals(s);

        } catch (IOException ex) {
            MainWindow.log(ex);
            return false;
        }
    }

    /**
     * Same "1" rule for indication.ini, also storing the result in sIndication; failures set the
     * cache to false.
     */
    public static Boolean GetIndication() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/indication.ini";
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            if ("1".equals(s)) {
                sIndication = true;
                return true;
            } else {
                sIndication = false;
                return false;
            }
        } catch (IOException ex) {
            MainWindow.log(ex);
            sIndication = false;
            return false;
        }
    }

    /**
     * Returns the timer from indication_timer.ini and caches it in sIndicationTimer; a missing
     * file is first created with 10. Example: "25" gives 25, while "abc" throws
     * NumberFormatException and resets the cache and result to 10. An empty file rewrites the file
     * with 10 but returns the previously cached value.
     */
    static int       getIndicationTimer() {
        try {
        	String s = null;
            String fileName = Writables.getDispatcherAppDir() + "serv/indication_timer.ini";
            File indicationTimerFile = new File(fileName);
            if (!indicationTimerFile.exists()) {
                try {
                    indicationTimerFile.createNewFile();
                    FileWriter fw = new FileWriter(indicationTimerFile);
                    fw.write("10");
                    fw.close();
                } catch (IOException e) {
                    MainWindow.log(e);
                }
            	
            }
            try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8))) {
                s  = br.readLine().trim();
            } catch (NullPointerException ex) {
                MainWindow.log(ex.getMessage());
                FileWriter fw = new FileWriter(indicationTimerFile);
                fw.write("10");
                fw.close();
            }
            // s is null only in the empty-file case, so sIndicationTimer keeps its earlier value,
            // which starts at 10.
            if (s != null) {
            	sIndicationTimer = Integer.parseInt(s);
            }
            return sIndicationTimer;
        } catch (IOException | NumberFormatException ex) {
            MainWindow.log(ex);
            sIndicationTimer = 10;
            return 10;
        }
    }

    /**
     * True only when the first line of gpio.ini is "1"; a missing file is created with "0", so the
     * notification defaults to off.
     */
    public static boolean getGpioStateNotification() {
        try {
            String fileName = Writables.getDispatcherAppDir() + "serv/gpio.ini";
            File gpioFile = new File(fileName);
            if (!gpioFile.exists()) {
                try {
                    gpioFile.createNewFile();
                    FileWriter fw = new FileWriter(gpioFile);
                    fw.write("0");
                    fw.close();
                } catch (IOException e) {
                    MainWindow.log(e);
                }
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName),
                    StandardCharsets.UTF_8));
            String s = br.readLine().trim();
            return "1".equals(s);
        } catch (IOException ex) {
            MainWindow.log(ex);
            return false;
        }
    }

    /**
     * Writes pass, encrypted, to one file per IMEI under pass/, named after it. Each IMEI is
     * handled on its own, so a failure for one is logged and the loop continues with the next.
     */
    public static void rememberServicePass(String[] imeis, String pass) {
        for (String imei : imeis) {
            try (PrintWriter pw = new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(Writables.getDispatcherAppDir() + "pass/" + imei
                            + ".ini"), StandardCharsets.UTF_8))) {
                String securePassword = PasswordUtils.encrypt(pass);
                pw.println(securePassword);
            } catch (Exception e) {
                MainWindow.log(e);
            }
        }
    }

    public static void deleteServicePass(String[] imeis) {
        for (String imei : imeis) {
            // FileUtils.deleteQuietly ignores missing files and errors, so IMEIs without a stored
            // password need no check.
            FileUtils.deleteQuietly(new File(Writables.getDispatcherAppDir() + "pass/" + imei + ".ini"));
        }
    }

    /**
     * Returns decrypted passwords parallel to imeis, so pass[i] belongs to imeis[i]. Entries whose
     * file is missing, empty or fails to decrypt stay null. Unlike the account readers, there is
     * no plain-text passthrough, so every line is decrypted.
     */
    public static String[] getServicePass(String[] imeis) {
        String[] pass = new String[imeis.length];
        for (int i = 0; i < imeis.length; i++) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(Writables.getDispatcherAppDir() + "pass/" + imeis[i] + ".ini"),
                    StandardCharsets.UTF_8))) {
                String encryptedPassword = br.readLine().trim();
                pass[i] = PasswordUtils.decrypt(encryptedPassword);
            } catch (Exception e) {
                MainWindow.log(e);
            }
        }

        return pass;
    }

    /**
     * Maps bracketed command keys to three-element arrays: index 0 holds the command file's text
     * after the key, index 1 the type and index 2 the hint from the translation file. The
     * translation file comes from MainWindow.selectedLang with a "New" suffix unless oldDevice,
     * falling back to русский.ini in the same folder. Every key in the translation file must also
     * be in the command file; otherwise result.get returns null and the assignment throws.
     */
    static HashMap<String, String[]> getListOfAtmSms(String folder, String fileName, boolean oldDevice) throws IOException {
        HashMap<String, String[]> result = new HashMap<>();
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(new FileInputStream(folder + "/" + fileName),
                        StandardCharsets.UTF_8))) {
            while (true) {
                String s = br.readLine();
                if (s != null) {
                    s = s.trim();
                    // Each line must contain "[" and "]", and a blank line throws. The key keeps
                    // both brackets: "[CMD]value" gives key "[CMD]" and stored text "value". A
                    // duplicate key replaces the earlier entry with a fresh array.
                    String command = s.substring(s.indexOf("["), s.indexOf("]") + 1);
                    command = command.trim();
                    result.put(command, new String[3]);
                    result.get(command)[0] = s.substring(s.indexOf("]") + 1);
                } else {
                    break;
                }
            }

        }
        String translatePath = folder + "/русский.ini";
        if (new File(folder + "/" + MainWindow.selectedLang + (oldDevice ? "" : "New") + ".ini").exists()) {
            translatePath = folder + "/" + MainWindow.selectedLang + (oldDevice ? "" : "New") + ".ini";
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(translatePath),
                StandardCharsets.UTF_8))) {
            // s collects one entry at a time: the header line plus "%%%", then each following line
            // plus "!!!". A header that arrives while s is non-empty is held in begin and opens
            // the next entry after the current one is stored.
            StringBuilder s = new StringBuilder();
            String begin = "";
            while (true) {
                if (!begin.isEmpty()) {
                    s.append(begin).append("%%%");
                    begin = "";
                }
                String temp = br.readLine();
                if (temp != null) {
                    // A line containing "[" anywhere, even in the middle of a hint, is taken as
                    // the next header.
                    if (s.length() > 0 && !temp.contains("[")) {
                        s.append(temp).append("!!!");
                        continue;
                    }
                    if (s.length() <= 0) {
                        s.append(temp).append("%%%");
                        continue;
                    }
                    // A new entry starts: finish the collected one first
                    begin = temp;
                }
                // Example: header "[CMD]Text" with hint lines "a" and "b" builds
                // "[CMD]Text%%%a!!!b!!!", which becomes "[CMD]Text%%%a<br>b<br>". That yields type
                // "Text" and hint "a<br>b".
                s = new StringBuilder(s.toString().replaceAll("!!!", "<br>"));
                String command = s.substring(s.indexOf("["), s.indexOf("]") + 1);
                String type = s.substring(s.indexOf("]") + 1, s.indexOf("%%%"));
                // Cutting the last four characters removes the trailing "<br>", so each entry
                // needs at least one hint line; without one the start index passes the end and
                // substring throws, as it also does for an empty translation file.
                String hint = s.substring(s.indexOf("%%%") + 3, s.length() - 4);
                result.get(command)[1] = type;
                result.get(command)[2] = hint;
                s = new StringBuilder();
                // End of file is the only way out of the loop, and the last entry has already been
                // stored when it is reached.
                if (temp == null) {
                    return result;
                }
            }
        }
    }

    /**
     * Only the existence of license.ini counts; its contents are never read.
     */
    static boolean askLicense() {
        return !new File(Writables.getDispatcherAppDir() + "serv/license.ini").exists();
    }

    /**
     * Creating the empty marker file makes askLicense return false on later calls.
     */
    static void licenseAsked() {
        try {
            new File(Writables.getDispatcherAppDir() + "serv/license.ini").createNewFile();
        } catch (IOException e) {
            MainWindow.log(e);
        }
    }

    /**
     * The path is relative to the working directory, and the text is decoded as UTF-8, like the
     * language files.
     */
    static String getLicenseText() {
        String fileName = "license/" + MainWindow.selectedLang + ".ini";
        String result = "";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            // The buffer is sized from available(), the remaining byte count of the local file,
            // and filled with one read call.
            byte[] b = new byte[is.available()];
            //noinspection ResultOfMethodCallIgnored
            is.read(b);
            result = new String(b, StandardCharsets.UTF_8);
        } catch (IOException e) {
            MainWindow.log(e);
        }
        // An empty string is returned when the license file for the selected language is missing
        // or unreadable.
        return result;
    }

    /**
     * Returns false only when mode is "secondary"; a missing file is written with mode=main.
     */
    public static boolean irzCollectorMainModeEnabled() {
        Properties prop = new Properties();
        try {
            prop.load(new FileInputStream(Writables.getServerAppDir() + "config.properties"));
            // Only an exact "secondary" leads to the false at the end; a missing key or any other
            // value keeps main mode.
            if (!"secondary".equals(prop.getProperty("mode"))) {
                return true;
            }
        } catch (IOException e) {
            MainWindow.log(e);
            // Any IOException while loading, not only a missing file, stores mode=main and
            // replaces config.properties; if that store also fails it is only logged, and main
            // mode is still reported.
            prop.setProperty("mode", "main");
            try {
                prop.store(new FileOutputStream(Writables.getServerAppDir() + "config.properties"),
                        null);
            } catch (IOException ex) {
                MainWindow.log(ex);
            }
            return true;
        }
        return false;
    }
}
