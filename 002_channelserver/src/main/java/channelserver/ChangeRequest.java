package channelserver;

import java.nio.channels.SocketChannel;

/**
 * A request to change the interest ops of a socket, queued for the selector thread
 * (type 2 = change ops).
 */
public class ChangeRequest {
    public SocketChannel socket;
    public int type;
    public int ops;

    public ChangeRequest(SocketChannel socket, int type, int ops) {
        this.socket = socket;
        this.type = type;
        this.ops = ops;
    }
}
