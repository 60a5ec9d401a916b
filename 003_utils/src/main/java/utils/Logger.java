/*
 * Writes timestamped messages to standard output and, while Tray.logToFile is true, appends the
 * same text as one line to logs/<dd-MM-yyyy>.txt under the working directory, so each day gets its
 * own file. The overloads differ only in taking a message, a message with a throwable, or a
 * throwable alone, and each opens, appends to and closes the file on every call. If the logs
 * directory is missing, the write fails with an IOException that is printed and otherwise ignored;
 * ParseFiles.initLogging creates that directory.
 */
package utils;

import gui.Tray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Logger {

    private static String getDateForLogFile() {
        DateFormat date = new SimpleDateFormat("dd-MM-yyyy");
        return date.format(new Date());
    }

    private static String getDateForLog() {
        return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
    }

    private static String getLogFilePath(String dateForLogFile) {
        // Uses the working directory rather than ParseFiles.getServerAppDir, so logs stay beside
        // the program even when settings live in the shared folder.
        return System.getProperty("user.dir") + "/logs/" + dateForLogFile + ".txt";
    }

    public static void log(String message) {
        String requiredDate = getDateForLog(); //Подготовка начальных констант
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogFilePath(dateForLogFile);

        // getDateForLog is called a second time here, so the console timestamp can be slightly
        // later than the one written to the file.
        System.out.println("[" + getDateForLog() + "] " + message); //Вывод в консоль
        if (Tray.logToFile) {
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);

                fileWriter.append('[').append(requiredDate).append("] ").append(message).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Полная запись события в лог-файл по требованию
     *
     * @param message - фраза-событие, помещаемое перед событием
     * @param tr      - событие (ошибка, исключение и т.п.)
     */
    public static void log(String message, Throwable tr) {

        String requiredDate = getDateForLog(); //Подготовка начальных констант
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogFilePath(dateForLogFile);

        System.out.println("[" + requiredDate + "] " + message); //Вывод в консоль
        tr.printStackTrace();
        if (Tray.logToFile) {
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);

                // Arrays.toString flattens the whole stack trace into one comma-separated line,
                // keeping each log entry on a single line.
                fileWriter.append('[').append(requiredDate).append("] ").append(message).append(" [").append(tr.toString()).append("] ").append(Arrays.toString(tr.getStackTrace())).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Полная запись события в лог-файл. Информация извлекается из исключения и вносится в журнал.
     *
     * @param tr событие (ошибка, исключение и т.п.)
     */
    public static void log(Throwable tr) {

        String requiredDate = getDateForLog(); //Подготовка начальных констант
        String dateForLogFile = getDateForLogFile();
        String logFilePath = getLogFilePath(dateForLogFile);

        // Only the timestamp goes to standard output; printStackTrace sends the details to
        // standard error.
        System.out.println("[" + requiredDate + "] "); //Вывод в консоль
        tr.printStackTrace();
        if (Tray.logToFile) {
            try {
                FileWriter fileWriter = new FileWriter(new File(logFilePath), true);

                fileWriter.append('[').append(requiredDate).append("] ").append(tr.toString()).append(" >>> ").append(Arrays.toString(tr.getStackTrace())).append("\n");
                fileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
