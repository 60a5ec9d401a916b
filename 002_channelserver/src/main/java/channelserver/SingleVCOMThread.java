/*
 * Relays bytes between a serial port named "COM" plus pair and the device channel found in
 * WorkerThread.portsForDevices for the same address. The run loop opens the port at 9600 8N1 and
 * waits for carrier detect. About every 100 ms it forwards what the port has read to the device,
 * framed by EncMessage when the device uses it, and writes to the port whatever other threads
 * queued through addDataToApp. When no device channel exists, incoming bytes are dropped and, if
 * callback is set, a call to the address is queued with ModemThread at most once per
 * callbackTimeout. Writes move the device state to DATA and back to ONLINE 15 seconds after the
 * last write, and errors close the port so the loop opens it again.
 */
package channelserver;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.TimerTask;

import service.ModemThread;

import utils.Logger;

public class SingleVCOMThread extends Thread {

    /**
     * com comes from address.ip and pair from address.port; together they rebuild the address used
     * for channel lookups and callbacks.
     */
    private Integer com, pair;
    /**
     * Cleared each time the port is opened and whenever carrier returns, so bytes queued while no
     * session was up are never written.
     */
    private final List<byte[]> dataToApp = Collections.synchronizedList(new ArrayList<>());
    private SerialPort serialPort;
    private boolean callback;
    /**
     * Time of the last queued callback; 0 lets the first one through at once.
     */
    private long lastCallbackStamp = 0;
    private String imei;
    /**
     * Pending ONLINE reset; null means no write is awaiting one, so the next write sets DATA.
     */
    private TimerTask lastTt = null;
    private final Object stateLock = new Object();

    /**
     * Integer.parseInt throws NumberFormatException when address.ip is not a whole number.
     */
    SingleVCOMThread(Device.Address address, String imei, boolean callback) {
        com = Integer.parseInt(address.ip);
        pair = address.port;
        this.imei = imei;
        this.callback = callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    void addDataToApp(byte[] data) {
        dataToApp.add(data);
    }

    @Override
    public void run() {
        OutputStream out = null;
        InputStream in = null;
        try {
            // Two seconds pass before the first attempt to open the port.
            Thread.sleep(2 * 1000);
            SocketChannel socketChannel;

            while (true) {
                Enumeration ports = CommPortIdentifier.getPortIdentifiers();
                while (ports.hasMoreElements()) {
                    ((CommPortIdentifier) ports.nextElement()).getName();
                }

                dataToApp.clear();
                try {
                    CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier("COM" + pair);
                    // Waits up to 100 ms for the port; if it is held elsewhere, the
                    // PortInUseException path waits 10 seconds before trying again.
                    CommPort commPort = portIdentifier.open(this.getClass().getName(), 100);
                    if (commPort instanceof SerialPort) {
                        serialPort = (SerialPort) commPort;
                    } else {
                        // continue still runs the finally block, so the port is closed and the
                        // loop pauses 500 ms before the next attempt.
                        continue;
                    }

                    serialPort.setSerialPortParams(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);

                    // Nothing is read or written until carrier detect is up.
                    while (!serialPort.isCD()) {
                        Thread.sleep(1000);
                    }

                    dataToApp.clear();

                    try {
                        in = serialPort.getInputStream();
                        out = serialPort.getOutputStream();
                        serialPort.setRTS(true);
                    } catch (IOException ex) {
                        Logger.log(ex);
                        // After this close the finally block closes again and sleeps another 500
                        // ms, so the retry comes about one second later.
                        close(in, out);
                        Thread.sleep(500);
                        continue;
                    }

                    while (true) {
                        try {
                            if (in.available() > 0) {
                                // The channel is looked up again on every read, so a device that
                                // connects later is used from its next read on.
                                socketChannel = WorkerThread.portsForDevices.get(new Device.Address("" + com, pair, false));
                                byte[] data = new byte[in.available()];
                                in.read(data);
                                // Bytes read while no channel exists are discarded. With callback
                                // on, a call at time t blocks further calls until t plus
                                // callbackTimeout.
                                if (socketChannel == null) { // device is not ready, wake it up if enabled
                                    if (callback && NIOServer.currentTimeMillis() - lastCallbackStamp > WorkerAppThread.callbackTimeout) {
                                        ModemThread.addCall(new Device.Address("" + com, pair, false));
                                        lastCallbackStamp = NIOServer.currentTimeMillis();
                                    }
                                } else if (WorkerThread.devUseEnc(socketChannel)) {
                                    try {
                                        // Wraps the bytes as a COM0-type frame with prefix, length
                                        // and postfix.
                                        EncMessage em = new EncMessage(data);
                                        NIOServer.send(socketChannel, em.getData(), true);
                                    } catch (IOException e) {
                                        Logger.log(e);
                                        // A failure to build the frame drops the device
                                        // connection.
                                        NIOServer.breakConnection(null, socketChannel);
                                    }
                                } else {
                                    NIOServer.send(socketChannel, data, true);
                                }
                            }
                        } catch (IOException ex) {
                            Logger.log(ex);
                            // A read failure leaves the inner loop; finally closes the port and
                            // the outer loop reopens it.
                            break;
                        }
                        if (!dataToApp.isEmpty()) {
                            try {
                                // Only this thread removes, so the first array stays put while
                                // addDataToApp appends from other threads.
                                while (!dataToApp.isEmpty()) {
                                    byte[] b = dataToApp.get(0);
                                    out.write(b);
                                    dataToApp.remove(0);
                                }
                            } catch (IOException ex) {
                                Logger.log(ex);
                                // A write failure also reopens the port; arrays not yet removed
                                // stay queued but are cleared on reopen.
                                break;
                            }
                            // Same state scheme as NIOAppServer.write: 2 on the first write, then
                            // 1 fifteen seconds after the last. lastTt is read and set under
                            // stateLock by this thread and by the timer task.
                            synchronized (stateLock) {
                                if (lastTt != null) {
                                    lastTt.cancel();
                                } else {
                                    try {
                                        DBHelper.setState(imei, Device.DATA);
                                    } catch (SQLException e) {
                                        Logger.log(e);
                                    }
                                }
                                lastTt = new TimerTask() {
                                    @Override
                                    public void run() {
                                        synchronized (stateLock) {
                                            // A task that a newer write has replaced does nothing.
                                            if (lastTt != this) {
                                                return;
                                            }
                                            try {
                                                DBHelper.setState(imei, Device.ONLINE);
                                                lastTt = null;
                                            } catch (SQLException e) {
                                                Logger.log(e);
                                            }
                                        }
                                    }
                                };
                                // Each write cancels the prior task, so with writes at 0 s and 10
                                // s the state goes back to ONLINE at 25 s.
                                NIOAppServer.dataTimer.schedule(lastTt, 15 * 1000);
                            }
                        }
                        Thread.sleep(5 * 20);
                        // Loss of carrier keeps the open port and streams but drops the data
                        // queued while it was down.
                        if (!serialPort.isCD()) {
                            while (!serialPort.isCD()) {
                                Thread.sleep(1000);
                            }
                            dataToApp.clear();
                        }
                    }
                } catch (UnsupportedCommOperationException | NoSuchPortException | PortInUseException ex) {
                    Logger.log(ex);
                    Thread.sleep(10 * 1000);
                } finally {
                    // Runs after every pass of the outer loop, whether it ended by an error or by
                    // continue.
                    close(in, out);
                    Thread.sleep(500);
                }
            }
        } catch (InterruptedException e) {
            Logger.log(e);
            close(in, out);
        } catch (Exception ex) {
            // Any other exception is logged and ends the thread.
            Logger.log(ex);
        }
    }

    /**
     * Each close is attempted even if an earlier one fails.
     */
    private void close(InputStream in, OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }
        if (serialPort != null) {
            serialPort.close();
        }
    }

}
