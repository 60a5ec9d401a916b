/*
 * Takes raw bytes read from device sockets, sorts them by connection state and protocol, and
 * queues them as typed messages for one consumer loop. That loop authenticates devices from their
 * login line, forwards payload to the application side (TCP listener or COM thread), stores
 * command answers and reports in the database, and steps devices through firmware and settings
 * sessions. Shared static maps tie each device socket to its IMEI, its application address, its
 * encapsulation version, any partial frame and any pending job. deviceEdited and devicesRemoved
 * keep those maps and the application-side threads in step with database edits. Slower database
 * writes go through a single-thread executor, so they run in the order they were submitted.
 */
package channelserver;

import enums.MessageType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.Timer;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.log4j.Level;

import service.ATMCommand;
import service.FirmUpdate;
import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;
import service.SingleService;

import utils.HexConverter;
import utils.Logger;
import utils.ParseFiles;
import utils.Validation;

/**
 * processMessage is the producer side and runs on the caller's thread; run() is the consumer and
 * loops for ever over queueEvent. The constructor already starts COM threads for devices in the
 * database before run() is ever called.
 */
public class WorkerThread implements Runnable {

    /**
     * Unbounded FIFO between processMessage and run(), so messages from one socket reach the
     * consumer in arrival order. put never waits for space, but its InterruptedException still has
     * to be caught by the producer.
     */
    private static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();

    /**
     * This map and devicesForPorts below are written together, so each one is the inverse of the
     * other: device address to device socket here, device socket to address there. run() uses the
     * reverse map to find where DATA payload goes.
     */
    static final ConcurrentHashMap<Device.Address, SocketChannel> portsForDevices = new ConcurrentHashMap<>(100, 0.75f, 3);
    static final ConcurrentHashMap<SocketChannel, Device.Address> devicesForPorts = new ConcurrentHashMap<>(100, 0.75f, 3);
    /**
     * A buffer is taken as a keepalive only when it equals these five bytes exactly under
     * Arrays.equals. A read that holds these bytes plus anything else is forwarded as ordinary
     * data.
     */
    private static final byte[] keepalive = new byte[]{-75, -68, -67, -66, -65};

    //устройства, работающие с enc
    static final ConcurrentHashMap<SocketChannel, Float> encapsProtocols = new ConcurrentHashMap<>(100, 0.75f, 2);
    //полученные encmessage
    static final ConcurrentHashMap<SocketChannel, EncMessage> dataFromDev = new ConcurrentHashMap<>(100, 0.75f, 2);

    //только для устройств, выбранных для работы через com-порт
    private static final ConcurrentHashMap<Device.Address, SingleVCOMThread> singleThreads
            = new ConcurrentHashMap<>(10, 0.75f, 2);

    /**
     * Sockets of unknown devices that are parked until their IMEI is approved, with the IMEI as
     * value. While a socket is in here, processMessage drops everything it sends. Entries leave
     * through deviceApproved or fillMaps.
     */
    static final ConcurrentHashMap<SocketChannel, String> waitImei = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * Login text that has arrived before a newline, kept per socket as the raw fragments in
     * arrival order. processMessage joins them into one string once a fragment contains a newline.
     */
    static final ConcurrentHashMap<SocketChannel, ArrayList<String>> notAuthYet
            = new ConcurrentHashMap<>(100, 0.75f, 2);

    /**
     * Values for newMode, which decides how authenticateDevice treats an IMEI that has no database
     * record. AUTOADD registers it at once. REQUESTADD registers it only when it is on the allowed
     * list and otherwise parks it in waitImei. NOADD answers with data mode and never registers
     * it.
     */
    private static final int AUTOADD = 0;
    private static final int REQUESTADD = 1;
    private static final int NOADD = 2;

    /**
     * Device type codes that authenticateDevice stores in ServiceThread.newTypes. deviceApproved
     * compares a stored value with TC65 using equals, because these are Integer objects and not
     * int values.
     */
    public static final Integer ATM2 = 0;
    public static final Integer TC65 = 1;
    public static final Integer ATM21 = 2;
    public static final Integer ATM31 = 3;

    //режим работы сервера с устройствами новыми
    static int newMode = REQUESTADD;


    //service devices part
    public static final ConcurrentHashMap<String, RemoteSettingsTC65> tc65Settings
            = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Pending ATM settings jobs, keyed by IMEI string. While an entry exists, formMode answers a
     * login with SET, and processMessage sends that device's plain data to the ATMSETTINGS handler
     * rather than to the application.
     */
    public static final ConcurrentHashMap<String, RemoteSettingsATM> atmSettings
            = new ConcurrentHashMap<>(20, 75f, 3);
    /**
     * Pending firmware jobs, keyed by IMEI string. Both formMode and processMessage test this map
     * before the two settings maps, so a firmware job wins when a device has more than one job.
     */
    public static final ConcurrentHashMap<String, FirmUpdate> updateFirmware
            = new ConcurrentHashMap<>(20, 0.75f, 3);
    /**
     * Remote commands per IMEI, loaded from the database when run() starts and sent by
     * sendCommands after each login. A command stays queued after it is sent, and run() removes it
     * only when an answer to the same command text arrives.
     */
    public static final ConcurrentHashMap<String, ConcurrentLinkedQueue<RemoteDevCommand>> devCommands
            = new ConcurrentHashMap<>(20, 0.75f, 3);

    //the place for service devices to add their to connections
    static final ConcurrentHashMap<SocketChannel, String> serverDevices
            = new ConcurrentHashMap<>(20, 0.75f, 2);
    /**
     * Answers are compared with the whole message text through switch, so they must match exactly.
     * UPDATEFINISHED includes the trailing CR LF. FIRMOK only ever appears as the part before
     * "%%%" in a page acknowledgement.
     */
    private static final String PASSOK = "PASSOK";
    private static final String PASSWRONG = "PASSWRONG";
    private static final String UPDATEFINISHED = "OK\r\n";
    private static final String SETTINGSOK = "SETTINGSOK";
    private static final String SETTINGSERROR = "SETTINGSERROR";
    private static final String FIRMOK = "OK";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. Queued commands and firmware or settings jobs older
     * than this are dropped: by sendCommands, and by formMode at the device's next login.
     */
    static final long remoteLifeTime = 1000 * 60 * 60 * 24; //1day

    /**
     * Up to five login fragments are buffered per socket. The sixth fragment that still has no
     * newline makes processMessage drop the buffer and break the connection.
     */
    private static final int maxStartParts = 5;
    //список разрешенных устройств
    private static LinkedList<String> allowedIms;
    //время последней проверки списка разрешенных устройств
    private static long lastAllowedChecked = 0;
    //раз в сколько миллисекунд проверяется список разрешенных устройств
    private static final int minAllowedChecked = 1000 * 60;

    /**
     * There is a single worker thread, so tasks run strictly in the order they were submitted. In
     * authenticateDevice the approval and authentication task is submitted before
     * addGPRSConnectEntry's task, so the device row is written before its connection entry.
     */
    static ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    /**
     * For each socket, slot 0 holds the command text of an answer that spans several encapsulated
     * frames and slot 1 holds the answer bytes gathered so far. The entry is removed when the last
     * frame arrives or when a frame belongs to a different command.
     */
    static ConcurrentHashMap<SocketChannel, ByteArrayOutputStream[]> commandAnswers
            = new ConcurrentHashMap<>(20, 0.75f, 2);

    /**
     * Drops the pending firmware and settings jobs for one IMEI. The static servicePass and
     * attempts maps and devCommands are not touched here.
     */
    private static void deleteRemoteEntries(String imei) {
        tc65Settings.remove(imei);
        atmSettings.remove(imei);
        updateFirmware.remove(imei);
    }

    /**
     * When this is false, authentication opens the device's application-side listener at login
     * through startAppTCPThread. When it is true, authentication skips that, and deviceEdited
     * opens the listener whether or not the device is online.
     */
    static boolean openServerSocketsOnStart = true;

    static String rulesIp = null;
    static int rulesPort1 = -1;
    static int rulesPort2 = -1;

    //проверка имеев ожидающих подключившихся устройств
    //на предмет наличия в списке разрешенных
    private static Timer allowedImsTimer = new Timer(minAllowedChecked, new ActionListener() {
        // Runs every minAllowedChecked ms (60,000) on the Swing timer thread. It reloads the
        // allowed list, records the reload time so authenticateDevice does not reload it again
        // within a minute, and approves every waiting IMEI that is now listed. deviceApproved
        // removes waitImei entries while this loop runs; the weakly consistent ConcurrentHashMap
        // iterator carries on past those removals.
        @Override
        public void actionPerformed(ActionEvent ev) {
            allowedIms = ParseFiles.getAllowedIms();
            lastAllowedChecked = NIOServer.currentTimeMillis();
            for (Map.Entry<SocketChannel, String> ent : waitImei.entrySet()) {
                if (allowedIms.contains(ent.getValue())) {
                    try {
                        // The password is the one authenticateDevice stored in
                        // ServiceThread.newDevices when it parked the device. deviceApproved adds
                        // the device and breaks its connection, so it has to reconnect and log in
                        // again, this time as a known device. The report entry reads back the row
                        // that was just added.
                        deviceApproved(ent.getValue(), "", ServiceThread.newDevices.get(ent.getValue()), "");
                        DBHelper.addDeviceReportEntry(0, DBHelper.getDevice(ent.getValue()));
                    } catch (SQLException e) {
                        Logger.log(e);
                    }
                }
            }
            // REQUESTADD starts the timer again the next time an unlisted device connects, so it
            // does not need to run while nothing is waiting.
            if (waitImei.isEmpty()) {
                allowedImsTimer.stop();
            }
        }
    });

    /**
     * get all of the coms from the database
     */
    WorkerThread() {
        // Starts one SingleVCOMThread for each non-IP device in the database and registers it by
        // address. No device socket is mapped yet; that happens at login. If the query fails, the
        // error is logged and no thread is started.
        try {
            ArrayList<Device> devs = DBHelper.getDevices();
            for (Device dev : devs) {
                if (!dev.isIp()) {
                    SingleVCOMThread single = new SingleVCOMThread(
                            dev.getAddress(), dev.getImei(), dev.getCallback());
                    singleThreads.put(dev.getAddress(), single);
                    single.start();
                }
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }

    /**
     * остановка потоков, обрабатывающих работу com-устройствами
     */
    private static SocketChannel stopAppCOMThread(Device.Address adress) {
        // Removes both socket-address mappings and interrupts the COM thread for this address. It
        // returns the device socket, or null when the device is offline, so deviceEdited can
        // attach that socket to the device's new address.
        SocketChannel sc = portsForDevices.get(adress);
        portsForDevices.remove(adress);
        if (sc != null) {
            devicesForPorts.remove(sc);
        }
        if (singleThreads.get(adress) != null) {
            singleThreads.get(adress).interrupt();
            singleThreads.remove(adress);
        }
        return sc;
    }


    /**
     * запуск потоков, обрабатывающих работу com-устройствами
     */
    static void startAppCOMThread(Device dev, SocketChannel sc) {
        // Starts a COM thread for the device's address. A null socket means the device is offline:
        // only the thread starts, and the socket mapping is added later by fillMaps when the
        // device logs in.
        SingleVCOMThread single = new SingleVCOMThread(
                dev.getAddress(), dev.getImei(), dev.getCallback());
        singleThreads.put(dev.getAddress(), single);
        single.start();
        if (sc != null) {
            portsForDevices.put(dev.getAddress(), sc);
            devicesForPorts.put(sc, dev.getAddress());
        }

    }

    /**
     * Closes and unregisters the application-side client channel and listening channel for the
     * address. It then removes the device-socket mapping and returns the device socket, so the
     * caller can move it to a new address.
     */
    static SocketChannel stopAppTCPThread(Device.Address address, boolean informNioApp) {
        SocketChannel sc;
        sc = WorkerAppThread.clientChannels.remove(address);
        if (sc != null) {
            try {
                sc.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            WorkerAppThread.channelsClient.remove(sc);
        }
        ServerSocketChannel ssc = WorkerAppThread.serverChannels.remove(address);
        if (ssc != null) {
            try {
                ssc.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            WorkerAppThread.channelsServer.remove(ssc);
        }
        sc = portsForDevices.get(address);
        if (address != null) {
            portsForDevices.remove(address);
        }
        if (sc != null) {
            devicesForPorts.remove(sc);
        }

        Logger.log("STOP APP TCP - " + address.ip + ":" + address.port);
        return sc;

    }

    /**
     * Opens the application-side listener first. If addServerSocket throws, the exception leaves
     * before the maps change, so the device socket stays unmapped and its DATA is skipped by
     * run().
     */
    static void startAppTCPThread(Device.Address address, SocketChannel sc) throws IOException {
        NIOAppServer.addServerSocket(address);
        if (sc != null) {
            portsForDevices.put(address, sc);
            devicesForPorts.put(sc, address);
        }

    }

    /**
     * Turns text made of groups of four upper-case hex digits into one character per group, and
     * returns any other text unchanged. For example, "04100411" is all hex with length 8, so it
     * gives the two characters 0x0410 and 0x0411. "0041X" stops the scan at X and comes back as it
     * is. Lower-case a–f counts as non-hex, so such text passes through unchanged. An empty string
     * passes both tests, the loop does not run, and the result is "".
     */
    private static String ConvertToText(String input) {
        boolean allHex = true;
        // These are the character codes of '0', '9', 'A' and 'F', so only digits and upper-case
        // A–F count as hex.
        int zeroChar = 48;
        int nineChar = 57;
        int aChar = 65;
        int fChar = 70;
        for (int index = 0; index < input.length(); ++index) {
            boolean isHexChar = input.charAt(index) >= zeroChar && input.charAt(index) <= nineChar
                    || input.charAt(index) >= aChar && input.charAt(index) <= fChar;
            allHex = allHex && isHexChar;
            if (!isHexChar) {
                break;
            }
        }

        StringBuilder result = new StringBuilder();
        // only whole groups of four hex digits are UCS2 text; other text stays as it is
        if (allHex && input.length() % 4 == 0) {
            for (int pos = 0; pos < input.length() - 1; pos += 4) {
                String hexPart = input.substring(pos, pos + 4);
                int code = Integer.valueOf(hexPart, 16);
                result.append((char) code);
            }
        }
        else {
            result = new StringBuilder(input);
        }

        return result.toString();
    }

    /**
     * main method for processing messages from devices
     */
    static void processMessage(SocketChannel socket, byte[] buf) {
        // Three paths, chosen by connection state. A socket with no IMEI yet is still logging in,
        // so its fragments are buffered. A socket with an encapsulation version gets frames
        // reassembled and dispatched by frame type. Any other socket gets its buffer routed by
        // which job is pending for its IMEI. This method usually just enqueues; the CSQ update and
        // some disconnects happen right here.
        try {
            String imei;

            imei = NIOServer.imeiOnline.get(socket);
            if (imei == null) {
                // The list is created lazily. Each fragment is decoded with the platform default
                // charset before it is stored.
                if (notAuthYet.get(socket) == null) {
                    notAuthYet.put(socket, new ArrayList<>(2));
                }
                String piece = new String(buf);
                notAuthYet.get(socket).add(piece);

                // For example, six fragments in a row without a newline give size 6 > 5. The
                // buffer is dropped and the socket is cut; the IMEI passed to breakConnection is
                // still null here.
                if (notAuthYet.get(socket).size() > maxStartParts) {
                    notAuthYet.remove(socket);
                    NIOServer.breakConnection(imei, socket);
                    return;
                }

                // Fragments are concatenated in arrival order, so a login split across several
                // reads reaches authenticateDevice as one line. Removing the entry lets a later
                // login on the same socket start from nothing.
                if (piece.contains("\n")) {
                    StringBuilder startLog = new StringBuilder();
                    for (String part : notAuthYet.get(socket)) {
                        startLog.append(part);
                    }
                    queueEvent.put(new DeviceMessage(socket, startLog.toString().getBytes(),
                            MessageType.AUTHENTICATION));
                    notAuthYet.remove(socket);
                }
                return;
            }
            // Until the IMEI is approved, nothing from this socket is forwarded, not even
            // encapsulated frames.
            if (waitImei.containsKey(socket)) {
                return;
            }
            // The partial frame from earlier reads, if any, is picked up from dataFromDev and the
            // new bytes are appended to it.
            if (devUseEnc(socket)) {
                EncMessage em = dataFromDev.get(socket);
                if (em == null) {
                    em = new EncMessage();
                }
                else {
                    // A partial frame begun more than 2 * 60 * 1000 = 120,000 ms ago is discarded,
                    // so stale bytes are not joined to a new frame.
                    if (NIOServer.currentTimeMillis() - em.initTime > 2 * 60 * 1000) {
                        em = new EncMessage();
                    }
                }
                try {
                    em.addData(buf);
                    // One read can carry several complete frames. The loop takes them one by one
                    // until the buffer is empty or holds only part of a frame. isValid returns the
                    // frame's content, or null when the frame fails its check, and null breaks the
                    // connection.
                    if (em.isWhole()) {
                        while (!em.isEmpty() && em.isWhole()) {
                            byte type = em.type;
                            byte[] content;
                            if ((content = em.isValid()) != null) {
                                switch (type) {
                                    //message from device
                                    case EncMessage.COM0:
                                        // Payload from server-mode devices is not forwarded to the
                                        // application.
                                        if (!serverDevices.containsKey(socket)) {
                                            queueEvent.put(new DeviceMessage(socket, content, MessageType.DATA));
                                        }
                                        break;
                                    case EncMessage.FIRMUPDATE:
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.PAGEREQUEST));
                                        break;
                                    case EncMessage.ATMSETUPDATE:
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.ATMSETTINGS));
                                        break;
                                    case EncMessage.TC65SETUPDATE:
                                        queueEvent.put(new DeviceMessage(socket, content, MessageType.TC65SETTINGS));
                                        break;
                                    case EncMessage.DEVICESENTINFO:
                                    case EncMessage.DISPCOMMAND:
                                        // Command answers may span several frames. ans keeps the
                                        // command text and the answer collected so far, and is
                                        // created from the first frame's command text.
                                        ByteArrayOutputStream[] ans = commandAnswers.get(socket);
                                        byte[] com = Command.getCommandText(content);
                                        if (ans == null) {
                                            // A first frame with no command text cannot be matched
                                            // to a command, so the exchange is dropped and the
                                            // connection is broken.
                                            if (com == null) {
                                                commandAnswers.remove(socket);
                                                NIOServer.breakConnection(imei, socket);
                                                return;
                                            }
                                            ans = new ByteArrayOutputStream[2];
                                            ans[0] = new ByteArrayOutputStream(20);
                                            ans[0].write(com);
                                            ans[1] = new ByteArrayOutputStream(20);
                                        }

                                        // After these three leading bytes, each remaining
                                        // character is written as at least two hex digits, and the
                                        // whole string is parsed as one base-16 value that is
                                        // stored as CSQ. For example, characters 0x00 and 0x1F
                                        // give "00" + "1f" = "001f", which is 31.
                                        if (content.length > 2 && content[0] == 0x01 && content[1] == 0x40
                                                && content[2] == 0x01) {
                                            String text = new String(content, StandardCharsets.UTF_8);
                                            StringBuilder message = new StringBuilder();
                                            for (int i = 3; i < text.length(); i++) {
                                                if (Integer.toHexString(text.charAt(i)).length() == 1) {
                                                    message.append("0").append(Integer.toHexString(text.charAt(i)));
                                                }
                                                else {
                                                    message.append(Integer.toHexString(text.charAt(i)));
                                                }
                                            }
                                            DBHelper.updateCsqTable(imei, Integer.parseInt(message.toString(), 16));
                                        }

                                        //если у существующей команды другой ответ, накопленный ответ отбрасывается
                                        if ((ans[0] == null && com == null) || (ans[0] != null && com != null
                                                && Arrays.equals(ans[0].toByteArray(), com))) {
                                            // A frame that is not the last adds its answer part to
                                            // ans[1] and leaves the pair in commandAnswers for the
                                            // next frame. The last frame's own part is not added
                                            // here; it is appended after the stored parts below.
                                            if (!em.isLastAnswerPacket()) {
                                                ans[1].write(Command.getCommandAnswer(content));
                                            }

                                            commandAnswers.put(socket, ans);

                                            if (!em.isLastAnswerPacket()) {
                                                break;
                                            }
                                            //the whole answer goes to the worker in one piece; the slot is free for the next answer
                                            commandAnswers.remove(socket);
                                            byte[] part = Command.getCommandAnswer(content);
                                            // The result is the last frame's header (its content
                                            // minus its answer part), then every earlier answer
                                            // part, then the last frame's part. For example, parts
                                            // "AB" and "CD" followed by a last frame made of
                                            // header H and "EF" give H + "ABCDEF". The initial
                                            // capacity is exactly that length.
                                            ByteArrayOutputStream whole = new ByteArrayOutputStream(content.length + ans[1].size());
                                            whole.write(content, 0, content.length - part.length);
                                            ans[1].writeTo(whole);
                                            whole.write(part);
                                            queueEvent.put(new DeviceMessage(
                                                    socket, whole.toByteArray(), type == EncMessage.DISPCOMMAND
                                                    ? MessageType.DISPCOMMAND : MessageType.DEVICESENTINFO));
                                        }
                                        else {
                                            // A frame whose command differs from the stored one
                                            // makes the collected answer unusable, so it is thrown
                                            // away and the rest of this read is not handled.
                                            commandAnswers.remove(socket);
                                            Logger.log("Bad command answer. Command - "
                                                    + HexConverter.bytesToHex(com) + " | Answer" + Arrays.toString(ans));
                                            return;
                                        }
                                        break;
                                }
                            }
                            else {
                                NIOServer.breakConnection(imei, socket);
                                break;
                            }
                        }
                        // When every frame in the buffer was used, the socket's entry is dropped.
                        // Otherwise the leftover partial frame is kept for the next read.
                        if (em.isEmpty()) {
                            dataFromDev.remove(socket);
                            return;
                        }
                        dataFromDev.put(socket, em);
                        return;
                    }
                    // Not yet a whole frame, so the bytes are stored and wait for the next read.
                    dataFromDev.put(socket, em);
                    return;
                } catch (IOException e) {
                    Logger.log(e);
                }
                return;
            }
            // Plain-protocol sockets only: a keepalive is swallowed and never reaches the queue.
            if (isKeepalive(buf)) {
                return;
            }
            // Plain data is sent to the first matching pending job in the order firmware, ATM
            // settings, TC65 settings, and otherwise to the application as DATA. Data from
            // server-mode devices is dropped.
            if (!serverDevices.containsKey(socket)) {
                if (updateFirmware.containsKey(imei)) {
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.PAGEREQUEST));
                    return;
                }
                if (atmSettings.containsKey(imei)) {
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.ATMSETTINGS));
                    return;
                }
                if (tc65Settings.containsKey(imei)) {
                    queueEvent.put(new DeviceMessage(socket, buf, MessageType.TC65SETTINGS));
                    return;
                }
                //put data from device into the queue
                queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA));
            }

        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    /**
     * The value is the version taken from the device's COLPROT= field at login. A missing entry or
     * a value of zero or less means the plain protocol.
     */
    static boolean devUseEnc(SocketChannel sc) {
        Float en = encapsProtocols.get(sc);
        return en != null && en > 0;
    }

    @Override
    public void run() {
        // Start-up runs once before the loop: every device is marked offline, and the queued
        // commands that have not been answered yet are loaded into devCommands as one queue per
        // IMEI.
        try {
            DBHelper.setAllOffline();
            HashMap<String, ArrayList<RemoteDevCommand>> coms = DBHelper.getNewCommands();
            for (Map.Entry<String, ArrayList<RemoteDevCommand>> entry : coms.entrySet()) {
                ConcurrentLinkedQueue<RemoteDevCommand> clq = new ConcurrentLinkedQueue<>();
                clq.addAll(entry.getValue());
                devCommands.put(entry.getKey(), clq);
            }
        } catch (SQLException ex) {
            Logger.log(ex);
        }
        DeviceMessage dataEvent = null;
        while (true) {
            try {
                // Blocks this thread until processMessage queues the next message.
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
                Logger.log(e);
            }
            if (dataEvent != null) {
                //process data
                String imei;
                switch (dataEvent.getType()) {
                    case DATA:
                        // A device socket with no address has no application endpoint, so its
                        // payload is skipped. IP devices send to the application client connected
                        // on their address. COM devices hand the bytes to their COM thread.
                        Device.Address address = devicesForPorts.get(dataEvent.socket);
                        if (address == null) {
                            continue;
                        }
                        if (address.isIp) {
                            SocketChannel dest = WorkerAppThread.clientChannels.get(address);
                            NIOAppServer.send(dest, dataEvent.getData(), NIOServer.imeiOnline.get(dataEvent.socket));
                        }
                        else {
                            if (singleThreads.get(address) != null) {
                                singleThreads.get(address).addDataToApp(dataEvent.getData());
                            }
                        }
                        break;
                    case AUTHENTICATION:
                        authenticateDevice(dataEvent);
                        break;
                    case DEVICESENTINFO:
                    case DISPCOMMAND:
                        // Consumer side of command answers. Each message already holds the whole
                        // answer, because processMessage joined the frames before queueing it.
                        byte[] content = dataEvent.getData();
                        String answerInHex = HexConverter.bytesToHex(content);
                        Logger.log("DISPCOMMAND answer: " + answerInHex);
                        SocketChannel socket = dataEvent.socket;
                        imei = NIOServer.imeiOnline.get(socket);
                        try {
                            byte[] command = Command.getCommandText(content);
                            // An answer without command text cannot be matched, so the device is
                            // disconnected and any partly collected answer for the socket is
                            // dropped.
                            if (command == null || command.length == 0) {
                                commandAnswers.remove(socket);
                                NIOServer.breakConnection(imei, socket);
                                continue;
                            }
                            if (dataEvent.getType() == MessageType.DISPCOMMAND) {
                                ByteArrayOutputStream[] ans = {new ByteArrayOutputStream(20), new ByteArrayOutputStream(20)};
                                ans[0].write(command);

                                // The answer to the read-all-settings command goes to
                                // ServiceThread.settingsLoaded instead of the stored command
                                // records, and the branch ends here.
                                if (command.length >= 7 && Arrays.equals(command, Command.GETALLSETTINGS)) {
                                    if (Arrays.equals(command, ans[0].toByteArray())) {
                                        ans[1].write(Command.getCommandAnswer(content));
                                        ServiceThread.settingsLoaded(imei, ans[1].toByteArray());
                                    }
                                    else {
                                        NIOServer.breakConnection(imei, socket);
                                    }
                                    break;
                                }

                                if (ans == null) {
                                    ans = new ByteArrayOutputStream[]{
                                            new ByteArrayOutputStream(20),
                                            new ByteArrayOutputStream(20)
                                    };
                                    ans[0].write(command);
                                }
                                long id = 0;
                                // Looks for the first queued command whose text matches the
                                // answer. A queued command flagged by Command.hasPassword is
                                // compared without its first four bytes. The match gives the
                                // database id and is taken out of the queue, so sendCommands stops
                                // resending it. An IMEI with no queue gets an empty one, and the
                                // id stays 0.
                                ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.getOrDefault(imei, new ConcurrentLinkedQueue<>());
                                Iterator<RemoteDevCommand> it = list.iterator();
                                while (it.hasNext()) {
                                    RemoteDevCommand rdc = it.next();
                                    if (Arrays.equals(
                                            Command.hasPassword(rdc.command)
                                                    ? Arrays.copyOfRange(rdc.command, 4, rdc.command.length)
                                                    : rdc.command, command)) {
                                        id = rdc.id;
                                        it.remove();
                                        break;
                                    }
                                }

                                // An id of 0 means no queued command matched, so this answer is
                                // not stored anywhere. Otherwise the answer, the error flag and
                                // the receive time are written against that command id.
                                if (Arrays.equals(command, ans[0].toByteArray())) {
                                    if (id > 0) {
                                        ans[1].write(Command.getCommandAnswer(content));
                                        try {
                                            DBHelper.updCommandAns(id, ans[1].toByteArray(),
                                                    Command.isErrorAnswer(content), NIOServer.currentTimeMillis());
                                        } catch (SQLException e) {
                                            Logger.log(e);
                                        }
                                    }
                                }
                                else {
                                    if (id > 0) {
                                        try {
                                            DBHelper.updCommandAns(id, Command.getCommandAnswer(content),
                                                    Command.isErrorAnswer(content), NIOServer.currentTimeMillis());
                                        } catch (SQLException e) {
                                            Logger.log(e);
                                        }
                                    }
                                }
                            }
                            else {
                                // Info the device sent on its own, not an answer to a queued
                                // command. answer holds just the answer part of the content.
                                ByteArrayOutputStream[] ans = null;
                                if (ans == null) {
                                    ans = new ByteArrayOutputStream[]{
                                            new ByteArrayOutputStream(20),
                                            new ByteArrayOutputStream(128)
                                    };
                                    ans[0].write(command);
                                }
                                byte[] answer;
                                if (Arrays.equals(command, ans[0].toByteArray())) {
                                    ans[1].write(Command.getCommandAnswer(content));
                                    answer = ans[1].toByteArray();
                                }
                                else {
                                    answer = Command.getCommandAnswer(content);
                                }
                                try {
                                    boolean dbUpdated = false;
                                    int lcId = 0;
                                    // Known report commands are parsed into records and written as
                                    // one batch with a commit, each with its own id (lcId). When
                                    // parsing returns null nothing is written, but dbUpdated is
                                    // still set, so the raw answer is not stored either.
                                    if (Arrays.equals(command, Command.GPIOCHANGE)) {
                                        lcId = Command.GPIOCHANGEID;
                                        LinkedList<Command.GpioChange> changes = Command.parseGpioChange(answer);
                                        if (changes != null) {
                                            for (Command.GpioChange gc : changes) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, gc.toByte(), gc.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    }
                                    else if (Arrays.equals(command, Command.ADCPERIODVOLT)
                                            || Arrays.equals(command, Command.ADCPERIODCUR)) {
                                        if (Arrays.equals(command, Command.ADCPERIODVOLT)) {
                                            lcId = Command.ADCPERIODVOLTID;
                                        }
                                        else if (Arrays.equals(command, Command.ADCPERIODCUR)) {
                                            lcId = Command.ADCPERIODCURID;
                                        }
                                        LinkedList<Command.AdcPeriod> periods = Command.parseAdcPeriod(answer);
                                        if (periods != null) {
                                            for (Command.AdcPeriod ap : periods) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, ap.toByte(), ap.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    }
                                    else if (Arrays.equals(command, Command.ADCCHANGEVOLT)
                                            || Arrays.equals(command, Command.ADCCHANGECUR)) {
                                        if (Arrays.equals(command, Command.ADCCHANGEVOLT)) {
                                            lcId = Command.ADCCHANGEVOLTID;
                                        }
                                        else if (Arrays.equals(command, Command.ADCCHANGECUR)) {
                                            lcId = Command.ADCCHANGECURID;
                                        }
                                        LinkedList<Command.AdcChange> changes = Command.parseAdcChange(answer);
                                        if (changes != null) {
                                            for (Command.AdcChange ac : changes) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, ac.toByte(), ac.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    }
                                    else if (Arrays.equals(command, Command.COMCHANGE)) {
                                        lcId = Command.COMCHANGEID;
                                        LinkedList<Command.ComChange> changes = Command.parseComChange(answer);
                                        if (changes != null) {
                                            for (Command.ComChange cc : changes) {
                                                DBHelper.insDeviceAnsBatch(imei, lcId, cc.toByte(), cc.time, false);
                                            }
                                            DBHelper.insDeviceAnsBatchCommit();
                                        }
                                        dbUpdated = true;
                                    }
                                    else if (dataEvent.getType() == MessageType.DEVICESENTINFO) {
                                        byte[] com = Command.getCommandText(content);
                                        if (ans == null) {
                                            if (com == null) {
                                                commandAnswers.remove(socket);
                                                NIOServer.breakConnection(imei, socket);
                                                return;
                                            }
                                            ans = new ByteArrayOutputStream[2];
                                            ans[0] = new ByteArrayOutputStream(20);
                                            ans[0].write(com);
                                            ans[1] = new ByteArrayOutputStream(20);
                                        }

                                        if (content.length > 6
                                                && content[1] == 0x24 && content[2] == 0x75 && content[3] == 0x73
                                                && content[4] == 0x73 && content[5] == 0x64 && content[6] == 0x3D) {
                                            int i;
                                            // i ends at the first 0x0D byte, or at content.length
                                            // when there is none. In that second case the i + 1
                                            // checks below fail, and both layouts are skipped.
                                            for (i = 0; i < content.length; i++) {
                                                if (content[i] == 0x0D) {
                                                    break; // found end of command
                                                }
                                            }
                                            String smsText = new String(content, "Cp1251");
                                            lcId = Command.USSDID;
                                            // Marker 0x01: the text is decoded as Cp1251, and
                                            // characters 77 up to length - 8 are taken as the
                                            // message. For example, a text of 100 characters gives
                                            // substring(77, 92), which is 15 characters. Those go
                                            // through ConvertToText and are stored as an
                                            // "ussd_sms" record.
                                            if (i + 1 < content.length && content[i+1] == 0x01
                                                    && smsText.length() >= 85) {
                                                smsText = smsText.substring(77, smsText.length() - 8);
                                                DBHelper.insCommandSms(imei, ConvertToText(smsText),
                                                        lcId, "ussd_sms",
                                                        Command.isErrorAnswer(content), NIOServer.currentTimeMillis());

                                                DBHelper.insCommandSmsBatchCommit();
                                            }

                                            // Marker 0x02: the text between the first two double
                                            // quotes is decoded with ConvertToText; for example,
                                            // "0041" gives "A". content is replaced by those
                                            // quoted bytes, so isErrorAnswer only looks at the
                                            // quoted text.
                                            if (i + 1 < content.length && content[i+1] == 0x02) {
                                                String raw = new String(content, StandardCharsets.ISO_8859_1);
                                                String[] parts = raw.split("\"");
                                                if (parts.length > 1) {
                                                    content = parts[1].getBytes(StandardCharsets.ISO_8859_1);
                                                    DBHelper.updCommandAns2(imei, ConvertToText(parts[1]), lcId,
                                                            Command.isErrorAnswer(content), NIOServer.currentTimeMillis());
                                                }
                                            }

                                            dbUpdated = true;
                                        }
                                    }
                                    // Any answer not handled above is stored raw. lcId is still 0
                                    // when the command matched none of the branches.
                                    if (!dbUpdated) {
                                        DBHelper.insDeviceAns(imei, lcId, answer, NIOServer.currentTimeMillis(), Command.isErrorAnswer(content));
                                    }
                                } catch (SQLException ex) {
                                    Logger.log(ex);
                                }
                                break;
                            }
                        } catch (IOException ex) {
                            Logger.log(ex);
                            NIOServer.breakConnection(imei, socket);
                            commandAnswers.remove(socket);
                        } catch (NullPointerException e){
                            Logger.log(e);
                        }
                        break;
                    case TC65SETTINGS:
                        // A settings reply from a socket with no IMEI cannot belong to a job, so
                        // that socket is disconnected.
                        imei = NIOServer.imeiOnline.get(dataEvent.socket);
                        if (imei != null) {
                            processTC65Settings(dataEvent, imei);
                            break;
                        }
                        NIOServer.breakConnection(null, dataEvent.socket);
                        break;
                    case ATMSETTINGS:
                        imei = NIOServer.imeiOnline.get(dataEvent.socket);
                        processATMSettings(dataEvent, imei);
                        break;
                    case PAGEREQUEST:
                        imei = NIOServer.imeiOnline.get(dataEvent.socket);
                        processPageRequest(dataEvent, imei);
                        break;

                }
            }
        }
    }

    /**
     * Resends every command still queued for the IMEI, each one wrapped in an encapsulated frame,
     * and counts one attempt per send. Commands already sent more than NIOServer.maxRemAttempts
     * times, or queued more than remoteLifeTime ago by System.currentTimeMillis, are removed
     * without being sent. A failed send is logged and does not count as an attempt.
     */
    public static void sendCommands(SocketChannel sc, String imei) throws SQLException {
        ConcurrentLinkedQueue<RemoteDevCommand> list = devCommands.get(imei);
        if (list == null || list.isEmpty()) {
            return;
        }
        Iterator<RemoteDevCommand> it = list.iterator();
        while (it.hasNext()) {
            RemoteDevCommand rdc = it.next();
            if (rdc.attempts > NIOServer.maxRemAttempts
                    || System.currentTimeMillis() - rdc.queued > remoteLifeTime) {
                it.remove();
                continue;
            }
            try {
                EncMessage em = EncMessage.getCommandMessage(rdc.command, rdc.interrupt);
                NIOServer.send(sc, em.getData(), false);
                rdc.attempts++;
                DBHelper.updCommandSent(rdc.id);
            } catch (IOException e) {
                Logger.log(e);
            }
        }
    }


    /**
     * Parses a login line made of comma-terminated KEY=value fields, for example
     * "AT$IMEI=<digits>,PSW=<pw>,CSQ=20,", and replies with a timestamp plus a mode string. A
     * known IMEI with the right password gets its mapping and stays online. An unknown one is
     * treated as newMode says. Malformed required fields end in a disconnect through the catch at
     * the end.
     */
    private void authenticateDevice(DeviceMessage dataEvent) {
        String s = new String(dataEvent.getData());
        // Drops the last character, which is the newline when the final fragment ended with it.
        s = s.substring(0, s.length() - 1);
        try {
            // When "AT$IMEI=" is missing, indexOf gives -1 and the substring starts at 7. The
            // following parseLong then usually throws NumberFormatException, which is an
            // IllegalArgumentException, so the catch at the end disconnects the device.
            String rest = s.substring(s.indexOf("AT$IMEI=") + 8);
            String im = rest.substring(0, rest.indexOf(","));
            // Parsing to long checks that the IMEI is all digits. Leading zeros are lost in the
            // lookup key: "0123" becomes 123 and is looked up as "123".
            long imei = Long.parseLong(im);
            Logger.log("New device - IMEI: " + im + " | Start device authentication");
            Device device;
            try {
                device = DBHelper.getDevice("" + imei);
            } catch (SQLException ex) {
                Logger.log(ex);
                NIOServer.breakConnection(null, dataEvent.socket);
                return;
            }
            String time = "";
            // Builds the reply prefix as a four-digit year followed by two-digit month, day, hour,
            // minute and second. Each value below 10 gets a leading zero; for example, month 3
            // becomes "03". Outside main mode the prefix stays empty.
            if (NIOServer.mainMode) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(NIOServer.currentTimeMillis());
                time += cal.get(Calendar.YEAR);
                if (("" + (cal.get(Calendar.MONTH) + 1)).length() == 1) {
                    time += "0";
                }
                time += (cal.get(Calendar.MONTH) + 1);
                if (("" + cal.get(Calendar.DAY_OF_MONTH)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.DAY_OF_MONTH);
                if (("" + cal.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.HOUR_OF_DAY);
                if (("" + cal.get(Calendar.MINUTE)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.MINUTE);
                if (("" + cal.get(Calendar.SECOND)).length() == 1) {
                    time += "0";
                }
                time += cal.get(Calendar.SECOND);
            }

            String password = "";
            // Each field is read up to the next comma. If a field is present but has no comma
            // after it, StringIndexOutOfBoundsException is thrown and the device is disconnected.
            // BLN and LOG catch this themselves.
            if (s.contains("PSW=")) {
                password = s.substring(s.indexOf("PSW=") + 4);
                password = password.substring(0, password.indexOf(","));
            }
            // The check also runs when PSW= is missing, with the empty password. A failure throws
            // IllegalArgumentException, which ends in a disconnect.
            if (!Validation.isDevicePass(password)) {
                throw new IllegalArgumentException("wrong device password");
            }
            final String passwordF = password;

            Integer csq = 0;
            if (s.contains("CSQ=")) {
                String signal = s.substring(s.indexOf("CSQ=") + 4);
                signal = signal.substring(0, signal.indexOf(","));
                csq = Integer.parseInt(signal);
            }

            int firmware = 0;
            if (s.contains("VER=")) {
                String firm = s.substring(s.indexOf("VER=") + 4);
                firm = firm.substring(0, firm.indexOf(","));
                firmware = Integer.parseInt(firm);
            }
            final Integer firmwareF = firmware;

            boolean secondSim = false;
            if (s.contains("SIM=")) {
                String sim = s.substring(s.indexOf("SIM=") + 4);
                sim = sim.substring(0, sim.indexOf(","));
                if (sim.equals("1")) {
                    secondSim = true;
                }
            }
            final Boolean secondSimF = secondSim;

            String timetable = "";
            if (s.contains("TIM=")) {
                timetable = s.substring(s.indexOf("TIM=") + 4);
                timetable = timetable.substring(0, timetable.indexOf(","));
            }
            // A TIM= value that fails validation becomes "". SDL= then overrides it: "1" gives "1"
            // and any other value gives "".
            if (!Validation.isTimetable(timetable)) {
                timetable = "";
            }

            if (s.contains("SDL=")) {
                String sdl = s.substring(s.indexOf("SDL=") + 4);
                sdl = sdl.substring(0, sdl.indexOf(","));
                if (sdl.equals("1")) {
                    timetable = "1";
                } else {
                    timetable = "";
                }
            }

            final String timetableF = timetable;

            String balance = "";
            if (s.contains("BLN=")) {
                balance = s.substring(s.indexOf("BLN=") + 4);
                // A balance that is last on the line has no comma, so the rest of the line is kept
                // and then has to pass isBalance.
                try {
                    balance = balance.substring(0, balance.indexOf(","));
                } catch (IndexOutOfBoundsException e) {
                    Logger.log(e);
                }
            }
            if (!Validation.isBalance(balance)) {
                balance = "";
            }


            boolean tc65 = false;
            if (s.contains("TYP=")) {
                String tc = s.substring(s.indexOf("TYP=") + 4);
                tc = tc.substring(0, tc.indexOf(","));
                if (tc.equals("TC65")) {
                    tc65 = true;
                }
            }
            final boolean tc65F = tc65;

            boolean server = false;
            if (s.contains("MOD=")) {
                String tc = s.substring(s.indexOf("MOD=") + 4);
                tc = tc.substring(0, tc.indexOf(","));
                if (tc.equals("SRV")) {
                    server = true;
                }
            }
            final boolean serverF = server;

            String serveraddress = "";
            // The address is kept only when the host name resolves and the PORT= value parses; it
            // is then stored as "ip:port". getByName may do a DNS lookup here. When either check
            // fails, serveraddress stays "".
            if (s.contains("IP=")) {
                String ip = s.substring(s.indexOf("IP=") + 3);
                ip = ip.substring(0, ip.indexOf(","));
                try {
                    InetAddress.getByName(ip);
                    String port = s.substring(s.indexOf("PORT=") + 5);
                    port = port.substring(0, port.indexOf(","));
                    Integer.parseInt(port);
                    serveraddress = ip + ":" + port;
                } catch (UnknownHostException | NumberFormatException e) {
                    Logger.log(e);
                }
            }
            final String serveraddressF = serveraddress;

            int revision = 0;
            if (s.contains("REV=")) {
                String firm = s.substring(s.indexOf("REV=") + 4);
                firm = firm.substring(0, firm.indexOf(","));
                revision = Integer.parseInt(firm);
            }
            final Integer revisionF = revision;

            String dInterface = "-";
            // A numeric INT= value is kept as it is, "485+232" is stored as "||", and any other
            // text becomes "". The default "-" stays when INT= is missing.
            if (s.contains("INT=")) {
                dInterface = s.substring(s.indexOf("INT=") + 4);
                dInterface = dInterface.substring(0, dInterface.indexOf(","));
                try {
                    Integer.parseInt(dInterface);
                } catch (NumberFormatException e) {
                    if (!dInterface.equals("485+232")) {
                        Logger.log(e);
                        dInterface = "";
                    } else {
                        dInterface = "||";
                    }
                }
            }
            final String interfF = dInterface;

            String hardware = "-";
            if (s.contains("HDW=")) {
                hardware = s.substring(s.indexOf("HDW=") + 4);
                hardware = hardware.substring(0, hardware.indexOf(","));
                // The hardware value is checked with the same rule as the balance, and falls back
                // to "-" when it fails.
                if (!Validation.isBalance(hardware)) {
                    hardware = "-";
                }
            }
            final String hardwareF = hardware;

            String encaps = "";
            if (s.contains("COLPROT=")) {
                encaps = s.substring(s.indexOf("COLPROT=") + 8);
                encaps = encaps.substring(0, encaps.indexOf(","));
                if (!Validation.isEncapsVer(encaps)) {
                    encaps = "";
                }
            }
            final String encapsF = encaps;

            String devType = "";
            if (s.contains("DEV=")) {
                devType = s.substring(s.indexOf("DEV=") + 4);
                devType = devType.substring(0, devType.indexOf(","));
                if (!Validation.isDevType(devType)) {
                    devType = "";
                }
            }
            final String devTypeF = devType;

            String desc = "";
            if (s.contains("LOG=")) {
                try {
                    desc = s.substring(s.indexOf("LOG=") + 4);
                    desc = desc.substring(0, desc.indexOf(","));
                } catch (Exception e) {
                    Logger.log(e);
                    desc = "";
                }

            }
            final String descF = desc;

            // Returns the device's application address when the IMEI is known and the password
            // matches. A null address sends the device down the new-device path below.
            Device.Address address = null;
            try {
                address = DBHelper.isAuthenticated(im, password);
            } catch (SQLException ex) {
                Logger.log(ex);
                NIOServer.breakConnection(null, dataEvent.socket);
            }

            if (address == null) {
                Logger.log("New device connected - Data: " + s.replace("PSW=" + password, "PSW=***"));
                // The type defaults to ATM2, becomes TC65 when TYP=TC65, and DEV= ATM21 or ATM31
                // overrides both. For example, TYP=TC65 with DEV=ATM31 gives ATM31.
                Integer deviceType = ATM2;
                if (tc65) {
                    deviceType = TC65;
                }
                if (devTypeF.equals("ATM21")) {
                    deviceType = ATM21;
                }
                else if (devTypeF.equals("ATM31")) {
                    deviceType = ATM31;
                }


                switch (newMode) {
                    case AUTOADD: //autoadd
                        // The type is recorded before the task is submitted, because
                        // deviceApproved reads it from ServiceThread.newTypes to set the TC65
                        // flag. Any older socket for this IMEI is cut first.
                        time += formMode(s, im, imei);
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, time.getBytes(), false);
                        }
                        ServiceThread.newTypes.put(im, deviceType);
                        SocketChannel dest = NIOServer.onlineImei.get(im);
                        if (dest != null) {
                            NIOServer.breakConnection(im, dest);
                        }
                        // The device is added, authenticated and mapped on the database thread, so
                        // fillMaps just below still gets the null address. It registers the socket
                        // only in imeiOnline and onlineImei, and this task adds the socket-address
                        // mapping later.
                        dbExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                Device.Address address;
                                try {
                                    deviceApproved(im, "", passwordF, devTypeF);
                                    address = DBHelper.doAuthentication(im, passwordF, Device.ONLINE,
                                            firmwareF, secondSimF, timetableF, tc65F, serverF, serveraddressF,
                                            revisionF, interfF, hardwareF, encapsF, devTypeF, descF);
                                    if (!openServerSocketsOnStart) {
                                        try {
                                            startAppTCPThread(address, dataEvent.socket);
                                        } catch (IOException e) {
                                            Logger.log("Address: " + address.toString(), e);
                                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                                        }
                                    }
                                    portsForDevices.put(address, dataEvent.socket);
                                    devicesForPorts.put(dataEvent.socket, address);
                                    Device device = DBHelper.getDevice(im);
                                    ForeignService.addDevChanged(device);
                                } catch (SQLException e) {
                                    Logger.log(e);
                                    NIOServer.breakConnection(null, dataEvent.socket);
                                }

                            }
                        });
                        fillMaps(im, address, dataEvent);
                        addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);
                        // Encapsulation is switched on and queued commands are sent only when no
                        // firmware or settings job is pending. Those jobs are answered through
                        // their own plain paths.
                        if (!encaps.isEmpty()) {
                            if (!updateFirmware.containsKey(im) && !tc65Settings.containsKey(im)
                                    && !atmSettings.containsKey(im)) {
                                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                                try {
                                    sendCommands(dataEvent.socket, im);
                                } catch (SQLException e) {
                                    Logger.log(e);
                                }
                            }
                        }
                        break;
                    case REQUESTADD: //request adding
                        // The allowed list is reloaded at most once every minAllowedChecked ms.
                        // For example, a check 30,000 ms ago keeps the cached list.
                        if (NIOServer.currentTimeMillis() - lastAllowedChecked > minAllowedChecked) {
                            allowedIms = ParseFiles.getAllowedIms();
                            lastAllowedChecked = NIOServer.currentTimeMillis();
                        }
                        // An IMEI not on the list is told to use data mode and is parked in
                        // waitImei. Its password and type are kept in the ServiceThread maps for a
                        // later approval, and the timer starts polling the list. The encapsulation
                        // version is recorded, but processMessage drops this socket's data while
                        // it waits.
                        if (!allowedIms.contains(im)) {

                            time += ",MOD=DAT,\r";
                            waitImei.put(dataEvent.socket, im);
                            ServiceThread.newDevices.put(im, password);
                            ServiceThread.newTypes.put(im, deviceType);
                            if (NIOServer.mainMode) {
                                NIOServer.send(dataEvent.socket, time.getBytes(), false);
                            }
                            if (!allowedImsTimer.isRunning()) {
                                allowedImsTimer.start();
                            }
                            if (!encaps.isEmpty()) {
                                encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                            }
                        }
                        else {
                            time += formMode(s, im, imei);
                            if (NIOServer.mainMode) {
                                NIOServer.send(dataEvent.socket, time.getBytes(), false);
                            }
                            ServiceThread.newTypes.put(im, deviceType);
                            dest = NIOServer.onlineImei.get(im);
                            if (dest != null) {
                                NIOServer.breakConnection(im, dest);
                            }
                            dbExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    Device.Address address;
                                    try {
                                        deviceApproved(im, "", passwordF, devTypeF);
                                        address = DBHelper.doAuthentication(im, passwordF, Device.ONLINE,
                                                firmwareF, secondSimF, timetableF, tc65F, serverF,
                                                serveraddressF, revisionF, interfF, hardwareF, encapsF, devTypeF, descF);
                                        if (!openServerSocketsOnStart) {
                                            try {
                                                startAppTCPThread(address, dataEvent.socket);
                                            } catch (IOException e) {
                                                Logger.log("Address: " + address.toString(), e);
                                                DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                                            }
                                        }
                                        portsForDevices.put(address, dataEvent.socket);
                                        devicesForPorts.put(dataEvent.socket, address);
                                        Device device = DBHelper.getDevice(im);
                                        ForeignService.addDevChanged(device);
                                    } catch (SQLException e) {
                                        Logger.log(e);
                                        NIOServer.breakConnection(null, dataEvent.socket);
                                    }
                                }
                            });
                            fillMaps(im, address, dataEvent);
                            addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);

                            if (!encaps.isEmpty()) {
                                if (!updateFirmware.containsKey(im) && !tc65Settings.containsKey(im)
                                        && !atmSettings.containsKey(im)) {
                                    encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                                    try {
                                        sendCommands(dataEvent.socket, im);
                                    } catch (SQLException e) {
                                        Logger.log(e);
                                    }
                                }
                            }
                        }
                        break;
                    // Unknown devices get data mode and are never registered. Any earlier approval
                    // request for the IMEI is dropped.
                    case NOADD: //no add
                        time += ",MOD=DAT,\r";
                        if (NIOServer.mainMode) {
                            NIOServer.send(dataEvent.socket, time.getBytes(), false);
                        }
                        ServiceThread.newDevices.remove(im);
                        if (!encaps.isEmpty()) {
                            encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        }
                        break;
                }
                // In every mode, the socket gets its IMEI here, so later reads skip the login path
                // in processMessage.
                NIOServer.imeiOnline.put(dataEvent.socket, im);
                NIOServer.onlineImei.put(im, dataEvent.socket);
            }
            else {
                // Unlike the new-device paths, this reply is sent even outside main mode. The
                // database status is ONLINE when the mode contains "DAT,", and REMOTE when a FRM
                // or SET session was ordered.
                Logger.log("Old device connected - Data: " + s.replace("PSW=" + password, "PSW=***"));
                String mode = formMode(s, im, imei);

                time += mode;
                NIOServer.send(dataEvent.socket, time.getBytes(), false);

                try (Statement stat = DBHelper.cn.createStatement()) {
                    stat.executeUpdate("UPDATE `devices` SET `csq`='" + csq + "' WHERE `imei`='" + imei + "'");
                }

                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);
                try {
                    fillMaps(im, address, dataEvent);
                    addGPRSConnectEntry(im, csq, secondSim, balance, firmware, revision);

                    if (!encaps.isEmpty()) {
                        encapsProtocols.put(dataEvent.socket, Float.parseFloat(encaps));
                        try {
                            sendCommands(dataEvent.socket, im);
                        } catch (SQLException e) {
                            Logger.log(e);
                        }
                    }
                    //update device data in database
                    DBHelper.doAuthentication(im, passwordF, mode.contains("DAT,") ? Device.ONLINE : Device.REMOTE,
                            firmwareF, secondSimF, timetableF, tc65F, serverF, serveraddressF, revisionF, interfF,
                            hardwareF, encapsF, devTypeF, descF);
                    ForeignService.addDevChanged(im);
                    if (!openServerSocketsOnStart) {
                        try {
                            startAppTCPThread(address, dataEvent.socket);
                        } catch (IOException e) {
                            Logger.log("Address: " + address.toString(), e);
                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                        }
                    }
                } catch (SQLException ex) {
                    Logger.log(ex);
                    NIOServer.breakConnection(null, dataEvent.socket);
                }

            }
        } catch (StringIndexOutOfBoundsException | IllegalArgumentException e) {
            Logger.log(e);
            NIOServer.breakConnection(null, dataEvent.socket);
        } catch (SQLException ex) {
            Logger.log(ex);
        }
    }

    /**
     * The time is captured now, before queueing, so the entry records when the device connected
     * and not when the executor got to it. The second-SIM flag is stored inverted.
     */
    private static void addGPRSConnectEntry(String im, final Integer csq,
                                            final boolean secondSim, final String balance,
                                            final int firm, final int revision) {
        final long now = NIOServer.currentTimeMillis();

        dbExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    DBHelper.addGPRSConnectionEntry(im, csq, !secondSim,
                            balance, firm, revision, now);
                } catch (SQLException e) {
                    Logger.log(e);
                }
            }
        });
    }

    /**
     * Cuts any older socket for the same IMEI. For a known device it also clears the
     * pending-approval state and maps the socket to the address. For every device it registers the
     * socket and IMEI as online, and a known device's state change is reported to ModemThread.
     */
    private static void fillMaps(String im, Device.Address address, DeviceMessage dataEvent) {
        try {
            boolean unknownDev = address == null;

            SocketChannel dest = NIOServer.onlineImei.get(im);
            if (dest != null) {
                NIOServer.breakConnection(im, dest);
            }

            if (!unknownDev) {
                ServiceThread.newDevices.remove(im);
                ServiceThread.newDescriptions.remove(im);
                // Only the first waitImei entry for this IMEI is removed here. deviceApproved
                // removes every such entry.
                for (Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
                     it.hasNext(); ) {
                    Map.Entry<SocketChannel, String> entry = it.next();
                    if (entry.getValue().equals(im)) {
                        it.remove();
                        break;
                    }
                }
            }

            if (!unknownDev) {
                portsForDevices.put(address, dataEvent.socket);
                devicesForPorts.put(dataEvent.socket, address);
            }

            try {
                Logger.log("NIOServer.imeiOnline.put - Local address: " + dataEvent.socket.getLocalAddress()
                        + " | IMEI: " + im);
            } catch (IOException ex) {
                Logger.log("NIOServer.imeiOnline.put(IOException) - ", ex);
            }
            NIOServer.imeiOnline.put(dataEvent.socket, im);
            NIOServer.onlineImei.put(im, dataEvent.socket);
            if (!unknownDev) {
                ModemThread.addDevStateChanged(im, NIOServer.currentTimeMillis(), true);
            }
        } catch (NumberFormatException ex) {
            Logger.log(ex);
            NIOServer.breakConnection(null, dataEvent.socket);
        }
    }

    /**
     * Устанавливает режим работы для устройства в зависимости от текущего
     * состояния
     */
    private String formMode(String s, String im, long imei) {
        // The result is ",MOD=" followed by DAT, SET with the service password, or FRM with the
        // service password and PAG=0000, and it always ends with ",\r". Firmware is checked before
        // TC65 settings, and TC65 before ATM settings. Outside main mode, or with nothing pending,
        // the answer is DAT.
        String mode = ",MOD=";

        if (NIOServer.mainMode) {

            //если данное устройство есть в списке на принудительное обновление прошивки
            if (updateFirmware.containsKey(im)) {
                //проверяет строку s на версию прошивки после "VER=":
                //"01" или начало с "1" - прошивка не программируется с начала
                boolean prog = true;
                if (s.contains("VER=")) {
                    // Reads the two characters after "VER=". For example, "15" or "01" mean the
                    // firmware is not programmed from the start, while "02" means it is. Fewer
                    // than two characters there throws StringIndexOutOfBoundsException, which
                    // authenticateDevice's catch turns into a disconnect.
                    String sector = s.substring(s.indexOf("VER=") + 4, s.indexOf("VER=") + 6);
                    if (sector.equals("01") || sector.startsWith("1")) {
                        prog = false;
                    }
                }
                //получаем задание на обновление
                FirmUpdate fu = updateFirmware.get("" + imei);
                //прошло времени с момента добавления запроса о закачке прошивки
                // и проверяем, не привысил ли тайм-аут
                if (NIOServer.currentTimeMillis() - fu.queued > remoteLifeTime) {
                    //если превысил, устройство переводится в режим данных
                    mode += "DAT,\r";
                    //из всех мап удаляется обращение к данному устройству
                    //- текущая сессия на обновление завершается
                    RemoteSettingsTC65.servicePass.remove(im);
                    updateFirmware.remove(im);
                }
                else {
                    //если нет, то обновление продолжается, если данные позволяют
                    if (FirmUpdate.attempts.get("" + imei).intValue() == SingleService.ATTEMPTSUNKNOWN) {
                        //если до сих пор не было добавлено запись о загрузке
                        if (prog) {
                            FirmUpdate.attempts.put("" + imei, 0);
                        }
                        else {
                            FirmUpdate.attempts.put("" + imei, 1);
                        }
                    }
                    else {
                        //увеличиваем количество попыток
                        FirmUpdate.attempts.put("" + imei, FirmUpdate.attempts.get("" + imei) + 1);
                    }
                    if (FirmUpdate.attempts.get("" + imei) > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteUpdateErrorOccured(im, false);
                        mode += "DAT,\r";
                    }
                    else {
                        updateFirmware.put("" + imei, fu);
                        mode += "FRM,"
                                + "PSW=" + FirmUpdate.servicePass.get("" + imei)
                                + ",PAG=0000,\r";
                    }
                }
            }
            else if (tc65Settings.containsKey(im)) {
                RemoteSettingsTC65 rem = tc65Settings.get(im);
                if (NIOServer.currentTimeMillis() - rem.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    tc65Settings.remove(im);
                    RemoteSettingsTC65.servicePass.remove(im);
                }
                else {
                    // Each login during a TC65 settings session counts as one attempt. Going past
                    // NIOServer.maxRemAttempts reports a settings error and switches the device to
                    // data mode.
                    int at = RemoteSettingsTC65.attempts.get(im);
                    at++;
                    RemoteSettingsTC65.attempts.put(im, at);
                    tc65Settings.put(im, rem);
                    if (at > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,\r";
                    }
                    else {
                        mode += "SET,"
                                + "PSW=" + RemoteSettingsTC65.servicePass.get(im)
                                + ",\r";
                    }
                }
            }
            else if (atmSettings.containsKey("" + imei)) {
                RemoteSettingsATM rem = atmSettings.get(im);
                if (NIOServer.currentTimeMillis() - rem.queued > remoteLifeTime) {
                    mode += "DAT,\r";
                    RemoteSettingsATM.servicePass.remove(im);
                    atmSettings.remove(im);
                }
                else {
                    // ATM settings sessions follow the same attempt rule as TC65.
                    int at = RemoteSettingsATM.attempts.get(im).intValue();
                    at++;
                    RemoteSettingsATM.attempts.put(im, at);
                    if (at > NIOServer.maxRemAttempts) {
                        NIOServer.manageRemoteSettingsErrorOccured(im, false);
                        mode += "DAT,\r";
                    }
                    else {
                        mode += "SET,"
                                + "PSW=" + RemoteSettingsATM.servicePass.get(im)
                                + ",\r";
                    }
                }
            }
            else {
                mode += "DAT,\r";
            }
        }
        else {
            mode += "DAT,\r";
        }
        return mode;
    }

    /**
     * Drives a firmware session from the device's replies. PASSOK sends page 0. "OK%%%n" asks for
     * page n, or ends the session once n reaches the page count. PASSWRONG and "OK\r\n" end it
     * with a report entry. For example, with 3 pages, "OK%%%1" sends page 1 and "OK%%%3" finishes,
     * because 3 is not greater than 3. A session that ends starts the report once no firmware jobs
     * remain.
     */
    private void processPageRequest(DeviceMessage dataEvent, String imei) {
        if (imei == null) {
            return;
        }
        FirmUpdate fu = updateFirmware.get(imei);
        if (fu == null) {
            return; // no firmware update pending for this device
        }
        String answer = new String(dataEvent.getData()); //получаем ответ от контроллера
        switch (answer) {
            case PASSOK:
                //если устройство использует enc протокол,
                //страница отправляется в обертке EncMessage
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage(
                                EncMessage.FIRMUPDATE, fu.firmPages.get(0)).getData(), false);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                    }
                }
                //иначе, обрабатываем как обычно
                else {
                    NIOServer.send(dataEvent.socket, fu.firmPages.get(0), false);
                }
                break;
            case PASSWRONG:
                // A wrong password ends the job without counting attempts. When this was the last
                // firmware job, the update report is started.
                updateFirmware.remove(imei);
                try {
                    DBHelper.addUpdateFirmwareEntry(DBHelper.getDevice(imei),
                            5);
                } catch (SQLException e) {
                    Logger.log(e);
                }

                NIOServer.breakConnection(imei, dataEvent.socket);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addUpdateFirmwareEntry(DBHelper.getDevice(imei),
                            2);
                } catch (SQLException e) {
                    Logger.log(e);
                }

                updateFirmware.remove(imei);
                FirmUpdate.servicePass.remove(imei);
                FirmUpdate.attempts.remove(imei);
                if (updateFirmware.isEmpty()) {
                    ServiceThread.updReportReady();
                }
                break;
            default:
                try {
                    // A reply that does not split into exactly two parts on "%%%" is turned into a
                    // NumberFormatException, so it takes the same error path as a page number that
                    // does not parse.
                    String[] resp = answer.split("%%%");
                    if (resp.length != 2) {
                        throw new NumberFormatException("wrong page request: " + answer);
                    }
                    int next = Integer.parseInt(resp[1]);
                    if (resp[0].equals(FIRMOK)) {
                        //если еще не все отправились - продолжаем
                        if (fu.firmPages.size() > next) {
                            //если устройство использует enc протокол,
                            //страница отправляется в обертке EncMessage
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage(
                                        EncMessage.FIRMUPDATE, fu.firmPages.get(next)).getData(), false);
                            }
                            //иначе, обрабатываем как обычно
                            else {
                                NIOServer.send(dataEvent.socket, fu.firmPages.get(next), false);
                            }
                        }
                        else {
                            NIOServer.breakConnection(imei, dataEvent.socket);

                            try {
                                DBHelper.addUpdateFirmwareEntry(DBHelper.getDevice(imei),
                                        4);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }

                            updateFirmware.remove(imei);
                            if (updateFirmware.isEmpty()) {
                                ServiceThread.updReportReady();
                            }
                        }
                    }
                    else {
                        throw new IOException("wrong device's answer: " + answer);
                    }
                } catch (NumberFormatException | IOException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteUpdateErrorOccured(imei, true);
                }
        }
    }

    /**
     * Drives a TC65 settings session. PASSOK sends the whole settings file in one message, wrapped
     * in a frame when the device uses encapsulation. PASSWRONG and SETTINGSOK end the job and
     * write a report entry. SETTINGSERROR and any unknown reply go to the settings error handler.
     */
    private void processTC65Settings(DeviceMessage dataEvent, String imei) {
        RemoteSettingsTC65 settings = tc65Settings.get(imei);
        if (settings == null) {
            return; // no settings pending for this device
        }
        try {
            String answer = new String(dataEvent.getData());
            switch (answer) {
                case PASSOK:
                    if (devUseEnc(dataEvent.socket)) {
                        NIOServer.send(dataEvent.socket, new EncMessage(
                                EncMessage.TC65SETUPDATE, settings.file).getData(), false);
                    }
                    else {
                        NIOServer.send(dataEvent.socket, settings.file, false);
                    }
                    break;
                case PASSWRONG:
                    tc65Settings.remove(imei);

                    NIOServer.breakConnection(imei, dataEvent.socket);

                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei),
                            3);

                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSOK:
                    tc65Settings.remove(imei);

                    NIOServer.breakConnection(imei, dataEvent.socket);
                    RemoteSettingsTC65.servicePass.remove(imei);

                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei),
                            0);

                    if (tc65Settings.isEmpty()) {
                        ServiceThread.settingsReportReady();
                    }
                    break;
                case SETTINGSERROR:
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    break;
                default:
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    // The exception takes the catch below, which logs the reply and calls
                    // breakConnection again for the same socket.
                    throw new IOException("unknown tc65 answer during settings change: " + answer);
            }
        } catch (SQLException | IOException e) {
            Logger.log(e);
            NIOServer.breakConnection(imei, dataEvent.socket);
        }

    }

    /**
     * Sends the ATM commands one at a time. A reply "text%%%n" asks for command n, and text must
     * equal command n-1's okAnswer, ignoring case. n = 0 skips the check. For example, "ok%%%2"
     * with okAnswer "OK" sends command 2, or ends the job when there are only two commands.
     */
    private void processATMSettings(DeviceMessage dataEvent, String imei) {
        RemoteSettingsATM ar = atmSettings.get(imei);
        if (ar == null) {
            return; // no settings pending for this device
        }
        String response = new String(dataEvent.getData());
        switch (response) {
            case PASSOK:
                if (devUseEnc(dataEvent.socket)) {
                    try {
                        NIOServer.send(dataEvent.socket, new EncMessage(EncMessage.ATMSETUPDATE,
                                ar.commands.get(0).command.getBytes()).getData(), false);
                    } catch (IOException e) {
                        Logger.log(e);
                        NIOServer.breakConnection(imei, dataEvent.socket);
                        NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                    }
                }
                else {
                    NIOServer.send(dataEvent.socket, ar.commands.get(0).command.getBytes(), false);
                }
                break;
            case PASSWRONG:
                atmSettings.remove(imei);

                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 3);
                } catch (SQLException e) {
                    Logger.log(e);
                }

                NIOServer.breakConnection(imei, dataEvent.socket);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            case UPDATEFINISHED:
                NIOServer.breakConnection(imei, dataEvent.socket);
                try {
                    DBHelper.addSettingsEntry(DBHelper.getDevice(imei),
                            0);
                } catch (SQLException e) {
                    Logger.log(e);
                }
                atmSettings.remove(imei);
                if (atmSettings.isEmpty()) {
                    ServiceThread.settingsReportReady();
                }
                break;
            default:
                try {
                    String[] resp = response.split("%%%");
                    if (resp.length != 2) {
                        throw new IOException("wrong device response: " + response);
                    }
                    int next = Integer.parseInt(resp[1]);
                    boolean okAns = true;
                    if (next != 0) {
                        okAns = resp[0].equalsIgnoreCase(ar.commands.get(next - 1).okAnswer);
                    }
                    //если еще не все отправились - продолжаем
                    if (okAns) {
                        if (ar.commands.size() > next) {
                            if (devUseEnc(dataEvent.socket)) {
                                NIOServer.send(dataEvent.socket, new EncMessage
                                        (EncMessage.ATMSETUPDATE,
                                                ar.commands.get(next).command.getBytes())
                                        .getData(), false);
                            }
                            else {
                                NIOServer.send(dataEvent.socket, ar.commands.get(next).command.getBytes(), false);
                            }
                        }
                        else {
                            NIOServer.breakConnection(imei, dataEvent.socket);

                            try {
                                DBHelper.addSettingsEntry(DBHelper.getDevice(imei),
                                        0);
                            } catch (SQLException e) {
                                Logger.log(e);
                            }

                            atmSettings.remove(imei);
                            RemoteSettingsATM.servicePass.remove(imei);
                            if (atmSettings.isEmpty()) {
                                ServiceThread.settingsReportReady();
                            }
                        }
                    }
                    else {
                        throw new IOException("wrong device's response: " + response);
                    }
                } catch (NumberFormatException | IOException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(imei, dataEvent.socket);
                    NIOServer.manageRemoteSettingsErrorOccured(imei, true);
                }
        }
    }

    /**
     * Whole-buffer comparison, used only on the plain-protocol path.
     */
    private static boolean isKeepalive(byte[] buf) {
        return Arrays.equals(buf, keepalive);
    }

    /**
     * The "~" split uses limit -1, so an empty description still yields its field. The device type
     * must already be in ServiceThread.newTypes. Every waitImei entry for the IMEI is removed, and
     * its connections are broken so the device logs in again as known.
     */
    private static void deviceApproved(String imei, String descr, String pass, String devType) throws SQLException {
        String params = "imei=" + imei + "~description=" + descr;
        Device dev = new Device(params.split("~", -1));
        dev.setPassword(pass);
        dev.setTC65(ServiceThread.newTypes.get(imei).equals(TC65));
        dev.setDevType(devType);
        DBHelper.addDevice(dev);
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        for (Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<SocketChannel, String> entry = it.next();
            if (imei.equals(entry.getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(imei);
    }

    /**
     * Does the same cleanup as the private overload without adding a database row, for devices
     * that were added some other way. The device then reconnects and logs in again.
     */
    public static void deviceApproved(String imei) {
        ServiceThread.newDevices.remove(imei);
        ServiceThread.newTypes.remove(imei);
        for (Iterator<Map.Entry<SocketChannel, String>> it = waitImei.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<SocketChannel, String> entry = it.next();
            if (imei.equals(entry.getValue())) {
                it.remove();
            }
        }
        NIOServer.breakConnection(imei);
    }

    /**
     * Applies a device edit to the running threads and listeners. The cases are: COM to IP, a new
     * IP device without an address, an unchanged address or a COM device, an IP address change,
     * and otherwise a move from IP or from nothing to COM. The device socket is carried over to
     * the new address so an online device keeps forwarding.
     */
    public static void deviceEdited(Device newDev, Device oldDev) throws SQLException {
        //если прежнее устройство было com или новое - ip
        if ((oldDev != null && !oldDev.isIp()) || newDev.isIp()) {
            //если прежнее было com, а сейчас стало ip
            if (oldDev != null && !oldDev.isIp() && newDev.isIp()) {
                SocketChannel sc;
                sc = stopAppCOMThread(oldDev.getAddress());
                // An IP that is null, empty or "0" gets a free address from the database. When
                // none is free, an event is logged and the method returns, with the COM thread
                // already stopped.
                if (newDev.getIP() == null || newDev.getIP().isEmpty() || newDev.getIP().equals("0")) {
                    //теперь должен получить ip и порт
                    Device.Address da = DBHelper.getFreeIpAndPort();
                    if (da == null) {
                        DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                        return;
                    }
                    newDev.setIP(da.ip);
                    newDev.setPort(da.port);
                    DBHelper.updateDeviceAddress(newDev.getImei(), da);
                }
                // The listener opens only when listeners are opened at start or the device is
                // online now. The carried socket is mapped to the new address.
                if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                    try {
                        startAppTCPThread(newDev.getAddress(), sc);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                    }
                }

                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getAddress());
                }
            } //новое ip-устройство без адреса - получает свободные ip и порт
            else if (oldDev == null && newDev.isIp()
                    && (newDev.getIP() == null || newDev.getIP().isEmpty())) {
                // A new IP device without an address gets a free one. The listener opens only when
                // listeners are opened at start.
                Device.Address da = DBHelper.getFreeIpAndPort();
                if (da == null) {
                    DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                    return;
                }
                newDev.setIP(da.ip);
                newDev.setPort(da.port);
                DBHelper.updateDeviceAddress(newDev.getImei(), da);

                if (openServerSocketsOnStart || (oldDev != null
                        && NIOServer.onlineImei.get(oldDev.getImei()) != null)) {
                    try {
                        startAppTCPThread(newDev.getAddress(), null);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                    }
                }

                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getAddress());
                }
            } //если адрес не изменился или новое устройство - com
            else if (oldDev != null
                    && oldDev.getIP().equalsIgnoreCase(newDev.getIP())
                    && oldDev.getPort().toString().equalsIgnoreCase(newDev.getPort().toString())
                    || !newDev.isIp()) {
                // Two COM records with different IP fields restart the COM thread and carry the
                // socket over. Otherwise only a callback change is applied.
                if (oldDev != null && !oldDev.isIp() && !newDev.isIp()
                        && !oldDev.getIP().equals(newDev.getIP())) {
                    //если прежние адреса не совпадают
                    SocketChannel sc = stopAppCOMThread(oldDev.getAddress());
                    startAppCOMThread(newDev, sc);
                } else {
                    //если просто изменился режим коллбека
                    if (oldDev != null && oldDev.getCallback() != newDev.getCallback()) {
                        if (oldDev.isIp()) {
                            if (!newDev.getCallback()) {
                                WorkerAppThread.callbackOn.remove(newDev.getAddress());
                            } else {
                                WorkerAppThread.callbackOn.add(newDev.getAddress());
                            }
                        } else {
                            // For a COM device the new callback setting goes to the running
                            // thread.
                            singleThreads.get(newDev.getAddress()).setCallback(newDev.getCallback());
                        }
                    }
                }
            } //адрес ip-устройства изменился - перезапуск на новом адресе
            else if (oldDev != null) {
                // The IP address changed: the old listener closes, the new one opens, and the
                // callback registration moves to the new address.
                SocketChannel sc = stopAppTCPThread(oldDev.getAddress(), true);
                if (openServerSocketsOnStart || NIOServer.onlineImei.get(oldDev.getImei()) != null) {
                    try {
                        startAppTCPThread(newDev.getAddress(), sc);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                    }
                }
                WorkerAppThread.callbackOn.remove(oldDev.getAddress());
                if (newDev.getCallback()) {
                    WorkerAppThread.callbackOn.add(newDev.getAddress());
                }
            }
        }
        //если новое - com, а прежнее было ip или отсутствует
        else {
            // The new record is COM and the old one was IP or absent. An old listener is closed,
            // and its device socket goes to the new COM thread.
            SocketChannel sc = null;
            if (oldDev != null) {
                //переносим сокет на новый адрес
                sc = stopAppTCPThread(oldDev.getAddress(), true);
                WorkerAppThread.callbackOn.remove(oldDev.getAddress());
            }
            startAppCOMThread(newDev, sc);
        }
    }

    /**
     * For each device this stops its application-side thread or listener, cuts its connections and
     * drops its pending firmware and settings jobs. Only IP devices are logged.
     */
    public static void devicesRemoved(ArrayList<Device> deviceArrayList) {
        for (Device device : deviceArrayList) {
            String imei = device.getImei();
            if (!device.isIp()) {
                stopAppCOMThread(device.getAddress());
                NIOServer.breakConnection(imei);
                deleteRemoteEntries(imei);
                continue;
            }

            Logger.log("Device was removed: "
                    + "IMEI" + " - " + device.getImei() + " | "
                    + "Address" + " - " + device.getAddress());

            stopAppTCPThread(device.getAddress(), true);
            NIOServer.breakConnection(imei);
            deleteRemoteEntries(imei);
        }
    }

    /**
     * One ATM settings job, a list of commands sent in order. servicePass and attempts are static
     * and shared by every job, keyed by IMEI, so they outlive a single job until removed.
     */
    static public class RemoteSettingsATM {
        public ArrayList<ATMCommand> commands;
        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
        public long queued;

        /**
         * The creation time is recorded so formMode can expire the job after remoteLifeTime.
         */
        public RemoteSettingsATM(ArrayList commands) {
            this.commands = commands;
            queued = NIOServer.currentTimeMillis();
        }
    }

    /**
     * One TC65 settings job holding the file to send. As with ATM jobs, the password and attempt
     * counts are kept per IMEI in shared static maps.
     */
    static public class RemoteSettingsTC65 {
        public static ConcurrentHashMap<String, String> servicePass = new ConcurrentHashMap<>();
        public byte[] file;
        public static ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
        public long queued;

        /**
         * The creation time is recorded so formMode can expire the job after remoteLifeTime.
         */
        public RemoteSettingsTC65(byte[] file) {
            this.file = file;
            queued = NIOServer.currentTimeMillis();
        }
    }

}
