package channelserver;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Level;

import utils.Logger;

/**
 * Class to assure travel of data between APP clients and remote devices through the main server.
 */
public class NIOAppServer implements Runnable {

    private static Selector selector;
    private static final List<ChangeRequest> changeRequests = Collections.synchronizedList(new ArrayList<>());
    /**
     * One buffer serves every client. A read delivers at most 8192 bytes, so a message can reach
     * processMessage in several pieces.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(8192);
    /**
     * Keeps insertion order (accessOrder false). The selector thread and send() callers both go
     * through the synchronized wrapper.
     */
    static final Map<SocketChannel, DevData> pendingData = Collections.synchronizedMap(
            new LinkedHashMap<>(100, 0.75f, false));
    /**
     * Pending state resets by socket, shared by both selector threads, the timer and
     * breakConnection. A task removes only its own entry, never one that a later write has put.
     */
    static Map<SocketChannel, TimerTask> devStateTimerTasks = Collections.synchronizedMap(new HashMap<>());
    static Timer dataTimer = new Timer();
    /**
     * Starts at 1 and only grows; initSelector reports its first bind failure (the one that makes
     * it 2), and restartServerSocket reports a bind failure only while it is still 1.
     */
    private static int bindFailed = 1;

    NIOAppServer(boolean openSocketsOnStart) throws SQLException, IOException {
        initSelector(openSocketsOnStart);
    }
    
    /**
     * Initializes the selector and registers a server socket channel for every IP device address.
     * @param openSocketsOnStart - true to open the server sockets right away
     * @throws SQLException
     * @throws IOException 
     */
    private static void initSelector(boolean openSocketsOnStart) throws SQLException, IOException {
        // Create a new selector
        Selector socketSelector = SelectorProvider.provider().openSelector();
        boolean firstErMes = true;
        Device.AddressImei[] addresses = DBHelper.getPortsAndIPs();
        for (Device.AddressImei address : addresses) {
            if (address.address.isIp) {
                // An IP device with no stored address gets a free IP and port from the database,
                // which is saved before any socket is opened.
                if (address.address.ip == null || address.address.ip.isEmpty()) {
                    Device.Address deviceAddress = DBHelper.getFreeIpAndPort();
                    if (deviceAddress == null) {
                        // Running out of free addresses is reported once per call. Devices
                        // affected get no server socket.
                        if (firstErMes) {
                            DBHelper.addEventMessage(DBHelper.language[36], Level.ERROR);
                            firstErMes = false;
                        }
                        continue;
                    }
                    DBHelper.updateDeviceAddress(address.imei, deviceAddress);
                    address.address = deviceAddress;
                } 
                if (openSocketsOnStart) {
                    ServerSocketChannel serverChannel = ServerSocketChannel.open();
                    serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                    serverChannel.configureBlocking(false);
                    // Bind the server socket to the specified address and port
                    InetSocketAddress isa = new InetSocketAddress(address.address.ip, address.address.port);                    
                    // Registration and bookkeeping happen before bind, so a channel whose bind
                    // fails stays registered and listed in WorkerAppThread.
                    serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);  
                    WorkerAppThread.addServerChannel(address.address, serverChannel);
                    try {
                        serverChannel.socket().bind(isa);
                    } catch (BindException ex) {
                        Logger.log("Address is already bound - Address: " + address.address, ex);
                        bindFailed++;
                        if (bindFailed == 2) {
                            DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
                        }
                    }
                }
            }
        }
        // The selector stays null until every channel from the database has been handled.
        selector = socketSelector;
    }

    /**
     * Adds server socket channel.
     *
     * @param address
     * @throws IOException
     */
    static void addServerSocket(Device.Address address) throws IOException {
        // Each address gets at most one server channel, so a repeated call does nothing.
        if (WorkerAppThread.isAddressAlreadyBound(address)) {
            Logger.log("Socket is already bound - " + address.ip + ":" + address.port);
            return;
        }
        ServerSocketChannel serverChannel = ServerSocketChannel.open();
        serverChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
        serverChannel.configureBlocking(false);
        // Bind the server socket to the specified address and port
        InetSocketAddress isa = new InetSocketAddress(address.ip, address.port);
        // A backlog of 1 allows one pending connection per device address.
        serverChannel.socket().bind(isa, 1);
        // Bookkeeping before registration: accept() looks the channel's address up as soon as the
        // selector reports a pending client.
        WorkerAppThread.addServerChannel(address, serverChannel);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        Logger.log("START APP TCP - " + address.ip + ":" + address.port);
    }

    private void accept(SelectionKey key) throws IOException {
        // For an accept to be pending the channel must be a server socket channel.
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        Device.Address address = WorkerAppThread.channelsServer.get(serverSocketChannel);
        // Only one app client per address: any existing client is closed before the new one is
        // accepted.
        SocketChannel old = WorkerAppThread.clientChannels.get(address);
        if (old != null) {
            WorkerAppThread.closeClientChannel(old);
        }
        // Accept the connection and make it non-blocking
        SocketChannel socketChannel = serverSocketChannel.accept();
        Socket socket = socketChannel.socket();
        // Nagle is off so short messages go out without delay.
        socket.setTcpNoDelay(true);
        socketChannel.configureBlocking(false);
        // Register the new SocketChannel with our Selector, indicating we'd like to be notified when there's data waiting to be read
        socketChannel.register(selector, SelectionKey.OP_READ);
        WorkerAppThread.addClientChannel(address, socketChannel);
    }

    /**
     * Shut down all connections
     */
    static void closeAll() {
        if (WorkerAppThread.clientChannels != null) {
            for (Map.Entry<Device.Address, SocketChannel> entry : WorkerAppThread.clientChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
        if (WorkerAppThread.serverChannels != null) {
            for (Map.Entry<Device.Address, ServerSocketChannel> entry : WorkerAppThread.serverChannels.entrySet()) {
                try {
                    entry.getValue().close();
                } catch (IOException e) {
                    Logger.log(e);
                }
            }
        }
    }

    private void read(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        // Clear out our read buffer so it's ready for new data
        readBuffer.clear();
        // Attempt to read off the channel
        int numRead;
        try {
            numRead = socketChannel.read(readBuffer);
        } catch (IOException e) {
            // The remote forcibly closed the connection, cancel the selection key and close the channel.
            Logger.log(e);
            // On a read error the client is removed from WorkerAppThread and its key cancelled, so
            // the selector no longer reports it.
            WorkerAppThread.closeClientChannel(socketChannel);
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            return;
        }
        readBuffer.flip();
        if (numRead == -1) {
            // Remote entity shut the socket down cleanly. Do the same from our end and cancel the channel.
            try {
                socketChannel.close();
                key.cancel();
            } catch (IOException ex) {
                Logger.log(ex);
            }
            WorkerAppThread.closeClientChannel(socketChannel);
            return;
        }
        // Hand the data off to our worker thread
        byte[] actualMessage = new byte[numRead];
        // Copies only the bytes read, because readBuffer is reused on the next event.
        System.arraycopy(readBuffer.array(), 0, actualMessage, 0, numRead);
        WorkerAppThread.processMessage(socketChannel, actualMessage);
    }

    /**
     * Sends data to the web app.
     * @param socket
     * @param data
     * @param imei 
     */
    public static void send(SocketChannel socket, byte[] data, String imei) {
        if (socket == null || data == null) {
            return;
        }
        // The request and the data are queued under the map's lock, so two sends to one socket
        // share one DevData and write() finds the data once the write interest is used.
        synchronized (pendingData) {
            // Interest ops are changed on the selector thread, not here. run() applies queued requests
            // (type 2 sets ops) on its next pass.
            changeRequests.add(new ChangeRequest(socket, 2, SelectionKey.OP_WRITE));
            DevData dd = pendingData.get(socket);
            // Nothing queued for this socket yet.
            if (dd == null) {
                // A new DevData takes this imei. Later sends to the same socket reuse the first one.
                dd = (new DevData(imei, true));
            }
            dd.data.add(data);
            pendingData.put(socket, dd);
        }
        // Finally, wake up the selecting thread so it can make the required changes
        NIOAppServer.selector.wakeup();
    }

    private void write(SelectionKey key) {
        SocketChannel socketChannel = (SocketChannel) key.channel();
        DevData dd = pendingData.get(socketChannel);
        // Writes every queued array in order, removing each one, then marks the device busy.
        // An array that the socket takes only in part keeps its rest for the next OP_WRITE.
        if (dd != null && dd.data != null && !dd.data.isEmpty()) {
            while (!dd.data.isEmpty()) {
                if (dd.data.get(0) != null) {
                    ByteBuffer buf = ByteBuffer.wrap(dd.data.get(0));
                    try {
                        socketChannel.write(buf);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        key.cancel();
                        try {
                            key.channel().close();
                        } catch (IOException exx) {
                            Logger.log(exx);
                        }
                        WorkerAppThread.closeClientChannel(socketChannel);
                        return;
                    }
                    // A full send buffer takes only part of the array: the rest stays first in the
                    // queue and the key stays writable for the next OP_WRITE.
                    if (buf.hasRemaining()) {
                        dd.data.set(0, Arrays.copyOfRange(buf.array(), buf.position(), buf.limit()));
                        return;
                    }
                }
                dd.data.remove(0);
            }
            // Device state is 2 on the first write and goes back to 1 fifteen seconds after the
            // last write. Each write cancels and replaces the pending reset, so setState(2) runs
            // only when no reset is pending.
            TimerTask prev = devStateTimerTasks.get(socketChannel);
            if (prev != null) {
                prev.cancel();
            } else {
                try {
                    DBHelper.setState(dd.imei, Device.DATA);
                } catch (SQLException e) {
                    Logger.log(e);
                }
            }
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    try {
                        DBHelper.setState(dd.imei, Device.ONLINE);
                        devStateTimerTasks.remove(socketChannel, this);
                    } catch (SQLException e) {
                        Logger.log(e);
                    }
                }
            };
            devStateTimerTasks.put(socketChannel, tt);
            dataTimer.schedule(tt, 15 * 1000);
        }
        // Returns to read interest even when nothing was queued, so the key is not reported
        // writable again.
        key.interestOps(SelectionKey.OP_READ); // indicate the selector to resume listening for data from the specific socket
    }

    @Override
    public void run() {
        while (true) {
            // Process any pending changes
            if (!changeRequests.isEmpty()) {
                // Checked again under the list lock because send() adds requests from other
                // threads.
                synchronized (changeRequests) {
                    if (!changeRequests.isEmpty()) {
                        Iterator changes = changeRequests.iterator();
                        while (changes.hasNext()) {
                            ChangeRequest change = (ChangeRequest) changes.next();
                            if (change.type == 2) {
                                SelectionKey key = change.socket.keyFor(selector);
                                // No key means the channel is not registered with this selector,
                                // so it is closed and the request dropped.
                                if (key == null) {
                                    try {
                                        change.socket.close();
                                    } catch (IOException ex) {
                                        Logger.log(ex);
                                    }
                                    changes.remove();
                                    continue;
                                }
                                if (key.isValid()) {
                                    key.interestOps(change.ops);
                                }
                                changes.remove();
                            }
                        }
                        changeRequests.clear();
                    }
                }
            }
            // Poll the registered channels for events
            try {
                // Non-blocking poll. With no ready keys the loop sleeps 50 ms, so queued changes
                // are applied at least that often.
                if (selector.selectNow() == 0) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex) {
                        Logger.log(ex);
                    }
                    continue;
                }
            } catch (IOException ex) {
                Logger.log(ex);
                continue;
            }
            // Iterate over the set of keys for which events are available
            Iterator selectedKeys = selector.selectedKeys().iterator();
            while (selectedKeys.hasNext()) {
                try {
                    SelectionKey key = (SelectionKey) selectedKeys.next();
                    // Selected keys must be removed by hand, or the next select reports them
                    // again.
                    selectedKeys.remove();
                    if (key.isAcceptable()) {
                        try {
                            accept(key);
                        } catch (IOException ex) {
                            Logger.log(ex);
                            // A failed accept restarts the server socket for that address.
                            Device.Address appClientAddr = WorkerAppThread.channelsServer.get((ServerSocketChannel) key.channel());
                            // Connection is closed, allow restart.
                            restartServerSocket(appClientAddr, false);
                        }
                    } else if (key.isReadable()) {
                        try {
                            read(key);
                        } catch (NullPointerException e) {
                            Logger.log(e);
                        }
                    } else if (key.isWritable()) {
                        try {
                            write(key);
                        } catch (NullPointerException e) {
                            Logger.log(e);
                        }
                    }
                } catch (CancelledKeyException ex) {
                    Logger.log(ex);
                }
            }
        }
    }

    /**
     * Restart the server socket.
     * @param address
     * @param informNioApp 
     */
    private static void restartServerSocket(Device.Address address, boolean informNioApp) {
        SocketChannel deviceChannel = WorkerThread.stopAppTCPThread(address, informNioApp);
        try {
            WorkerThread.startAppTCPThread(address, deviceChannel);
        } catch (IOException exx) {
            Logger.log(exx);
            // Reported only if no bind failed during startup, while bindFailed still holds its
            // initial 1.
            if (bindFailed == 1) {
                DBHelper.addEventMessage(DBHelper.language[25], Level.ERROR);
            }
        }
    }

}
