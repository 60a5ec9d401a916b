/*
 * Carries one message between the service socket and its clients as a type, a declared length and
 * an optional byte payload, converted to and from Java serialization bytes. Static factories build
 * each reply: most carry no payload and length 0, the rest hold text whose character count is
 * stored as length. deserialize accepts only the classes allowed by MESSAGE_FILTER; if decoding
 * fails but the raw bytes look like a qa{login=...;pass=...} text, it wraps them unchanged as a
 * FOREIGNAUTH message.
 */
package service;

import enums.ServiceMessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import utils.Logger;

public class ServiceMessage implements Serializable {

    private ServiceMessageType type;
    /**
     * Set by each factory to the payload's character count; nothing checks it against data.
     */
    private int length;
    private byte[] data;
    
    /**
     * A fixed value lets serialized bytes be read by any build whose fields stay compatible.
     */
    private static final long serialVersionUID = 7900498409291560597L;

    /**
     * Allow-list for deserialization: a message carries its type (an enum, hence Enum) and a byte[]
     * (arrays of primitives pass any filter). "!*" rejects any other class, and readObject then
     * throws InvalidClassException.
     */
    private static final ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
            "service.ServiceMessage;enums.ServiceMessageType;java.lang.Enum;!*");
    
    ServiceMessage(ServiceMessageType type, int length, byte[] data) {
        this.type = type;
        this.length = length;
        this.data = data;
    }
    
    public int getLength() {
        return length;
    }
    
    static ServiceMessage getOKResponse() {
        return new ServiceMessage(ServiceMessageType.OK, 0, null);
    }
    
    /**
     * Ports come in pairs: {1, 2, 3, 4} gives 1,2.3,4, commas within a pair and dots between
     * pairs; null or empty gives an empty payload.
     */
    static ServiceMessage getAvailableComPorts(Integer[] comPorts) {
        String all = "";
        if(comPorts != null)
        {
            for(int i =0; i<comPorts.length;i+=2)
            {
                all = all.concat(String.valueOf(comPorts[i])).concat(",").concat(String.valueOf(comPorts[i+1])).concat(".");
            }     
            // Drops the trailing dot the loop leaves after the last pair.
            if (!all.isEmpty())
                all = all.substring(0,all.length()-1);
        }
        
        return new ServiceMessage(ServiceMessageType.AVAILCOMS, all.length(), all.getBytes());
    }
    
    static ServiceMessage getRawSmsReportReady() {
        return new ServiceMessage(ServiceMessageType.RAWSMSREPORTREADY, 0, null);
    }
    
    static ServiceMessage getProgressMessage(int left) {
        String l = left + "";
        return new ServiceMessage(ServiceMessageType.SMSPROGRESS, l.length(), l.getBytes());
    }
    
    static ServiceMessage getNoModemResponse() {
        return new ServiceMessage(ServiceMessageType.NOMODEM, 0, null);
    }
    
    static ServiceMessage getErrorFileFormatResponse() {
        return new ServiceMessage(ServiceMessageType.ERRORFILEFORMAT, 0, null);
    }
    
    /**
     * Joins with ; and trims the last one: [a, b] gives a;b, and an empty list gives an empty
     * payload of length 0.
     */
    static ServiceMessage getDelSet(LinkedList<String> set) {
        StringBuilder text = new StringBuilder();
        for (String s : set) {
            text.append(s).append(";");
        }
        if (text.length() > 0) text.setLength(text.length() - 1);
        return new ServiceMessage(ServiceMessageType.DELSET, text.length(), text.toString().getBytes());
    }
    
    static ServiceMessage getAccessMessage(int access) {
        String body = access + "";
        return new ServiceMessage(ServiceMessageType.ACCESS, body.length(), body.getBytes());
    }
    
    static ServiceMessage getRejectResponse() {
        return new ServiceMessage(ServiceMessageType.REJECT, 0, null);
    }
    
    static ServiceMessage getNoDataResponse() {
        return new ServiceMessage(ServiceMessageType.NODATA, 0, null);
    }
    
    static ServiceMessage getCallReportReady() {
        return new ServiceMessage(ServiceMessageType.CALLREPORTREADY, 0, null);
    }
    
    static ServiceMessage getUpdReportReady() {
        return new ServiceMessage(ServiceMessageType.UPDREPORTREADY, 0, null);
    }
    
    static ServiceMessage getSettingsReportReady() {
        return new ServiceMessage(ServiceMessageType.SETTINGSREPORTREADY, 0, null);
    }
    
    static ServiceMessage getSMSReportReady() {
        return new ServiceMessage(ServiceMessageType.SMSREPORTREADY, 0, null);
    }
    
    /**
     * A fresh ObjectOutputStream writes a stream header first, so the bytes are meant to be read
     * by an ObjectInputStream such as deserialize's.
     */
    byte[] serialize() throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(os);
        oos.writeObject(this);
        oos.flush();
        return os.toByteArray();
    }
    
    /**
     * Any failure, including a filter rejection, a bad stream header or a wrong class, is logged;
     * bytes matching the foreign auth text become FOREIGNAUTH with the raw bytes as data, anything
     * else is rethrown.
     */
    static ServiceMessage deserialize(byte[] src) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream s = new ByteArrayInputStream(src);
                ObjectInputStream d = new ObjectInputStream(s)) {
            d.setObjectInputFilter(MESSAGE_FILTER);
            return (ServiceMessage)d.readObject();
        }
        catch (Exception e) {
            Logger.log(e);
            if (isForeignAuth(src))
                return new ServiceMessage(ServiceMessageType.FOREIGNAUTH, src.length, src);
            else throw e;
        }
    }

    public byte[] getData() {
        return data;
    }
    
    public ServiceMessageType getType() {
        return type;
    }
    
    /**
     * qa{login=u;pass=p} matches; only the start, the end and the presence of both markers are
     * checked, not their order.
     */
    private static boolean isForeignAuth(byte[] src) {
        String s = new String(src, StandardCharsets.UTF_8);
        return s.startsWith("qa{") && s.contains("login=") && s.contains("pass=") && s.endsWith("}");
    }
    
}
