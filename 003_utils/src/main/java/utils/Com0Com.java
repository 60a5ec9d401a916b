/*
 * Manages virtual COM-port pairs by running setupc.exe and parsing its text output. install and
 * remove change pairs, getComs lists them, and getFreePair picks two unused numbers from getComs'
 * result and Tray.confFrame.coms, starting at comStart. Every call goes through execute, which
 * joins all output lines with no separator, so parsing splits on "CNC" rather than by line.
 */
package utils;

import gui.ComDialog;
import gui.Tray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Com0Com {
    /**
     * The lowest COM number getFreePair considers; setComStart changes it for all later calls.
     */
    private static int comStart = 16;

    public static void setComStart(int com) {
        comStart = com;
    }

    public static ArrayList<ComDialog.ComPair> getComs() throws IOException {
        String list = getList();
        ArrayList<ComDialog.ComPair> vcoms = new ArrayList<>();
        if (list != null) {
            // Entries alternate between the two ends of each virtual pair
            String[] ports = list.split("CNC");
            for (int i = 1; i < ports.length; i += 2) {
                if (ports[i].contains(" PortName")) {
                    // The number is the digits between "=COM" and the first comma; "xCNCA0
                    // PortName=COM16,yCNCB0 PortName=COM17,y" splits into "x", "A0
                    // PortName=COM16,y" and "B0 PortName=COM17,y", giving the pair 16 and 17.
                    vcoms.add(new ComDialog.ComPair(Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(','))), Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')))));
                }
            }
        }
        return vcoms;
    }

    public static String install(int com0, int com1) throws IOException {
        return execute("install", "portName=COM" + com0 + ",dcd=ropen", "portName=COM" + com1 + ",dcd=ropen");
    }

    /**
     * Matches only when the first end equals com0 and the second equals com1, so argument order
     * matters; only the first match is removed.
     */
    public static boolean remove(int com0, int com1) throws IOException {
        String list = execute("list");
        if (list == null) return false;
        String[] ports = list.split("CNC");
        for (int i = 1; i < ports.length; i += 2) {
            if (ports[i].contains(" PortName")) {
                Integer[] ids = new Integer[3];
                // For "A0 PortName=COM16,..." substring(1, ...) yields "0", the pair index handed
                // to the private remove.
                ids[0] = Integer.parseInt(ports[i].substring(1, ports[i].indexOf(" PortName")));
                ids[1] = Integer.parseInt(ports[i].substring(ports[i].indexOf("=COM") + 4, ports[i].indexOf(',')));
                ids[2] = Integer.parseInt(ports[i + 1].substring(ports[i + 1].indexOf("=COM") + 4, ports[i + 1].indexOf(',')));
                if ((ids[1] == com0) && (ids[2] == com1)) {
                    remove(ids[0]);
                    return true;
                }
            }
        }
        return false;
    }

    private static void remove(int com) throws IOException {
        execute("--silent", "remove", "" + com);
    }

    private static String getList() throws IOException {
        Logger.log("Get Com LIST");
        return execute("list");
    }

    /**
     * Each word of the command goes to setupc.exe as an argument of its own. The path is relative
     * to the working directory.
     */
    private static String execute(String... command) throws IOException {
        ArrayList<String> args = new ArrayList<>(java.util.Arrays.asList(command));
        args.add(0, "../com0com/setupc.exe");
        ProcessBuilder pb;
        if (Tray.serv64) {
            pb = new ProcessBuilder(args);
        } else {
            pb = new ProcessBuilder(args);
        }
        Process process = pb.start();
        InputStream is = process.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String[] line = new String[10000];
        int t = 0;
        // Reads standard output until the process closes it; readLine strips line endings.
        while ((line[t] = br.readLine()) != null) {
            t++;
        }
        StringBuilder builder = new StringBuilder();
        for (String s : java.util.Arrays.copyOf(line, t)) {
            builder.append(s);
        }
        return builder.toString();
    }

    public static int[] getFreePair(ArrayList<ComDialog.ComPair> coms) {
        int[] pair = {-1, -1};
        boolean exists;
        for (int i = comStart; i < 257; i++) {
            exists = false;
            for (ComDialog.ComPair cc : coms) {
                if ((cc.com0 == i) || (cc.com1 == i)) {
                    exists = true;
                    break;
                }
            }

            // A number also counts as taken when Tray.confFrame.coms holds "COM" followed by it,
            // such as "COM18".
            if (!exists) {
                for (String c : Tray.confFrame.coms) {
                    if (c.length() >= 4) {
                        if (c.startsWith("COM")) {
                            if (Integer.valueOf(c.substring(3)) == i) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!exists) {
                if (pair[0] >= 0) {

                    pair[1] = i;
                    break;
                } else pair[0] = i;
            }
        }
        // Null unless two free numbers were found; comStart 16, an existing pair (16, 17) and
        // "COM18" listed give {19, 20}.
        if ((pair[0] > 0) && (pair[1] > 0)) return pair;
        else return null;
    }
}
