package channelserver;

import enums.MessageType;

import java.nio.channels.SocketChannel;

/**
 * Data read from a socket, queued for a worker thread together with its kind.
 */
public class DeviceMessage {
    public SocketChannel socket;
    private byte[] data;
    private MessageType type;

    public DeviceMessage(SocketChannel socket, byte[] data, MessageType type) {
        this.socket = socket;
        this.data = data;
        this.type = type;
    }

    public byte[] getData() {
        return data;
    }

    public MessageType getType() {
        return type;
    }
}
