/*
 * Builds and parses frames laid out as prefix, one type byte, a two-byte big-endian payload
 * length, payload and postfix, so a 300-byte payload gives a 310-byte frame (5 + 1 + 2 + 300 + 2).
 * Incoming bytes are appended with addData, which picks up the type and length once the header has
 * arrived. isWhole tells when the full frame is in, and isValid checks the framing, returns the
 * payload and carries any surplus bytes into the next frame. The constructors and
 * getCommandMessage build outgoing frames in the same layout.
 */
package channelserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.io.output.ByteArrayOutputStream;

import utils.HexConverter;
import utils.Logger;

public class EncMessage {

    static final byte
            COM0 = 1,
            KEEPALIVE = 2,
            COM1 = 3,
            NOTDETECTED = 0,
            FIRMUPDATE = 4,
            ATMSETUPDATE = 5,
            TC65SETUPDATE = 6,
            DEVICESENTINFO = 11,
            DISPCOMMAND = 12;
    private static final byte
            INTERRUPT = 1,
            NOINTERRUPT = 0,
            LASTANSWERPACKET = 1;
    /**
     * Set by the first addData after creation or after isValid resets the frame; 0 means no bytes
     * have been added yet.
     */
    long initTime = 0;
    public byte type = NOTDETECTED;
    /**
     * Payload length from the header; it stays -1 until the first 8 bytes (prefix, type and
     * length) have arrived.
     */
    private int length = -1;
    private ByteArrayOutputStream data;
    /**
     * Snapshot taken by isValid before the buffer is reset; once it is set, getData returns it
     * instead of the live buffer.
     */
    private byte[] dataByte;
    private static byte[]
            encPrefix = {(byte) 200, (byte) 202, (byte) 203, (byte) 204, (byte) 205},
            encPostfix = {13, 10};
    /**
     * Shared scratch buffer for turning an int into bytes; convLength clears it after each use.
     */
    private static ByteBuffer intBuf = ByteBuffer.allocate(4);

    EncMessage() {
        data = new ByteArrayOutputStream(128);
    }

    EncMessage(byte[] content) throws IOException {
        data = new ByteArrayOutputStream(128);
        addData(encPrefix);
        addData(new byte[]{COM0});
        addData(convLength(content.length));
        addData(content);
        addData(encPostfix);
    }

    EncMessage(byte type, byte[] content) throws IOException {
        data = new ByteArrayOutputStream(128);
        addData(encPrefix);
        addData(new byte[]{type});
        addData(convLength(content.length));
        addData(content);
        addData(encPostfix);
    }

    /**
     * The length field counts the interrupt flag too, so a 4-byte command gets length 5, with the
     * flag as the first payload byte.
     */
    static EncMessage getCommandMessage(byte[] command, boolean interrupt) throws IOException {
        EncMessage em = new EncMessage();
        em.addData(encPrefix);
        em.addData(new byte[]{DISPCOMMAND});
        em.addData(convLength(command.length + 1));
        em.addData(new byte[]{interrupt ? INTERRUPT : NOINTERRUPT});
        em.addData(command);
        em.addData(encPostfix);
        Logger.log("Enc command request: " + HexConverter.bytesToHex(em.getData()));
        return em;
    }

    public boolean isEmpty() {
        return data.size() == 0;
    }

    private void rememberDataByte() {
        this.dataByte = data.toByteArray();
    }

    /**
     * Index 8 is the first payload byte, right after the length field.
     */
    boolean isLastAnswerPacket() {
        int flagIndex = encPrefix.length + 3;
        byte[] d = this.getData();
        return d.length > flagIndex && d[flagIndex] == LASTANSWERPACKET;
    }

    boolean isWhole() {
        // The frame needs the header (8), the payload and the postfix (2), so with length 300 it
        // needs 310 bytes.
        return length > -1 && data.size() >= length + encPrefix.length + 3 + encPostfix.length;
    }

    final void addData(byte[] d) throws IOException {
        data.write(d);
        // Each header field is read only once, so later writes to the same frame do not parse it
        // again.
        if (length == -1 && data.size() >= encPrefix.length + 3) {
            length = parseLength(data.toByteArray());
        }
        if (type == NOTDETECTED && data.size() >= encPrefix.length + 1) {
            type = data.toByteArray()[encPrefix.length];
        }
        if (initTime == 0) {
            initTime = NIOServer.currentTimeMillis();
        }
    }

    public byte[] getData() {
        if (dataByte != null) {
            return dataByte;
        } else {
            return data.toByteArray();
        }
    }

    byte[] isValid() throws IOException {
        byte[] mes = data.toByteArray();
        // The postfix is looked for right after the declared payload, so a frame counts only when
        // both the prefix and the postfix match at those positions.
        if (Arrays.equals(Arrays.copyOfRange(mes, 0, encPrefix.length), encPrefix)
                && Arrays.equals(Arrays.copyOfRange(mes, encPrefix.length + 3 + length, encPrefix.length + 3 + length + encPostfix.length), encPostfix)) {
            int whole1stLength = encPrefix.length + 3 + length + encPostfix.length;
            byte toReturn[] = Arrays.copyOfRange(mes, encPrefix.length + 3, encPrefix.length + 3 + length);
            rememberDataByte();
            // Bytes past the first frame start the next one; resetting the fields first lets
            // addData parse their header afresh.
            if (mes.length > whole1stLength) {
                byte[] rest = new byte[mes.length - whole1stLength];
                System.arraycopy(mes, whole1stLength, rest, 0, rest.length);
                data.reset();
                length = -1;
                type = NOTDETECTED;
                initTime = 0;
                addData(rest);
            } else {
                data.reset();
                length = -1;
                type = NOTDETECTED;
                initTime = 0;
            }
            // Returns the payload alone, without header and postfix.
            return toReturn;
        } else {
            return null;
        }
    }

    private int parseLength(byte[] beginning) {
        byte[] temp = new byte[2];
        System.arraycopy(beginning, encPrefix.length + 1, temp, 0, 2);
        return convLength(temp);
    }

    private static byte[] convLength(int length) {
        // putInt writes big-endian, so the last two bytes are the low 16 bits: 300 gives {0x01,
        // 0x2C}.
        byte[] l = intBuf.putInt(length).array();
        intBuf.clear();
        return new byte[]{l[l.length - 2], l[l.length - 1]};
    }

    private static int convLength(byte[] length) {
        int val = 0;
        for (byte aLength : length) {
            // Bytes are read unsigned and big-endian: {0x01, 0x2C} gives 1, then 1*256+44 = 300.
            val = (val << 8) + (aLength & 0xff);
        }
        return val;
    }

}
