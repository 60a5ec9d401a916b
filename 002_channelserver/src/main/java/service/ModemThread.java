/*
 * Drives a serial GSM modem with AT commands from one worker loop: other threads queue voice
 * calls, hex PDU messages, plain-text SMS and delivery notices through the static add methods, and
 * run drains these queues in a fixed order. Each handler opens the port, detecting baud rate and
 * frame format on first use; it then switches the modem to text or PDU mode, sends, records the
 * outcome through DBHelper, closes the port and notifies ServiceThread once its queue is empty. A
 * separate Delivery thread turns device online/offline changes into notification texts, encodes
 * them as UCS2 PDUs and queues them for the worker. Text SMS, delivery PDUs and calls answered NO
 * DIALTONE or ERROR get one retry; a second failure drops them.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;
import channelserver.NIOServer;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

import utils.Logger;
import utils.ParseFiles;

public class ModemThread implements Runnable {
    /**
     * Each element is one call request: a list of targets that are either IMEI strings or
     * Device.Address objects, as makeCalls resolves them.
     */
    private static final LinkedList<LinkedList<Object>> callRequests = new LinkedList<>();
    /**
     * Each element is one request holding ready hex PDU strings; sendPDUSmses sends the head
     * request and removes it whole.
     */
    private static final LinkedList<LinkedList<String>> pduSmsRequests = new LinkedList<>();
    /**
     * Each element holds the message text at index 0 and the destination numbers after it, as
     * built by addSMS.
     */
    private static final LinkedList<ArrayList<String>> smsRequests = new LinkedList<>();
    /**
     * Numbers (SMS) and IMEIs (calls) that have failed once; a second failure for the same key
     * ends its retries, and the key is removed again.
     */
    private static LinkedList<String> alreadyFailed = new LinkedList<>();
    /**
     * Per-IMEI online/offline state for delivery notices; formSMS only marks entries processed and
     * does not remove them.
     */
    private static ConcurrentHashMap<String,DelEntry> smsDevOffline = new ConcurrentHashMap<>();
    public static boolean deliveryOn = false;
    private static ArrayList<String> deliveryNumbers = new ArrayList<>();
    private static final int descrDelLimit = 1;
    private static boolean onlineDInform = false;
    private static boolean delTtEnabled = false;
    /**
     * Holds start hour, start minute, end hour and end minute of the sending window, filled by
     * setDeliverySettings.
     */
    private static int[] fromTillDelivery = new int[4];
    /**
     * Minutes an offline change must last before it is reported.
     */
    private static int waitTillDeliver = 2;
    private static final int descrSymbolsDelivery = 40;
    private static Thread deliveryThread;
    /**
     * Queued delivery messages as "number@text"; its monitor also guards failedPduDelivery.
     */
    private static final LinkedList<String> pduDeliverySMS = new LinkedList<>();
    /**
     * Delivery messages that failed and whose 5-minute retry period has passed; their next failure
     * drops them.
     */
    private static final LinkedList<String> failedPduDelivery = new LinkedList<>();
    /**
     * Shared output buffer of create_pdu_mem; sendAllDeliveryPDU reads the PDU back from it right
     * after building it.
     */
    private byte[] sbuf = new byte[512];
    private static final int sendRepeatTimeout = 300000;
    /**
     * Per-number result of the latest text SMS: send time and 0 for success or 1 for final
     * failure.
     */
    final static HashMap<String, DateRes> rawSmsReport = new HashMap<>();
    private static boolean alive = true;
    private static DateFormat localDF = DateFormat.getTimeInstance();
    private static SerialPort serialPort;
    private static OutputStream out;
    private static InputStream in;
    /**
     * Serial parameters stay -1 until search finds a working combination; after that openComPort
     * reuses them without probing again.
     */
    private static int databits = -1;
    private static int parity = -1;
    private static int stopbits = -1;
    private static int baudrate = -1;
    /**
     * Time of the last successful port open; run clears all queues when it is more than 24 hours
     * old.
     */
    private static long lastComOpened = NIOServer.currentTimeMillis();
    private String com;

    // Waits until the modem answer stops growing or the time runs out
    private void waitSec(int sec) throws IOException {
        int avPrev = 0;

        // The loop ends once some data has arrived and a later reading shows more bytes than the
        // one before, or after sec*3 sleeps of 400 ms (3 s allows 9 sleeps, about 3.6 s).
        for (int i = 0; avPrev <= 0 || in.available() <= avPrev; i++) {
            if (i >= sec*3)
                break;

            avPrev = in.available();

            try {
                Thread.sleep(400);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
        }
    }

    /**
     * Counts pending SMS destinations by subtracting the text element from each request; for
     * requests with 2 and 3 numbers the result is 5.
     */
    static int getSMSDevLeft() {
        int all = 0;

        synchronized (smsRequests) {
            for (ArrayList<String> smsRequest : smsRequests) {
                all += smsRequest.size() - 1;
            }
        }
        return all;
    }

    static void removeDevState(String imei) {
        smsDevOffline.remove(imei);
    }

    /**
     * Ignored unless delivery is on and DBHelper marks the device for delivery. A new DelEntry
     * starts as online, so the first report counts as a change only if it says offline.
     */
    public static void addDevStateChanged(String imei, long date, boolean online) {
        if (deliveryOn) {
            try {

                if (!DBHelper.isDevDeliver(imei)) {
                    return;
                }
            } catch (SQLException ex) {
                Logger.log(ex);
                return;
            }

            DelEntry last = smsDevOffline.get(imei);
            if (last == null) {
                last = new DelEntry();
            }

            last.setCurState(online, date);
            smsDevOffline.put(imei, last);
        }
    }

    /**
     * Queues one call request as given; the list may mix IMEI strings and Device.Address objects.
     */
    static void addCall(LinkedList<Object> imeis){
        synchronized (callRequests){callRequests.add(imeis);}
    }

    public static void addCall(Device.Address address) {
        LinkedList<Object> ll = new LinkedList<>();
        ll.add(address);

        synchronized (callRequests){
            callRequests.add(ll);
        }
    }

    static void addPDUSMS(LinkedList<String> imes){
        synchronized (pduSmsRequests){
            pduSmsRequests.add(imes);
        }
    }

    /**
     * Puts the text first so that sendSmsesToDevices can send from index 1 and drop the request
     * once only the text remains.
     */
    static void addSMS(String sms, String[] numbers)  {
        ArrayList<String> toAdd = new ArrayList<>(numbers.length + 1);
        toAdd.add(sms);
        toAdd.addAll(Arrays.asList(numbers));

        synchronized (smsRequests) {
            smsRequests.add(toAdd);
        }
    }

    @Override
    public void run() {
        try {
            // If no port is configured, the worker marks itself dead and ends before starting any
            // thread.
            loadCom();
        } catch (IOException e) {
            Logger.log(e.getMessage());
            alive = false;
            if (ParseFiles.showComWarn()) {
                DBHelper.addEventMessage(DBHelper.language[42], Level.WARN);
            }
            return;
        }

        // The Delivery thread is created even when delivery is off, so that setDeliverySettings
        // can start it later once run has reached this point.
        deliveryThread = new Thread(new Delivery());
        if (deliveryOn) {
            deliveryThread.start();
        }

        while (true) {
            // Delivery notices go first and are all sent in one pass; the other handlers take only
            // the head request per pass.
            if (!pduDeliverySMS.isEmpty()) {
                sendAllDeliveryPDU();
            }
            if (!callRequests.isEmpty()) {
                makeCalls();
            }
            if (!pduSmsRequests.isEmpty()) {
                sendPDUSmses();
            }
            if (!smsRequests.isEmpty()) {
                sendSmsesToDevices();
            }

            try {
                Thread.sleep(300);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }

            // Since every successful open resets lastComOpened, the queues are emptied only after
            // the port has not opened for a full day, for example while the modem keeps failing
            // detection.
            long timeout = 1000*60*60*24; //24h
            if (NIOServer.currentTimeMillis() - lastComOpened > timeout) {
                synchronized (pduDeliverySMS) { pduDeliverySMS.clear(); }
                synchronized (callRequests) { callRequests.clear(); }
                synchronized (pduSmsRequests) { pduSmsRequests.clear(); }
                synchronized (smsRequests) { smsRequests.clear(); }
                lastComOpened = NIOServer.currentTimeMillis();
            }
        }
    }

    /**
     * Turns off echo and discards what is pending, pauses 2 s, then selects PDU mode and the UCS2
     * character set. Returns true only if both setting answers contain OK; an empty answer or an
     * IOException gives false.
     */
    private boolean setModemPDU() {
        try {
            out.write("ATE0\r".getBytes());
            waitSec(3);
            in.skip(in.available());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }

            out.write("AT+CMGF=0\r".getBytes());
            waitSec(3);
            if (in.available() < 1) {
                return false;
            }
            byte[] ans = new byte[in.available()];
            in.read(ans);
            if (!new String(ans).contains("OK")) {
                return false;
            }
            out.write("AT+CSCS=\"UCS2\"\r".getBytes());
            waitSec(3);
            if (in.available() < 1) {
                return false;
            }
            ans = new byte[in.available()];
            in.read(ans);
            return new String(ans).contains("OK");
        } catch (IOException ex) {
            Logger.log(ex);
            return false;
        }
    }

    /**
     * Same sequence as setModemPDU but with text mode and the GSM character set. An empty answer
     * to the mode command gives false.
     */
    private boolean setModemText() {
        try {
            out.write("ATE0\r".getBytes());
            waitSec(3);
            in.skip(in.available());
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            out.write("AT+CMGF=1\r".getBytes());
            waitSec(3);

            if (in.available() < 1) {
                return false;
            }

            byte[] ans = new byte[in.available()];
            in.read(ans);
            if (!new String(ans).contains("OK")) {
                return false;
            }
            else {
                out.write("AT+CSCS=\"GSM\"\r".getBytes());
                waitSec(3);
                ans = new byte[in.available()];
                in.read(ans);
                return new String(ans).contains("OK");
            }

        } catch (IOException e) {
            Logger.log(e);
        }
        return false;
    }

    /**
     * Builds a hex-text PDU in sbuf: "00" (no service-centre address), "01", "00", the address
     * length, the address type, the number with each digit pair swapped, "00", "08" (UCS2), the
     * user-data length, then each char as 4 hex digits. For "+12345" and "Hi" this gives
     * "00010005912143F500080400480069" and returns 14.
     */
    private int create_pdu_mem(byte[] num, char[] msg) {
        int i, j;
        byte k;
        short code;
        byte[] sbuf = this.sbuf;

        // Zero-fills the first seven hex characters, then sets position 3 so the header reads
        // "0001" followed by the length and type digits at 6 to 9.
        for (i = 0; i < 7; i++)
            sbuf[i] = '0';

        sbuf[3] = '1';
        sbuf[9] = '1';
        if (num[0] == '+') {
            sbuf[8] = '9';
            i = 1;
        } else {
            sbuf[8] = '8';
            i = 0;
        }
        j = 11;
        k = 0;
        // Digits go in swapped pairs: from j=11 an odd j steps back one and an even j jumps three,
        // so digits land at 11, 10, 13, 12 and so on. The loop stops at the first non-digit, so
        // num must contain one after the number.
        while (num[i] <= '9' && num[i] >= '0') {
            sbuf[j] = num[i++];
            k++;
            if ((j & 0x1)!=0)
                --j;
            else
                j += 3;
        }
        // An odd digit count leaves its low slot empty, which gets the F filler; with an even
        // count j is one past the free slot and is pulled back.
        if ((k&0x1)!=0) {
            sbuf[j] = 'F';
            j += 2;
        } else j--;

        // The address length is the digit count, not the octet count, written as two hex digits.
        sbuf[7] = bin2hex(k);
        k = (byte) (k >> 4);
        sbuf[6] = bin2hex(k);
        sbuf[j++] = '0';
        sbuf[j++] = '0';
        sbuf[j++] = '0';
        sbuf[j++] = '8'; /* UD encoding */
        // Remembers where the user-data length goes, since that length is known only after the
        // text is encoded.
        k = (byte) j;
        j += 2;

        // Encoding stops at the first zero char, so msg must contain a zero after the text; each
        // char gives four hex digits, most significant first.
        for (i = 0;  (code = (short) msg[i])!=0; i++) {
            sbuf[j++] = bin2hex((byte) (code >> 12));
            sbuf[j++] = bin2hex((byte) (code >>  8));
            sbuf[j++] = bin2hex((byte) (code >>  4));
            sbuf[j++] = bin2hex((byte) code);
        }

        // The user-data length counts octets, two per UCS2 char.
        i <<= 1;
        sbuf[k++] = bin2hex((byte) (i >> 4));
        sbuf[k++] = bin2hex((byte) i);
        // Adds Ctrl-Z and CR after the hex text, with a trailing zero.
        sbuf[j] = 0x1a;
        sbuf[j + 1] = 0x0d;
        sbuf[j + 2] = 0;
        // Converts hex characters to octets and subtracts the leading service-centre octet, which
        // the AT+CMGS length does not include.
        return (j >> 1) - 1;
    }

    /**
     * Maps the low four bits to an uppercase hex digit; 11 gives 'B' and 3 gives '3'.
     */
    private byte bin2hex(byte nibble) {
        nibble &= 0xf;
        if (nibble > 9)
            return (byte) (nibble - 10 + 'A');
        return (byte) (nibble + '0');
    }

    private void sendPDUSmses() {
        LinkedList<String> sms = pduSmsRequests.getFirst();
        LinkedList<String> toDelete = new LinkedList<>();

        if (!openComPort()) {
            return;
        }

        if (!setModemPDU()) {
            closeComPort();
            return;
        }

        for (String sm : sms) {
            try {
                // The length given is the PDU octet count without its first octet: a 40-character
                // hex string gives 19.
                out.write(("AT+CMGS=" + ((sm.length()) / 2 - 1) + "\r").getBytes());
                waitSec(3);

                byte[] temp = new byte[in.available()];
                in.read(temp);
                String answ_string = "";
                // The PDU is sent only after the ">" prompt; without the prompt the answer stays
                // empty and counts as failure.
                if (new String(temp).contains(">")) {
                    out.write((sm + ((char) 26)).toUpperCase().getBytes());
                    waitSec(10);
                    temp = new byte[in.available()];
                    in.read(temp);
                    answ_string = new String(temp);
                }

                StringBuilder number = new StringBuilder();
                // Recovers the destination from the hex text between the two marker substrings,
                // undoing the swapped digit pairs, so "2143F5" becomes "12345F" before the filler
                // F is cut.
                String tempNumber = sm.substring(sm.indexOf("0011000") + 10, sm.indexOf("7D15AA"));
                for (int k = 0; k < tempNumber.length() - 1; k += 2) {
                    number.append(tempNumber.charAt(k + 1));
                    number.append(tempNumber.charAt(k));
                }

                if (number.toString().endsWith("F")) {
                    number = new StringBuilder(number.substring(0, number.length() - 1));
                }

                try {

                    Device dev = DBHelper.getDeviceByPhone(number.toString());

                    // Phones may be stored with or without the leading plus, so a second lookup
                    // adds it.
                    if (dev == null) {
                        if (!number.toString().startsWith("+")) {
                            number.insert(0, "+");
                        }
                        dev = DBHelper.getDeviceByPhone(number.toString());
                        if (dev == null) {
                            throw new SQLException("no such device");
                        }
                    }

                    // Each PDU gets exactly one result entry, 0 on OK and 1 otherwise; it is never
                    // retried.
                    if (answ_string.contains("OK")) {
                        DBHelper.addUpdateFirmwareEntry(dev, 0);
                        toDelete.add(sm);
                    }
                    else {
                        DBHelper.addUpdateFirmwareEntry(dev, 1);
                        toDelete.add(sm);
                    }
                } catch (SQLException ex) {
                    Logger.log(ex);
                    toDelete.add(sm);
                }
            } catch (IOException e) {
                Logger.log(e);
                closeComPort();
                return;
            }
        }

        closeComPort();

        // The head request is removed whole after the pass; only an IOException return leaves it
        // queued for another try.
        synchronized (pduSmsRequests) {
            for (String aToDelete : toDelete) {
                pduSmsRequests.getFirst().remove(aToDelete);
            }

            pduSmsRequests.removeFirst();
        }

        if (pduSmsRequests.isEmpty()) {
            ServiceThread.updReportReady();
        }
    }

    private void sendSmsesToDevices() {
        ArrayList<String> sms = smsRequests.getFirst();
        LinkedList<String> toDelete = new LinkedList<>();

        if (!openComPort()) {
            return;
        }

        try {
            // Устанавливаем отсылку сообщений в текстовом формате
            if (!setModemText()) {
                return;
            }

            // Отсылаем SMS сообщение
            for (int i = 1; i < sms.size(); i++) {
                try {
                    // In text mode AT+CMGS takes the destination number, and the text follows
                    // after the prompt.
                    out.write(("AT+CMGS=" + sms.get(i) + "\r").getBytes());
                    waitSec(3);
                    // A silent modem ends the pass with the request still queued; finally still
                    // closes the port.
                    if (in.available() < 1) {
                        return;
                    }
                    byte[] temp = new byte[in.available()];
                    in.read(temp);
                    String answ_string = "";
                    if (new String(temp).contains(">")) {
                        out.write((sms.get(0) + ((char) 26)).getBytes());
                        waitSec(10);
                        temp = new byte[in.available()];
                        in.read(temp);
                        answ_string = new String(temp);
                    }

                    String number = sms.get(i);

                    try {
                        Device dev = DBHelper.getDeviceByPhone(number);
                        // A number is removed from the request on success or on its second
                        // failure; after a first failure it stays for the next pass.
                        if (answ_string.contains("OK")) {
                            toDelete.add(sms.get(i));
                            rawSmsReport.put(number,new DateRes(NIOServer.currentTimeMillis(), 0));

                            if (dev != null) {
                                DBHelper.addSMSEntry(dev, 0);
                            }
                        } else {
                            // Example: a number failing now and again later is remembered the
                            // first time and recorded with result 1 the second time.
                            if (alreadyFailed.contains(number)) {
                                alreadyFailed.remove(number);
                                toDelete.add(number);
                                rawSmsReport.put(number, new DateRes(NIOServer.currentTimeMillis(), 1));

                                if (dev != null) {
                                    DBHelper.addSMSEntry(dev, 1);
                                }
                            } else {
                                alreadyFailed.add(number);
                            }
                        }
                    }
                    catch (SQLException ex) {
                        Logger.log(ex);
                    }
                } catch (IOException e) {
                    Logger.log(e);
                    return;
                }
            }
            // The head request is rotated to the tail while numbers remain, so several requests
            // take turns instead of one blocking the queue.
            synchronized (smsRequests) {
                for (String aToDelete : toDelete) {
                    smsRequests.getFirst().remove(aToDelete);
                }
                sms = smsRequests.removeFirst();
                if (sms.size() != 1) {
                    smsRequests.add(sms);
                }
            }

            // The plain SMS report is signalled only if no per-number results were collected;
            // otherwise the raw report is signalled.
            if (smsRequests.isEmpty() && rawSmsReport.isEmpty()) {
                ServiceThread.smsReportReady();
            }
            else if (smsRequests.isEmpty() && !rawSmsReport.isEmpty()) {
                ServiceThread.rawSmsReportReady();
            }
        }
        finally {
            closeComPort();
        }
    }

    /**
     * Each string is "number@text", split again on "@" when sent.
     */
    private static void addPDUDelivery(LinkedList<String> pdu) {
        synchronized (pduDeliverySMS) {
            pduDeliverySMS.addAll(pdu);
        }
    }

    private void sendAllDeliveryPDU() {
        if (!openComPort()) {
            return;
        }

        if (!setModemPDU()) {
            closeComPort();
            return;
        }

        synchronized (pduDeliverySMS) {
            // The lock is held for the whole send, so the Delivery thread waits in addPDUDelivery
            // until this pass ends.
            for (Iterator<String> it = pduDeliverySMS.listIterator(); it.hasNext();) {
                final String all = it.next();
                String anum = all.split("@")[0];
                String asms = all.split("@")[1];

                // Both arrays are larger than their data, so the spare zero elements end the digit
                // scan and the text scan in create_pdu_mem.
                byte[] num =  new byte[anum.length() + 10];
                byte[] snum = anum.getBytes();
                char[] smsg = new char[asms.length() + 10];
                asms.getChars(0, asms.length(), smsg,0);
                System.arraycopy(snum,0,num,0,anum.length());

                int len = create_pdu_mem(num, smsg);

                String answ_string;
                try {
                    out.write(("AT+CMGS=" + len + "\r").getBytes());
                    waitSec(3);

                    byte[] temp = new byte[in.available()];
                    in.read(temp);
                    answ_string = "";
                    if (new String(temp).contains(">")) {
                        // Sends (len + 1) * 2 hex characters, which is the returned octet count
                        // plus the leading "00" octet.
                        out.write((new String(sbuf, 0, (len + 1) * 2) + ((char) 26)).getBytes());
                        waitSec(10);
                        temp = new byte[in.available()];
                        in.read(temp);
                        answ_string = new String(temp);
                    }

                    if (answ_string.contains("OK")) {
                        it.remove();
                    }
                    else {
                        // A first failure leaves the entry queued, so it is resent on each later
                        // pass; only after the timer thread marks it does the next failure drop
                        // it.
                        if (failedPduDelivery.contains(all)) {
                            failedPduDelivery.remove(all);
                            it.remove();
                        }
                        else {
                            // The timer thread sleeps sendRepeatTimeout, 300000 ms or 5 minutes,
                            // then marks the entry under the queue lock.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(sendRepeatTimeout);
                                    } catch (InterruptedException e) {
                                        Logger.log(e);
                                    }
                                    synchronized (pduDeliverySMS) { failedPduDelivery.add(all); }
                                }
                            }.start();
                        }
                    }
                } catch (IOException e) {
                    Logger.log(e);
                    closeComPort();
                    return;
                }
            }
        }
        closeComPort();
    }

    private void makeCalls(){
        // Targets are processed in order, with echo disabled once for the whole request.
        LinkedList<Object> devices = callRequests.getFirst();
        LinkedList<Object> toDelete = new LinkedList<>();

        if (!openComPort()) {
            return;
        }

        try {
            out.write("ATE0\r".getBytes());
            waitSec(3);
            in.skip(in.available());
        } catch (IOException e) {
            Logger.log(e);
            closeComPort();
            return;
        }

        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
        
        for (Object target : devices) {
            try {
                Device dev;
                if (target instanceof String) {
                    dev = DBHelper.getDevice(target.toString());
                }
                else {
                    dev = DBHelper.getDevice((Device.Address) target);
                }
                
                if(dev == null) {
                    toDelete.add(target);
                    continue;
                }
                
                // Dials the number of whichever SIM the device currently uses; the trailing
                // semicolon makes ATD a voice call.
                String phone = dev.getPhone1();
                if (!dev.useFirstSim()) {
                    phone = dev.getPhone2();
                }
                out.write(("ATD" + phone + ";\r").getBytes());
                int callTimeout = 10;

                // Polls every 200 ms for up to 50 polls, about 10 s, and stops at the first byte
                // of answer.
                for (int j = 0; j < callTimeout*5; j++){
                    Thread.sleep(200);

                    if (in.available() > 0)
                        break;
                }
                if(in.available() > 0){
                    byte[] b = new byte[in.available()];
                    in.read(b);
                    String ans = new String(b);
                    // BUSY gives result 0; OK, NO CARRIER and a silent modem give 1; a repeated NO
                    // DIALTONE or ERROR gives 2. Any other answer keeps the target for another
                    // pass.
                    if(ans.contains("BUSY")){
                        toDelete.add(target);
                        DBHelper.addCallEntry(dev, 0);
                    }
                    else if(ans.contains("OK")){
                        out.write("ATH\r".getBytes());
                        toDelete.add(target);
                        DBHelper.addCallEntry(dev, 1);

                        // After the hang-up it waits for the modem's reply before dialling the
                        // next target.
                        while (true){
                            if (in.available() >= 1)
                                break;
                        }
                    }
                    else if(ans.contains("NO DIALTONE") || ans.contains("ERROR")) {
                        // Keyed by IMEI: the first dial error only remembers the device, and the
                        // second records result 2, drops the target and pauses 10 s.
                        if (alreadyFailed.contains(dev.getImei())) {
                            DBHelper.addCallEntry(dev, 2);
                            alreadyFailed.remove(dev.getImei());
                            toDelete.add(target);
                            
                            Thread.sleep(10000);
                        }
                        else {
                            alreadyFailed.add(dev.getImei());
                        }
                    }
                    else if(ans.contains("NO CARRIER")){
                        toDelete.add(target);
                        DBHelper.addCallEntry(dev, 1);
                    }
                }
                else {
                    // No answer within the polling time counts as answered: the call is hung up
                    // and recorded with result 1.
                    out.write("ATH\r".getBytes());
                    toDelete.add(target);
                    DBHelper.addCallEntry(dev, 1);

                    while (true){
                        if (in.available() >= 1)
                            break;
                    }
                }
                // A 3 s pause separates consecutive dials.
                Thread.sleep(3000);
            } catch (SQLException ex) {
                Logger.log(ex);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            } catch (IOException ex) {
                Logger.log(ex);
                closeComPort();
                return;
            }
        }

        closeComPort();

        // Targets still left go back to the tail of the queue as one request.
        synchronized (callRequests) {
            for (Object aToDelete : toDelete) {
                callRequests.getFirst().remove(aToDelete);
            }

            devices = callRequests.removeFirst();
            if (!devices.isEmpty()) {
                callRequests.add(devices);
            }
        }

        if (callRequests.isEmpty()){
            ServiceThread.callReportReady();
        }
    }

    /**
     * The port name comes from the DEVICE_LOCAL_COM_PORT key of config/mainConfig.properties under
     * the server directory; a missing or empty value is reported as IOException.
     */
    private void loadCom() throws IOException {
        String mainConfigPath = NIOServer.getServerAppDir() + "config/mainConfig.properties";
        Properties properties = new Properties();
        properties.load(new FileInputStream(new File(mainConfigPath)));

        com = properties.getProperty("DEVICE_LOCAL_COM_PORT");
        if (com == null || com.isEmpty()) throw new IOException("no COM port set");
    }

    private boolean openComPort() {
        try {
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(com);

            // Probing runs only while a parameter is unset; rates are tried in the listed order
            // with all six formats each, and the first modem answer wins. Example: a modem silent
            // at 115200 but answering at 9600 in 8-N-1 is then always opened at 9600.
            if (baudrate == -1 || databits == -1 || stopbits == -1 || parity == -1) {
                int[] baudrates = new int[]{115200, 9600, 921600, 460800, 230400, 57600, 38400, 28800, 19200, 14400, 4800, 2400, 1200, 600, 300};
                String[] formats = new String[]{"8-N-1", "7-E-1", "7-O-1", "8-E-1", "8-O-1", "8-N-2"};
                boolean found = false;

                for (int rate : baudrates) {
                    for (String format : formats) {
                        if (search(portIdentifier, rate, parseFormat(format))) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }

                if(!found) {
                    return false;
                }
            }

            // The probe has already closed its own handle, so the port is opened again here with
            // the parameters it stored.
            serialPort = (SerialPort) portIdentifier.open("Main", 2000);
            serialPort.setSerialPortParams(baudrate, databits, stopbits, parity);

            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();
            lastComOpened = NIOServer.currentTimeMillis();
            return true;
        }
        catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException ex) {
            Logger.log(ex);
        }
        return false;
    }

    /**
     * Turns "7-E-1" into {7, PARITY_EVEN, 1}: data bits, parity constant, stop bits. Only the
     * letters N, E and O are mapped.
     */
    private static Integer[] parseFormat(String format) {
        Integer[] temp = new Integer[3];
        temp[0] = Integer.parseInt(format.split("-")[0]);
        temp[2] = Integer.parseInt(format.split("-")[2]);
        switch (format.split("-")[1]) {
            case "N":
                temp[1] = SerialPort.PARITY_NONE;
                break;
            case "E":
                temp[1] = SerialPort.PARITY_EVEN;
                break;
            case "O":
                temp[1] = SerialPort.PARITY_ODD;
                break;
        }
        return temp;
    }

    public static String wait(InputStream is, int wait) {
        // Splits the wait into five sleeps; 2000 ms gives steps of 400 ms.
        int step = (int) Math.ceil(wait / 5.0);
        int avPrev = 0;

        for (int i = 0; i < 5; i++) {
            try {
                Thread.sleep(step);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }

            try {
                // Reads only when the byte count stopped changing since a nonzero reading, so a
                // reply still arriving is not cut off.
                if (is.available() - avPrev == 0 && avPrev > 0) {

                    byte[] b = new byte[is.available()];
                    is.read(b);
                    String ans = new String(b);

                    // Keeps only what comes before the first NUL character.
                    if (ans.contains("\0"))
                        ans = ans.substring(0,ans.indexOf(0));

                    // A reply without CR or LF is treated as incomplete and gives null, as does
                    // silence through all five steps.
                    if(ans.contains("\r") || ans.contains("\n"))
                        return ans;
                    else
                        return null;

                } else {
                    avPrev = is.available();
                }
            }
            catch (IOException ex) {
                Logger.log(ex);
            }
        }
        return null;
    }

    private static boolean search(CommPortIdentifier portId, Integer baudrate, Integer[] format) {
        // A rate of 0 is replaced by 115200.
        if (baudrate==0) baudrate = 115200;
        SerialPort sp = null;

        try {
            sp = (SerialPort) portId.open("Sample Modem Host", 2000);
            // Устанавливаем параметры соединения
            sp.setSerialPortParams(baudrate, format[0], format[2], format[1]);
            // Flow control is off and DTR and RTS are raised before the modem is queried with
            // AT+IPR?.
            sp.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            sp.setDTR(true);
            sp.setRTS(true);
            OutputStream os = sp.getOutputStream();
            InputStream is = sp.getInputStream();
            os.write("AT+IPR?\r".getBytes());
            String ipr = wait(is, 2000);
            if(ipr == null){
                return false;
            }
            // A reply containing ": 0" stores 115200; any other reply stores the rate tried. Data
            // bits, stop bits and parity come from the format tried.
            if(ipr.contains(": 0"))
                ModemThread.baudrate = 115200;
            else
                ModemThread.baudrate = baudrate;

            databits = format[0];
            stopbits = format[2];
            parity = format[1];
            return true;
        }
        catch (PortInUseException | UnsupportedCommOperationException | IOException ex) {
            Logger.log(ex);
        } finally {
            if (sp != null) {
                sp.close();
            }
        }
        return false;
    }

    /**
     * Closes both streams and then the port; the fields keep their objects until the next open
     * replaces them.
     */
    public static void closeComPort() {
        try {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
            if(serialPort != null)
                serialPort.close();
        }
        catch (IOException ex) {
            Logger.log(ex);
        }
    }

    public static boolean isAlive() {
        return alive;
    }

    /**
     * Expects the list in this order: "+" to enable, comma-separated numbers, an "HH:MM-HH:MM"
     * window, "+" to report online changes, and the offline wait in minutes. Any first value other
     * than "+" turns delivery off.
     */
    public static void setDeliverySettings(LinkedList<String> delSet) {
        Iterator<String> it = delSet.listIterator();

        String on = it.next();
        if (on.equals("+")) {
            deliveryOn = true;
            String[] numbers = it.next().split(",");
            deliveryNumbers.clear();
            deliveryNumbers.addAll(Arrays.asList(numbers));
            // Without a dash the window is disabled and sending is allowed at any time.
            String[] fromTill = it.next().split("-");

            if (fromTill.length < 2) {
                delTtEnabled = false;
            }
            else {
                delTtEnabled = true;
                // Splits each time at its colon; "22:30-06:00" fills the window array with 22, 30,
                // 6 and 0.
                fromTillDelivery[0] = Integer.parseInt(fromTill[0].substring(0, fromTill[0].indexOf(":")));
                fromTillDelivery[1] = Integer.parseInt(fromTill[0].substring(fromTill[0].indexOf(":") + 1));
                fromTillDelivery[2] = Integer.parseInt(fromTill[1].substring(0, fromTill[1].indexOf(":")));
                fromTillDelivery[3] = Integer.parseInt(fromTill[1].substring(fromTill[1].indexOf(":") + 1));
            }

            onlineDInform = it.next().equals("+");
            waitTillDeliver = Integer.parseInt(it.next());

            // Once run has found the modem port, a delivery thread that is not running (never
            // started or ended) is started.
            if (deliveryThread != null && !deliveryThread.isAlive()) {
                deliveryThread = new Thread(new Delivery());
                deliveryThread.start();
            }
        }
        else {
            deliveryOn = false;

            // Interrupting makes Delivery clear all pending states and end.
            if (deliveryThread != null && deliveryThread.isAlive()) {
                deliveryThread.interrupt();
            }
        }
    }

    private static class Delivery implements Runnable {
        @Override
        public void run() {
            while (true) {
                // Checks once a minute and only inside the sending window; a formed message goes
                // to every delivery number.
                if (!smsDevOffline.isEmpty()) {
                    if (maySendNow()) {
                        String sms = formSMS();
                        if (sms != null) {
                            handleFormedSMS(sms);
                        }
                    }
                }

                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    Logger.log(e);
                    smsDevOffline.clear();
                    return;
                }
            }
        }
    }

    private static void handleFormedSMS(String sms) {
        LinkedList<String> pduList = new LinkedList<>();
        // One "number@text" entry per configured delivery number, all with the same text.
        for (String number : deliveryNumbers) {
            pduList.add(number + "@" + sms);
        }

        addPDUDelivery(pduList);
    }

    private static String formSMS() {
        // Builds either one line per device while at most one change is counted, or a count
        // summary once more than one is. Online changes count at once; offline ones only after
        // waitTillDeliver minutes (2 minutes is 120000 ms).
        String wholeGenSMS = "";
        StringBuilder wholeIndSMS = new StringBuilder();
        int count = 0;
        int offline = 0;
        int online = 0;

        Iterator<Map.Entry<String, DelEntry>> it = smsDevOffline.entrySet().iterator();
        Map.Entry<String,DelEntry> me;
        DelEntry ent;
        String text;
        Date now = new Date();

        while (it.hasNext()) {
            me = it.next();
            ent = me.getValue();
            // count includes online changes even when they will not be reported, so one online and
            // one offline change still give a summary.
            if (ent.stateChanged()) {
                if (ent.getCurOnline()) {
                    online++;
                    count++;
                }
                else {
                    if (now.getTime() - ent.getDate() > waitTillDeliver * 1000 * 60) {
                        offline++;
                        count++;
                    }
                }
            }
            // Once more than one change is counted, the remaining counted entries are marked
            // processed and the message becomes the summary of counts below. Online changes are
            // counted even when onlineDInform is off.
            if (count > 1) {
                // An offline change still inside its wait is not counted and stays for later.
                if (ent.getCurOnline() || now.getTime() - ent.getDate() > waitTillDeliver * 1000 * 60) {
                    ent.process();
                }
            }
            else {
                // Entries before the count passes one get an individual line, and any unchanged
                // entry also passes here without output.
                text = "";
                if (ent.stateChanged()) {
                    if (ent.getCurOnline()) {
                        // Online changes are acknowledged even when their text is suppressed, so
                        // they are not reported later.
                        if (onlineDInform) {
                            text += DBHelper.language[74] + " " + localDF.format(ent.getDate()) + ", ";
                        }
                        ent.process();
                    }
                    else {
                        if (now.getTime() - ent.getDate() > waitTillDeliver * 1000 * 60) {
                            text += DBHelper.language[73] + " " + localDF.format(ent.getDate()) + ", ";
                            ent.process();
                        }
                    }
                }
                // Drops the trailing ", ", ends the line with ". " and prefixes the IMEI if the
                // description is empty, otherwise the description cut to 40 chars.
                if (!text.isEmpty()) {
                    text = text.substring(0, text.length() - 2);
                    text += ". ";
                    try {
                        Device d = DBHelper.getDevice(me.getKey());
                        if (d.getDescription().isEmpty()) {
                            text = d.getImei() + ": " + text;
                        }
                        else if (d.getDescription().length() > descrSymbolsDelivery) {
                            text = d.getDescription().substring(0, descrSymbolsDelivery) + ": " + text;
                        }
                        else {
                            text = d.getDescription() + ": " + text;
                        }
                        wholeIndSMS.append(text);
                    } catch (SQLException e) {
                        Logger.log(e);
                    }
                }
            }
        }

        // With a summary, individual lines built earlier in this pass are discarded, though their
        // entries stay processed.
        if (count > 1) {
            if (offline > 0) {
                // The offline count replaces "@@" in the template, and the online count replaces
                // "@@@" in the online template.
                wholeGenSMS = DBHelper.language[72];
                wholeGenSMS = wholeGenSMS.replace("@@", offline + "") + ". ";
            }
            if (onlineDInform && online > 0) {
                wholeGenSMS += DBHelper.language[75].replace("@@@", online + "");
                wholeGenSMS += ".";
            }

            if (!wholeGenSMS.isEmpty()) {
                return wholeGenSMS;
            }
        }
        else {
            // Removes the last trailing space of the individual lines.
            if (wholeIndSMS.length() > 0) {
                wholeIndSMS = new StringBuilder(wholeIndSMS.substring(0, wholeIndSMS.length() - 1));
                return wholeIndSMS.toString();
            }
        }

        return null;
    }

    private static boolean maySendNow() {
        // With the window disabled sending is always allowed; otherwise both bounds are strict, so
        // the exact start or end instant does not qualify.
        if (!delTtEnabled) {
            return true;
        }

        Calendar now = Calendar.getInstance();
        Calendar from = Calendar.getInstance();
        Calendar till = Calendar.getInstance();
        now.setTimeInMillis(NIOServer.currentTimeMillis());
        from.setTimeInMillis(NIOServer.currentTimeMillis());
        till.setTimeInMillis(NIOServer.currentTimeMillis());

        // A start later than the end moves the end to the next day. With 22:30-06:00 at 23:00,
        // the window runs from today 22:30 to tomorrow 06:00.
        boolean acrossMidnight = fromTillDelivery[0] * 60 + fromTillDelivery[1] > fromTillDelivery[2] * 60 + fromTillDelivery[3];
        if (acrossMidnight) {
            till.setTime(new Date(till.getTime().getTime() + 24 * 60 * 60 * 1000));
        }
        from.set(Calendar.HOUR_OF_DAY, fromTillDelivery[0]);
        from.set(Calendar.MINUTE, fromTillDelivery[1]);

        till.set(Calendar.HOUR_OF_DAY, fromTillDelivery[2]);
        till.set(Calendar.MINUTE, fromTillDelivery[3]);
        // Before the end hour of a window that crosses midnight, the window began yesterday.
        if (acrossMidnight && now.before(from)) {
            from.add(Calendar.DATE, -1);
            till.add(Calendar.DATE, -1);
        }

        // Example: window 22:30-06:00 at 02:00 moves both bounds back a day, giving yesterday
        // 22:30 to today 06:00, so the result is true.
        return now.after(from) && now.before(till);
    }

    /**
     * Tracks the last reported state and the latest received state of one device; a change is
     * pending while they differ.
     */
    private static class DelEntry {
        private long date;
        private boolean lastOnline;
        private boolean curOnline;

        DelEntry() {
            lastOnline = true;
        }

        void setCurState(boolean online, long date) {
            this.curOnline = online;
            this.date = date;
        }

        /**
         * Marks the current state as reported, so stateChanged is false until a new report
         * differs.
         */
        void process() {
            lastOnline = curOnline;
        }

        boolean stateChanged() {
            return lastOnline != curOnline;
        }

        boolean getCurOnline() {
            return curOnline;
        }

        public long getDate() {
            return date;
        }
    }

    /**
     * Result of a text SMS for one number: send time and 0 for success or 1 for final failure.
     */
    public static class DateRes{
        public long date;
        int res;

        DateRes(long date, int res) {
            this.date = date;
            this.res = res;
        }
    }
}
