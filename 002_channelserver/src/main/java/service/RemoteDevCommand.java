package service;

/**
 * One commands row held in memory until the device answers (id 0 = internal command).
 */
public class RemoteDevCommand {
    public byte[] command;
    public int attempts;
    public boolean interrupt;
    public long queued;
    public long id;
    public String encapsulation;

    public RemoteDevCommand(byte[] command, int attempts, boolean interrupt, long queued, long id,
            String encapsulation) {
        this.command = command;
        this.attempts = attempts;
        this.interrupt = interrupt;
        this.queued = queued;
        this.id = id;
        this.encapsulation = encapsulation;
    }
}
