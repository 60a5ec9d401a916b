/*
 * Serves one service client over a blocking socket, one thread per connection. run() reads the
 * first message. A FOREIGNAUTH message hands the socket and streams to a ForeignService thread;
 * any other message must carry "name@@@password", which is checked through DBHelper before an
 * access message is sent. After login it loops, reading one ServiceMessage at a time through
 * readMessage() and answering by type: device edits, modem call/SMS/firmware jobs, remote
 * settings, delivery settings and command dispatch. Most of these work by writing into static maps
 * shared with WorkerThread, ModemThread, FirmUpdate and NIOServer. Failures are logged, answered
 * with a reject or VERSIONERROR where the code writes one, and end in close(), which drops the
 * thread from ServiceThread.singleThreads.
 */
package service;

import channelserver.Command;
import channelserver.DBHelper;
import channelserver.Device;
import channelserver.NIOServer;
import channelserver.WorkerThread;

import enums.ServiceMessageType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import utils.Com0Com;
import utils.Logger;
import utils.ParseFiles;

public class SingleService extends Thread {
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    /**
     * Report flags polled by the NEW request. run() only reads and clears the ...Ready flags, and
     * only sets the need... flags when it starts a modem, firmware or settings job.
     */
    boolean settingsReady = false;
    boolean needCallReport = false;
    boolean callReportReady = false;
    boolean needUpdReport = false;
    boolean updReportReady = false;
    boolean needSettingsReport = false;
    boolean settingsReportReady = false;
    boolean needSMSReport = false;
    boolean SMSReportReady = false;
    boolean needRawSmsReport = false;
    boolean rawSmsReportReady = false;
    /**
     * Keyed by IMEI, value {device password, loaded settings text or null}. GETDEVSETTINGS adds
     * {password, null}. NEW sends and removes only the entries whose second slot is filled, so a
     * pending entry blocks a repeat request for the same IMEI.
     */
    HashMap<String, String[]> imeiSettings = new HashMap<String,String[]>();
    /**
     * Sentinel put into FirmUpdate.attempts for every IMEI when a firmware job is queued; it is
     * public and not final.
     */
    public static int ATTEMPTSUNKNOWN = -9999;
    /**
     * Sent as raw ASCII bytes rather than a serialized ServiceMessage whenever an incoming message
     * cannot be deserialized.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();


    /**
     * Only keeps the socket; the streams are opened inside run() on the new thread.
     */
    SingleService(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        // Streams are stored in fields because readMessage() and close() use them, and because
        // ForeignService takes them over on the foreign path.
        try {
            is = socket.getInputStream();
            os = socket.getOutputStream();

            ServiceMessage sm;
            try {
                // Any failure while deserializing the first message gets VERSIONERROR and the
                // connection ends before login.
                sm = ServiceMessage.deserialize(readMessage());
            } catch (IOException | ClassNotFoundException | NullPointerException e) {
                Logger.log(e);
                os.write(VERSIONERROR);
                close();
                return;
            }
            // A message that deserializes to null ends the connection without a reply.
            if (sm == null) {
                close();
                return;
            }

            //implementing server for foreign devices
            if (sm.getType() == ServiceMessageType.FOREIGNAUTH) {
                // Ownership of socket and streams passes to ForeignService, so this thread removes
                // itself from singleThreads without calling close(); closing here would cut the
                // foreign session.
                Thread t = new ForeignService(socket, is, os, sm);
                ServiceThread.foreignThreads.add(t);
                t.start();
                ServiceThread.singleThreads.remove(this);
                return;
            }

            // A non-foreign first message needs a data payload to hold the credentials.
            if (sm.getData() == null) {
                close();
                return;
            }
            String data = new String(sm.getData());
            // Credentials must split into exactly two parts. For example, "admin@@@" splits to
            // ["admin"] because split drops trailing empty strings, so it is rejected; a password
            // that itself contains "@@@" is rejected too.
            if (data.split("@@@").length != 2) {
                os.write(ServiceMessage.getRejectResponse().serialize());
                close();
                return;
            }
            String name = data.split("@@@")[0];
            String password = data.split("@@@")[1];
            // On success the user's access level is sent back and the session stays open; on
            // failure a reject is sent and the socket is closed.
            if (DBHelper.checkUser(name, password)) {
                os.write(ServiceMessage.getAccessMessage(DBHelper.getUserAccess(name)).serialize());
            }
            else {
                os.write(ServiceMessage.getRejectResponse().serialize());
                close();
                return;
            }

            // The loop is left only through a return or an exception caught below; each pass
            // handles exactly one request.
            while (true) {
                try {
                    sm = ServiceMessage.deserialize(readMessage());
                } catch (IOException | ClassNotFoundException | NullPointerException e) {
                    Logger.log(e);
                    os.write(VERSIONERROR);
                    close();
                    return;
                }
                switch (sm.getType()) {
                    case UNREGISTERDEVICE: {
                        // OK is written before the payload is parsed. The IMEIs of the removed
                        // devices are then reported to foreign clients, and the full Device
                        // objects are passed to WorkerThread.
                        os.write(ServiceMessage.getOKResponse().serialize());
                        ArrayList<Device> devs = Device.deserializeDevices(sm.getData());
                        String[] ims = new String[devs.size()];
                        for (int i = 0; i < ims.length; i++) {
                            ims[i] = devs.get(i).getImei();
                        }
                        ForeignService.addDevGone(ims);
                        WorkerThread.devicesRemoved(devs);
                        break;
                    }
                    // The payload must hold exactly two devices, new first and old second; any
                    // other size throws, which is caught below and answered with a reject instead
                    // of OK.
                    case EDITDEVICE:
                        try {
                            ArrayList<Device> devvs = Device.deserializeDevices(sm.getData());
                            if (devvs.size() != 2) {
                                throw new IOException("invalid arraylist");
                            }
                            os.write(ServiceMessage.getOKResponse().serialize());
                            Device newDev = devvs.get(0);
                            Device oldDev = devvs.get(1);
                            WorkerThread.deviceEdited(newDev, oldDev);
                            // The stored database copy replaces the client's new device when one
                            // exists, so the reports below use database values.
                            Device dbDev = DBHelper.getDevice(newDev.getImei());
                            if (dbDev != null) newDev = dbDev;
                            // A null old device means the device was just added. Otherwise, only a
                            // change of IP mode or of IP/port is reported to foreign clients:
                            // leaving IP mode is reported as gone, entering it or moving address
                            // as changed.
                            if (oldDev == null) {
                                DBHelper.addDeviceReportEntry(0, newDev);
                                ForeignService.addDevChanged(newDev);
                            } else if (!newDev.isIp() && oldDev.isIp()) {
                                ForeignService.addDevGone(newDev.getImei());
                            } else if (newDev.isIp() && !oldDev.isIp()) {
                                ForeignService.addDevChanged(newDev);
                            } else if (newDev.isIp() && oldDev.isIp() && (!newDev.getIP().equals(oldDev.getIP())
                                    || !newDev.getPort().equals(oldDev.getPort()))) {
                                ForeignService.addDevChanged(newDev);
                            }
                            // A report entry is written only when something actually differs; a
                            // database error here is logged and does not abort the edit.
                            if (oldDev != null && !oldDev.isEqual(newDev)) {
                                try {
                                    DBHelper.editDeviceReportEntry(newDev, oldDev);
                                } catch (SQLException ex) {
                                    Logger.log(ex);
                                }
                            }
                            String imei = newDev.getImei();
                            // If the saved password equals the one a pending new device presented,
                            // that device is approved. A missing pending entry gives null, and
                            // equals(null) is false.
                            if (newDev.getPassword().equals(ServiceThread.newDevices.get(imei))) {
                                WorkerThread.deviceApproved(imei);
                            }
                            // Turning delivery off drops the modem's state for this IMEI.
                            if (!newDev.getDelivery()) {
                                ModemThread.removeDevState(newDev.getImei());
                            }
                        } catch (IOException ex) {
                            Logger.log(ex);
                            os.write(ServiceMessage.getRejectResponse().serialize());
                        }
                        break;
                    // NEW answers exactly one thing per request, in a fixed priority order. If
                    // callReportReady and SMSReportReady are both set, the first NEW gets the
                    // call-report notice and the second gets the SMS notice.
                    case NEW:
                        if (callReportReady) {
                            os.write(ServiceMessage.getCallReportReady().serialize());
                            callReportReady = false;
                            break;
                        }
                        if (updReportReady) {
                            os.write(ServiceMessage.getUpdReportReady().serialize());
                            updReportReady = false;
                            break;
                        }
                        if (settingsReportReady) {
                            os.write(ServiceMessage.getSettingsReportReady().serialize());
                            settingsReportReady = false;
                            break;
                        }
                        if (SMSReportReady) {
                            os.write(ServiceMessage.getSMSReportReady().serialize());
                            SMSReportReady = false;
                            break;
                        }
                        if (rawSmsReportReady) {
                            os.write(ServiceMessage.getRawSmsReportReady().serialize());
                            rawSmsReportReady = false;
                            break;
                        }
                        // Loaded settings are packed as "imei;length;text;" per device. IMEI "123"
                        // with text "abc" gives "123;3;abc;". Sent entries are removed from
                        // imeiSettings, while those still waiting stay for a later NEW.
                        if (settingsReady) {
                            settingsReady = false;
                            String mes = "";
                            Iterator it = (imeiSettings.entrySet()).iterator();
                            while (it.hasNext()) {
                                Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>) it.next();
                                if (entry.getValue()[1] != null) {
                                    mes = mes.concat(entry.getKey().concat(";")
                                            .concat("" + entry.getValue()[1].length()).concat(";")
                                            .concat(entry.getValue()[1]).concat(";"));
                                    it.remove();
                                }
                            }
                            // When no settings have arrived yet, control falls through to the
                            // new-device list in the same request.
                            if (!mes.isEmpty()) {
                                os.write(new ServiceMessage(ServiceMessageType.DEVSETTINGSLOADED, mes.length(), mes.getBytes(StandardCharsets.UTF_8)).serialize());
                                break;
                            }
                        }
                        // Builds one line per pending new device, "imei;password;" followed by
                        // either device details from the database or placeholders.
                        StringBuilder newDevs = new StringBuilder();
                        for (Map.Entry<String, String> entry : ServiceThread.newDevices.entrySet()) {
                            Device devv = DBHelper.getDevice(entry.getKey());
                            newDevs.append(entry.getKey()).append(";")
                                    .append(entry.getValue()).append(";");
                            // A device not in the database gets three empty fields and a type
                            // marker from ServiceThread.newTypes. A pending TC65 gives
                            // "imei;pass;;;;+;\n".
                            if (devv == null) {
                                newDevs.append(";;;");
                                Integer devType = ServiceThread.newTypes.get(entry.getKey());
                                if (devType.equals(WorkerThread.TC65)) {
                                    newDevs.append("+;\n");
                                } else if (devType.equals(WorkerThread.ATM2)) {
                                    newDevs.append("-;\n");
                                } else if (devType.equals(WorkerThread.ATM21)) {
                                    newDevs.append("ATM21;\n");
                                }
                                else if (devType.equals(WorkerThread.ATM31)) {
                                    newDevs.append("ATM31;\n");
                                }
                                continue;
                            }
                            String iptype = "+";
                            String address;
                            if (devv.getIP() != null && !devv.getIP().isEmpty()) {
                                address = devv.getIP() + ":" + devv.getPort();
                            } else {
                                address = "";
                            }
                            // Type defaults to "-", becomes "+" for TC65, and is overridden by an
                            // ATM21 or ATM31 type string.
                            String deviceType = "-";
                            if (devv.isTC65()) {
                                deviceType = "+";
                            }
                            String devType = devv.getDevType();
                            if ("ATM21".equals(devType)) {
                                deviceType = "ATM21";
                            }
                            else if ("ATM31".equals(devType)) {
                                deviceType = "ATM31";
                            }
                            // Non-IP devices are marked "-" and show their address as "ip (port)"
                            // instead of "ip:port".
                            if (!devv.isIp()) {
                                iptype = "-";
                                if (devv.getIP() != null && !devv.getIP().isEmpty()) {
                                    address = devv.getIP() + " (" + devv.getPort() + ")";
                                } else {
                                    address = "";
                                }
                            }
                            newDevs.append(devv.getDescription()).append(";").append(iptype).append(";").append(address)
                                    .append(";").append(deviceType).append(";")
                                    .append("\n");
                        }
                        // An empty list gets a NoData message. Otherwise the text goes out as
                        // plain bytes in the platform charset, not as a serialized ServiceMessage.
                        if (newDevs.length() == 0) {
                            os.write(ServiceMessage.getNoDataResponse().serialize());
                            break;
                        }
                        os.write(newDevs.toString().getBytes());
                        break;
                    case REJECTNEW:
                        os.write(ServiceMessage.getOKResponse().serialize());
                        // The payload is the IMEI; removing it from both maps drops the device
                        // from later NEW listings.
                        String imei = new String(sm.getData());
                        ServiceThread.newDevices.remove(imei);
                        ServiceThread.newTypes.remove(imei);
                        break;
                    case CALLDEVICES:
                        // Modem jobs are accepted only while ModemThread is alive; otherwise a
                        // no-modem reply is sent and nothing is queued.
                        if (ModemThread.isAlive()) {
                            os.write(ServiceMessage.getOKResponse().serialize());
                            String body = new String(sm.getData());
                            // Payload is "imei;imei;…", queued as one call job; the call report is
                            // then marked as needed.
                            String[] imeis = body.split(";");
                            ModemThread.addCall(new LinkedList<>(Arrays.asList(imeis)));
                            needCallReport = true;
                        }
                        else {
                            os.write(ServiceMessage.getNoModemResponse().serialize());
                        }
                        break;
                    case PDUSMSDEVICES: {
                        if (!ModemThread.isAlive()) {
                            os.write(ServiceMessage.getNoModemResponse().serialize());
                            break;
                        }
                        os.write(ServiceMessage.getOKResponse().serialize());
                        String list = new String(sm.getData());
                        // PDU messages are separated by "%%%" and queued together; the update
                        // report is marked as needed.
                        String[] parrs = list.split("%%%");
                        ModemThread.addPDUSMS(new LinkedList<String>(Arrays.asList(parrs)));
                        needUpdReport = true;
                        break;
                    }
                    case SMSDEVICES:
                        if (ModemThread.isAlive()) {
                            os.write(ServiceMessage.getOKResponse().serialize());
                            String body = new String(sm.getData());
                            // The body must be "text^^^number%%%number". The OK has already been
                            // written at this point, so a body without "^^^" is answered with OK
                            // followed by a reject.
                            if (!body.contains("^^^")) {
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                break;
                            }
                            // "Hello^^^+100%%%+200" yields text "Hello" and numbers ["+100",
                            // "+200"]. Both the SMS report and the raw SMS report are marked as
                            // needed.
                            String sms = body.substring(0, body.indexOf("^^^"));
                            String[] numbers = body.split("\\^\\^\\^")[1].split("%%%");
                            ModemThread.addSMS(sms, numbers);
                            needSMSReport = true;
                            needRawSmsReport = true;
                        }
                        else{
                            os.write(ServiceMessage.getNoModemResponse().serialize());
                        }
                        break;
                    case REMOTESETTINGS:
                        needSettingsReport = true;
                        // Expected payload is "imei=pass;imei=pass@@@flag@@@settings". Limit 4
                        // means an extra "@@@" produces a fourth part and a reject.
                        // needSettingsReport is set before this check.
                        String[] ddata = new String(sm.getData()).split("@@@", 4);
                        if (ddata.length != 3) {
                            os.write(ServiceMessage.getRejectResponse().serialize());
                            break;
                        }
                        String[] imsPass = ddata[0].split(";");
                        boolean tc65 = false;
                        // Flag "1" selects the TC65 path; any other value is treated as ATM.
                        if (ddata[1].equals("1")) {
                            tc65 = true;
                        }
                        // One RemoteSettingsTC65 object, built from the settings bytes, is shared
                        // by every IMEI in the list.
                        WorkerThread.RemoteSettingsTC65 rem = new WorkerThread.RemoteSettingsTC65(ddata[2].getBytes());
                        if (tc65) {
                            for (String imsPas : imsPass) {
                                // For each IMEI the attempt counter is reset to 0 and its service
                                // password stored before the settings are registered; then
                                // NIOServer.breakConnection is called for it.
                                WorkerThread.RemoteSettingsTC65.attempts.put(imsPas.split("=")[0], 0);
                                WorkerThread.RemoteSettingsTC65.servicePass.put(imsPas.split("=")[0], imsPas.split("=")[1]);
                                WorkerThread.tc65Settings.put(imsPas.split("=")[0], rem);
                                NIOServer.breakConnection(imsPas.split("=")[0]);
                            }
                            os.write(ServiceMessage.getOKResponse().serialize());
                        } else {
                            try {
                                for (String imsPas : imsPass) {
                                    WorkerThread.RemoteSettingsATM.attempts.put(imsPas.split("=")[0], 0);
                                    WorkerThread.RemoteSettingsATM.servicePass.put(imsPas.split("=")[0], imsPas.split("=")[1]);
                                    // For ATM, the command list is parsed from the settings text
                                    // separately for each IMEI. A parse failure in any iteration
                                    // leaves the earlier IMEIs already registered.
                                    WorkerThread.atmSettings.put(imsPas.split("=")[0], new WorkerThread.RemoteSettingsATM(ATMCommand.getCommandsFromString(ddata[2])));
                                    NIOServer.breakConnection(imsPas.split("=")[0]);
                                }
                                os.write(ServiceMessage.getOKResponse().serialize());
                            } catch (IOException e) {
                                Logger.log(e);
                                // A format error is answered with a file-format error and the
                                // session goes on; any other IOException is rethrown to the outer
                                // handler, which closes the connection.
                                if (e.getMessage().contains("ATMCommand: wrong format")) {
                                    os.write(ServiceMessage.getErrorFileFormatResponse().serialize());
                                    break;
                                }
                                throw e;
                            }

                        }
                        break;
                    case FIRMWAREUPDATE:
                        needUpdReport = true;
                        // getLength() marks where the firmware begins. Bytes [0, length-4) hold
                        // the "imei=pass;…" list, the next 4 bytes are skipped, and the rest is
                        // the image. With length 30 and 1030 data bytes, the list is bytes 0–25
                        // and the firmware is bytes 30–1029, i.e. 1000 bytes.
                        byte[] start = new byte[sm.getLength() - 4];
                        System.arraycopy(sm.getData(), 0, start, 0, start.length);
                        String imeis = new String(start);
                        os.write(ServiceMessage.getOKResponse().serialize());
                        String[] ims = imeis.split(";", 0);
                        int binLength = sm.getData().length - sm.getLength();
                        byte[] firmware = new byte[binLength];
                        System.arraycopy(sm.getData(), sm.getLength(), firmware, 0, binLength);
                        // The image is cut into pages once, and that single FirmUpdate is shared
                        // by every listed IMEI.
                        FirmUpdate fu = new FirmUpdate(FirmUpdate.cutToPages(firmware));
                        for (String im : ims) {
                            // Each IMEI's password is stored, the job registered in
                            // WorkerThread.updateFirmware, and NIOServer.breakConnection called
                            // for it.
                            FirmUpdate.attempts.put(im.split("=")[0], ATTEMPTSUNKNOWN); //means unknown
                            FirmUpdate.servicePass.put(im.split("=")[0], im.split("=")[1]);
                            WorkerThread.updateFirmware.put(im.split("=")[0], fu);
                            NIOServer.breakConnection(im.split("=")[0]);
                        }
                        break;
                    case GETDELSET:
                        // Both a null and an empty list from the settings file give NoData.
                        LinkedList<String> res = ParseFiles.getDeliverySettings();
                        if (res == null || res.isEmpty()) {
                            os.write(ServiceMessage.getNoDataResponse().serialize());
                            break;
                        }
                        os.write(ServiceMessage.getDelSet(res).serialize());
                        break;
                    case SETDELSET:
                        // One trailing ";" is dropped, then split with -1 so empty fields are
                        // kept: "a;;b;" becomes ["a", "", "b"]. The list is saved to file and
                        // handed to ModemThread.
                        String[] set = new String(sm.getData()).replaceFirst(";$", "").split(";", -1);
                        os.write(ServiceMessage.getOKResponse().serialize());
                        LinkedList<String> resset = new LinkedList<>(Arrays.asList(set));
                        ParseFiles.setDeliverySettings(resset);
                        ModemThread.setDeliverySettings(resset);
                        break;
                    case GETSMSPROGRESS:
                        // Reports how many SMS recipients ModemThread still has to serve.
                        os.write(ServiceMessage.getProgressMessage(ModemThread.getSMSDevLeft()).serialize());
                        break;
                    case RAWSMSREPORT:
                        // The report is written first and cleared afterwards, so each entry is
                        // sent to one client once.
                        writeRawSMSReport(ModemThread.rawSmsReport, os);
                        ModemThread.rawSmsReport.clear();
                        break;
                    case CSQUPDATETASK:
                        // A fixed byte sequence is written to every online device channel. No
                        // reply is written to the service client for this request.
                        byte[] csq = new byte[] {
                                (byte)0xc8, (byte)0xca, (byte)0xcb, (byte)0xcc, (byte)0xcd, 0x0c, 0x00, 0x03,
                                0x00, 0x40,  0x01, 0x0d, 0x0a};
                        for (Map.Entry<String, SocketChannel> entry : NIOServer.onlineImei.entrySet()) {
                            SocketChannel socketChannel = entry.getValue();
                            if (socketChannel != null) {
                                // A fresh wrapper is made per channel because write() advances the
                                // buffer position.
                                ByteBuffer buf = ByteBuffer.wrap(csq);
                                socketChannel.write(buf);
                                buf.clear();
                            }
                        }
                        break;
                    case SENDCOMMANDS:
                        os.write(ServiceMessage.getOKResponse().serialize());
                        // New commands are read from the database and appended to each IMEI's
                        // queue, creating the queue if needed. They are sent at once only when the
                        // device is online; otherwise they stay queued in
                        // WorkerThread.devCommands.
                        HashMap<String, ArrayList<RemoteDevCommand>> coms = DBHelper.getNewCommands();
                        for (Map.Entry<String, ArrayList<RemoteDevCommand>> entry : coms.entrySet()) {
                            SocketChannel sc = NIOServer.onlineImei.get(entry.getKey());
                            ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(entry.getKey());
                            if (list == null) {
                                list = new ConcurrentLinkedQueue<>();
                            }
                            list.addAll(entry.getValue());
                            WorkerThread.devCommands.put(entry.getKey(), list);
                            if (sc != null) {
                                WorkerThread.sendCommands(sc, entry.getKey());
                            }
                        }
                        break;
                    case GETDEVSETTINGS:
                        // Payload is "imei,pass!imei,pass" in UTF-8. Every pair is checked before
                        // OK is sent, so one malformed pair rejects the whole request and nothing
                        // is queued.
                        String[] dp = new String(sm.getData(), StandardCharsets.UTF_8).split("!");
                        boolean failed = false;
                        for (String ip : dp) {
                            String[] ipp = ip.split(",");
                            if (ipp.length != 2) {
                                os.write(ServiceMessage.getRejectResponse().serialize());
                                failed = true;
                                break;
                            }
                        }
                        if (failed) {
                            break;
                        }
                        os.write(ServiceMessage.getOKResponse().serialize());
                        for (String ip : dp) {
                            String[] ipp = ip.split(",");
                            // An IMEI with an entry in imeiSettings already is skipped, so a
                            // second request while the first is pending queues no second command.
                            if (imeiSettings.get(ipp[0]) == null) {
                                imeiSettings.put(ipp[0], new String[]{ipp[1], null});
                                ConcurrentLinkedQueue<RemoteDevCommand> list = WorkerThread.devCommands.get(ipp[0]);
                                if (list == null) {
                                    list = new ConcurrentLinkedQueue<>();
                                }
                                //send get all settings command
                                byte[] pass = ipp[1].getBytes(StandardCharsets.UTF_8);
                                // The command bytes are the device password followed by
                                // Command.GETALLSETTINGS; it is queued and sent right away if the
                                // device is online.
                                byte[] command = new byte[pass.length + Command.GETALLSETTINGS.length];
                                System.arraycopy(pass, 0, command, 0, pass.length);
                                System.arraycopy(Command.GETALLSETTINGS, 0, command, pass.length, Command.GETALLSETTINGS.length);
                                RemoteDevCommand rdc = new RemoteDevCommand(command, 0, false, NIOServer.currentTimeMillis(), 0, "1.0");
                                list.add(rdc);
                                WorkerThread.devCommands.put(ipp[0], list);
                                SocketChannel sc = NIOServer.onlineImei.get(ipp[0]);
                                if (sc != null) {
                                    WorkerThread.sendCommands(sc, ipp[0]);
                                }
                            }
                        }
                        break;
                    case GETAVAILCOMS:
                        // Virtual port pairs are compared with the busy ports from the database,
                        // which come as a flat array [a0, b0, a1, b1, …].
                        ArrayList<int[]> regComPorts = Com0Com.getComs();
                        Integer[] dbComPorts = DBHelper.getBusyComPorts();
                        ArrayList<Integer> free = new ArrayList<>();
                        for (int[] rc : regComPorts) {
                            boolean isFree = true;
                            for (int j = 0; j < dbComPorts.length; j += 2) {
                                // A pair is busy if either side matches the same side of any
                                // stored pair. Pair {3,4} against stored [5,4] is busy because 4
                                // matches. Free pairs are flattened into the reply as a, b, a, b.
                                if (rc[0] == dbComPorts[j] || rc[1] == dbComPorts[j + 1]) {
                                    isFree = false;
                                    break;
                                }
                            }
                            if (isFree) {
                                free.add(rc[0]);
                                free.add(rc[1]);
                            }
                        }
                        ServiceMessage ssm;
                        if (free.size() > 0) {
                            ssm = ServiceMessage.getAvailableComPorts(free.toArray(new Integer[free.size()]));
                        }
                        else {
                            ssm = ServiceMessage.getNoDataResponse();
                        }
                        os.write(ssm.serialize());
                        break;

                }
            }
        } catch (IOException e) {
            Logger.log(e);
            close();
        } catch (SQLException | ClassNotFoundException e) {
            Logger.log(e);
            try {
                os.write(ServiceMessage.getRejectResponse().serialize());
            } catch (IOException ex) {
                Logger.log(ex);
            }
            close();
        }
    }

    /**
     * Writes one plain-text line per entry, "date;key;;result\n", straight to the stream. An empty
     * map still sends a single "\n" so the client gets an answer.
     */
    private static void writeRawSMSReport(HashMap<String,ModemThread.DateRes> map, OutputStream os) throws IOException{
        if (map.isEmpty()) os.write("\n".getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, ModemThread.DateRes> entry : map.entrySet()) {
            os.write((entry.getValue().date + ";" +
                    entry.getKey() + ";;" + entry.getValue().res + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Polls instead of blocking. Each idle pass sleeps 500 ms, and after 401 idle passes (about
     * 200 s) it gives up and returns null. Once data shows up, it keeps reading whatever is
     * available, pausing 30 ms between reads, so a message is taken to end at the first gap of 30
     * ms or more. The chunks are then joined into one array.
     */
    private byte[] readMessage() throws IOException {
        LinkedList<byte[]> temp = new LinkedList<byte[]>();
        byte[] buf;
        int count = 0;
        int seconds = 200;
        for (int i = 0; i < seconds*7; i++) {
            if (is.available() >= 1) {
                while (is.available() > 0) {
                    buf = new byte[is.available()];
                    is.read(buf);
                    temp.add(buf);
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        Logger.log(e);
                    }
                }
                break;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.log(e);
                }
                count++;
                if (count > seconds*2) {
                    break;
                }
            }
        }
        // Null here means the client sent nothing within the timeout.
        if (temp.isEmpty()) {
            return null;
        }
        count = 0;
        // First pass sums the chunk sizes; the second copies the chunks in arrival order into one
        // array of that size.
        for (byte[] aTemp : temp) {
            count += aTemp.length;
        }
        buf = new byte[count];
        int skip = 0;
        for (byte[] aTemp : temp) {
            System.arraycopy(aTemp, 0, buf, skip, aTemp.length);
            skip += aTemp.length;
        }
        return buf;
    }

    //closing streams and socket
    void close() {
        // Closes input, output and socket; an IOException is logged, and the thread is still
        // removed from ServiceThread.singleThreads afterwards.
        try {
            is.close();
            os.close();
            socket.close();
        }
        catch (IOException ex) {
            Logger.log(ex);
        }
        ServiceThread.singleThreads.remove(this);
    }
}
