/*
 * Periodically sweeps the per-connection state held in static maps of NIOServer, WorkerThread,
 * NIOAppServer and WorkerAppThread, and drops entries whose channel is no longer live. It is an
 * endless Runnable loop that sleeps, then walks each map with its own iterator and removes stale
 * entries in place, so other threads keep sharing the same map objects. Device-side maps are
 * checked against the keys of NIOServer.keepAlivesMap, while app-side maps are checked against the
 * values of WorkerAppThread.clientChannels. Queued remote commands are pruned separately by
 * attempt count and age, and a device's queue is removed once it is empty.
 */
package channelserver;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.io.output.ByteArrayOutputStream;

import service.RemoteDevCommand;

import utils.Logger;

/**
 * run has no exit path: the loop is unconditional, and the only exception it catches is logged and
 * then ignored.
 */
public class AvoidMemoryLeaks implements Runnable {

    @Override
    public void run() {
        int count = 0;

        while (true) {
            try {//запускаем очистку раз в 12 часов
                // Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000, which is well
                // within int range.
                int sleepTime = 1000 * 60 * 60 * 12;
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // An interrupt only ends the wait early; it is logged, the sweep then runs at once
                // and the loop carries on.
                Logger.log(e);
            }

            //очистка от невостребованных остатков
            for (Iterator<Map.Entry<SocketChannel, DevData>> it = NIOServer.pendingData.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, DevData> entry = it.next();
                // A device channel counts as live only while it is a key of keepAlivesMap. Every
                // device-side map below uses this same test, so a channel dropped from
                // keepAlivesMap loses all its leftovers at the next sweep.
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    // Removing through the iterator deletes the entry from the underlying map
                    // during the walk, with no second lookup by key.
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, String>> it = NIOServer.imeiOnline.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, String> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<String, SocketChannel>> it = NIOServer.onlineImei.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, SocketChannel> entry = it.next();
                // onlineImei is keyed by the IMEI string, so liveness is tested on the channel
                // held as the value instead of the key.
                if (!NIOServer.keepAlivesMap.containsKey(entry.getValue())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, Integer>> it = NIOServer.traffic.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, Integer> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, String>> it = WorkerThread.waitImei.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, String> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, ByteArrayOutputStream[]>> it = WorkerThread.commandAnswers.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, ByteArrayOutputStream[]> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, ArrayList<String>>> it = WorkerThread.notAuthYet.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, ArrayList<String>> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, Device.Address>> it = WorkerThread.devicesForPorts.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, Device.Address> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, DevData>> it = NIOAppServer.pendingData.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, DevData> entry = it.next();
                // An app-side channel is kept only if it appears among the values of
                // clientChannels; keepAlivesMap plays no part for these maps.
                if (!WorkerAppThread.clientChannels.containsValue(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, Device.Address>> it = WorkerAppThread.channelsClient.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, Device.Address> entry = it.next();
                // This is the same app-side test, applied to the map from channel to device
                // address.
                if (!WorkerAppThread.clientChannels.containsValue(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, Float>> it = WorkerThread.encapsProtocols.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, Float> entry = it.next();
                // encapsProtocols, dataFromDev and serverDevices are all pruned with the
                // device-side keepAlivesMap rule.
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, EncMessage>> it = WorkerThread.dataFromDev.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, EncMessage> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            for (Iterator<Map.Entry<SocketChannel, String>> it = WorkerThread.serverDevices.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<SocketChannel, String> entry = it.next();
                if (!NIOServer.keepAlivesMap.containsKey(entry.getKey())) {
                    it.remove();
                    count++;
                }
            }

            // удаляем команды, превысившие число попыток или пролежавшие в очереди больше суток,
            // пустые очереди удаляем целиком
            for (Iterator<Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>>> it = WorkerThread.devCommands.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ConcurrentLinkedQueue<RemoteDevCommand>> entry = it.next();
                ConcurrentLinkedQueue<RemoteDevCommand> list = entry.getValue();
                // A null queue is skipped, and its entry stays in devCommands.
                if (list != null) {
                    for (Iterator<RemoteDevCommand> iter = list.iterator(); iter.hasNext(); ) {
                        RemoteDevCommand rdc = iter.next();
                        // A command is dropped once its attempts exceed NIOServer.maxRemAttempts
                        // (reaching the limit exactly keeps it), or once
                        // NIOServer.currentTimeMillis() minus its queued time exceeds
                        // WorkerThread.remoteLifeTime. For example, with a limit of 3, a command
                        // at 3 attempts stays and one at 4 goes.
                        if (rdc.attempts > NIOServer.maxRemAttempts || NIOServer.currentTimeMillis() - rdc.queued > WorkerThread.remoteLifeTime)
                            iter.remove();
                    }
                    // The emptiness check runs only after pruning, so an IMEI whose last commands
                    // have just expired leaves devCommands in the same sweep.
                    if (list.isEmpty()) {
                        it.remove();
                        count++;
                    }
                }
            }
        }
    }
}
