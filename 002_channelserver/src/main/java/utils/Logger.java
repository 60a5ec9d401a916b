/*
 * Writes timestamped entries to standard output and appends them to a per-day text file under the
 * working directory's logs folder, but only while NIOServer.loggers equals "1", which
 * ParseFiles.initLogging sets from loggers.ini while also creating that folder. Each public method
 * first checks that flag, then builds its timestamp and file name from
 * NIOServer.currentTimeMillis, prints, and opens, appends to and closes the file. Write failures
 * are printed to standard error and never thrown to the caller.
 */
package utils;

import channelserver.NIOServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Logger class
 */
public class Logger {
    /**
     * The day in dd-MM-yyyy form becomes the file name, so entries go to a new file each calendar
     * day.
     */
    private static String getDateForLogFile(){
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date(NIOServer.currentTimeMillis()));
    }
    /**
     * Millisecond precision lets entries written within the same second keep their order when
     * read.
     */
    private static String getDateForLog() {
        return (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS")).format(new Date(NIOServer.currentTimeMillis()));
    }
    /**
     * Built from user.dir, not from NIOServer.getServerAppDir(), so it must match the logs folder
     * that initLogging creates under user.dir; mkdir there makes only that last level.
     */
    private static String getLogFilePath(String date){
        String logFilePath = System.getProperty("user.dir");
        logFilePath += "/logs/"+date+".txt";
        return logFilePath;
    }

    /**
     * Does simple debug logging
     * @param text required to be logged
     * @param doIt shows if debugging is needed
     */
    public static void logd(String text, boolean doIt){
        if (doIt) {
            log(text);
        }
    }

    public static void log(String data) {
        // Returns before any formatting, so with logging off nothing reaches the console either.
        if (!"1".equals(NIOServer.loggers)) return;
        String currentTime = getDateForLog();
        String date = getDateForLogFile();
        String logFilePath = getLogFilePath(date);
        System.out.println('[' + currentTime + "] " + data);
        if ("1".equals(NIOServer.loggers)) {
            try {
                // The append flag keeps earlier entries of the day; the file is opened and closed
                // on each call, so every entry is on disk when the method returns.
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);
                fileWriter.append('[').append(currentTime).append("] ").append(data).append('\n');
                fileWriter.close();
            } catch (IOException ex) {
                // The entry is still on the console, but the failure is only printed and not
                // passed on.
                ex.printStackTrace();
            }
        }
    }

    public static void log(Throwable thr) {
        if (!"1".equals(NIOServer.loggers)) return; //если в настройках серва логгеры выкл - всё отменяем
        String currentTime = getDateForLog(); //собираем данные вызванного исключения
        String date = getDateForLogFile();
        String logFilePath = getLogFilePath(date);
        System.out.println('[' + currentTime + "] ");
        thr.printStackTrace();
        if ("1".equals(NIOServer.loggers)) { //если серв настроен на запись в файл логгирования - пишем что насобирали
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);
                // The stack trace goes into a single line through Arrays.toString, so each file
                // entry stays one line long.
                fileWriter.append('[').append(currentTime).append("] [").append(thr.toString()).append("] ").append(Arrays.toString(thr.getStackTrace())).append('\n');
                fileWriter.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Logs a message and a throwable together; the message is put directly before the bracketed
     * throwable text with no space between them.
     */
    public static void log(String data, Throwable thr) {
        if (!"1".equals(NIOServer.loggers)) return;
        String currentTime = getDateForLog();
        String date = getDateForLogFile();
        String logFilePath = getLogFilePath(date);
        System.out.println('[' + currentTime + "] " + data);
        thr.printStackTrace();
        if ("1".equals(NIOServer.loggers)) {
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);
                fileWriter.append('[').append(currentTime).append("] ").append(data).append("[").append(thr.toString()).append("] ").append(Arrays.toString(thr.getStackTrace())).append('\n');
                fileWriter.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
