/*
 * Holds one tracking device's configuration (IMEI, server address or COM port, SIM phones,
 * schedule, password, flags) and is Java-serializable, so lists of devices can be restored from
 * bytes. A device can be built from key=value strings or from a full argument list, compared on
 * its configuration fields by isEqual, and reduced to an Address. deserializeDevices reads an
 * ArrayList of devices through an allow-list filter. The nested Address gives value equality and
 * hashing, and AddressImei pairs an address with an IMEI.
 */
package channelserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

import utils.Logger;

public class Device implements Serializable {

    public static final int OFFLINE = 0;
    static final int ONLINE = 1;
    static final int DATA = 2;
    static final int REMOTE = 3;

    private String imei; //IMEI - уникальный номер устройства (15 цифр)
    private String ip;//IP - сервера, к которому подключается трекер (192.168.1.1)
    private int status = OFFLINE;
    private boolean ipType = true; //true - IP-адрес, false - COM-порт
    private String description = ""; //описание (машина, номер...)
    private Integer port;// PORT - порт (13456)
    private Integer firmware;
    private boolean firstSim; //true - приоритетная sim-карта - первая
    private String phone1; //sim1
    private String phone2 = ""; //sim2
    private String timetable = "";
    private String otap = "";
    private String password = "";
    private boolean tc65 = false;
    private String devType;
    private boolean delivery = false;
    private Integer revision = 0;
    private String hardware = "-";
    private boolean callback = false;

    private static final long serialVersionUID = 8211817931349474982L;

    /**
     * Allow-list for deserialization: "!*" rejects any class not named, and readObject then throws
     * InvalidClassException. Number is listed because it is Integer's superclass, Object because
     * ArrayList's internal array is an Object[]. A new non-primitive field type has to be added here.
     */
    private static final ObjectInputFilter DEVICES_FILTER = ObjectInputFilter.Config.createFilter(
            "java.util.ArrayList;channelserver.Device;java.lang.String;java.lang.Integer;java.lang.Number;java.lang.Object;!*");


    /**
     * Each entry is matched by substring anywhere in its full text, value included, and only the
     * first matching branch applies, so branch order matters. For example, "description" contains
     * "ip", so its branch must come before the ip branch, and any key containing "type" lands in
     * the type branch. The value is the text after the first "="; with no "=", indexOf gives -1
     * and the whole entry is used.
     */
    public Device(String[] kv) {
        for (String aKv : kv) {
            if (aKv.contains("imei") || aKv.contains("Imei") || aKv.contains("IMEI"))
                imei = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("description") || aKv.contains("Description") || aKv.contains("DESCRIPTION"))
                description = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("timetable") || aKv.contains("Timetable") || aKv.contains("TIMETABLE"))
                timetable = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("type") || aKv.contains("Type") || aKv.contains("TYPE")) {
                try {
                    // type=1 selects an IP address and any other number selects a COM port. An
                    // unparsable value is logged, and ipType keeps its default of true.
                    ipType = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1)) == 1;
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            }
            else if (aKv.contains("phone2") || aKv.contains("Phone2") || aKv.contains("PHONE2"))
                phone2 = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("phone1") || aKv.contains("Phone1") || aKv.contains("PHONE1"))
                phone1 = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("otap") || aKv.contains("Otap") || aKv.contains("OTAP"))
                otap = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("password") || aKv.contains("Password") || aKv.contains("PASSWORD"))
                password = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("tc65") || aKv.contains("Tc65") || aKv.contains("TC65"))
                tc65 = aKv.substring(aKv.indexOf("=") + 1).equals("1");
            else if (aKv.contains("ip") || aKv.contains("Ip") || aKv.contains("IP"))
                ip = aKv.substring(aKv.indexOf("=") + 1);
            else if (aKv.contains("port") || aKv.contains("Port") || aKv.contains("PORT")) {
                try {
                    // On a bad number the port stays null, which getAddress then cannot unbox.
                    port = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            }
            else if (aKv.contains("revision") || aKv.contains("Revision") || aKv.contains("REVISION")) {
                try {
                    revision = Integer.parseInt(aKv.substring(aKv.indexOf("=") + 1));
                } catch (NumberFormatException e) {
                    Logger.log(e);
                }
            }
        }
        // Firmware and SIM choice are not read from the entries, so every device built here gets
        // firmware 0 and the first SIM.
        firmware = 0;
        firstSim = true;
    }

    public Device(String imei, String ip, String description, int status, int port, boolean type, Integer firmware,
                  boolean currentSIM, String phone1, String phone2, String otap, String timetable, String password,
                  boolean tc65, boolean server, String serverAddress, boolean delivery, Integer revision,
                  String interf, String hardware, String encProt, String devType, boolean callback) {
        this.imei = imei;
        this.ip = ip;
        this.description = description;
        this.status = status;
        // The int argument is boxed, so a device built by this constructor never has a null port.
        this.port = port;
        ipType = type;
        this.firmware = firmware;
        firstSim = currentSIM;
        this.phone1 = phone1;
        this.phone2 = phone2;
        // A null otap or timetable leaves the "" default in place, while the other strings are
        // stored as given, null included.
        if (otap != null) this.otap = otap;
        if (timetable != null) this.timetable = timetable;

        this.password = password;
        this.tc65 = tc65;
        this.delivery = delivery;
        this.revision = revision;
        this.hardware = hardware;
        this.devType = devType;
        this.callback = callback;
    }

    public boolean getCallback() {
        return callback;
    }

    public void setCallback(boolean callback) {
        this.callback = callback;
    }

    public String getDevType() {
        return devType;
    }

    void setDevType(String devType) {
        this.devType = devType;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getIP() {
        return ip;
    }

    public boolean getFirstSim() {
        return firstSim;
    }

    public void setIP(String ip) {
        this.ip = ip;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public int getStatus() {
        return status;
    }

    public boolean isTC65() {
        return tc65;
    }

    void setTC65(boolean tc65) {
        this.tc65 = tc65;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isIp() {
        return ipType;
    }

    public void setIp(boolean type) {
        ipType = type;
    }

    public void setFirmware(Integer firmware) {
        this.firmware = firmware;
    }

    public Integer getFirmware() {
        return firmware;
    }

    public boolean useFirstSim() {
        return firstSim;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getTimetable() {
        return timetable;
    }

    public void setTimetable(String timetable) {
        this.timetable = timetable;
    }

    String getOTAP() {
        return otap;
    }

    public void setDelivery(boolean delivery) {
        this.delivery = delivery;
    }

    public boolean getDelivery() {
        return delivery;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public static ArrayList<Device> deserializeDevices(byte[] b) throws IOException, ClassNotFoundException {
        try (ObjectInputStream iis = new ObjectInputStream(new ByteArrayInputStream(b))) {
            iis.setObjectInputFilter(DEVICES_FILTER);
            // The filter rejects any class outside the allow-list while readObject runs. The
            // unchecked cast itself checks only that the result is an ArrayList, not the types of
            // its elements.
            return (ArrayList<Device>) iis.readObject();
        }
    }

    /**
     * Compares configuration only, ignoring status, firmware, firstSim, password, tc65, revision,
     * hardware and callback. It first rewrites a null phone2 to "" on both objects, so a null
     * second phone and an empty one count as equal. other.timetable, other.imei and other.port
     * must be non-null, because methods are called on them directly.
     */
    public boolean isEqual(Device other) {
        if (other == null) return false;
        if (other.timetable.equals("-")) other.setTimetable("-");
        if (other.phone2 == null) other.setPhone2("");
        if (phone2 == null) phone2 = "";

        return other.ipType == ipType && (Objects.equals(description, other.description) || other.description.equals(description)) && other.imei.equals(imei)
                && Objects.equals(other.ip, ip) && Objects.equals(other.otap, otap)
                && (Objects.equals(other.phone1, phone1) || other.phone1.equals(phone1))
                && Objects.equals(other.phone2, phone2) && (other.port.equals(port) || other.port.equals(port))
                && Objects.equals(other.timetable, timetable) && other.delivery == delivery
                && Objects.equals(other.devType, devType);
    }

    /**
     * Unboxes port, so a device whose port is null throws NullPointerException here.
     */
    public Address getAddress() {
        return new Address(ip, port, ipType);
    }

    /**
     * Value object for where a device connects. equals and hashCode use the same three fields, so
     * equal addresses hash alike.
     */
    public static class Address {
        String ip;
        int port;
        boolean isIp;

        public Address(String ip, int port, boolean isIp) {
            this.ip = ip;
            this.port = port;
            this.isIp = isIp;
        }

        @Override
        public String toString() {
            // A null ip prints as "". An IP address prints as host:port, and a COM pair prints as
            // COM<ip> COM<port>; for example, ip "1" with port 2 gives "COM1 COM2".
            if (ip == null) return "";
            if (isIp) return ip.concat(":").concat(String.valueOf(port));
            else return ("COM").concat(ip).concat(" COM").concat(String.valueOf(port));
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) return false;
            if (!(other instanceof Address)) return false;
            Address that = (Address) other;
            return that.isIp == isIp && that.port == port && Objects.equals(that.ip, ip);
        }

        @Override
        public int hashCode() {
            // Chains multiply-by-17 steps starting from 3. Objects.hashCode gives 0 for a null ip,
            // consistent with equals treating two null ips as equal.
            int hash = 3;
            hash = 17 * hash + Objects.hashCode(this.ip);
            hash = 17 * hash + this.port;
            hash = 17 * hash + (this.isIp ? 1 : 0);
            return hash;
        }
    }

    /**
     * A plain pair of an address and an IMEI with no equals override, so two instances compare by
     * identity.
     */
    static class AddressImei {
        Address address;
        String imei;

        AddressImei(Address address, String imei) {
            this.address = address;
            this.imei = imei;
        }
    }
}
