/*
 * Decodes the byte messages exchanged with devices: asynchronous GPIO, ADC and COM-port change
 * reports, periodic ADC samples, and answers to commands the server sent. Each parse* method
 * checks the payload length, reads a leading channel byte, then walks fixed-size records whose
 * 6-byte big-endian timestamps count milliseconds from the protocol epoch; protTimestampDif shifts
 * these into Java epoch milliseconds. The answer helpers classify a message by the sign byte at
 * index 1, or by a password prefix, and cut out either the command text or the useful payload. All
 * timestamp parsing goes through one shared static ByteBuffer, which each call fills and then
 * clears.
 */
package channelserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

import utils.HexConverter;
import utils.Logger;

public class Command {

    public static byte[] GETALLSETTINGS = new byte[]{0x24, 0x73, 0x65, 0x74, 0x73, 0x3F, 0x0D};

    static byte[] GPIOCHANGE = new byte[]{0x40, 0x06};
    static byte[] ADCPERIODVOLT = new byte[]{0x40, 0x07};
    static byte[] ADCPERIODCUR = new byte[]{0x40, 0x08};
    static byte[] ADCCHANGEVOLT = new byte[]{0x40, 0x09};
    static byte[] ADCCHANGECUR = new byte[]{0x40, 0x0A};
    static byte[] COMCHANGE = new byte[]{0x40, 0x0B};

    /**
     * Computed once at class load from the raw offset, which excludes daylight saving, so device
     * times are read as standard local time. For example, at a raw offset of +3 h (10,800,000 ms)
     * the shift is 1230768000000 - 10800000 = 1230757200000.
     */
    private static long protTimestampDif = 1230768000000L - TimeZone.getDefault().getRawOffset();
    //начало отсчёта времени в протоколе (01.01.2009) в мс, с учётом текущего часового пояса

    private static ByteBuffer longBuffer = ByteBuffer.allocate(8); //для парсинга байтов в long

    private final static byte REQUESTSIGN = 0x40; // "@"
    private final static byte COMMANDSIGN = 0x24; // "$"
    public final static byte ERRORSIGN = 0x25; // "%"

    public final static int SETGPIOID = 1;
    public final static int SETDCDID = 2;
    public final static int SETDSRID = 3;
    public final static int SETCTSID = 4;
    public final static int SETRIID = 5;
    public final static int GETGPIOID = 6;
    public final static int GETCOMID = 7;
    final static int GPIOCHANGEID = 8;
    final static int ADCPERIODVOLTID = 9;
    final static int ADCPERIODCURID = 10;
    final static int ADCCHANGEVOLTID = 11;
    final static int ADCCHANGECURID = 12;
    final static int COMCHANGEID = 13;
    public final static int CSQID = 14;
    final static int USSDID = 21;
    public final static int LBSID = 15;
    final static int TEMPID = 16;
    public final static int IPRID = 17;
    public final static int SIMID = 18;
    public final static int WAITID = 19;
    public final static int DELCOUNTERID = 20;


    static public class ComChange { //Обрабатываем асинхронное сообщение об изменении состояния COM-порта
        byte com, state;
        long time;

        ComChange(byte com, long time, byte state) {
            this.com = com;
            this.time = time;
            this.state = state;
        }

        /**
         * Gives the raw (channel, state) bytes. toString decodes the same bytes as UTF-8, so a
         * byte that is not valid UTF-8 on its own comes out as a replacement character.
         */
        byte[] toByte() {
            return new byte[]{com, state};
        }

        @Override
        public String toString() {
            return new String(new byte[]{com, state}, StandardCharsets.UTF_8);
        }
    }

    static public class AdcChange { //Обрабатываем асинхронное сообщение об изменении показаний АЦП
        byte gpio;
        long time;
        byte[] state;

        AdcChange(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }

        /**
         * Needs state to hold at least two bytes; both ADC parsers always pass exactly two.
         */
        byte[] toByte() {
            return new byte[]{gpio, state[0], state[1]};
        }

        @Override
        public String toString() {
            return new String(new byte[]{gpio, state[0], state[1]}, StandardCharsets.UTF_8);
        }
    }

    static public class AdcPeriod { //Обрабатываем пришедшее нам периодическое показание АЦП
        byte gpio;
        long time;
        byte[] state;

        AdcPeriod(byte gpio, long time, byte[] state) {
            this.gpio = gpio;
            this.time = time;
            this.state = state;
        }

        byte[] toByte() {
            return new byte[]{gpio, state[0], state[1]};
        }

        @Override
        public String toString() {
            return new String(new byte[]{gpio, state[0], state[1]}, StandardCharsets.UTF_8);
        }
    }

    static public class GpioChange { //Обрабатываем пришедшее нам асинхронное сообщение об изменении состояния дискретного сигнала
        byte state, gpio;
        long time;

        GpioChange(byte gpio, byte state, long time) {
            this.gpio = gpio;
            this.state = state;
            this.time = time;
        }

        byte[] toByte() {
            return new byte[]{gpio, state};
        }

        @Override
        public String toString() {
            return new String(new byte[]{gpio, state}, StandardCharsets.UTF_8);
        }
    }


    static LinkedList<GpioChange> parseGpioChange(byte[] mesContent) {
        // The message is one GPIO byte followed by records spaced 8 bytes apart. The length must
        // be a positive multiple of 8, and any other length returns null.
        if ((mesContent.length % 8 != 0) || mesContent.length < 8) return null;

        byte gpio = mesContent[0];
        LinkedList<GpioChange> res = new LinkedList<>();

        byte state;
        long dt, time, lastTime = 0;

        // The record at ind supplies the state at ind and a 6-byte timestamp at ind+1..ind+6. With
        // 16 bytes, records start at 1 and 9; the loop stops once fewer than 7 bytes remain from
        // ind.
        for (int ind = 1; mesContent.length >= ind + 8 - 1; ind +=8) {
            state = mesContent[ind];

            // One state outside 0 and 1 rejects the whole message with null, discarding the
            // records already parsed.
            if (state != 0 && state != 1) return null;

            dt = bytesToLong(mesContent, ind + 1, 6);//dt - время в мс, прошедшее с 01.01.2009 (записано в 6 байт)

            time = protTimestampDif + dt;
            // Equal consecutive timestamps are separated by 1 ms. The check looks only at the
            // previous entry's final time, so three records all at t become t, t+1, t.
            if (time == lastTime) time += 1;
            lastTime = time;
            res.add(new GpioChange(gpio, state, lastTime));
        }

        return res;
    }

    static LinkedList<ComChange> parseComChange(byte[] answer) {
        // The message is a COM byte plus 7-byte records (state, then a 6-byte time). The length
        // must be 1 more than a multiple of 7 and at least 8; for example, 15 bytes give two
        // records, at 1 and 8.
        if (((answer.length % 7) != 1) || (answer.length < 8)) return null;

        byte com = answer[0];
        LinkedList<ComChange> res = new LinkedList<>();

        byte state;
        long time, lastTime = 0;

        for (int ind = 1; answer.length > ind + 7 - 1; ind += 7) {
            state = answer[ind];
            time = protTimestampDif + bytesToLong(answer, ind + 1, 6);

            if (time == lastTime) time += 1;
            lastTime = time;
            res.add(new ComChange(com, time, state));
        }

        return res;
    }

    static LinkedList<AdcPeriod> parseAdcPeriod(byte[] mesContent) {
        // The layout is a GPIO byte, a 6-byte start time at 1..6, a 4-byte period at 7..10, then
        // 2-byte samples from index 11. The length must be odd and at least 13, which means at
        // least one sample.
        if ((mesContent.length % 2 != 1) || mesContent.length < 13) return null;

        long period, startTime;
        byte gpio;

        period = bytesToLong(mesContent, 7, 4);
        startTime = protTimestampDif + bytesToLong(mesContent, 1, 6);
        gpio = mesContent[0];
        int ind = 11;

        LinkedList<AdcPeriod> res = new LinkedList<>();
        // Samples are stamped start, start+period, start+2*period and so on. With 17 bytes there
        // are three samples, at indices 11, 13 and 15.
        while (mesContent.length > ind + 1) {
            res.add(new AdcPeriod(gpio, startTime, new byte[]{mesContent[ind], mesContent[ind + 1]}));
            ind += 2;
            startTime += period;
        }

        return res;
    }

    static LinkedList<AdcChange> parseAdcChange(byte[] answer) {
        // The message is a GPIO byte plus 8-byte records in which the 6-byte time comes first and
        // the 2-byte value follows, unlike GPIO records where the state leads. The length must be
        // 1 more than a multiple of 8.
        if (((answer.length % 8) != 1) || (answer.length < 9)) return null;

        byte gpio = answer[0];
        long time, lastTime = 0;
        LinkedList<AdcChange> res = new LinkedList<>();

        for (int ind = 1; answer.length > ind + 8 - 1; ind += 8) {
            time = protTimestampDif + bytesToLong(answer, ind, 6);

            if (time == lastTime) time += 1;
            lastTime = time;
            res.add(new AdcChange(gpio, lastTime, new byte[]{answer[ind + 6], answer[ind + 7]}));
        }

        return res;
    }

    static boolean isErrorAnswer(byte[] content) {
        // Needs at least two bytes, because the sign is read at index 1.
        return content[1] == ERRORSIGN;
    }

    //Обрабатываем ответ на наш посланный на устройство запрос (возвращает содержательную часть ответа)
    static byte[] getCommandAnswer(byte[] content) {
        Logger.log("EncCommand answer: " + HexConverter.bytesToHex(content));

        // Index 1 holds the sign byte for messages without a password prefix.
        switch (content[1]) {
            case ERRORSIGN:
                // An error answer keeps its sign byte in the result. A reply of 4 bytes or fewer
                // becomes the single byte 0.
                if (content.length > 4) return Arrays.copyOfRange(content, 1, content.length);
                else return new byte[]{0};
            case REQUESTSIGN:
                // Skips byte 0, the request sign and the one code byte after it, which matches
                // two-byte request codes such as GPIOCHANGE. A reply of 3 bytes or fewer gives an
                // empty array.
                if (content.length > 3) return Arrays.copyOfRange(content, 3, content.length);
                else return new byte[]{};
            default:
                // For any other sign, everything after the first 0x0D byte is returned; if there
                // is no 0x0D, the whole message is returned unchanged.
                int ind = findIndex(content, (byte) 0x0D);

                if (ind > -1) {
                    return Arrays.copyOfRange(content, ind + 1, content.length);
                }
                return content;
        }
    }

    /**
     * Linear search that returns the first index of element, or -1 when it is absent.
     */
    private static int findIndex(byte[] array, byte element) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) return i;
        }
        return -1;
    }

    //Вынимаем только текст команды / ответа на нее
    static byte[] getCommandText(byte[] content) {
        // Messages of 2 bytes or fewer give null, and so do command-style texts that have no 0x0D
        // terminator.
        if (content.length > 2) {
            // A request yields just its sign and the code byte that follows it.
            if (content[1] == REQUESTSIGN) return new byte[]{content[1], content[2]};
            else if (content[1] == COMMANDSIGN) {
                int ind = findIndex(content, (byte) 0x0D);
                // The command text runs from the sign through the 0x0D byte, inclusive.
                if (ind > -1) return Arrays.copyOfRange(content, 1, ind + 1);
                else return null;
            } else if (content[1] == ERRORSIGN) return Arrays.copyOfRange(content, 2, content.length - 1);
            else if (content.length >= 6 && content[5] == COMMANDSIGN) {
                // This branch is reached when byte 5 is the command sign, and the text is cut from
                // index 5 through the 0x0D byte. The error branch just above instead drops the
                // first two bytes and the last byte.
                int ind = findIndex(content, (byte) 0x0D);
                if (ind > -1) return Arrays.copyOfRange(content, 5, ind + 1);
                else return null;
            } else {
                // For any other second byte, the text runs from index 1 through the first 0x0D
                // byte.
                int ind = findIndex(content, (byte) 0x0D);
                if (ind > -1) return Arrays.copyOfRange(content, 1, ind + 1);
                else return null;
            }
        }
        return null;
    }

    static boolean hasPassword(byte[] content) {
        // A password prefix is recognised when byte 1 is not one of the three signs but byte 4 is,
        // leaving bytes 1..3 before the sign. The message needs at least 5 bytes.
        return content.length > 4 && content[1] != REQUESTSIGN && content[1] != ERRORSIGN && content[1] != COMMANDSIGN
                && (content[4] == REQUESTSIGN || content[4] == ERRORSIGN || content[4] == COMMANDSIGN);
    }

    private static long bytesToLong(byte[] bytes, int startInd, int length) {
        // Left-pads with 8 - length zero bytes and then reads big-endian, the ByteBuffer default,
        // so the 6 bytes 00 00 00 00 01 00 give 256. A length above 8, or a range running past the
        // array, makes put throw.
        for (int i = 0; i < 8 - length; i++) {
            longBuffer.put((byte) 0);
        }
        longBuffer.put(bytes, startInd, length);
        longBuffer.flip();
        long value = longBuffer.getLong();
        // Clearing resets position and limit so the next call starts from an empty buffer. The
        // same buffer is used by every call.
        longBuffer.clear();

        return value;
    }
}
