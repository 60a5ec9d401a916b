package utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServiceControl {

    /**
     * Runs a command and returns its stderr then its stdout, with lines joined and no separator
     * between them. Both are read until the command closes them, however long it takes to write.
     */
    private static String execute(String arg) throws IOException {
        Process proc = Runtime.getRuntime().exec(arg);
        BufferedReader er = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

        String line;
        StringBuilder out = new StringBuilder();
        while ((line = er.readLine()) != null) {
            out.append(line);
        }

        while ((line = in.readLine()) != null) {
            out.append(line);
        }
        return out.toString();
    }

    public static void start() throws IOException {
        Logger.log("Start Service iRZ_Collector_Server");
        String command = "sc start iRZ_Collector_Server";
        execute(command);
    }

    public static void stop() throws IOException {
        Logger.log("STOP Service iRZ_Collector_Server");
        String command = "sc stop iRZ_Collector_Server";
        execute(command);
    }

    public static boolean isRunning() throws IOException {
        String command = "sc query iRZ_Collector_Server";
        String state = execute(command);
        // The check relies on the state text printed by sc query. Any output without that word
        // yields false.
        return (state.contains("RUNNING"));
    }
}
