/*
 * Serves one external client over a plain socket: it checks the login and password from the auth
 * message that opened the session against the database, then loops answering state requests and
 * pushing device changes and removals. Other code reports events through the static addDevChanged
 * and addDevGone, which fill every running ForeignService's own devs map or gone list. The loop
 * polls the input and drains those queues every 100 ms, writing replies as ms{...} text of
 * bracketed key=value records. The thread removes itself from the shared foreignThreads collection
 * when its channel closes.
 */
package service;

import channelserver.DBHelper;
import channelserver.Device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.Logger;

public class ForeignService extends Thread {
    
    private Socket socket;
    private InputStream is;
    private OutputStream os;
    private ServiceMessage auth;
    
    //messages
    private static final String AUTHERROR = "aerr";
    private static final String AUTHOK = "aok";
    private static final String GOODBYEMES = "goodbye";
    private static final String ALLSTATE = "all";
       
    //responses
    private static final int resOK = 0;
    private static final int resErrorMes = 1;
    private static final int resGoodbye = 2;
    
    // Each client has its own changes and gone devices, so every client gets each of them
    private final Map<String, Device> devs = new ConcurrentHashMap<>(100, (float)0.75, 2);
    /**
     * Guarded by synchronizing on the list itself, in both addDevGone and run.
     */
    private final ArrayList<String> gone = new ArrayList<>();
    
    /**
     * Takes streams already opened on the socket plus the message that started the session;
     * nothing is read or written until the thread runs.
     */
    ForeignService(Socket socket, InputStream is, OutputStream os, ServiceMessage sm) {
        this.socket = socket;
        this.is = is;
        this.os = os;
        this.auth = sm;
    }
    
    /**
     * Interrupting makes the 100 ms sleep in run throw and return, and closing the socket ends any
     * stream use still in progress.
     */
    void close() {
        interrupt();
        closeChannel();
    }
    
    @Override
    public void run() {
        try {
            // A malformed auth message yields null and the connection closes without any reply.
            String[] au = getAuthData();
            if (au == null) {
                closeChannel();
                return;
            }
            // On a mismatch the client gets aerr before the socket closes.
            if (!DBHelper.checkUser(au[0], au[1])) {
                os.write(AUTHERROR.getBytes());
                closeChannel();
                return;
            }
            os.write(AUTHOK.getBytes());
            
            while (true) {
                // Polls instead of blocking on read, so changes can still be pushed while the
                // client is silent.
                if (is.available() > 0) {
                    byte[] mes = readMessage();
                    if (mes == null) {
                        closeChannel();
                        return;
                    }
                    
                    int res = processMessage(mes);
                    
                    if (res == resGoodbye) {
                        closeChannel();
                        return;
                    }
                    
                }
                
                if (!devs.isEmpty()) {
                    ArrayList<Device> d = new ArrayList<>();
                    // Two-argument remove deletes the entry only if it still maps to the same
                    // Device, so a newer change put meanwhile stays for the next pass.
                    for (Map.Entry<String, Device> entry : devs.entrySet()) {
                        d.add(entry.getValue());
                        devs.remove(entry.getKey(), entry.getValue());
                    }
                    
                    // A database error leaves bal and sig null; writeDevInfo then omits signal and
                    // balance instead of failing.
                    HashMap<String, String> bal = null;
                    HashMap<String, String> sig = null;
                    try {
                        bal = DBHelper.getAllBalance();
                        sig = DBHelper.getAllSignals();
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                    
                    writeDevInfo(d, bal, sig);
                }
                
                // The lock is held across writing and clearing so addDevGone cannot add IMEIs in
                // between that would be cleared unsent.
                synchronized (gone) {
                    if (!gone.isEmpty()) {
                        writeGone();
                        gone.clear();
                    }
                }
                
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                    return;
                }
            }
        } catch (IOException e) {
            Logger.log(e);
            closeChannel();
        }
        
    }
    
    /**
     * Closes input, output, then socket; an IOException stops the later closes, but removal from
     * foreignThreads still happens.
     */
    private void closeChannel() {
        try {
            is.close();
            os.close();
            socket.close();
        } catch (IOException e) {
            Logger.log(e);
        }
        ServiceThread.foreignThreads.remove(this);
    }

    /**
     * Only ForeignService threads in the shared collection get the change, each in its own map.
     */
    public static void addDevChanged(Device d) {
        for (Thread t : ServiceThread.foreignThreads)
            if (t instanceof ForeignService) ((ForeignService) t).devs.put(d.getImei(), d);
    }
    
    /**
     * Skips the database lookup entirely when no client thread is registered.
     */
    public static void addDevChanged(String imei) throws SQLException {

        if (!ServiceThread.foreignThreads.isEmpty()) {
            Device d = DBHelper.getDevice(imei);
            addDevChanged(d);
        }
        
    }
    
    static void addDevGone(String imei) {
        addDevGone(new String[]{imei});
    }
    
    /**
     * Each client thread gets the whole array appended to its own gone list.
     */
    static void addDevGone(String[] ims) {
        for (Thread t : ServiceThread.foreignThreads) {
            if (!(t instanceof ForeignService)) continue;
            ArrayList<String> gone = ((ForeignService) t).gone;
            synchronized (gone) {
                gone.addAll(Arrays.asList(ims));
            }
        }
    }
    
    /**
     * Accepted forms are goodbye, state{all} and state{...imei=X}; any other text yields
     * resErrorMes.
     */
    private int processMessage(byte[] mes) throws IOException {
        String m = new String(mes, StandardCharsets.UTF_8);
        if (!m.contains("{")) {
            if (m.equals(GOODBYEMES)) {
                closeChannel();
                return resGoodbye;
            }
            return resErrorMes;
        }
        // The message type is the text before the first {, e.g. state for state{all}.
        String mt = m.substring(0, m.indexOf("{"));
        if ("state".equals(mt)) {
            // state{all} sends every IP device; any other brace content must hold imei= to ask for
            // one device.
            if (m.contains("}") && m.substring(m.indexOf("{") + 1, m.indexOf("}")).equals(ALLSTATE)) {
                ArrayList<Device> curD = null;
                HashMap<String, String> bal = null;
                HashMap<String, String> sig = null;
                try {
                    curD = DBHelper.getDevices();
                    bal = DBHelper.getAllBalance();
                    sig = DBHelper.getAllSignals();
                } catch (SQLException ex) {
                    Logger.log(ex);
                }
                
                writeDevInfo(curD, bal, sig);
                
            } else {
                if (!m.contains("imei=") || !m.contains("}")) {
                    return resErrorMes;
                }
                
                // For state{imei=123} the IMEI is the text from after imei= up to the first },
                // here 123.
                String imei = m.substring(m.indexOf("imei=") + 5, m.indexOf("}"));
                Device d = null;
                String bal = null;
                try {
                    d = DBHelper.getDevice(imei);
                    bal = DBHelper.getBalance(imei);
                } catch (SQLException ex) {
                    Logger.log(ex);
                }
                
                writeDevInfo(d, bal);
                
            }
            return resOK;
        }
        return resErrorMes;
    }
    
    /**
     * Writes ms{} if the device list failed to load; otherwise each IP device becomes one
     * [key=value;...] record inside ms{...}.
     */
    private void writeDevInfo(ArrayList<Device> curD, HashMap<String, String> bal, HashMap<String, String> sig) throws IOException {
        if (curD == null) {
            os.write("ms{}".getBytes(StandardCharsets.UTF_8));
        } else {
            // b and s skip lookups in missing or empty maps; a stored literal string null counts
            // as no value, and an empty value omits the field.
            boolean b = bal == null || bal.isEmpty();
            boolean s = sig == null || sig.isEmpty();

            String phone;
            String curB = null;
            String curS = null;

            os.write("ms{".getBytes(StandardCharsets.UTF_8));
            curD.removeIf(d -> !d.isIp());
            for (Device d : curD) {
                if (!d.isIp()) {
                    continue;
                }
                // Reports the number of the SIM in use: phone1 when the first SIM is active,
                // otherwise phone2.
                phone = d.getPhone2();
                if (d.getFirstSim()) {
                    phone = d.getPhone1();
                }

                if (!b) {
                    curB = bal.get(d.getImei());
                    if (curB != null && curB.equals("null")) {
                        curB = null;
                    }
                }
                if (!s) {
                    curS = sig.get(d.getImei());
                    if (curS != null && curS.equals("null")) {
                        curS = null;
                    }
                }

                os.write(("[imei=" + d.getImei() + ";port=" + d.getIP() + ":" + d.getPort()
                        + ";status=" + (d.getStatus() > 0 ? "online" : "offline")
                        + ";firmware=" + d.getFirmware() + ";numsim=" + (d.getFirstSim() ? "1" : "2")
                        + ";numtel=" + phone + ";type=" + (d.isTC65() ? "TC65" : "ATM")
                        + (curS != null && !curS.isEmpty() ? ";signal=" + curS : "")
                        + (curB != null && !curB.isEmpty() ? ";balance=" + curB : "") + "]").getBytes());
                // Compares with the last element by equals, so no ; follows the final record.
                if (!d.equals(curD.get(curD.size() - 1))) {
                    os.write(";".getBytes());
                }
            }
            os.write("}".getBytes());
        }
    }
    
    /**
     * Single-device reply; unlike the list form it always writes signal, falling back to 99 when
     * the lookup throws.
     */
    private void writeDevInfo(Device d, String bal) throws IOException {
        if (d == null || !d.isIp()) {
            os.write("ms{}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String phone = d.getPhone2();
        if (d.getFirstSim()) {
            phone = d.getPhone1();
        }
        int signal = 99;
        try {
            signal = DBHelper.getSignalLevel(d.getImei());
        } catch (SQLException e) {
            Logger.log(e);
        }
        os.write(("ms{[imei=" + d.getImei() + ";port=" + (d.isIp() ? d.getIP() + ":" + d.getPort() : "COM" + d.getIP())
                + ";status=" + (d.getStatus() > 0 ? "online" : "offline")
                + ";firmware=" + d.getFirmware() + ";numsim=" + (d.getFirstSim() ? "1" : "2")
                + ";numtel=" + phone + ";type=" + (d.isTC65() ? "TC65" : "ATM")
                + ";signal=" + signal
                + (bal != null && !bal.isEmpty() ? ";balance=" + bal : "") + "]}").getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Same ms{[imei=...];...} layout as the device list, with one record per departed IMEI.
     */
    private void writeGone() throws IOException {
        os.write("ms{".getBytes());
        for (String s : gone) {
            os.write(("[imei=" + s + "]").getBytes());
            if (!s.equals(gone.get(gone.size() - 1))) {
                os.write(";".getBytes());
            }
        }
        os.write("}".getBytes());
    }
    
    /**
     * Reads all available bytes, sleeping 30 ms between chunks so a message split across packets
     * is gathered, and stops once nothing more has arrived; chunks are then joined in order.
     */
    private byte[] readMessage() throws IOException {
        LinkedList<byte[]> temp = new LinkedList<>();
        
        while (is.available() > 0) {
            byte[] buf = new byte[is.available()];
            is.read(buf);
            temp.add(buf);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Logger.log(e);
            }
        }
        
        // temp is empty only if nothing was available on entry; the thread then leaves
        // foreignThreads and run closes the channel on the null result.
        if (temp.isEmpty()) {
            ServiceThread.foreignThreads.remove(Thread.currentThread());
            return null;
        }
        
        int count = 0;
        for (byte[] aTemp : temp) {
            count += aTemp.length;
        }
        
        byte[] buf = new byte[count];
        
        int copied = 0;
        for (byte[] aTemp : temp) {
            System.arraycopy(aTemp, 0, buf, copied, aTemp.length);
            copied += aTemp.length;
        }
        
        return buf;
    }
    
    /**
     * For qa{login=user;pass=pw} login is the text after login= up to the next ; and pass the text
     * after pass= up to the next }; a missing ; or } makes substring throw and yields null.
     */
    private String[] getAuthData() {
        try {
            String au = new String(auth.getData(), StandardCharsets.UTF_8);
            String login = au.substring(au.indexOf("login=") + 6);
            login = login.substring(0, login.indexOf(";"));
            String pass = au.substring(au.indexOf("pass=") + 5);
            pass = pass.substring(0, pass.indexOf("}"));
            return new String[]{login, pass};
        } catch (Exception e) {
            Logger.log(e);
            return null;
        }
    }

}
