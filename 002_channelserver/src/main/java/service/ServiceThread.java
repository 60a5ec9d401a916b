/*
 * Runs the service-port accept loop and holds static state shared across threads: the maps of
 * devices awaiting approval, the live SingleService sessions and the foreign-service threads. Each
 * accepted socket becomes a SingleService, which is listed before it starts. The report methods
 * and settingsLoaded set flags on the sessions that asked for that data. closeAll closes the
 * listening socket, then each session and each ForeignService.
 */
package service;

import channelserver.WorkerThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import utils.Logger;

/**
 * Listens on the service port and starts one SingleService per accepted connection.
 */
public class ServiceThread implements Runnable {
    // new devices waiting for approval: imei -> password, imei -> device type, imei -> description
    public static final Map<String, String> newDevices = new ConcurrentHashMap<>();
    public static final Map<String, Integer> newTypes = new ConcurrentHashMap<>();
    public static final Map<String, String> newDescriptions = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lists let the notify methods iterate without locking while the accept loop
     * adds sessions.
     */
    public static final CopyOnWriteArrayList<SingleService> singleThreads = new CopyOnWriteArrayList<>();
    public static final CopyOnWriteArrayList<Thread> foreignThreads = new CopyOnWriteArrayList<>();

    /**
     * The field is static, so closeAll reaches the socket bound by whichever ServiceThread ran
     * last; it stays null until run has bound one.
     */
    private static ServerSocket serverSocket;
    private final WorkerThread worker;
    private final String address;
    private final int port;

    public ServiceThread(WorkerThread worker, String address, int port) {
        this.worker = worker;
        this.address = address;
        this.port = port;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getByName(address));
            Logger.log("Service port listening: " + address + ":" + port);
            // The loop ends when closeAll closes the socket: the blocked accept then throws an
            // IOException, which is logged.
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                SingleService ss = new SingleService(socket);
                // Added before start, so the session is in the list from its first instruction on.
                singleThreads.add(ss);
                ss.start();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Only sessions that set needUpdReport get the flag; the others are left unchanged. The four
     * methods below follow the same pattern for their own reports.
     */
    public static void updReportReady() {
        for (SingleService ss : singleThreads) {
            if (ss.needUpdReport) ss.updReportReady = true;
        }
    }

    public static void settingsReportReady() {
        for (SingleService ss : singleThreads) {
            if (ss.needSettingsReport) ss.settingsReportReady = true;
        }
    }

    public static void callReportReady() {
        for (SingleService ss : singleThreads) {
            if (ss.needCallReport) ss.callReportReady = true;
        }
    }

    public static void smsReportReady() {
        for (SingleService ss : singleThreads) {
            if (ss.needSMSReport) ss.SMSReportReady = true;
        }
    }

    public static void rawSmsReportReady() {
        for (SingleService ss : singleThreads) {
            if (ss.needRawSmsReport) ss.rawSmsReportReady = true;
        }
    }

    /**
     * Hands the settings loaded from a device to the sessions that asked for them (GETDEVSETTINGS).
     */
    public static void settingsLoaded(String imei, byte[] settings) {
        for (SingleService ss : singleThreads) {
            // Sessions without an entry for this imei are skipped. For a session that has one,
            // slot 1 of its array receives the settings decoded as UTF-8.
            String[] s = ss.imeiSettings.get(imei);
            if (s != null) {
                s[1] = new String(settings, StandardCharsets.UTF_8);
                ss.settingsReady = true;
            }
        }
    }

    public static void closeAll() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException e) {
            Logger.log(e);
        }
        for (SingleService ss : singleThreads) {
            ss.close();
        }
        // Only ForeignService threads can be closed here; other thread types in the list are
        // passed over.
        for (Thread t : foreignThreads) {
            if (t instanceof ForeignService) ((ForeignService) t).close();
        }
    }
}
