/*
 * Forwards data received on application-side client sockets to the device linked to that socket's
 * address, with a single consumer thread per instance draining a shared event queue.
 * processMessage is the producer: it wraps each buffer in a DeviceMessage and puts it on the
 * queue, and run takes messages one at a time. The two pairs of concurrent maps are inverse
 * lookups that must be kept in step, so registration and closing go through addServerChannel,
 * addClientChannel and closeClientChannel. When the device for an address listed in callbackOn is
 * not reachable, the worker asks ModemThread to call it, rate-limited per address by
 * callbackTimeout.
 */
package channelserver;

import enums.MessageType;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import service.ModemThread;

import utils.Logger;

public class WorkerAppThread implements Runnable {

    /**
     * Unbounded, so put in processMessage never waits for capacity and only fails when the
     * producing thread is interrupted.
     */
    private static final BlockingQueue<DeviceMessage> queueEvent = new LinkedBlockingQueue<>();
    /**
     * serverChannels and channelsServer are inverse maps, as are clientChannels and
     * channelsClient; 100, 0.75 and 2 are sizing and concurrency hints only.
     */
    static final ConcurrentHashMap<Device.Address, ServerSocketChannel> serverChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final ConcurrentHashMap<ServerSocketChannel, Device.Address> channelsServer = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final ConcurrentHashMap<Device.Address, SocketChannel> clientChannels = new ConcurrentHashMap<>(100, 0.75f, 2);
    static final ConcurrentHashMap<SocketChannel, Device.Address> channelsClient = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * Time of the last queued callback per address, on the NIOServer.currentTimeMillis clock; read
     * by canCallNow.
     */
    private static final ConcurrentHashMap<Device.Address, Long> lastCallbacks = new ConcurrentHashMap<>(100, 0.75f, 2);
    /**
     * A synchronized list, so contains calls from the worker and addAll from setCallbackOn do not
     * interleave.
     */
    static final List<Device.Address> callbackOn = Collections.synchronizedList(new ArrayList<>());
    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    static final int callbackTimeout = 5 * 60 * 1000;
    
    /**
     * Appends rather than replaces, so repeated calls accumulate entries.
     */
    static void setCallbackOn(List<Device.Address> callbackOn) {
        WorkerAppThread.callbackOn.addAll(callbackOn);
    }
    
    /**
     * True if the address was never called or more than 300000 ms have passed; a call recorded at
     * 1000000 allows the next only once the clock passes 1300000.
     */
    private static boolean canCallNow(Device.Address address) {
        Long was = lastCallbacks.get(address);
        return was == null || NIOServer.currentTimeMillis() - was > callbackTimeout;
    }
    
    /**
     * Tags the buffer as DATA with its source socket; if interrupted while putting, the message is
     * logged and dropped.
     */
    static void processMessage(SocketChannel socket, byte[] buf) {
        try {
            queueEvent.put(new DeviceMessage(socket, buf, MessageType.DATA));
        } catch (InterruptedException ex) {
            Logger.log(ex);
        }
    }
    
    static void addServerChannel(Device.Address address, ServerSocketChannel sc) {
        serverChannels.put(address, sc);
        channelsServer.put(sc, address);
    }
    
    static boolean isAddressAlreadyBound(Device.Address address) {
        return serverChannels.containsKey(address);
    }
    
    static void addClientChannel(Device.Address address, SocketChannel sc) {
        clientChannels.put(address, sc);
        channelsClient.put(sc, address);
    }
    
    /**
     * Finds the address through the reverse map first, then removes the forward entry; an unknown
     * socket still has its pending data cleared in NIOAppServer.
     */
    static void closeClientChannel(SocketChannel sc) {
        Device.Address address = channelsClient.remove(sc);
        if (address != null) {
            clientChannels.remove(address);
        }
        NIOAppServer.pendingData.remove(sc);
    }
    
    @Override
    public void run() {
        DeviceMessage dataEvent = null;
        while (true) {
            SocketChannel dest;
            Device.Address address;
            
            try {
                dataEvent = queueEvent.take();
            } catch (InterruptedException e) {
                Logger.log(e);
                // No new message was taken, so the previous one is not handled again.
                continue;
            }
            
            address = null;
            if (dataEvent != null) {
                // A socket closed between enqueue and take is no longer in channelsClient, so its
                // message yields null and is dropped.
                address = channelsClient.get(dataEvent.socket);
            }
            
            if (address == null) {
                continue;
            }
            
            // The device-side channel bound to this address; null means the device is not
            // connected.
            dest = WorkerThread.portsForDevices.get(address);
            if (dest == null) {
                // A call is queued only if callbacks are on for the address, the modem thread is
                // alive and the timeout has passed; the timestamp is recorded only when a call is
                // actually queued.
                if (callbackOn.contains(address) && ModemThread.isAlive() && canCallNow(address)) {
                    ModemThread.addCall(address);
                    lastCallbacks.put(address, NIOServer.currentTimeMillis());
                }
                continue;
            }
            
            if (WorkerThread.serverDevices.containsKey(dest)) {
                continue;
            }
            
            // A device channel with no registered IMEI is handled like a missing connection and
            // can trigger the same callback.
            String imei = NIOServer.imeiOnline.get(dest);
            if (imei == null) {
                if (callbackOn.contains(address) && ModemThread.isAlive() && canCallNow(address)) {
                    ModemThread.addCall(address);
                    lastCallbacks.put(address, NIOServer.currentTimeMillis());
                }
                continue;
            }
            
            // Data arriving while the device is in a settings exchange, a firmware update or still
            // awaiting its IMEI is dropped, not forwarded.
            if (WorkerThread.atmSettings.containsKey(imei) || WorkerThread.tc65Settings.containsKey(imei)
                    || WorkerThread.updateFirmware.containsKey(imei)
                    || WorkerThread.waitImei.containsKey(dest)) {
                continue;
            }
            // Encrypted devices get the payload wrapped by EncMessage; an IOException breaks the
            // device connection and loses this message.
            if (WorkerThread.devUseEnc(dest)) {
                try {
                    EncMessage em = new EncMessage(dataEvent.getData());
                    NIOServer.send(dest, em.getData(), true);
                } catch (IOException e) {
                    Logger.log(e);
                    NIOServer.breakConnection(null, dest);
                }
            } else {
                NIOServer.send(dest, dataEvent.getData(), true);
            }
        }
    }

}
