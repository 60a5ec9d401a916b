/*
 * Keeps one shared TCP connection from the client to the server and runs most requests on a single
 * worker thread: the static enqueue methods wrap a request in a GeneralTasks object and put it on
 * the tasks queue, and run() takes them one at a time. Each task writes a serialized
 * ServiceMessage to the shared output stream, polls the input stream until bytes arrive or a limit
 * derived from setResponseWait passes, then decodes the reply and updates MainWindow, mostly
 * through SwingUtilities.invokeLater. The socket, its streams, the connected flag, the remembered
 * credentials and loginResult are static state shared by every task; connect() opens the socket
 * lazily and logs in with the remembered credentials, and disconnect() clears it so a later task
 * reconnects. While not connected, run() logs in first and puts failed tasks back on the queue
 * until they use up their attempts. The two Swing actions at the end handle the approve and reject
 * buttons of the new-devices table.
 */
package clientapp;

import channelserver.Command;
import channelserver.Device;

import enums.ServiceMessageType;

import gui.ButtonColumn;
import gui.ChangeDialog;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import reports.RemoteReportEntry;

import service.ServiceMessage;

/**
 * Это клиентский сокет, с которого идет соединение с хостом
 * 
 */
public class HostConnection extends Thread{
    /**
     * Copied from MainWindow once, when this class is initialised; if MainWindow later assigns new
     * values, connections made here still use these.
     */
    static InetAddress IP = MainWindow.IP;
    static Integer PORT = MainWindow.PORT;
    /**
     * The one socket used by every task and by csqUpdate; null means not open, and both connect
     * methods open a new socket only in that case.
     */
    private static Socket socket = null;
    static InputStream is = null;
    private static OutputStream os = null;
    /**
     * True from the moment connect opens the socket until disconnect runs; processMessageWaitOK
     * sends nothing while it is false, and run() logs in before anything else in that state.
     */
    private static boolean connected = false;
    /**
     * Set only after a login that got an ACCESS reply; never reset in this class.
     */
    static boolean wasConnectedOnce = false;
    /**
     * Set by rememberLoginData and used for the automatic logins in connect() and in run().
     */
    static String login, password;
    /**
     * Filled from any thread by the enqueue methods and by tasks that re-queue themselves; drained
     * only by run(), so tasks execute one after another in queue order.
     */
    private static final LinkedBlockingQueue<GeneralTasks> tasks = new LinkedBlockingQueue<>();
    /**
     * Total time in milliseconds a task waits for the first reply bytes, spent as ten sleeps of a
     * tenth each; 3000 until setResponseWait changes it.
     */
    private static int responseWait = 3000;
    
    private static final int maxResponseWait = 15000;
    
    /**
     * Compared byte for byte with the whole raw reply before any deserialization; a reply equal to
     * these bytes means the server refused this client's version.
     */
    private static final byte[] VERSIONERROR = "VERSIONERROR".getBytes();
    /**
     * Set once the version-mismatch dialog has been shown, so a run of mismatch replies shows it
     * only once; any reply that is not the mismatch bytes resets it.
     */
    private static boolean vmismatch = false;
    
    /**
     * Used only by CheckNewThread: after a reply that does not yet decode, it waits up to this
     * many slices of toutPiece milliseconds for more bytes.
     */
    private static final int toutPieces = 7;
    //количество интервалов в ожидании чтения
    private static int toutPiece;
    private static final int maxToutPiece = 1000;
    //максимальный интервал для ожидания чтения
    
    public static final int NOTREADY = -1;
    /**
     * Values of loginResult written by LoginThread: NOTREADY while a login runs, NOCONN when it
     * ends without a verdict (timeout, I/O error, unknown reply), VERSERROR for the mismatch
     * bytes, REJECTED for REJECT and OK for ACCESS.
     */
    public static final int NOCONN = 0;
    private static final int VERSERROR = 1;
    private static final int REJECTED = 2;
    public static final int OK = 3;
    
    /**
     * Read by run() after each task taken while disconnected: a REJECTED value stops failed tasks
     * from being put back on the queue.
     */
    public static int loginResult = NOTREADY;
    
    
    /**
     * Stores credentials only; no login is sent here, the stored values are used the next time
     * connect() or run() logs in.
     */
    static void rememberLoginData(String name, String password){
        login = name;
        HostConnection.password = password;
    }
    
    /**
     * Derives both wait limits from one timeout given in seconds.
     */
    static void setResponseWait(final int seconds){
        // For example 10 seconds gives 6000 ms, so each of the ten polling sleeps lasts 600 ms; 30
        // seconds gives 18000 ms, which is capped to 15000.
        responseWait = (int)(seconds * 1000 * 0.6); //ожидание ответа - 0.6 тайм-аута
        if (responseWait > maxResponseWait)
            responseWait = maxResponseWait;
        // For example 10 seconds gives 50 ms per slice and 300 seconds gives 1500 ms, capped to
        // 1000.
        toutPiece = (int)(seconds * 1000 * 0.005); 
        //интервал ожидания чтения - 0.005 тайм-аута, не больше maxToutPiece миллисекунд
        if (toutPiece > maxToutPiece)
            toutPiece = maxToutPiece;
    }
    
    /**
     * Opens the socket only when none is open, hides the no-connection labels on the event thread,
     * marks the client connected and logs in at once by calling LoginThread.call() directly rather
     * than through the queue. That login calls connect(false), which finds the socket open and
     * returns, and the class lock is reentrant, so the nested call does not block. When the login
     * times out, fails on I/O, is rejected or hits a version mismatch, LoginThread disconnects,
     * leaving connected false again.
     */
    private synchronized static void connect() throws IOException{
        try{
            if (socket == null){
                socket = new Socket(IP, PORT);
                is = socket.getInputStream();
                os = socket.getOutputStream();
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        MainWindow.noIrzConnLabel.setVisible(false);
                        MainWindow.noConnLabel.setVisible(false);
                    }
                });
                // Set before the login so that a failed login's disconnect() leaves the flag false
                // rather than being overwritten afterwards.
                connected = true;
                new HostConnection.LoginThread(login, password, false).call();
            }
        }
        catch (IOException e){
            // On a failed open the new-devices tab (index 2) is disabled and, if it was showing,
            // the view moves to tab 0; the exception is rethrown so the calling task's catch can
            // log, disconnect and report failure.
            MainWindow.log(e);
            SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        MainWindow.jTabbedPane1.setEnabledAt(2, false);
                        if (MainWindow.jTabbedPane1.getSelectedIndex() == 2)
                            MainWindow.jTabbedPane1.setSelectedIndex(0);
                    }
                });
            throw e;
        }
    }
    
    /**
     * Same opening steps as connect(), with logging of the address, but the login happens only
     * when needLogIn is true; LoginThread passes false so it can send its own authorization
     * without a nested login.
     */
    private synchronized static void connect(boolean needLogIn) throws IOException{
        try{
            if (socket == null){
                socket = new Socket(IP, PORT);
                is = socket.getInputStream();
                os = socket.getOutputStream();
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        MainWindow.noIrzConnLabel.setVisible(false);
                        MainWindow.noConnLabel.setVisible(false);
                    }
                });
                connected = true;
                MainWindow.log("Connected to server. Address: " + IP + ":" + PORT);
                if (needLogIn){
                    new HostConnection.LoginThread(login, password, false).call();
                    // Only queues the request; it runs on the worker after the current task
                    // finishes.
                    getDeliverySet();
                }
            }
        }
        catch (IOException e){
            MainWindow.log("Connection to server failed. Address: " + IP + ":" + PORT);
            MainWindow.log(e);
            SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        MainWindow.jTabbedPane1.setEnabledAt(2, false);
                        if (MainWindow.jTabbedPane1.getSelectedIndex() == 2)
                            MainWindow.jTabbedPane1.setSelectedIndex(0);
                    }
                });
            throw e;
        }
    }

    /**
     * Reports the flag kept by connect and disconnect, not a live check of the socket.
     */
    public static boolean isConnected(){
        return connected;
    }

    /**
     * Closes both streams and the socket; connected and socket are reset in the finally block even
     * if a close throws, so the next connect() always sees null and opens a fresh socket.
     */
    public synchronized static void disconnect(){
        try{
            if (is != null)
                is.close();
            if (os != null)
                os.close();
            if (socket != null)
                socket.close();
        }
        catch (IOException e){
            MainWindow.log(e);
        }
        finally{
            connected = false;
            socket = null;
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run(){
                    // Shown on the event thread, together with the log line, after every
                    // disconnect, whatever its cause.
                    MainWindow.noIrzConnLabel.setVisible(true);
                    MainWindow.log("Could not connect to server. Address: " + IP + ":" + PORT);
                }
            });
        }
    }
    
    /**
     * These enqueue methods only add a task and return at once; the worker in run() sends it
     * later, so callers get no result and failures surface as dialogs or log entries.
     */
    static void commandDevices(){
        tasks.add(new CommandDevicesTask());
    }
    
    public static void login(String name, String pass, boolean startRefresh){
        tasks.add(new LoginThread(name, pass, startRefresh));
    }
    
    static void getFreeComs(){
        tasks.add(new GetFreeComsTask());
    }
    
    /**
     * Queued by CheckNewThread when the server announces that a raw SMS report is ready.
     */
    private static void getRawSmsReportReady(){
        tasks.add(new GetRawSmsReportTask());
    }
    
    static void setDeliverySet(LinkedList<String> set){
        tasks.add(new SetDeliverySetTask(set));
    }
    
    static void getDeliverySet(){
        tasks.add(new GetDeliverySetTask());
    }
    
    static void sendRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass){
        tasks.add(new SetRemoteSettingsThread(imeis, file, tc65, pass));
    }
    
    static void firmwareATM(String[] imeis, byte[] b, String[] servicePass){
        tasks.add(new FirmwareATMThread(imeis, b, servicePass));
    }
    
    static void getDevSettings(ArrayList<String[]> imPass){
        tasks.add(new GetDevSettingsTask(imPass));
    }
    
    /**
     * The progress flag is passed to CheckNewPassThread immediately, before the queued SMS task
     * has run.
     */
    public static void smsDevices(ArrayList<String> numbers, String sms, boolean needProgress){
        tasks.add(new SMSDevicesThread(numbers, sms));
        CheckNewPassThread.setNeedProgressFlag(needProgress);
    }
    
    static void getProgress(){
        tasks.add(new GetSmsProgressTask());
    }
    
    public static void pduSMSDevices(ArrayList<String> sms){
        tasks.add(new PDUSMSDevicesThread(sms));
    }
    
    /**
     * Sends the SMS list and succeeds on an OK reply; the language entry is the error text
     * processMessageWaitOK shows on failure.
     */
    static class PDUSMSDevicesThread extends GeneralTasks{
        ArrayList<String> sms;
        
        PDUSMSDevicesThread(ArrayList<String> sms){
            this.sms = sms;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getPDUSMSDevices(sms);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }
    
    /**
     * Same pattern as the PDU task, with the phone numbers and one text packed into the message.
     */
    static class SMSDevicesThread extends GeneralTasks{
        ArrayList<String> numbers;
        String sms;
        
        SMSDevicesThread(ArrayList<String> numbers, String sms){
            this.numbers = numbers;
            this.sms = sms;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getSMSDevices(numbers, sms);
            return processMessageWaitOK(sm, MainWindow.language[70]);
        }
    }
    
    
    
    /**
     * Keeps the caller's arrays by reference; they are read only when the worker builds the
     * message, so changes made before then are sent.
     */
    static class SetRemoteSettingsThread extends GeneralTasks{
        String[] imeis;
        byte[] file;
        boolean tc65;
        String[] pass;
        
        SetRemoteSettingsThread(String[] imeis, byte[] file, boolean tc65, String[] pass){
            this.imeis = imeis;
            this.file = file;
            this.tc65 = tc65;
            this.pass = pass;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getRemoteSettings(imeis, file, tc65, pass);
            return processMessageWaitOK(sm, MainWindow.language[53]);
        }
    }
    
    /**
     * Asks the server to load settings from the listed devices; the loaded settings arrive later
     * as a DEVSETTINGSLOADED message handled in CheckNewThread.
     */
    static class GetDevSettingsTask extends GeneralTasks{
        ArrayList<String[]> imPass;
        
        GetDevSettingsTask(ArrayList<String[]> imPass){
            this.imPass = imPass;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getGetDevSettings(imPass);
            return processMessageWaitOK(sm, MainWindow.language[329]);
        }
    }
    
    /**
     * Sends the delivery set and, on success, briefly shows the saved label.
     */
    static class SetDeliverySetTask extends GeneralTasks{
        LinkedList<String> set;
        
        SetDeliverySetTask(LinkedList<String> set){
            this.set = set;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getSetDelSet(set);
            boolean res = processMessageWaitOK(sm, MainWindow.language[268]);
            if (res){
                // The three-second display runs on its own thread so the worker is not held by the
                // sleep.
                new Thread(){
                    @Override
                    public void run(){
                        MainWindow.delSetSavedLabel.setVisible(true);
                        try {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e) {
                            MainWindow.log(e);
                        }
                        MainWindow.delSetSavedLabel.setVisible(false);
                    }
                }.start();
            }
            return res;
        }
    }
    
    /**
     * Common request path for tasks that only need an OK: sends the message, waits for a reply,
     * checks it and returns true on OK. A null errorMessage suppresses the generic error dialog,
     * but the version, NOMODEM and ERRORFILEFORMAT dialogs still appear.
     */
    private static boolean processMessageWaitOK(ServiceMessage sm, String errorMessage){
        // Returns false without sending anything and without a dialog while disconnected.
        if (!connected)
            return false;
        try {
            // Does nothing while the socket is open; reopens and logs in if an earlier failure
            // closed it.
            connect();
            os.write(sm.serialize());
            ServiceMessage ans;
            // With the default 3000 ms this is ten sleeps of 300 ms; the loop leaves as soon as
            // any byte is available, so a fast reply costs one slice.
            for (int i = 0; i < 10; i++){
                try {
                    Thread.sleep(responseWait / 10);
                }
                catch (InterruptedException e) {
                    MainWindow.log(e);
                }
                if (is.available() > 0)
                    break;
                // No data after the tenth sleep counts as a lost connection: the socket is closed
                // so the next task reconnects.
                if (i == 9){
                    disconnect();
                    if (errorMessage != null)
                        MainWindow.showError(errorMessage, MainWindow.language[12]);
                    return false;
                }
            }
            // The reply is taken as whatever bytes are available at this moment, read in a single
            // call.
            byte[] answer = new byte[is.available()];
            is.read(answer);
            // The mismatch reply is not a serialized message, so it is checked on raw bytes before
            // deserialize is tried.
            if (Arrays.equals(answer, VERSIONERROR)){
                if (!vmismatch){
                    MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                    vmismatch = true;
                }
                disconnect();
                return false;
            }
            vmismatch = false;
            ans = ServiceMessage.deserialize(answer);
            // NOMODEM and ERRORFILEFORMAT get their own dialogs but return true, so run() and the
            // self-retrying tasks treat the request as done and do not send it again.
            if (ans.getType().equals(ServiceMessageType.NOMODEM)){
                MainWindow.showError(MainWindow.language[193], MainWindow.language[12]);
                return true;
            }
            if (ans.getType().equals(ServiceMessageType.ERRORFILEFORMAT)){
                MainWindow.showError(MainWindow.language[272], MainWindow.language[12]);
                return true;
            }
            // Any other non-OK type is a plain failure; the connection stays open.
            if (!ans.getType().equals(ServiceMessageType.OK)){
                if (errorMessage != null)
                    MainWindow.showError(errorMessage, MainWindow.language[12]);
                return false;
            }
        }
        catch (IOException ex) {
            // An I/O error closes the connection so the next task starts with a new socket.
            MainWindow.log(ex);
            disconnect();
            if (errorMessage != null)
                MainWindow.showError(errorMessage, MainWindow.language[12]);
            return false;
        }
        catch (ClassNotFoundException ex){
            // An undecodable reply does not close the connection.
            MainWindow.log(ex);
            if (errorMessage != null)
                MainWindow.showError(errorMessage, MainWindow.language[12]);
            return false;
        }
        return true;
    }
    
    /**
     * Passes a null error text, so a failed send shows no generic dialog.
     */
    static class CommandDevicesTask extends GeneralTasks{
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getSendCommand();
            return processMessageWaitOK(sm, null);
        }
    }
    
    /**
     * Runs on the calling thread, not the queue, and reads no reply; an I/O error is only logged
     * and does not disconnect.
     */
    static void csqUpdate(){
        try {
            ServiceMessage sm = ServiceMessage.getCsqTask();
            connect();
            os.write(sm.serialize());
        }
        catch (IOException ex) {
            MainWindow.log(ex);
        }
    }
    
    /**
     * The reply to this request is plain text rather than a ServiceMessage, one record per line
     * with ';'-separated fields.
     */
    static class GetRawSmsReportTask extends GeneralTasks{
        
        @Override
        public Boolean call(){
            try {
                ServiceMessage sm = ServiceMessage.getRawSmsReport();
                connect();
                os.write(sm.serialize());
                // Same ten-slice wait as processMessageWaitOK, but a timeout disconnects without a
                // dialog.
                for (int i = 0; i < 10; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    if (is.available() > 0)
                        break;
                    if (i == 9){
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                
                LinkedList<RemoteReportEntry> res = new LinkedList<>();
                // For example the line "15;abc;x;2" becomes an entry with 15, "abc", an empty
                // string, 2 and the SMS type; the third field is not used. A line with fewer than
                // four fields or a non-numeric first or fourth field throws, and that exception
                // reaches run(), which logs it and drops the task.
                String[] data = new String(answer).split("\n");
                for (String d : data){
                    String[] dd = d.split(";");
                    res.add(new RemoteReportEntry(Long.valueOf(dd[0]), dd[1], "", Integer.valueOf(dd[3]), RemoteReportEntry.SMS));
                }
                
                // Shows a message instead of the dialog when no lines were parsed.
                if (res.isEmpty())
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            MainWindow.showMessage(MainWindow.language[88], MainWindow.language[217]);
                        }
                    });
                else{
                    
                    // Table model and dialog are updated on the event thread; the report type is
                    // set so the model knows which kind of report it holds.
                    SwingUtilities.invokeLater(new Runnable(){
                        @Override
                        public void run(){
                            ((RemoteReportTableModel)MainWindow.remoteReportTable.getModel()).setDataVector(res);
                            ((RemoteReportTableModel)MainWindow.remoteReportTable.getModel()).reportType = RemoteReportEntry.SMS;
                            MainWindow.remoteDialog.setSize(MainWindow.remoteDialog.getPreferredSize());
                            MainWindow.remoteDialog.setLocationRelativeTo(MainWindow.jTabbedPane1);
                            MainWindow.remoteDialog.setVisible(true);
                            MainWindow.remoteDialog.toFront();
                        }
                    });
                }
            }
            catch (IOException e) {
                MainWindow.log(e);
                disconnect();
                return false;
            }
            return true;
        }
    }
    
    /**
     * Fetches the server's available COM port pairs and hands them to ChangeDialog as a flat int
     * array.
     */
    static class GetFreeComsTask extends GeneralTasks{
        
        @Override
        public Boolean call(){
            try {
                ServiceMessage sm = ServiceMessage.getGetAvailComs();
                connect();
                os.write(sm.serialize());
                ServiceMessage ans;
                // Runs 31 slices instead of 10, so the wait is about 3.1 times responseWait, for
                // example 9300 ms with the default 3000.
                for (int i = 0; i <= 30; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    if (is.available() > 0)
                        break;
                    if (i == 30){
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                ans = ServiceMessage.deserialize(answer);
                // NODATA gives ChangeDialog an empty array rather than leaving old pairs in place.
                if (ans.getType() == ServiceMessageType.NODATA)
                    ChangeDialog.setComPairs(new int[0]);
                else{
                    // Data is pairs separated by '.' and numbers by ','; for example "1,2.3,4"
                    // gives pairs "1,2" and "3,4" and then cp = {1, 2, 3, 4}.
                    String[] pairs = new String(ans.getData(), StandardCharsets.UTF_8).split("\\.");
                    int[] cp = new int[pairs.length * 2];
                    for (int i = 0; i < pairs.length; i++){
                        String[] pp = pairs[i].split(",");
                        cp[i * 2] = Integer.valueOf(pp[0]);
                        cp[i * 2 + 1] = Integer.valueOf(pp[1]);
                    }
                    ChangeDialog.setComPairs(cp);
                }
            }
            catch (IOException e) {
                MainWindow.log(e);
                disconnect();
                return false;
            }
            catch (ClassNotFoundException e) {
                MainWindow.log(e);
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Loads the delivery set from the server into MainWindow; any reply type other than NODATA and
     * DELSET is ignored but still returns true.
     */
    static class GetDeliverySetTask extends GeneralTasks{
        
        @Override
        public Boolean call(){
            try {
                ServiceMessage sm = ServiceMessage.getGetDelSet();
                connect();
                os.write(sm.serialize());
                ServiceMessage ans;
                for (int i = 0; i < 10; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    if (is.available() > 0)
                        break;
                    if (i == 9){
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                if (Arrays.equals(answer, VERSIONERROR)){
                    if (!vmismatch){
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }
                vmismatch = false;
                ans = ServiceMessage.deserialize(answer);
                if (ans.getType() == ServiceMessageType.NODATA)
                    MainWindow.clearDelSet();
                else if (ans.getType() == ServiceMessageType.DELSET){
                    // The limit -1 keeps empty fields, including trailing ones: "a;;b;" gives "a",
                    // "", "b", "".
                    String[] data = new String(ans.getData()).split(";", -1);
                    LinkedList<String> set = new LinkedList<>(Arrays.asList(data));
                    MainWindow.fillDelSet(set);
                }
            }
            catch (IOException e) {
                MainWindow.log(e);
                disconnect();
                return false;
            }
            catch (ClassNotFoundException e) {
                MainWindow.log(e);
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Polls the server for SMS sending progress and passes the text to MainWindow; other reply
     * types are ignored.
     */
    static class GetSmsProgressTask extends GeneralTasks{
        
        @Override
        public Boolean call(){
            try {
                ServiceMessage sm = ServiceMessage.getGetProgressMessage();
                connect();
                os.write(sm.serialize());
                ServiceMessage ans;
                for (int i = 0; i < 10; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    if (is.available() > 0)
                        break;
                    if (i == 9){
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                if (Arrays.equals(answer, VERSIONERROR)){
                    if (!vmismatch){
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }
                vmismatch = false;
                ans = ServiceMessage.deserialize(answer);
                if (ans.getType() == ServiceMessageType.SMSPROGRESS)
                    MainWindow.setSmsProgress(new String(ans.getData()));
            }
            catch (IOException e) {
                MainWindow.log(e);
                disconnect();
                return false;
            }
            catch (ClassNotFoundException e) {
                MainWindow.log(e);
                return false;
            }
            
            return true;
        }
    }
    
    /**
     * Base of every queued task; each task object carries its own attempt counter, incremented by
     * run() after calls and checked by run() and by tasks that re-queue themselves.
     */
    private static abstract class GeneralTasks implements Callable<Boolean>{
        private final static int maxAttempts = 3;
        private int attempts = 0;
        
        boolean allAttemptsUsed(){
            return attempts >= maxAttempts;
        }
        
        void attemptMade(){
            attempts++;
        }
        
        /**
         * Used for CheckNewThread so that run() never puts it back on the queue.
         */
        void setAllAttemptsMade(){
            attempts = maxAttempts;
        }
    }

    /**
     * Only this task copies its array, so later changes by the caller do not alter a call already
     * queued.
     */
    static void callDevices(String[] imeis){
        tasks.add(new CallDevicesThread(imeis));
    }
    
    static class CallDevicesThread extends GeneralTasks{
        String[] imeis;
        
        CallDevicesThread(String[] imeis){
            this.imeis = new String[imeis.length];
            System.arraycopy(imeis, 0, this.imeis, 0, imeis.length);
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getCallDevices(imeis);
            return processMessageWaitOK(sm, MainWindow.language[187]);
        }
    }
    
    /**
     * Queued by the reject button action.
     */
    private static void devRejected(String imei, boolean showDialogs){
        tasks.add(new RejectDevice(imei, showDialogs));
    }
    
    /**
     * showDialogs is stored with the task; the error text shown on failure ends with the rejected
     * device's IMEI.
     */
    static class RejectDevice extends GeneralTasks{
        String imei;
        boolean showDialogs;
        
        RejectDevice(String imei, boolean showDialogs){
            this.imei = imei;
            this.showDialogs = showDialogs;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getDeviceRejected(imei);
            return processMessageWaitOK(sm, MainWindow.language[183] + ": " + imei);
        }
    }
    
    /**
     * The constructor takes firmware before the service passwords, while getFirmwareUpdate takes
     * them in the opposite order.
     */
    static class FirmwareATMThread extends GeneralTasks{
        String[] imeis;
        byte[] firmware;
        String[] servicePass;
        
        FirmwareATMThread(String[] imeis, byte[] firmware, String[] servicePass){
            this.imeis = imeis;
            this.firmware = firmware;
            this.servicePass = servicePass;
        }
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getFirmwareUpdate(imeis, servicePass, firmware);
            return processMessageWaitOK(sm, MainWindow.language[92]);
        }
    }
    
    /**
     * Queues an edit carrying both the new and the previous device.
     */
    public static void editDevice(Device newDev, Device oldDev){
        tasks.add(new EditDevice(newDev, oldDev));
    }
    
    /**
     * Also queued again by CheckNewThread itself after each report-ready notice, so polling
     * continues.
     */
    static void checkNewDevices(){
        tasks.add(new CheckNewThread());
    }
    
    static void removeDevice(ArrayList<Device> devs){
        tasks.add(new RemoveDeviceThread(devs));
    }
    
    /**
     * Asks for the list of new devices. The reply is either a serialized ServiceMessage (a notice
     * such as a report being ready, or loaded device settings) or plain text listing the new
     * devices. Bytes are collected in temp until they decode as a message; if they never do and no
     * more bytes arrive, the collected bytes are parsed as the text list.
     */
    static class CheckNewThread extends GeneralTasks{
        
        @Override
        public Boolean call(){
            ServiceMessage sm = ServiceMessage.getNewList();
            ArrayList<byte[]> temp = new ArrayList<>();
            // Running total of bytes stored in temp, used to size the concatenated buffer.
            int bCount = 0;
            try {
                connect();
                os.write(sm.serialize());
                for (int i = 0; i < 10; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    if (is.available() > 0)
                        break;
                    if (i == 9){
                        disconnect();
                        return false;
                    }
                }
                // Each pass reads what has arrived, tries to decode everything collected so far,
                // and leaves only by returning.
                while (true){
                    // No new bytes since the last failed decode: the collected data is treated as
                    // the device list text.
                    if (is.available() <= 0){
                        byte[] all = HostConnection.concatAnswer(temp, bCount);
                        // One device per line.
                        String[] parts = new String(all).split("\n");
                        
                        ArrayList<Object[]> obj = new ArrayList<>();
                        for (String part : parts){
                            // Fields by index: 0 is the IMEI (table column 0 and lookup key), 1
                            // goes to column 1, which the approve action reads as the password, 2
                            // the description, 3 "-" for a non-IP device, 4 the address and 5 the
                            // device type code.
                            String[] dev = part.split(";", -1);
                            String descr = dev[2];
                            boolean iptype = !dev[3].equals("-");
                            String address = dev[4];
                            // "-" selects language[190]; any other code selects language[189],
                            // which the approve action turns into the tc65 flag.
                            String tc65 = dev[5].equals("-") ? MainWindow.language[190] : MainWindow.language[189];
                            String deviceType = dev[5];
                            // "-" and "+" become the localized text; "ATM21", "ATM31" and any
                            // other code keep the code itself as the displayed type.
                            switch(deviceType){
                                case "-":
                                    deviceType = tc65;
                                    break;
                                
                                case "ATM21":
                                    deviceType = "ATM21";
                                    break;
                                
                                case "+":
                                    deviceType = tc65;
                                    break;
                                
                                case "ATM31":
                                    deviceType = "ATM31";
                                    break;
                            }
                            // A row already in the table keeps the user's edits: a non-empty
                            // description, a non-null IP flag and the address from the existing
                            // entry replace the server's values.
                            Object[] exEntry = ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).getObject(dev[0]);
                            if (exEntry != null){
                                if (exEntry[4] != null && !exEntry[4].toString().isEmpty())
                                    descr = exEntry[4].toString();
                                if (exEntry[5] != null)
                                    iptype = (Boolean)exEntry[5];
                                address = exEntry[6].toString();
                            }
                            // Rows are added only when addModem() allows it; otherwise obj stays
                            // empty and the tab is disabled below.
                            if (MainWindow.addModem()){
                                Object[] o = new Object[]{dev[0],
                                    dev[1],
                                    MainWindow.language[180],
                                    MainWindow.language[4],
                                    descr,
                                    iptype,
                                    address,
                                    deviceType
                                };
                                obj.add(o);
                            }
                        }
                        // Table updates happen on the event thread, locked on the table as the
                        // button actions are, so a click cannot read a row while the data is
                        // replaced.
                        if (!obj.isEmpty()){
                            SwingUtilities.invokeLater(new Runnable(){
                                @Override
                                public void run(){
                                    if (!MainWindow.jTabbedPane1.isEnabledAt(2))
                                        MainWindow.jTabbedPane1.setEnabledAt(2, true);
                                    synchronized(MainWindow.newDevsTable){
                                        // Scroll position and selected rows are saved before
                                        // setData and restored after it, so a refresh does not
                                        // move the user's view.
                                        int scroll = MainWindow.jScrollPane3.getVerticalScrollBar().getValue();
                                        int[] rows = MainWindow.newDevsTable.getSelectedRows();
                                        ((NewDevsTableModel)(MainWindow.newDevsTable.getModel())).setData(obj);
                                        if (MainWindow.addModem()){
                                            // The button columns for approve (column 2) and reject
                                            // (column 3) are attached again after every data
                                            // replacement.
                                            new ButtonColumn(MainWindow.newDevsTable, addAction, 2, true);
                                            new ButtonColumn(MainWindow.newDevsTable, rejAction, 3, false);
                                        }
                                        for (int row : rows)
                                            MainWindow.newDevsTable.addRowSelectionInterval(row, row);
                                        MainWindow.jScrollPane3.getVerticalScrollBar().setValue(scroll);
                                    }
                                }
                            });
                                    
                        }
                        else
                            SwingUtilities.invokeLater(new Runnable(){
                                @Override
                                public void run(){
                                    // No new devices to show: the tab is disabled and the view
                                    // leaves it if it was selected.
                                    MainWindow.jTabbedPane1.setEnabledAt(2, false);
                                    if (MainWindow.jTabbedPane1.getSelectedIndex() == 2)
                                        MainWindow.jTabbedPane1.setSelectedIndex(0);
                                }
                            });

                        return true;
                    }

                    // Reads the first chunk, waits 500 ms and reads once more, so a reply split
                    // across two arrivals is usually complete before the first decode attempt.
                    byte[] actByte = new byte[is.available()];
                    is.read(actByte);
                    temp.add(actByte);
                    bCount += actByte.length;
                    
                    //подождём получения
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    
                    if (is.available() > 0){
                        byte[] buf = new byte[is.available()];
                        is.read(buf);
                        temp.add(buf);
                        bCount += buf.length;
                    }
                    
                    try {
                        // Decodes all collected bytes; a partial or non-message reply throws and
                        // is handled below.
                        sm = ServiceMessage.deserialize(HostConnection.concatAnswer(temp, bCount));
                        
                        // Report window: from 24 hours before MainWindow's current time to 2 hours
                        // after it.
                        final Calendar cal = Calendar.getInstance();
                        final Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(new Date(MainWindow.currentTimeMillis() + 2 * 60 * 60 * 1000));
                        cal.setTime(new Date(MainWindow.currentTimeMillis() - 24 * 60 * 60 * 1000));
                        switch (sm.getType()){
                            case NODATA:
                                SwingUtilities.invokeLater(new Runnable(){
                                    @Override
                                    public void run(){
                                        MainWindow.jTabbedPane1.setEnabledAt(2, false);
                                        if (MainWindow.jTabbedPane1.getSelectedIndex() == 2)
                                            MainWindow.jTabbedPane1.setSelectedIndex(0);
                                    }
                                });
                                break;

                            // Each report-ready notice fetches that report type through DBHelper
                            // and queues another new-devices check.
                            case CALLREPORTREADY:
                                DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.CALL);
                                HostConnection.checkNewDevices();
                                break;

                            case UPDREPORTREADY:
                                DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.UPDATE);
                                HostConnection.checkNewDevices();
                                break;
                                
                            case SETTINGSREPORTREADY:
                                DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.SETTINGS);
                                HostConnection.checkNewDevices();
                                break;
                                
                            case SMSREPORTREADY:
                                DBHelper.getRemoteReport(cal.getTime(), cal2.getTime(), RemoteReportEntry.SMS);
                                HostConnection.checkNewDevices();
                                break;

                            case RAWSMSREPORTREADY:
                                HostConnection.getRawSmsReportReady();
                                HostConnection.checkNewDevices();
                                break;
                                
                            // Data is a sequence of records "imei;length;settings;". For
                            // "123;5;abcde;": next=3, imei="123", the second ';' is at 5,
                            // length=5, set="abcde", and ind becomes 12, where no further ';'
                            // exists, so the loop ends. length counts characters of the decoded
                            // string.
                            case DEVSETTINGSLOADED:
                                String settings = new String(sm.getData(), StandardCharsets.UTF_8);
                                int ind = 0;
                                int allLength = settings.length();
                                // Stops when there is no ';' from ind, when it is at index 0, or
                                // when the next ';' is the last character of the text.
                                while (settings.indexOf(";", ind) > 0 && settings.indexOf(";", ind) != (allLength - 1)){
                                    int next = settings.indexOf(";", ind);
                                    String imei = settings.substring(ind, next);
                                    next = settings.indexOf(";", next + 1);
                                    int length = Integer.valueOf(settings.substring(ind + imei.length() + 1, next));
                                    String set = settings.substring(next + 1, next + 1 + length);
                                    ind = next + 1 + length + 1;
                                    // Error answers are reported per IMEI with a specific text for
                                    // a password error or an unknown command, and the raw answer
                                    // otherwise; nothing is written to disk.
                                    if (Command.isErrorAnswer(set)){
                                        if (Command.isErrorPassSetAns(set))
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[185], ""); 
                                        else if (Command.isUnknownCommandError(set))
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[330], "");
                                        else
                                            MainWindow.updSettingsLoaded(imei, MainWindow.language[12] + ": " + set, "");
                                    }
                                    else{
                                        // The target chosen earlier in MainWindow for this IMEI; a
                                        // directory means the file is named after the IMEI with
                                        // the .atm2 extension inside it.
                                        File f = MainWindow.saveLoadedSettings.get(imei);
                                        if (f.isDirectory()){
                                            // An IMEI containing '/' or '\' is reported as an
                                            // error and not written; ind has already moved past
                                            // the record, so the loop goes on with the next one.
                                            if (imei.indexOf('/') >= 0 || imei.indexOf('\\') >= 0){
                                                MainWindow.updSettingsLoaded(imei, MainWindow.language[12], "");
                                                continue;
                                            }
                                            f = new File(f.getAbsolutePath() + "/" + imei + ".atm2");
                                        }
                                        // Any existing file is deleted and then written anew.
                                        if (f.exists())
                                            f.delete();
                                        try (FileOutputStream out = new FileOutputStream(f)){
                                            try{
                                                out.write(set.getBytes(StandardCharsets.UTF_8));
                                            }
                                            catch (UnsupportedEncodingException ex) {
                                                MainWindow.log(ex);
                                                out.write(set.getBytes());
                                            }
                                        }
                                        // The full path is reported next to the IMEI in the
                                        // settings view.
                                        String path = f.getAbsolutePath();
                                        MainWindow.updSettingsLoaded(imei, MainWindow.language[327], path);
                                    }
                                }
                                break;
                                
                            default:
                                break;
                        }
                        
                        return true;
                    }
                    catch (ClassCastException | StreamCorruptedException e) {
                        MainWindow.log(e);
                        for (int i = 0; i < toutPieces; i++){
                            try{
                                Thread.sleep(toutPiece);
                            }catch (InterruptedException ex){
                                MainWindow.log(ex);
                            }
                            if (is.available() > 0)
                                break;
                        }
                    }
                }
            }
            catch (IOException e) {
                // I/O errors close the connection; run() does not re-queue this task.
                MainWindow.log(e);
                disconnect();
                return false;
            }
            catch (ClassNotFoundException e) {
                MainWindow.log(e);
                return false;
            }
        }
    }
    
    /**
     * Joins the chunks in order into one array; bCount must equal their total length, for example
     * chunks of 3 and 2 bytes with bCount 5 give one 5-byte array.
     */
    private static byte[] concatAnswer(ArrayList<byte[]> temp, int bCount){
        byte[] all = new byte[bCount];
        int pos = 0;
        for (byte[] chunk : temp){
            System.arraycopy(chunk, 0, all, pos, chunk.length);
            pos += chunk.length;
       }
       return all;
    }
    
    /**
     * Sends the edited device and the previous one together; oldDev may be null.
     */
    static class EditDevice extends GeneralTasks{
        Device newDev, oldDev;
        
        EditDevice(Device newDev, Device oldDev){
            this.newDev = newDev;
            this.oldDev = oldDev;
        }
        
        @Override
        public Boolean call(){
            byte[] devSerialized;
            // The list is serialized with newDev first and oldDev second.
            ArrayList<Device> dev = new ArrayList<>();
            dev.add(newDev);
            dev.add(oldDev);
            try{
                devSerialized = Device.serializeDevices(dev);
            }
            catch (IOException e){
                MainWindow.log(e);
                // A device that cannot be serialized is reported with its IMEI and not sent.
                MainWindow.showError(MainWindow.language[14] + ": " + newDev.getImei(),
                        MainWindow.language[12]);
                return false;
            }
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.EDITDEVICE, devSerialized.length, devSerialized);
            
            // On failure the task retries only when there is no old device or the address changed.
            // It re-queues itself before run() counts the attempt, so while connected a task that
            // keeps failing is called four times before the error dialog shows.
            if (!processMessageWaitOK(sm, null)){
                if (oldDev == null || !oldDev.getAddress().equals(newDev.getAddress())){
                    if (!allAttemptsUsed()){
                        tasks.add(this);
                        return false;
                    }
                    MainWindow.showError(MainWindow.language[317], MainWindow.language[12]);
                    return false;
                }
                // With the same address a failed edit is not retried and still returns true.
                return true;
            }
            return true;
        }
    }
    
    /**
     * Sends a list of devices to unregister, with the same self re-queueing as EditDevice; errors
     * are shown on the event thread.
     */
    static class RemoveDeviceThread extends GeneralTasks{
        private ArrayList<Device> devs;
        
        RemoveDeviceThread(ArrayList<Device> devs){
            this.devs = devs;
        }
        
        @Override
        public Boolean call(){
            byte[] ser;
            try {
                ser = Device.serializeDevices(devs);
            }
            catch (IOException ex) {
                MainWindow.log(ex);
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        MainWindow.showError(MainWindow.language[20], MainWindow.language[12]);
                    }
                });
                return false;
            }
            ServiceMessage sm = new ServiceMessage(ServiceMessageType.UNREGISTERDEVICE, ser.length, ser);
            
            if (!processMessageWaitOK(sm, null)){
                if (!allAttemptsUsed()){
                    tasks.add(this);
                    return false;
                }
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run(){
                        MainWindow.showError(MainWindow.language[318], MainWindow.language[12]);
                    }
                });
                return false;
            }
            return true;
        }
    }
    
    /**
     * Sends the stored or given credentials and records the outcome in loginResult; with
     * startRefresh it also starts MainWindow's refreshing on success and shows a dialog on
     * rejection.
     */
    static class LoginThread extends GeneralTasks{
        String login, pass;
        boolean startRefresh;
        
        LoginThread(String login, String pass, boolean startRefresh){
            this.login = login;
            this.pass = pass;
            this.startRefresh = startRefresh;
        }
        
        @Override
        public Boolean call(){
            // Reset first so the finally block can tell whether any verdict was reached.
            loginResult = NOTREADY;
            ServiceMessage sm = ServiceMessage.getAuthorization(login, pass);
            try {
                // Opens the socket without the nested login connect() would do.
                connect(false);
                os.write(sm.serialize());
                ServiceMessage ans;
                // Same ten-slice wait; a timeout disconnects and leaves loginResult to become
                // NOCONN in finally.
                for (int i = 0; i < 10; i++){
                    try {
                        Thread.sleep(responseWait / 10);
                    }
                    catch (InterruptedException e) {
                        MainWindow.log(e);
                    }
                    if (is.available() > 0)
                        break;
                    if (i == 9){
                        disconnect();
                        return false;
                    }
                }
                byte[] answer = new byte[is.available()];
                is.read(answer);
                // The version mismatch is checked on raw bytes; it sets VERSERROR and closes the
                // connection.
                if (Arrays.equals(answer, VERSIONERROR)){
                    loginResult = VERSERROR;
                    if (!vmismatch){
                        MainWindow.showError(MainWindow.language[269], MainWindow.language[12]);
                        vmismatch = true;
                    }
                    disconnect();
                    return false;
                }
                vmismatch = false;
                ans = ServiceMessage.deserialize(answer);
                // Only ACCESS counts as success and keeps the connection open.
                if (ans.getType().equals(ServiceMessageType.ACCESS)){
                    loginResult = OK;
                    if (startRefresh)
                        MainWindow.startRefreshing();
                    wasConnectedOnce = true;
                    return true;
                }
                // REJECT closes the connection; the dialog appears only for logins queued with
                // startRefresh.
                if (ans.getType().equals(ServiceMessageType.REJECT)){
                    loginResult = REJECTED;
                    if (startRefresh)
                        MainWindow.showError(MainWindow.language[251], MainWindow.language[12]);
                    disconnect();
                    return false;
                }
                // Any other reply type closes the connection and ends as NOCONN.
                disconnect();
                return false;
            }
            catch (IOException ex) {
                MainWindow.log(ex);
                disconnect();
                return false;
            }
            catch (ClassNotFoundException ex){
                // An undecodable reply keeps the socket and connected flag as they were and ends
                // as NOCONN.
                MainWindow.log(ex);
                return false;
            }
            finally{
                // Covers timeouts, I/O errors, unknown replies and decode failures with one value.
                if (loginResult == NOTREADY)
                    loginResult = NOCONN;
            }
        }
    }
    
    /**
     * Worker loop of this thread: takes tasks in queue order and runs each on this thread, so only
     * one task talks to the socket at a time.
     */
    @ Override
    public void run(){
        // The outer loop restarts the inner one after any exception, so one failing task does not
        // stop the worker.
        while (true){
            try{
                while (true){
                    GeneralTasks t = tasks.take(); //ждём, пока появится в очереди задача
                    // While connected every task runs once and is counted; nothing is re-queued
                    // here, only tasks that re-queue themselves retry.
                    if (connected){
                        t.call();
                        t.attemptMade();
                    }
                    else{
                        // Not connected: a task other than a login first triggers a fresh login;
                        // if that login fails the task is counted but not run.
                        boolean ok = false;
                        boolean loginCur = (t instanceof LoginThread);
                        // A login task runs itself and is counted; a CheckNewThread runs once the
                        // login succeeds and is then marked as out of attempts. Any other task is
                        // not run here after a successful login: it goes back on the queue
                        // uncounted and runs on a later pass now that connected is true.
                        boolean checkNewCur = (t instanceof CheckNewThread);
                        //пытаемся переподключиться только в том случае, если текущее
                        //действие - не авторизация. В противном случае сразу авторизуемся
                        if (!loginCur && !new LoginThread(login, password, false).call())
                            t.attemptMade();
                        else if (checkNewCur || loginCur){
                            ok = t.call();
                            if (checkNewCur)
                                t.setAllAttemptsMade();
                            else
                                t.attemptMade();
                        }
                        // A CheckNewThread is never re-queued here, and loginResult is the value
                        // left by the last login, so after REJECTED nothing is retried until a
                        // later login changes it.
                        if (!checkNewCur && !ok && loginResult != REJECTED)
                            //не проверка новых устройств, задача не выполнена и не отклонены
                            if (!t.allAttemptsUsed()){
                                tasks.put(t);
                                //добавляем в очередь, если задача ещё не исчерпала запас попыток
                            }
                    }
                }
            }
            catch (Exception e){
                // Exceptions escaping a task, such as a number parse error while reading a reply,
                // are logged and that task is dropped.
                MainWindow.log(e);
            }
        }
    }
    /**
     * Approve button of the new-devices table: validates the row, hides it and passes the device
     * to DBHelper for approval.
     */
    static Action addAction = new AbstractAction(){

        @Override
        public void actionPerformed(ActionEvent e){
            boolean valid = true;
            int modelRow;
            String imei;
            Device existingDev;
            String description;
            String pass;
            Boolean ipType;
            String address;
            boolean tc65;
            String devType = "";
            // Reads the row under the same lock CheckNewThread's refresh uses, so the values
            // belong to one consistent row.
            synchronized(MainWindow.newDevsTable){
                // The button column supplies the model row index as the action command, so it must
                // be a decimal number.
                modelRow = Integer.valueOf(e.getActionCommand());
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 0).toString();
                existingDev = ((DeviceTableModel)MainWindow.devicesTable.getModel()).getDevice(imei);
                description = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 4).toString();
                // The description has ';' turned into '.' and apostrophes removed before approval.
                description = description.replace(";", ".");
                description = description.replace("'", "");
                pass = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 1).toString();
                ipType = (Boolean) MainWindow.newDevsTable.getModel().getValueAt(modelRow, 5);
                address = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 6).toString();
                // Column 7 holds language[189], language[190] or a type code; only language[189]
                // sets tc65, and only a code fills devType.
                tc65 = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).equals(MainWindow.language[189]);
                if (!tc65 && !MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).equals(MainWindow.language[190]))
                    devType = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 7).toString();
                if (ipType && address != null && address.contains(":")){
                    String ip = address.substring(0, address.indexOf(":"));
                    if (!Validation.isIP(ip, true))
                        valid = false;
                    String port = address.substring(address.indexOf(":") + 1);
                    if (!Validation.isPort(port, true))
                        valid = false;
                }
                else if (ipType && existingDev != null
                        && existingDev.isIp() &&
                        (address == null || address.isEmpty())){
                    // The existing device's address is rebuilt as IP, ':' and port.
                    address = existingDev.getIP().concat(":").concat(String.valueOf(existingDev.getPort()));
                }
                else if (!ipType && (address == null || address.isEmpty()))
                    valid = false;
            }
            // On invalid input the row stays visible and the error text ends with the entered
            // address; with a null address no dialog appears.
            if (!valid){
                if (address != null)
                    MainWindow.showError(MainWindow.language[263].concat(address), MainWindow.language[12]);
                return;
            }
            ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).hideRow(modelRow);
            // The existing device, if any, is passed along with the edited values.
            DBHelper.deviceApproved(imei,
                    pass,
                    description, ipType,
                    address,
                    tc65,
                    existingDev,
                    devType);
        }
    };
    
    /**
     * Reject button: hides the row under the table lock, then queues the rejection for the worker
     * outside the lock.
     */
    static Action rejAction = new AbstractAction(){

        @Override
        public void actionPerformed(ActionEvent e){
            String imei;
            synchronized(MainWindow.newDevsTable){
                int modelRow = Integer.valueOf(e.getActionCommand());
                imei = MainWindow.newDevsTable.getModel().getValueAt(modelRow, 0).toString();
                ((NewDevsTableModel)MainWindow.newDevsTable.getModel()).hideRow(modelRow);
            }
            // Queued with showDialogs true; the server is told only when the worker runs the task.
            devRejected(imei, true);
        }
    };
}
