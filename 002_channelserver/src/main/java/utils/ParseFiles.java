/*
 * Reads and writes the server's small text config files, mostly under NIOServer.getServerAppDir()
 * + "config/", with allowedImei.ini read from the working directory and statisticDataSettings.ini
 * from the dispatcher directory. Each method opens its own file, and most read fixed lines by
 * position, so the line order of a file is its format. Some methods create a missing file, with
 * defaults where they fill it in. I/O failures are logged through Logger and turned into a
 * fallback value, null or a partly filled result rather than an exception; only
 * createMainConfigFileIfNotExist ends the process instead.
 */
package utils;

import channelserver.NIOServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Properties;

/**
 * work with config's files*.ini
 * Processes various configs of serv.
 * Process file named loggers.ini stored in config directory. Value '1' must be in file to enable logger.
 * Process file named version.ini stored in config directory. Value is version.
 */
public class ParseFiles {

    public static boolean getSocketsOnStart() {
        String fileName = NIOServer.getServerAppDir() + "config/sockets.ini";
        try (InputStream is = new FileInputStream(new File(fileName))) {
            // The buffer is sized from available() and filled by one read; the bytes decode with
            // the platform default charset, unlike the UTF-8 readers in the other methods.
            byte[] data = new byte[is.available()];
            is.read(data);
            String answer = new String(data);
            // No trim here, so a file holding "0" followed by a newline gives false; a missing or
            // unreadable file also gives false.
            return answer.equals("0");
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return false;
    }

    /**
     * The trimmed first line of loggers.ini becomes NIOServer.loggers, and Logger writes only when
     * it is "1". An empty file leaves NIOServer.loggers as it is.
     */
    public static void initLogging() {
        String fileName = NIOServer.getServerAppDir() + "config/loggers.ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            if (line != null) NIOServer.loggers = line.trim();
            // The logs folder is made under user.dir so that it matches the path that Logger
            // builds for its files.
            String log_path_dir = System.getProperty("user.dir") + "/logs/";
            File logDir = new File(log_path_dir);
            if (!logDir.exists()) {
                logDir.mkdir();
            }
        } catch (IOException | NumberFormatException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Reads configuration file db.ini
     * the first four lines of this file are loaded and returned
     * @return array of data, or null if there are fewer than four lines
     */
    public static String[] getDbParams() {
        String fileName = NIOServer.getServerAppDir() + "config/db.ini";
        String[] res = new String[4];
        // Counts the lines stored so far; the result is valid only if it reaches four.
        int i = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line;
            // Stops after four lines or at end of file, so extra lines are ignored; a blank line
            // still counts and is stored as an empty string.
            do {
                line = br.readLine();
                if (line != null) {
                    res[i] = line.trim();
                    i++;
                }
            } while (line!=null&&i<res.length);
        } catch (IOException ex) {
            Logger.log(ex);
        }

        // For example, a file with three lines ends with i = 3, which is below 4, so null is
        // returned; an IOException after fewer than four lines also ends here with null.
        return i < res.length ? null : res; //если строк меньше, чем нужно, возвращаем null
    }

    /**
     * Overwrites version.ini with NIOServer.version as a single line.
     */
    public static void dumpVersion() {
        try {
            String fileName = NIOServer.getServerAppDir() + "config/version.ini";
            // PrintWriter keeps write errors to itself, so only a failure to open the file reaches
            // the catch below.
            try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                pw.println(NIOServer.version);
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Returns false only when the trimmed first line is something other than "+", e.g. "-"; a
     * missing file, which is first created empty, an empty file or a read failure all give true.
     */
    public static boolean showComWarn() {
        String fileName = NIOServer.getServerAppDir() + "config/showCom.ini";
        File showComFile = new File(fileName);
        if (!showComFile.exists()) {
            try {
                showComFile.createNewFile();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line = br.readLine();
            if (line == null) {
                return true;
            }
            return line.trim().equals("+");
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return true;
    }

    /**
     * Reads the lines of allowedImei.ini.
     * @return list of lines, empty if the file could not be read
     */
    public static LinkedList<String> getAllowedIms() {
        // A bare file name, so it is looked up in the working directory, not the config folder.
        String fileName = "allowedImei.ini";
        LinkedList<String> ims = new LinkedList<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String temp = br.readLine();
            while (temp != null) {
                // Lines are kept exactly as read, without trimming, and blank lines are included.
                ims.add(temp);
                temp = br.readLine();
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return ims;
    }

    /**
     * Returns the first five lines of ipport.ini by position; a file shorter than five lines
     * leaves the missing entries null, and null for the whole array comes only from an
     * IOException.
     */
    public static String[] getRules() {
        try {
            String[] rules = new String[5];
            String fileName = NIOServer.getServerAppDir() + "config/ipport.ini";
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
                rules[0] = br.readLine();
                rules[1] = br.readLine();
                rules[2] = br.readLine();
                rules[3] = br.readLine();
                rules[4] = br.readLine();
            }
            return rules;
        } catch (IOException e) {
            Logger.log(e);
        }
        return null;
    }

    public static String getStatisticDataSettings(String param) {
        String fileName = NIOServer.getDispatcherAppDir() + "serv/statisticDataSettings.ini";
        File setFile = new File(fileName);
        // A missing file is filled with defaults in the order that the switch below reads them:
        // the two "true" values are the GPRS and CSQ store flags, and the two "10" values their
        // periods.
        if (!setFile.exists()) {
            try {
                setFile.createNewFile();
                try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
                    pw.println("true");
                    pw.println("true");
                    pw.println("10");
                    pw.println("10");
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            ArrayList<String> set = new ArrayList<>();
            // Four reads by position; a shorter file makes the missing entries null, and those
            // nulls are what the switch returns.
            set.add(br.readLine());
            set.add(br.readLine());
            set.add(br.readLine());
            set.add(br.readLine());
            // param must not be null, since a switch on a null String throws; a name that matches
            // no case falls through to the "1" below.
            switch (param) {
                case "ENABLE_GPRS_DATA_STORE":
                    return (set.get(0));
                case "ENABLE_CSQ_DATA_STORE":
                    return (set.get(1));
                case "GPRS_DATA_PERIOD_STORE":
                    return (set.get(2));
                case "CSQ_DATA_PERIOD_STORE":
                    return (set.get(3));
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        // Fallback for an unknown param or a read failure.
        return "1";
    }

    /**
     * Returns null when delivery.ini does not exist, and otherwise its lines, which are only the
     * ones read before the failure if reading stops partway.
     */
    public static LinkedList<String> getDeliverySettings() { //получаем настройки доставки
        LinkedList<String> res = new LinkedList<>();
        String fileName = NIOServer.getServerAppDir() + "config/delivery.ini";
        File deliveryFile = new File(fileName);
        if (!deliveryFile.exists()) return null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String temp = br.readLine();
            while (temp != null) {
                res.add(temp);
                temp = br.readLine();
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        return res;
    }
    public static void setDeliverySettings(LinkedList<String> set) {
        String fileName = NIOServer.getServerAppDir() + "config/delivery.ini";
        // Rewrites the whole file, one element per line, in the same form that getDeliverySettings
        // reads back.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
            for (String line : set) {
                pw.println(line);
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Does nothing when the main config exists; otherwise it writes a properties file from
     * defaults, moving values from the older ports.ini when that file is present.
     */
    public static void createMainConfigFileIfNotExist(String mainConfigPath) {
        File mainConfig = new File(mainConfigPath);
        if (!mainConfig.exists()) {
            try (OutputStream out = new FileOutputStream(mainConfigPath)) {
                Properties properties = new Properties();
                String localAddress = "";
                String localPort = "5000";
                String clientAddress = "127.0.0.1";
                String clientPort = "5009";
                String newDeviceBehaviour = "1";
                // moving info from ports.ini to main config
                String oldConfigPath = NIOServer.getServerAppDir() + "config/ports.ini";
                File oldConfigFile = new File(oldConfigPath);
                if (oldConfigFile.exists()) {
                    // In ports.ini, lines 1 to 4 are local address, local port, client address and
                    // client port. Lines 5 to 10 are skipped, and line 11 is the new-device
                    // behaviour. A missing line keeps the default above.
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(oldConfigPath), StandardCharsets.UTF_8))) {
                        localAddress = Objects.requireNonNullElse(br.readLine(), localAddress);
                        localPort = Objects.requireNonNullElse(br.readLine(), localPort);
                        clientAddress = Objects.requireNonNullElse(br.readLine(), clientAddress);
                        clientPort = Objects.requireNonNullElse(br.readLine(), clientPort);
                        br.readLine();
                        br.readLine();
                        br.readLine();
                        br.readLine();
                        br.readLine();
                        br.readLine();
                        newDeviceBehaviour = Objects.requireNonNullElse(br.readLine(), newDeviceBehaviour);
                    }
                    // ports.ini is removed once its values are copied, so the values now live only
                    // in the main config.
                    oldConfigFile.delete();
                }
                properties.setProperty("LOCAL_ADDRESS", localAddress);
                properties.setProperty("LOCAL_PORT", localPort);
                properties.setProperty("CLIENT_ADDRESS", clientAddress);
                properties.setProperty("CLIENT_PORT", clientPort);
                // The local COM port always starts empty (no modem), whatever ports.ini held.
                properties.setProperty("DEVICE_LOCAL_COM_PORT", "");
                properties.setProperty("NEW_DEVICES_BEHAVIOUR", newDeviceBehaviour);
                // Properties.store writes each key as key=value and adds a date comment line;
                // passing null adds no further comment.
                properties.store(out, null);
            } catch (IOException e) {
                Logger.log("Could not create config file. Exit service", e);
                // Without a main config the service cannot go on, so the process ends with status
                // -1.
                System.exit(-1);
            }

        }
    }

}
