/*
 * Runs the channel server's non-blocking TCP front end for modems and starts the rest of the
 * server from main. main loads configuration, waits for the database, and builds this server,
 * whose constructor binds the listening port or ports. It then starts the worker, app, service and
 * modem threads beside the selector loop in run. That loop applies interest changes queued by
 * send, accepts connections, passes read bytes to WorkerThread.processMessage and flushes queued
 * output. Static maps keyed by SocketChannel (pendingData, keepAlivesMap, imeiOnline, traffic),
 * plus onlineImei keyed by IMEI, tie each connection to its device, and breakConnection clears a
 * channel from all of them before closing it. Swing timers check keep-alives every minute and
 * prune statistic tables daily.
 */
package channelserver;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

import service.ForeignService;
import service.ModemThread;
import service.RemoteDevCommand;
import service.ServiceThread;

import utils.Logger;
import utils.ParseFiles;

public class NIOServer implements Runnable 
{
    /**
     * Logged in the start-up banner by main.
     */
    private static String build = "build 191725.1 beta";
    
    /**
     * A null hostAddress makes InetSocketAddress bind the wildcard address, which is what main
     * passes when LOCAL_ADDRESS is empty.
     */
    private InetAddress hostAddress;
    private int port;
    
    /**
     * initSelector opens the optional second listener only when both this field and secondPort are
     * non-null.
     */
    private InetAddress secondHostAddress = null;
    private Integer secondPort = null;
    private static ServerSocketChannel secondServerChannel;
    
    // The channel on which we'll accept connections
    private static ServerSocketChannel serverChannel;    
    // The selector we'll be monitoring
    private static Selector selector;
 
    // The buffer into which we'll read data when it's available
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    // A list of ChangeRequest instances
    private static final List<ChangeRequest> changeRequests = 
            Collections.synchronizedList(new LinkedList<ChangeRequest>());
    // Maps a SocketChannel to its pending outgoing data
    static final Map<SocketChannel, DevData> pendingData = Collections.synchronizedMap(
            new LinkedHashMap<SocketChannel, DevData>(100, 0.75f, false));
    // Maps a SocketChannel to the date when its last data was received or sent
    static final ConcurrentHashMap<SocketChannel, Date> keepAlivesMap = new ConcurrentHashMap<SocketChannel, Date>(100, 0.75f, 3);
    /**
     * A channel whose last activity is older than now minus 120,000 ms is disconnected by the next
     * keep-alive check. With the 60 s check period, a silent device is dropped between 120 and 180
     * s after it last sent or received data.
     */
    static final int keepAliveTimeout = 120000;
    /**
     * Period of keepAliveTimer, in milliseconds.
     */
    private static final int keepAlivePeriod = 60000;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, so the statistic cleanup timer fires once a day.
     */
    private static final int statisticDataStorageCheckPeriod = 24 * 60 * 60 * 1000;
    /**
     * The slow-query timer period is 20,000 ms, or 20 s.
     */
    private static final int longQueriesCheckPeriod = 20000;
    // Maps sockets to their IMEI numbers
    static final ConcurrentHashMap<SocketChannel, String> imeiOnline = new ConcurrentHashMap<SocketChannel, String>(100, 0.75f, 1);
    // Maps IMEIs to their socket channels
    public static final ConcurrentHashMap<String, SocketChannel> onlineImei = new ConcurrentHashMap<>(100, 0.75f, 1);
    /**
     * Counts read IOExceptions since the last keep-alive check. That check logs it as an error
     * percentage of the open channels and then resets it to 0.
     */
    private static int closedHostsCounter = 0;
    /**
     * Holds the cumulative bytes read plus written per channel. breakConnection passes the total
     * to the disconnection record and then removes the entry.
     */
    public static final Map<SocketChannel, Integer> traffic = new ConcurrentHashMap<>(100, 0.75f, 2);
    
    /**
     * main sets this to false when config.properties has mode=secondary; otherwise it stays true.
     */
    static boolean mainMode = true;
    /**
     * Queued remote commands and remote settings are given up once their attempt count is greater
     * than this, so at 3 attempts or more.
     */
    static int maxRemAttempts = 2;
    public static String loggers = "0";
    /**
     * Set from the first line of config/64.ini, where "+" means true. It stays true when that file
     * cannot be read.
     */
    public static boolean serv64 = true;
    
    public static final String version = "2.5";

    
    /**
     * Binding happens in the constructor through initSelector, so construction blocks until the
     * primary port is bound. The selector field is static, so send and breakConnection use the
     * selector of the most recently built server.
     */
    public NIOServer(InetAddress hostAddress, int port, WorkerThread worker) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        this.selector = this.initSelector();
    }
    
    /**
     * Same as the single-port constructor, but also binds a second listener on the same selector.
     * A failure to bind that second listener does not stop construction.
     */
    public NIOServer(InetAddress hostAddress, int port, InetAddress secondHostAddress,
            int secondPort, WorkerThread worker) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        this.secondHostAddress = secondHostAddress;
        this.secondPort = secondPort;
        this.selector = this.initSelector();
    }
    
    /**
     * Disconnects by IMEI alone. When the IMEI has no entry in onlineImei, nothing happens.
     */
    public static void breakConnection(String imei) {
        SocketChannel socketChannel = onlineImei.get(imei);
        if (socketChannel != null)
            breakConnection(imei, socketChannel);
        return;
    }
    
    /**
     * Logs both socket addresses before delegating with batch set to false. If an address cannot
     * be read, the log line shows null for both addresses instead.
     */
    static void breakConnection(String imei, SocketChannel socketChannel) {
        try {
            Logger.log("Breaking connection - IMEI: " + imei +
                    " | Local address: " + socketChannel.getLocalAddress() +
                    " | Remote address: " + socketChannel.getRemoteAddress());
        } catch (IOException e) {
            Logger.log("Breaking connection - IMEI: " + imei +
                    " | Local address: " + null +
                    " | Remote address: " + null);
        }
        breakConnection(imei, socketChannel, false);
    }
    //============< CLOSE CONNECTION WITH THE MODEM >================================
    private static void breakConnection(String imei, SocketChannel socketChannel, boolean batch) {
        if (imei == null && socketChannel != null)
            imei = imeiOnline.get(socketChannel);
        if (socketChannel == null && imei != null)
            socketChannel = onlineImei.get(imei);
        if (imei != null) {
            // The time and the traffic total are captured now, before the channel's traffic entry
            // is removed at the lines below. The database task therefore records the moment of
            // disconnection and the final byte count, not values read later when the task runs.
            final long now = NIOServer.currentTimeMillis();
            final Integer traffic = NIOServer.traffic.get(socketChannel);
            final String im = imei;
            Logger.log("Modem has disconnected - IMEI: " + imei);
            // The database writes run on WorkerThread.dbExecutor, so the selector thread and the
            // timer thread never wait on them. The batch flag is passed through so that the
            // keep-alive check can flush many disconnections together.
            WorkerThread.dbExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        DBHelper.addGPRSDisconnectionEntry(im, traffic, now, batch);
                        DBHelper.setState(im, Device.OFFLINE);
                        ForeignService.addDevChanged(im);
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                }
            });
            // Only the IMEI-to-channel entry is dropped here; the channel-keyed entries are
            // cleared in the block below.
            NIOServer.traffic.remove(socketChannel);
            NIOServer.onlineImei.remove(imei);

            // Drop queued commands that ran out of attempts or are older than a day
            ConcurrentLinkedQueue<RemoteDevCommand> list =
                    WorkerThread.devCommands.get(imei);
            if (list != null && !list.isEmpty()) {
                Iterator<RemoteDevCommand> it = list.iterator();
                while (it.hasNext()) {
                    RemoteDevCommand rdc = it.next();
                    // A command is dropped once attempts is 3 or more (above maxRemAttempts = 2)
                    // or it has waited longer than remoteLifeTime (86,400,000 ms). All other
                    // commands stay queued for the next connection of this IMEI.
                    if (rdc.attempts > NIOServer.maxRemAttempts ||
                            System.currentTimeMillis() - rdc.queued > WorkerThread.remoteLifeTime)
                        it.remove();
                }
            }
        }

        // Removing the channel from pendingData discards any output still queued for it.
        if (socketChannel != null) {
            pendingData.remove(socketChannel);
            traffic.remove(socketChannel);
            imeiOnline.remove(socketChannel);
            keepAlivesMap.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.notAuthYet.remove(socketChannel);
            WorkerThread.waitImei.remove(socketChannel);
            WorkerThread.encapsProtocols.remove(socketChannel);
            WorkerThread.dataFromDev.remove(socketChannel);
            WorkerThread.serverDevices.remove(socketChannel);
            WorkerThread.commandAnswers.remove(socketChannel);
            // A pending state task would later set the device ONLINE, so it is cancelled and
            // removed for a channel that is going away.
            TimerTask tt = NIOAppServer.devStateTimerTasks.get(socketChannel);
            if (tt != null) {
                tt.cancel();
                NIOAppServer.devStateTimerTasks.remove(socketChannel);
            }
            // devicesForPorts and portsForDevices map a device channel and its app-side address in
            // both directions, and both entries are dropped together. The app TCP thread for that
            // address is stopped only when sockets are not opened at start-up.
            Device.Address address = WorkerThread.devicesForPorts.remove(socketChannel);
            if (address != null) {
                WorkerThread.portsForDevices.remove(address);
                if (!WorkerThread.openServerSocketsOnStart)
                    WorkerThread.stopAppTCPThread(address, true);
            }
            // keyFor returns null for a channel that was never registered with this selector, so
            // the key is cancelled only when one exists.
            if (socketChannel.keyFor(selector) != null)
                socketChannel.keyFor(selector).cancel();
            try {
                socketChannel.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
    }
    
    /**
     * Opens the selector and the primary non-blocking server channel, then retries the bind once a
     * second until it succeeds. The first failure also adds a database event message, and later
     * failures are only logged. SO_REUSEADDR lets the port be bound again while old connections on
     * it are still closing.
     */
    private Selector initSelector() throws IOException  {
        Selector socketSelector = SelectorProvider.provider().openSelector();
        serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        InetSocketAddress isa = new InetSocketAddress(this.hostAddress, this.port);
        boolean first = true;
        // Retry binding every second until the port is free
        while (true) {
            try {
                serverChannel.socket().bind(isa);
                Logger.log("Server socket bound " +
                        isa.getHostString() + ":" + serverChannel.socket().getLocalPort());
                // The channel is registered for OP_ACCEPT only after a successful bind, and that
                // success is the only way out of the loop.
                serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
                break;
            } catch (BindException ex) {
                Logger.log(ex);
            }
            if (first) {
                DBHelper.addEventMessage(DBHelper.language[21], Level.ERROR);
                first = false;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
        }
        if (secondHostAddress == null || secondPort == null)
            return socketSelector;
        // The second listener gets a single bind attempt. On BindException it stays unregistered,
        // an event message is stored, and the server runs with the primary port only.
        secondServerChannel = ServerSocketChannel.open();
        secondServerChannel.configureBlocking(false);
        InetSocketAddress secondIsa = new InetSocketAddress(this.secondHostAddress, this.secondPort);
        // Bind the server socket to the specified address and port and register
        // the socket with the selector
        try {
            secondServerChannel.socket().bind(secondIsa);
            secondServerChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
        } catch (BindException ex) {
            Logger.log(ex);
            DBHelper.addEventMessage(DBHelper.language[23], Level.ERROR);
        }

        return socketSelector;    
    }
    
    /**
     * accept adds every accepted channel to keepAlivesMap, so closing the map's keys closes all
     * connections still open. The server channels are closed after them. finishAppCorrectly calls
     * this during shutdown.
     */
    private static void closeAll() {
        if (keepAlivesMap != null) {
            for (Map.Entry<SocketChannel, Date> entry : keepAlivesMap.entrySet()) {
                try {
                    entry.getKey().close();
                } catch (IOException ex) {
                    Logger.log(ex);
                }
            }
        }
        try {
            if (serverChannel != null)
                serverChannel.close();
        } catch (IOException ex) {
            Logger.log(ex);
        }
        if (secondServerChannel != null) {
            try {
                secondServerChannel.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        return;
    }
    
    /**
     * Can be called from any thread. A null socket or null data is ignored. Otherwise the array is
     * queued for the selector thread, which does the actual write.
     */
    public static void send(SocketChannel socket, byte[] data, boolean fromApp) {

        if (socket == null || data == null)return;

        // The request and the data are queued under the map's lock, so write() finds the data
        // as soon as the write interest can be used, and never drops an entry that a send
        // still fills.
        synchronized (pendingData) {
            // And queue the data we want written
            changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
            // Sends made before the selector gets to write accumulate in one DevData, so their
            // arrays go out in call order. A new entry takes its IMEI from imeiOnline, which is
            // null for a device that has not yet identified itself. fromApp only ever sets isData
            // to true here; it never clears it.
            DevData dd = pendingData.get(socket);
            if (dd == null) {
                dd = new DevData(imeiOnline.get(socket), fromApp);
            } else if (fromApp) {
                dd.isData = fromApp;
            }
            dd.data.add(data);
            pendingData.put(socket, dd);
        }

        // Finally, wake up our selecting thread so it can make the required changes
        selector.wakeup();

        }        
    
    /**
     * TCP_NODELAY makes small replies go out without delay, and the channel must be non-blocking
     * before it can be registered. The keep-alive stamp starts the timeout clock. A channel still
     * without an IMEI at the next keep-alive check is disconnected, so an unidentified connection
     * lasts at most about 60 s.
     */
    private void accept(SelectionKey key) throws IOException {

        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        SocketChannel socketChannel = serverSocketChannel.accept();  
        Socket socket = socketChannel.socket();
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
        // Register the new SocketChannel with our Selector, indicating
        // we'd like to be notified when there's data waiting to be read
        socketChannel.register(selector, SelectionKey.OP_READ);
        keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));
    }
    
    /**
     * Drops the IMEI's pending settings and records a settings entry with status 1 when ondevice
     * is true, or 2 otherwise. When the last pending IMEI is gone, ServiceThread is told the
     * settings report is ready.
     */
    private static void removeFromTC65(String imei, boolean ondevice) {
        WorkerThread.tc65Settings.remove(imei);
        try {
            if (ondevice)
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
            else
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 2);
        } catch (SQLException e) {
            Logger.log(e);
        }

        if (WorkerThread.tc65Settings.isEmpty())
            ServiceThread.settingsReportReady();
        return;
    }
    
    /**
     * Works the same as removeFromTC65, but on the atmSettings map.
     */
    private static void removeFromATM(String imei, boolean ondevice) {
        WorkerThread.atmSettings.remove(imei);
        try {
            if (ondevice)
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 1);
            else
                DBHelper.addSettingsEntry(DBHelper.getDevice(imei), 2);
        } catch (SQLException e) {
            Logger.log(e);
        }

        if (WorkerThread.atmSettings.isEmpty())
            ServiceThread.settingsReportReady();
        return;
    }
    
    /**
     * The TC65 map is checked first, and the ATM map only when the IMEI is not in it. An entry is
     * removed only once its attempt counter exceeds maxRemAttempts: for example, 3 attempts
     * removes it and its counter, while 2 keeps it for another try.
     */
    static void manageRemoteSettingsErrorOccured(String imei, boolean ondevice) {
        if (WorkerThread.tc65Settings.get(imei) != null) {
            if (WorkerThread.RemoteSettingsTC65.attempts.get(imei) > maxRemAttempts) {
                removeFromTC65(imei, ondevice);
                WorkerThread.RemoteSettingsTC65.attempts.remove(imei);
            }
        }
        else if (WorkerThread.atmSettings.get(imei) != null) {
            if (WorkerThread.RemoteSettingsATM.attempts.get(imei) > maxRemAttempts) {
                removeFromATM(imei, ondevice);
                WorkerThread.RemoteSettingsATM.attempts.remove(imei);
            }
        }
    return;
    }
    
    /**
     * Records status 4 when ondevice is true, or 3 otherwise. ServiceThread.updReportReady is
     * called once no firmware update is pending.
     */
    private static void removeFromUpd(String imei, boolean ondevice) {
        WorkerThread.updateFirmware.remove(imei);
        try {
            if (ondevice)
                DBHelper.addUpdateFirmwareEntry(DBHelper.getDevice(imei), 4);
            else
                DBHelper.addUpdateFirmwareEntry(DBHelper.getDevice(imei), 3);
        } catch (SQLException e) {
            Logger.log(e);
        }

        if (WorkerThread.updateFirmware.isEmpty())
            ServiceThread.updReportReady();
        return;
    }
    
    /**
     * Unlike remote settings, a firmware update error removes the pending update at once, with no
     * attempt counting.
     */
    static void manageRemoteUpdateErrorOccured(String imei, boolean ondevice) {
        if (WorkerThread.updateFirmware.get(imei) != null)
                removeFromUpd(imei, ondevice);
        return;
    }
    
    //============< METHOD FOR DATA RECEPTION >======================================
    private void read(SelectionKey key) {
        // Each call reads at most 8192 bytes, so a larger burst reaches processMessage over
        // several calls.
        SocketChannel socketChannel = (SocketChannel) key.channel();

        // Clear out our read buffer so it's ready for new data
        int numRead = 0;
        readBuffer.clear();
        // Attempt to read off the channel
        try {
            // read returns 0 when nothing is available and -1 when the peer has closed the
            // connection.
            numRead = socketChannel.read(this.readBuffer);
        } catch (IOException e) {
            try {
                Logger.log("Error reading data(IOException) - " + "IMEI: " +
                        imeiOnline.get((SocketChannel) key.channel()) +
                        " Socket: " + socketChannel.getRemoteAddress().toString() +
                        " - ", e);
            } catch (IOException ex) {
                Logger.log("Error reading data(IOException)", ex);
            }
            // The IOException is counted for the error percentage that the keep-alive check logs,
            // and then the connection is torn down.
            closedHostsCounter++;
            String imei = imeiOnline.get((SocketChannel) key.channel());
            breakConnection(imei, socketChannel);
            return;
        } catch (NotYetConnectedException e) {
            // This case is only logged. numRead stays 0, so the code below passes an empty array
            // on.
            Logger.log("Error reading data(NotYetConnectedException) - " + "IMEI: " +
                    imeiOnline.get((SocketChannel) key.channel()), e);
        }

        // After flip the limit equals numRead. The copy below still reads array() from index 0,
        // which is where read started writing after clear.
        readBuffer.flip();

        // -1 means the peer shut down the connection in an orderly way, so it is torn down.
        if (numRead == -1) {
            Logger.log("Error reading data(numRead = -1) - " + "IMEI: " +
                    imeiOnline.get((SocketChannel) key.channel()));
            String imei = imeiOnline.get((SocketChannel) key.channel());
            breakConnection(imei, socketChannel);
            return;
        }

        // The running total starts at 0 on the first read. For example, reads of 120 and then 40
        // bytes leave 160.
        if (traffic.get(socketChannel) == null)
            traffic.put(socketChannel, 0);
        traffic.put(socketChannel, traffic.get(socketChannel) + numRead);

        // readBuffer is reused on the next read, so the bytes are copied into an array that the
        // worker can keep.
        byte[] actualMessage = new byte[numRead];
        System.arraycopy(this.readBuffer.array(), 0, actualMessage, 0, numRead);

        try {
            Logger.log("Read data - " +
                    "Socket: " + socketChannel.getRemoteAddress() + " | " +
                    "IMEI: " + imeiOnline.get(socketChannel) + " | " +
                    "Data: " + new String(actualMessage));
        } catch (IOException e) {
            Logger.log("Couldn't get socket address for logging");
        }
        // Any received data counts as activity and resets the 120 s timeout for this channel.
        keepAlivesMap.put(socketChannel, new Date(currentTimeMillis()));
        WorkerThread.processMessage(socketChannel, actualMessage);
        }
    
    //============< METHOD FOR DATA SENDING >==========================================
    private void write(SelectionKey key) {
        // Runs on the selecting thread once the key reports writable. It sends every queued array
        // in order, skipping null entries, and drops the pending entry once it is empty. On an
        // IOException the connection is broken and the remaining arrays are discarded with it.
        final SocketChannel socketChannel = (SocketChannel) key.channel();

        // The selector thread reads this entry without holding the pendingData lock. Only the
        // final empty-check-and-remove below is synchronized with send.
        DevData dd = pendingData.get(socketChannel);
        //Processing the queue of messages
        if (dd != null && !dd.data.isEmpty()) {

            // Write until there's not more data ...
            while (!dd.data.isEmpty()) {
                if (dd.data.get(0) != null) {
                    try {
                        ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
                        int written = socketChannel.write(buf);
                        // Only the first 50 bytes or fewer are logged. For example, a 200-byte
                        // array logs 50 bytes and a 12-byte array logs all 12.
                        int debLength = (dd.data.get(0).length < 50) ? dd.data.get(0).length : 50;
                        Logger.log("Write data - " +
                                "Socket: " + socketChannel.getRemoteAddress() + " | " +
                                "IMEI: " + imeiOnline.get((SocketChannel) key.channel()) + " | " +
                                "Data: " + new String(Arrays.copyOf(dd.data.get(0), debLength)));
                        String bytes = "";
                        for (int i = 0; i < debLength; i++)
                            bytes = bytes.concat(" " + Integer.toHexString(dd.data.get(0)[i]).toUpperCase());
                        if (traffic.get(socketChannel) == null)
                            traffic.put(socketChannel, 0);
                        Integer total = traffic.get(socketChannel) + written;
                        traffic.put(socketChannel, total);
                        // A full send buffer takes only part of the array: the rest stays first in
                        // the queue and the key stays writable for the next OP_WRITE.
                        if (buf.hasRemaining()) {
                            // The unsent tail runs from the buffer's position to its limit. For
                            // example, if 600 of 1000 bytes are written, a 400-byte array replaces
                            // the head. Returning here leaves the key interested only in OP_WRITE,
                            // so reads from this device pause until the queue drains.
                            dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
                            return;
                        }
                    } catch (IOException ex) {
                        Logger.log(ex);
                        String imei = imeiOnline.get((SocketChannel) key.channel());
                        breakConnection(imei, socketChannel);
                        return;
                    }
                }
                // Null entries are removed here as well, without being sent.
                dd.data.remove(0);
            }
            // Arrays that a send queued after the loop keep the entry for the next OP_WRITE.
            synchronized (pendingData) {
                if (dd.data.isEmpty())
                    pendingData.remove(socketChannel);
            }
            
            // For app data the device is marked DATA, and a task scheduled for 15 s later sets it
            // back to ONLINE. A later app write cancels the pending task and schedules a new one;
            // setState(DATA) runs only when no task is pending. For example, writes at 0 s and 10
            // s set ONLINE at 25 s.
            if (dd.isData) {
                try {
                    TimerTask prev = NIOAppServer.devStateTimerTasks.get(socketChannel);
                    if (prev != null)
                        prev.cancel();
                    else {
                        DBHelper.setState(dd.imei, Device.DATA);
                    }
                } catch (SQLException e) {
                    Logger.log(e);
                }
                TimerTask tt = new TimerTask() {
                    public void run() {
                        try {
                            DBHelper.setState(dd.imei, Device.ONLINE);
                            // The two-argument remove deletes the entry only if it still maps to
                            // this task, so a newer task put by a later write is not dropped.
                            NIOAppServer.devStateTimerTasks.remove(socketChannel, this);
                        } catch (SQLException e) {
                            Logger.log(e);
                        }
                    }
                };
                NIOAppServer.dataTimer.schedule(tt, 15000);
                NIOAppServer.devStateTimerTasks.put(socketChannel, tt);
            }
        }
        // Renewing keepAlives
        keepAlivesMap.put((SocketChannel) key.channel(), new Date(currentTimeMillis()));

        // We wrote away all data, so we're no longer interested
        // in writing on this socket. Switch back to waiting for data.
        key.interestOps(SelectionKey.OP_READ);
    }
        
    //============< CHECKER FOR THE STATE OF MODEMS >================================
    private Timer keepAliveTimer = new Timer(keepAlivePeriod,  new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            Logger.log("Check keepAlivesMap");
            String imei;
            SocketChannel socket;
            ArrayList<SocketChannel> socketListToBeDisconnected = new ArrayList<SocketChannel>();
            ArrayList<String> imeisListToBeDisconnected = new ArrayList<String>();

            if (!keepAlivesMap.isEmpty()) {
                Logger.log("/*******keepAlivesMap device list*******/");

                int deviceCountSize = 0;
                int nullImeiCounter = 0;
                float diffErr;
                float nullErr;

                for (Map.Entry<SocketChannel, Date> entry : keepAlivesMap.entrySet()) {
                    // Sockets without a known IMEI are disconnected
                    if (imeiOnline.get(entry.getKey()) == null) {
                        // In this branch imeiOnline has no entry for the channel, so imei is null.
                        // breakConnection then only cleans up the channel and records no database
                        // disconnection for it.
                        imei = imeiOnline.get(entry.getKey());
                        socket = entry.getKey();
                        // Add this IMEI to the list of devices to be disconnected
                        socketListToBeDisconnected.add(socket);
                        imeisListToBeDisconnected.add(imei);
                        nullImeiCounter++;
                        String logStr = "Disconnecting the device - IMEI: " + imei;
                        try {
                            logStr += " | Local address: " + socket.getLocalAddress();
                        } catch (IOException e) {
                            Logger.log("Couldn't get local address for log - IMEI: " + imei, e);
                        }
                        Logger.log(logStr);
                    }

                    Logger.log("IMEI: " + imeiOnline.get(entry.getKey()) +
                            " - Last keepAlive: " +
                            new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(entry.getValue()));

                    // For example, with a last keep-alive at 10:00:00 and now at 10:02:30, the
                    // cutoff is 10:00:30. The stamp is before the cutoff, so the device is
                    // disconnected.
                    if (entry.getValue().before(new Date(currentTimeMillis() -
                            keepAliveTimeout))) {

                        imei = imeiOnline.get(entry.getKey());
                        socket = entry.getKey();
                        // Add this IMEI to the list of devices to be disconnected
                        socketListToBeDisconnected.add(socket);
                        imeisListToBeDisconnected.add(imei);
                        Logger.log("Device timed out - IMEI: " + imei + 
                                " - Last keepAlive: " + 
                                new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(entry.getValue()) +
                                " Now: " + new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date(currentTimeMillis())));
                        Logger.log("Disconnecting the device on timeout - IMEI: " + imei);
                    }
                }

                deviceCountSize = keepAlivesMap.entrySet().size();
                Logger.log("/*******keepAlivesMap size: " + deviceCountSize + "*******/");
                Logger.log("/*******keepAlivesMap size(err): " + closedHostsCounter + "*******/");
                Logger.log("/*******keepAlivesMap size(null): " + nullImeiCounter + "*******/");
                try {
                    // For example, 3 read errors over 40 channels give 7.5%, which is under the
                    // 10% logging threshold, and 10 null-IMEI channels out of 40 give 25%, which
                    // is over the 20% threshold.
                    diffErr = ((float)closedHostsCounter / deviceCountSize);
                    nullErr = ((float)nullImeiCounter / deviceCountSize);
                    Logger.log("/*******Socket error percentage: " + (diffErr * 100) + "*******/");
                    Logger.log("/*******Socket null percentage: " + (nullErr * 100) + "*******/");
                    if (diffErr * 100 > 10f)
                        Logger.log("/*******Big socket error percentage: " + (diffErr * 100) + "*******/");
                    if (nullErr * 100 > 20f)
                        Logger.log("/*******Big socket null percentage: " + (nullErr * 100) + "*******/");
                } catch (ArithmeticException ex) {
                    Logger.log(ex);
                }
                // The read-error count starts again from 0 for the next 60 s window.
                closedHostsCounter = 0;
            }
            // Disconnections are batched only when more than one channel is dropped in this pass.
            // A single disconnection is written on its own.
            boolean batch = socketListToBeDisconnected.size() > 1;

            //Disconnecting the modems from the list to be disconnected
            for (int i = 0; i < socketListToBeDisconnected.size(); i++) {
                // The state change is reported to ModemThread before the connection is broken,
                // using the same clock as the disconnection time.
                ModemThread.addDevStateChanged(imeisListToBeDisconnected.get(i), NIOServer.currentTimeMillis(), false);
                breakConnection(imeisListToBeDisconnected.get(i), socketListToBeDisconnected.get(i), batch);
            }
            // The entries are added by tasks on dbExecutor, so the batch is flushed there after them.
            if (batch) {
                WorkerThread.dbExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            DBHelper.executeBatchDisconnect();
                        } catch (SQLException ex) {
                            Logger.log(ex);
                        }
                    }
                });
            }
        }
    });

    /**
     * A Swing Timer waits its delay before the first run as well, so the first cleanup happens one
     * day after start-up.
     */
    private Timer checkStatisticDataStorage = new Timer(statisticDataStorageCheckPeriod, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // GPRS statistic data
            boolean storeGprsData = Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_GPRS_DATA_STORE"));
            // The storage period is set in days. TimeUnit.toDays truncates, so an oldest record
            // 29.9 days old counts as 29 days and survives a 30-day period. At 31 days, the gprs
            // records are deleted.
            if (storeGprsData) {
                Long oldestRecordDate = DBHelper.getOldestStatisticDataRecordDate("gprs");
                Long gprsDataStoragePeriod = Long.valueOf(ParseFiles.getStatisticDataSettings("GPRS_DATA_PERIOD_STORE"));
                Long diff = NIOServer.currentTimeMillis() - oldestRecordDate;
                Long daysPassedSinceOldestRecord = TimeUnit.MILLISECONDS.toDays(diff);

                if (daysPassedSinceOldestRecord >= gprsDataStoragePeriod) {
                    Logger.log("Storage gprs data period is expired. Performing clearing gprs table");
                    DBHelper.deleteOldStatisticDataRecords("gprs");
                }
            }

            // CSQ statistic data
            boolean storeCsqData = Boolean.valueOf(ParseFiles.getStatisticDataSettings("ENABLE_CSQ_DATA_STORE"));
            // Works the same as the gprs block above, with its own enable flag and its own period
            // setting for the csq table.
            if (storeCsqData) {
                Long oldestRecordDate = DBHelper.getOldestStatisticDataRecordDate("csq");
                Long csqDataStoragePeriod = Long.valueOf(ParseFiles.getStatisticDataSettings("CSQ_DATA_PERIOD_STORE"));
                Long diff = NIOServer.currentTimeMillis() - oldestRecordDate;
                Long daysPassedSinceOldestRecord = TimeUnit.MILLISECONDS.toDays(diff);

                if (daysPassedSinceOldestRecord >= csqDataStoragePeriod) {
                    Logger.log("Storage csq data period is expired. Performing clearing csq table");
                    DBHelper.deleteOldStatisticDataRecords("csq");
                }
            }
        }

    });

    /**
     * Each run lists server processes that have been executing a query for more than 1 s and logs
     * the database, the elapsed seconds and the query text. Any exception is logged and the next
     * run tries again.
     */
    private Timer checkLongQueriesInDb = new Timer(longQueriesCheckPeriod, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            try (PreparedStatement st = DBHelper.cn.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.PROCESSLIST WHERE COMMAND = 'Query' and TIME > 1;")) {
                try (ResultSet rs = st.executeQuery()) {
                    while (rs.next()) {
                        String query = rs.getString("INFO");
                        String dbName = rs.getString("DB");
                        int time = rs.getInt("TIME");

                        Logger.log("DB: Slow query: DB - " + dbName + " | Time - " + time + " | Query - " + query);
                    }
                }
            } catch (Exception ex) {
                Logger.log(ex);
            }
        }
    });

    /**
     * Keep-alive stamps, disconnection times and state-change times all come from this method.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
    
    /**
     * Starts the keep-alive, thread-snapshot and statistic timers, then loops forever. Each pass
     * applies queued interest changes, blocks in select, and handles every ready key.
     */
    @Override
    public void run() {
        //============< MAIN LOOP OF SOCKET SERVER >====================
        keepAliveTimer.start();
        memorySnapshotTimer.start();
        checkStatisticDataStorage.start();
        
        if ("1".equals(loggers)) {
        }
        // print the stack trace of a failing select only once
        boolean printed = false;
        // While the server is alive...
        while (true) {
            // Process any pending changes
            // it's to switch between write mode to read mode on the last step
            if (!changeRequests.isEmpty()) {
                // isEmpty is checked once without the lock as a cheap test, then again while
                // holding the list's lock. Iterating a synchronizedList requires that lock, and
                // holding it makes send wait before it can add.
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                                                
                        for (Iterator changes = changeRequests.iterator(); changes.hasNext();) {
                            ChangeRequest change = (ChangeRequest) changes.next();
                            switch (change.type) {
                                // Type 2 is the write-interest request that send queues. A channel
                                // with no key here is closed. An existing but invalid key has its
                                // request dropped without any change.
                                case 2:
                                    SelectionKey key = change.socket.keyFor(selector);
                                    if (key == null) {
                                        // socket is not registered with the selector
                                        try {
                                            change.socket.close();
                                        } catch (IOException ex) {
                                            Logger.log(ex);
                                        }
                                        // remove it from the list of requests
                                        changes.remove();
                                        continue;
                                    }
                                    
                                    if (key.isValid()) {
                                        key.interestOps(change.ops);
                                    }
                                    changes.remove();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Requests of any other type are discarded along with the rest of the
                        // list.
                        changeRequests.clear();
                    }
                }
            }

            // Wait for an event one of the registered channels
            try {
                // Blocks until a channel is ready or send calls wakeup, so newly queued requests
                // are applied on the next pass.
                this.selector.select();
            } catch (IOException ex) {
                Logger.log(ex);
                // Each failing select is logged, but the stack trace is printed only for the first
                // failure, so a persistent failure does not flood stderr.
                if (!printed) {
                    ex.printStackTrace();
                    printed = true;
                }
                continue;
            }
            // Iterate over the set of keys for which events are available
            Iterator selectedKeys = this.selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    // Keys must be removed from the selected set by hand; otherwise the same key
                    // would be reported again after the next select.
                    selectedKeys.remove();
                    
                    // A key may already be cancelled because an earlier key in the same pass
                    // triggered breakConnection.
                    if (!key.isValid()) {
                        continue;
                    }

                    // Check what event is available and deal with it
                    if (key.isAcceptable()) {
                        try {
                            accept(key);
                        } catch (IOException ex) {
                            Logger.log(ex);
                        }
                        continue;
                    }
                    if (key.isReadable()) {
                        read(key);                        
                        continue;
                    }
                    if (key.isWritable()) {
                        write(key);
                    }
                } catch (CancelledKeyException ex) {
                    Logger.log(ex);
                }
            }
        }
    //============< END OF MAIN LOOP OF SOCKET SERVER >======================
    }

    /**
     * On Windows, returns a server folder under ALLUSERSPROFILE, creating it with config and lang
     * subfolders on first use. On any other system it returns "", so the config paths are resolved
     * against the working directory.
     */
    public static String getServerAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\Acme_Server\\";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure();
            }
            return path;
        }
        return "";
    }

    /**
     * Works the same as getDispatcherAppDir's server counterpart, but for the dispatcher folder.
     * It also calls createWritableStructure when the folder is new.
     */
    public static String getDispatcherAppDir() {
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            String path = System.getenv("ALLUSERSPROFILE") + "\\Acme_Dispatcher\\";
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure();
            }
            return path;
        }
        return "";
    }
    

    /**
     * True only on Windows when a ChannelServer file exists in the working directory and the app
     * folder has no imported.ini marker yet. A brand-new app folder has no marker, so only the
     * file's presence decides.
     */
    private static boolean needImportWritables() {
        if (!System.getProperty("os.name").toUpperCase().contains("WIN")) {
            return false;
        }
        String path = System.getenv("ALLUSERSPROFILE") + "\\Acme_Server\\";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
            return new File("ChannelServer").exists();
        } else {
            return new File("ChannelServer").exists() && !new File(path + "imported.ini").exists();
        }
    }
    
    /**
     * Copies the working-directory config into the app folder, then deletes the listed ini files
     * from the working-directory copy. It also moves lang/selected.ini and the ChannelServer file,
     * deletes remoteControl and copies config.properties. imported.ini is created last, so an
     * IOException earlier leaves no marker and the import is tried again at the next start.
     */
    private static void importWritables() throws IOException {
        String path = System.getenv("ALLUSERSPROFILE") + "\\Acme_Server\\";
        File conf = new File("config");
        if (conf.exists()) {
            FileUtils.copyDirectory(conf, new File(path + "config"));
            FileUtils.deleteQuietly(new File("config/com.ini"));
            FileUtils.deleteQuietly(new File("config/license.ini"));
            FileUtils.deleteQuietly(new File("config/ports.ini"));
            FileUtils.deleteQuietly(new File("config/short.ini"));
            FileUtils.deleteQuietly(new File("config/showCom.ini"));
            FileUtils.deleteQuietly(new File("config/ipport.ini"));
        }
        File lang = new File("lang/selected.ini");
        if (lang.exists()) {
            FileUtils.copyFile(lang, new File(path + "lang/selected.ini"));
        FileUtils.deleteQuietly(lang);
        }
        File db = new File("ChannelServer");
        FileUtils.copyFile(db, new File(path + "ChannelServer"));
        FileUtils.deleteQuietly(db);

        FileUtils.deleteQuietly(new File("remoteControl"));
        File prop = new File("config.properties");
        if (prop.exists())
            FileUtils.copyFile(prop, new File(path + "config.properties"));

        new File(path + "imported.ini").createNewFile();
    }
            
    /**
     * Uses the server folder under ALLUSERSPROFILE no matter which app directory called it.
     */
    private static void createWritableStructure() {
        String path = System.getenv("ALLUSERSPROFILE") + "\\Acme_Server\\";
        new File(path + "config").mkdir();
        new File(path + "lang").mkdir();
    }
    
    /**
     * Called from the shutdown hook. It flushes GPRS statistics, marks every device offline and
     * closes the database before closing the app server, this server, the service thread and the
     * COM port. A database exception is logged and the remaining closes still run.
     */
    private static void finishAppCorrectly() {
        try {
            DBHelper.flushGPRSStats();
            DBHelper.setAllOffline();
            DBHelper.close();
          } catch(Exception ex) {
              Logger.log(ex);
          }
          NIOAppServer.closeAll();
          NIOServer.closeAll();
          ServiceThread.closeAll();
          ModemThread.closeComPort();
          return;
    }
        
    private Timer memorySnapshotTimer = new javax.swing.Timer(3600000, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent ev) {
            Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
            threadSet.toArray(new Thread[0]);
        }
    });
   
    /**
     * Writes "0" to config/restart.ini, then reads the first line of config/restartDelay.ini. "0"
     * disables periodic restarts. Any other value is taken as a period in milliseconds for a
     * repeating Swing timer that writes "1" to restart.ini; for example, "3600000" writes it every
     * hour.
     */
    private static void startServiceFunc() {
        String restartFile = getServerAppDir() + "config/restart.ini";
        File rf = new File(restartFile);
        FileWriter restartWriter;
        try {
            restartWriter = new FileWriter(rf);
            restartWriter.write("0");
            restartWriter.close();
        } catch (IOException ex) {
            Logger.log(ex);
        }

        String restartDelayFile = getServerAppDir() + "config/restartDelay.ini";
        File rfd = new File(restartDelayFile);
        if (rfd.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                            new FileInputStream(restartDelayFile), StandardCharsets.UTF_8))) {
                String s = br.readLine();
                if (s.equals("0")) {
                    Logger.log("startServiceFunc: disabled");
                } else {
                    int period = Integer.parseInt(s);
                    Logger.log("sRestartServiceTimeout = " + s);
                    Timer timer = new Timer(period, new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            executeRestartService();
                        }
                    }); 
                    timer.start();
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        } else {
            Logger.log("startServiceFunc: file not exists");
        }
    }
    
    /**
     * Writes "1" to restart.ini, creating the file first if it does not exist.
     */
    private static void executeRestartService() {
        Logger.log("executeRestartService");
        String restartFile = getServerAppDir() + "config/restart.ini";
        File rf = new File(restartFile);
        if (!rf.exists()) {
            try {
                rf.createNewFile();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        FileWriter restartWriter;
        try {
            restartWriter = new FileWriter(rf);
            restartWriter.write("1");
            restartWriter.close();
        } catch (IOException ex) {
            Logger.log(ex);
        }
    }
    
    /**
     * The start-up order is: logging, the restart timer, the shutdown hook, the one-time file
     * import, a SQLite dump when needed, and the wait for database settings and a MySQL
     * connection. Then come the schema and user set-up, the configuration files, building the
     * servers, and finally starting every thread.
     */
    public static void main(String[] args) {
        String[] dbParams;
        NIOServer nioServer;
        WorkerThread worker;
        
        // Start logging
        ParseFiles.initLogging();

        Logger.log("/*******************************" + 
                "Launched version: " + build + 
                "*******************************/");

        // Runs before the database is touched, so restart.ini is reset to "0" on every start.
        startServiceFunc();
        // Add shutdown hook for correct closing of application
        Runtime.getRuntime().addShutdownHook(new java.lang.Thread() {
            @Override
            public void run() {
                Logger.log("Server stopped\n");
                finishAppCorrectly();
            }
        });
        ParseFiles.dumpVersion();
        DBHelper.loadLanguage();
        
        // A failed import is only logged; start-up continues with whatever files are in place.
        if (needImportWritables()) {
            try {
                importWritables();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        
        // The export runs only when the old SQLite file exists in the app folder and the
        // mysqlimp.ini marker is absent, so it is a one-time migration.
        boolean needExportToMysql = new File(getServerAppDir()+"ChannelServer").exists()
                                                    && !new File(getServerAppDir()+"mysqlimp.ini").exists();
        boolean needImportFromFiles = false;
        // Dump the old SQLite database for import into MySQL
        if (needExportToMysql) {
            try {
                // connectSQLite's result decides whether reports are imported into the database
                // later in a background thread.
                needImportFromFiles = DBHelper.connectSQLite();
                DBHelper.dumpSqlite();
                DBHelper.close();
            } catch (SQLException | ClassNotFoundException | IOException ex) {
                Logger.log(ex);
            }
        }
        dbParams = null;
        // Polls once a second until ParseFiles returns database parameters, so start-up waits here
        // until they are configured.
        while (dbParams == null) {
            dbParams = ParseFiles.getDbParams();
            if (dbParams == null) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.log(ex);
                }
            }
        }

        boolean firstConnect = true;
        // Retries the MySQL connection every 15 s with no limit. Only the first failure is stored
        // as an event message with the error text; later failures are just logged.
        while (true) {
            try {
                DBHelper.connectMySqlDb(dbParams[0], dbParams[1], dbParams[2], dbParams[3]);
                break;
            } catch (IOException | SQLException e) {
                Logger.log(e);
                if (firstConnect) {
                    DBHelper.addEventMessage(DBHelper.language[92]
                            + " " + e.getMessage(), Level.ERROR);
                    firstConnect = false;
                }
            }
            try {
                Thread.sleep(15000);
            } catch (InterruptedException ex) {
                Logger.log(ex);
            }
            
        }
            try {
                // The marker is created only when the dump loads successfully, so a failed load is
                // tried again at the next start.
                if (needExportToMysql && DBHelper.loadDbFromDump()) {
                    try {
                        new File(getServerAppDir() + "mysqlimp.ini").createNewFile();
                    } catch (IOException e) {
                        Logger.log(e);
                    }
                }
            } catch (IOException | SQLException e) {
                Logger.log(e);
            }

            try {
                // The users table is extended before the emptiness check. A SQLException from
                // either step is logged and start-up continues without the seeded user.
                DBHelper.addColumnsToUsersTable();
                    // if users table is empty, insert first item
            if (DBHelper.isUsersEmpty())
                DBHelper.addUser("admin", "5492", 0, 
                                "Y", "Y", "Y", "Y", "Y", "Y");
            } catch (SQLException e) {
                Logger.log(e);
            }
            // The report import runs in its own thread after a 10 s pause, so it does not hold up
            // the rest of start-up.
            if (needImportFromFiles) {
                new java.lang.Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            Logger.log(e);
                        }
                        DBHelper.importRepsToDB();
                    }
                }.start();
            }

            // A missing or unreadable config.properties is recreated with mode=main. A file that
            // exists but has no mode key also leaves the server in main mode.
            Properties prop = new Properties();
            try {
                prop.load(new FileInputStream(getServerAppDir() +
                        "config.properties"));
                if ("secondary".equals(prop.getProperty("mode")))
                    NIOServer.mainMode = false;
            } catch (IOException e) {
                Logger.log(e);
                prop.setProperty("mode", "main");
                mainMode = true;
                try {
                    prop.store(new FileOutputStream(getServerAppDir() +
                            "config.properties"), null);
                } catch (IOException ex) {
                    Logger.log(ex);
                }
            }

        try {
            try {
                String s64;
                // config/64.ini is read relative to the working directory, not the app folder.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(
                                new FileInputStream("config/64.ini"), StandardCharsets.UTF_8))) {
                    s64 = br.readLine();
                    serv64 = s64.equals("+");
                }
            }
            catch (IOException ex) {
                Logger.log(ex);
                serv64 = true;
            }
            String mainConfigPath = NIOServer.getServerAppDir() +
                    "config/mainConfig.properties";
            ParseFiles.createMainConfigFileIfNotExist(mainConfigPath);
            String localAddress = null, localPort = null, clientAddress = null, clientPort = null;
            // LOCAL_ADDRESS may be empty - then the server listens on all addresses
            try {
                Properties properties = new Properties();
                properties.load(new FileInputStream(new File(mainConfigPath)));
                localAddress = properties.getProperty("LOCAL_ADDRESS", "");
                localPort = properties.getProperty("LOCAL_PORT", "5000");
                clientAddress = properties.getProperty("CLIENT_ADDRESS", "127.0.0.1");
                clientPort = properties.getProperty("CLIENT_PORT", "5009");

                // An empty NEW_DEVICES_BEHAVIOUR leaves WorkerThread.newMode at its current value.
                String newDevicesBehaviour = properties.getProperty("NEW_DEVICES_BEHAVIOUR", "1");
                if (!newDevicesBehaviour.isEmpty())
                    WorkerThread.newMode = Integer.parseInt(newDevicesBehaviour);

            } catch (Exception ex) {
                // Any failure here, including a value that is not a number, ends the process with
                // status -2 before any server is built.
                Logger.log("Could not load config file. Exit service", ex);
                System.exit(-2);
            }

            // Only entries 0, 2 and 3 of the rules array are read; the rules stay unset when
            // getRules returns null.
            String[] params = ParseFiles.getRules();
            if (params != null) {
                WorkerThread.rulesIp = params[0];
                WorkerThread.rulesPort1 = Integer.valueOf(params[2]);
                WorkerThread.rulesPort2 = Integer.valueOf(params[3]);
            }

            // Delivery is switched off when there are no delivery settings at all.
            LinkedList<String> delSet = ParseFiles.getDeliverySettings();
            if (delSet == null || delSet.isEmpty())
                ModemThread.deliveryOn = false;
            else
                ModemThread.setDeliverySettings(delSet);

            // Must be set before WorkerThread and NIOAppServer are built, since both depend on it.
            WorkerThread.openServerSocketsOnStart = ParseFiles.getSocketsOnStart();

            worker = new WorkerThread();
            // An empty LOCAL_ADDRESS passes null, which binds all local addresses. The constructor
            // blocks here until the port is free.
            if (localAddress == null || localAddress.isEmpty())
                nioServer = new NIOServer(null, Integer.parseInt(localPort), worker);
            else
                nioServer = new NIOServer(InetAddress.getByName(localAddress),
                        Integer.parseInt(localPort), worker);

            // Resets all device states
            TimerTask setAllOfflineAndOnlineTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        DBHelper.setAllOffline();
                        DBHelper.setOnline();
                    } catch (SQLException ex) {
                        Logger.log(ex);
                    }
                }
            };

            // The NIOServer is built, and its port bound, before any of these threads start. So is
            // the NIOAppServer, whose selector WorkerThread opens the app ports with.
            NIOAppServer nioAppServer = new NIOAppServer(WorkerThread.openServerSocketsOnStart);
            // WorkerThread starts before the selector thread, so it is already running when
            // processMessage is first called.
            java.lang.Thread serverThread = new java.lang.Thread(worker);
            serverThread.start();
            java.lang.Thread nioServerThread = new java.lang.Thread(nioServer);
            nioServerThread.start();
            // The callback flag is read from the database before WorkerAppThread starts.
            WorkerAppThread.setCallbackOn(DBHelper.getCallbackOn());
            new java.lang.Thread(new WorkerAppThread()).start();
            new java.lang.Thread(new ServiceThread(worker, clientAddress,
                    Integer.parseInt(clientPort))).start();
            new java.lang.Thread(new ModemThread()).start();
            new java.lang.Thread(nioAppServer).start();
            new java.lang.Thread(new AvoidMemoryLeaks()).start();
        } catch (HeadlessException | IOException | SQLException ex) {
            Logger.log(ex);
        }
    }
}
