/*
 * Builds typed client-to-server messages and converts them to and from bytes with Java
 * serialization. Each static factory packs its arguments into one text payload with its own
 * separators (",", "!", ";", "=", "@@@", "%%%", "^^^"), stores it as bytes and records a length
 * beside it. Request-only kinds carry length 0 and null data. serialize writes the whole object.
 * deserialize reads it back through the allow-list filter and, when that fails, accepts a raw text
 * login packet as a FOREIGNAUTH message carrying the original bytes.
 */
package service;

import clientapp.MainWindow;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

public class ServiceMessage implements Serializable {
    private ServiceMessageType type;
    /**
     * Usually the payload size, but for FIRMWAREUPDATE it is the header size, marking where the
     * binary payload starts inside data.
     */
    private int length;
    private byte[] data;
    private static final long serialVersionUID = 7900498409291560597L;
    /**
     * Allow-list for deserialization: a message holds its type (an enum, read with java.lang.Enum)
     * and a byte array. "!*" rejects any other class, and readObject then throws InvalidClassException.
     */
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*");

    public ServiceMessage(ServiceMessageType type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }

    public int getLength() {
        return length;
    }

    /**
     * Joins pairs as "first,second" separated by "!", so [[a,1],[b,2]] gives "a,1!b,2". Only the
     * first two entries of each array are read, and an empty list yields a zero-length array.
     */
    public static ServiceMessage getGetDevSettings(ArrayList<String[]> imPass) {
        String data = "";
        for (String[] pair: imPass) {
            data = data.concat(pair[0]).concat(",").concat(pair[1]).concat("!");
        }
        // Drops the trailing "!" left by the loop; the guard keeps an empty result from being cut.
        if (data.length() > 0) data = data.substring(0, data.length() - 1);
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        return new ServiceMessage(ServiceMessageType.GETDEVSETTINGS, bytes.length, bytes);
    }

    /**
     * Request-only kind with no payload, so getData returns null for it.
     */
    public static ServiceMessage getGetAvailComs() {
        return new ServiceMessage(ServiceMessageType.GETAVAILCOMS, 0,null);
    }

    public static ServiceMessage getCsqTask() {
        return new ServiceMessage(ServiceMessageType.CSQUPDATETASK, 0,null);
    }

    public static ServiceMessage getSendCommand() {
        return new ServiceMessage(ServiceMessageType.SENDCOMMANDS, 0,null);
    }

    public static ServiceMessage getRawSmsReport() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORT, 0,null);
    }

    public static ServiceMessage getGetProgressMessage() {
        return new ServiceMessage(ServiceMessageType.GETSMSPROGRESS, 0,null);
    }

    public static ServiceMessage getGetDelSet() {
        return new ServiceMessage(ServiceMessageType.GETDELSET, 0,null);
    }

    /**
     * Each entry is followed by ";", so ["x","y"] becomes "x;y;"; length counts characters of the
     * text.
     */
    public static ServiceMessage getSetDelSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        for (String s: set) {
            text.append(s).append(";");
        }
        return new ServiceMessage(ServiceMessageType.SETDELSET, text.length(), text.toString().getBytes());
    }

    /**
     * The header is "imei=pass;" per device then "@@@", followed by the raw payload bytes.
     * servicePass is indexed by position in imeis, so it needs at least as many entries. For
     * example, imeis ["123"] with pass ["p"] gives the 9-byte header "123=p;@@@", so length is 9
     * and data holds 9 bytes plus the payload.
     */
    public static ServiceMessage getFirmwareUpdate(String[] imeis, String[] servicePass, byte[] payload) {
        StringBuilder start = new StringBuilder();
        for (int i = 0; i < imeis.length; i++) {
            start.append(imeis[i]).append("=").append(servicePass[i]).append(";");
        }
        start.append("@@@");
        byte[] head = start.toString().getBytes();
        byte[] body = new byte[head.length + payload.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(payload, 0, body, head.length, payload.length);
        return new ServiceMessage(ServiceMessageType.FIRMWAREUPDATE, head.length, body);
    }

    public static ServiceMessage getCallDevices(String[] imeis) {
        StringBuilder body = new StringBuilder();
        for (String imei: imeis) {
            body.append(imei).append(";");
        }
        return new ServiceMessage(ServiceMessageType.CALLDEVICES, body.length(), body.toString().getBytes());
    }

    public static ServiceMessage getAuthorization(String name, String password) {
        String body = name + "@@@" + password;
        return new ServiceMessage(ServiceMessageType.AUTHORIZATION, body.length(), body.getBytes());
    }

    /**
     * Produces "imei=pass;...@@@", then "1" or "0" for tc65, then "@@@" and the file bytes decoded
     * as text with the default charset.
     */
    public static ServiceMessage getRemoteSettings(String[] imeis, byte[] file, boolean tc65, String[] pass) {
        StringBuilder start = new StringBuilder();
        for (int i = 0; i < imeis.length; i++) {
            start.append(imeis[i]).append("=").append(pass[i]).append(";");
        }
        start.append("@@@");
        start.append(tc65 ? "1" : "0").append("@@@").append(new String(file));
        return new ServiceMessage(ServiceMessageType.REMOTESETTINGS, start.length(), start.toString().getBytes());
    }

    /**
     * Each entry is followed by "%%%", and the trailing one is kept.
     */
    public static ServiceMessage getPDUSMSDevices(ArrayList<String> sms) {
        StringBuilder body = new StringBuilder();
        for (String entry: sms) {
            body.append(entry).append("%%%");
        }
        return new ServiceMessage(ServiceMessageType.PDUSMSDEVICES, body.length(), body.toString().getBytes());
    }

    public static ServiceMessage getSMSDevices(ArrayList<String> numbers, String sms) {
        StringBuilder body = new StringBuilder(sms + "^^^");
        for (String number: numbers) {
            body.append(number).append("%%%");
        }
        // Cuts the last three characters: the final "%%%", or, when there are no numbers, the
        // "^^^" itself, which leaves just the text.
        body = new StringBuilder(body.substring(0, body.length() - 3));
        return new ServiceMessage(ServiceMessageType.SMSDEVICES, body.length(), body.toString().getBytes());
    }

    public static ServiceMessage getNewList() {
        return new ServiceMessage(ServiceMessageType.NEW, 0, null);
    }

    public static ServiceMessage getDeviceRejected(String imei) {
        return new ServiceMessage(ServiceMessageType.REJECTNEW, imei.length(), imei.getBytes());
    }

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        // flush pushes the object stream's buffered output into the byte array before it is read
        // out.
        oos.flush();
        return os.toByteArray();
    }

    public static ServiceMessage deserialize(byte[] src) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream in = new ByteArrayInputStream(src);
             ObjectInputStream ois = new ObjectInputStream(in)) {
            // The filter must be set before any object is read; setting it afterwards throws
            // IllegalStateException.
            ois.setObjectInputFilter(MESSAGE_FILTER);
            return (ServiceMessage) ois.readObject();
        } catch (Exception ex) {
            // Every failure is logged, including input that is then accepted as a foreign login.
            MainWindow.log(ex);
            // Not a serialized message: accept a raw login packet from a foreign client
            if (isForeignAuth(src)) return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, src.length, src);
            else throw ex;
        }
    }

    public byte[] getData() {
        return data;
    }

    public ServiceMessageType getType() {
        return type;
    }

    /**
     * Decodes the bytes as UTF-8 and checks only their shape: it must start with "qa{", end with
     * "}" and contain "login=" and "pass=" anywhere, so "qa{login=u;pass=p}" matches.
     */
    private static boolean isForeignAuth(byte[] src) {
        String text = new String(src, StandardCharsets.UTF_8);
        return text.startsWith("qa{") && text.contains("login=") && text.contains("pass=") && text.endsWith("}");
    }
}
