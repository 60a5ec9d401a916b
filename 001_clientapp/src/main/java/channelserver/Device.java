/*
 * Serializable record of one device's connection and settings. It is built either from "key=value"
 * strings or from a full argument list, and changed through plain accessors. serializeDevices
 * writes a whole list into a byte array with Java object serialization. isEqual compares a chosen
 * subset of fields. getAddress packs ip, port, kind and callback into an Address value whose
 * equality ignores callback.
 */
package channelserver;

import clientapp.MainWindow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class Device implements Serializable{

	/**
	 * Status codes stored in status; a new device starts as OFFLINE.
	 */
	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
	public static final int DATA = 2;
	public static final int REMOTE = 3;

	private String imei;
	private String ip;
        private int status = OFFLINE;
	private boolean ipType = true;	// If true = IP, else = COM
	private String description = "";

	private Integer port;

	private Integer firmware;
	private boolean firstSim;
	private String phone1;
	private String phone2 = "";
	private String timetable = "";
	private String otap = "";
	private String csq = "";
	private String password = "";

	private boolean tc65 = false;
	private String devType;
	private boolean server = false;
	private String serverAddress = null;

	private boolean delivery = false;

	/**
	 * Byte arrays from serializeDevices deserialize only while this value stays the same.
	 */
	private static final long serialVersionUID = 8211817931349474982L;

	private Integer revision = 0;

	private String interf = "-";
        
        private String hardware = "-";

	private String encProt = "";

	private boolean callback = false;
		
	/**
	 * Each entry is matched by substring on the whole string, value included, and the first
	 * matching branch wins, so order matters. "devType" is tested before "type", since it contains
	 * "Type". "description" is tested before "ip", since it contains "ip". The value is everything
	 * after the first '='; with no '=', indexOf gives -1 and the whole entry is taken. A
	 * non-numeric "type" value throws NumberFormatException out of the constructor; only port and
	 * revision catch it. Keys that match no branch are ignored.
	 */
	public Device(String[] kv){
		for(String str: kv){
			if(str.contains("imei") || str.contains("Imei") || str.contains("IMEI"))
				imei = str.substring(str.indexOf("=") + 1);
			else if(str.contains("description") || str.contains("Description") || str.contains("DESCRIPTION"))
				description = str.substring(str.indexOf("=") + 1);
			else if(str.contains("timetable") || str.contains("Timetable") || str.contains("TIMETABLE"))
				timetable = str.substring(str.indexOf("=") + 1);
			else if(str.contains("devType"))
                                devType = str.substring(str.indexOf("=") + 1);
			else if(str.contains("type") || str.contains("Type") || str.contains("TYPE"))
				ipType = (Integer.parseInt(str.substring(str.indexOf("=") + 1)) == 1);
			else if(str.contains("phone2") || str.contains("Phone2") || str.contains("PHONE2"))
				phone2 = str.substring(str.indexOf("=") + 1);
			else if(str.contains("phone1") || str.contains("Phone1") || str.contains("PHONE1"))
				phone1 = str.substring(str.indexOf("=") + 1);
			else if(str.contains("otap") || str.contains("Otap") || str.contains("OTAP"))
				otap = str.substring(str.indexOf("=") + 1);
			else if(str.contains("password") || str.contains("Password") || str.contains("PASSWORD"))
				password = str.substring(str.indexOf("=") + 1);
			else if(str.contains("tc65") || str.contains("Tc65") || str.contains("TC65"))
				tc65 = (str.substring(str.indexOf("=") + 1).equals("1"));
			else if(str.contains("ip") || str.contains("Ip") || str.contains("IP"))
				ip = str.substring(str.indexOf("=") + 1);
			else if(str.contains("port") || str.contains("Port") || str.contains("PORT")){
				// A non-numeric port is only logged. port then stays null, and getAddress reads it
				// as 0.
				try{
					port = Integer.parseInt(str.substring(str.indexOf("=") + 1));
				}catch(NumberFormatException e){
					MainWindow.log(e);
				}
			}else if(str.contains("revision") || str.contains("Revision") || str.contains("REVISION")){
				// A non-numeric revision is logged and revision keeps its initial 0.
				try{
					revision = Integer.parseInt(str.substring(str.indexOf("=") + 1));
				}catch(NumberFormatException e){
					MainWindow.log(e);
				}
			}else if(str.contains("interf") || str.contains("Interf") || str.contains("INTERF"))
				interf = str.substring(str.indexOf("=") + 1);
			else if(str.contains("csq"))
                                csq = str.substring(str.indexOf("=") + 1);
		}
		// Set after the loop, so a device parsed from strings always has firmware 0 and the first
		// SIM selected, and its status stays OFFLINE.
		firmware = 0;
		firstSim = true;
	}
	
	/**
	 * p is boxed into port, so it is never null here. A null otap or timetable keeps "", and a
	 * null interf keeps "-". Every other string is stored as given, null included.
	 */
	public Device(String imei, String ip, String description, int status, int p, boolean type, Integer firmware, boolean currentSIM, String phone1, String phone2, String otap, String csq,
		String timetable, String password, boolean tc65, boolean server, String serverAddress, boolean delivery, Integer revision, String interf, String hardware, String encProt, String devType, boolean callback){

		this.imei = imei;
		this.ip = ip;
		this.description = description;
		this.status = status;
		this.port = p;
		this.ipType = type;
		this.firmware = firmware;
		this.firstSim = currentSIM;
		this.phone1 = phone1;
		this.phone2 = phone2;
		this.csq = csq;
		if(otap != null)
			this.otap = otap;
		if(timetable != null)
			this.timetable = timetable;
		this.password = password;
		this.tc65 = tc65;
		this.server = server;
		this.serverAddress = serverAddress;
		this.delivery = delivery;
		this.revision = revision;
		if(interf != null)
			this.interf = interf;
		this.hardware = hardware;
		this.encProt = encProt;
		this.devType = devType;
		this.callback = callback;
	}
        
	/**
	 * Writes the list as one object. The try block closes the stream before toByteArray, so the
	 * array holds the complete stream. Every field of each device must be serializable for this to
	 * succeed.
	 */
	public static byte[] serializeDevices(ArrayList<Device> devices) throws IOException{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try(ObjectOutputStream oos = new ObjectOutputStream(os)){
			oos.writeObject(devices);
			oos.flush();
		}
		return os.toByteArray();
	}
	
	public boolean getCallback(){
		return this.callback;
	}
	
	public void setCallback(boolean callback){
		this.callback = callback;
	}
	
	public String getDevType(){
		return this.devType;
	}
	
	public void setDevType(String type){
		this.devType = type;
	}

	public String getEncProt(){
		return this.encProt;
	}

	public void setEncProt(String encProt){
		this.encProt = encProt;
	}

	public String getImei(){
		return imei;
	}

	public void setImei(String imei){
		this.imei = imei;
	}

	public String getIP(){
		return ip;
	}

	public void setIP(String ip){
		this.ip = ip;
	}

	public String getCSQ(){
		return csq;
	}

	public void setCSQ(String csq){
		this.csq = csq;
	}

	public boolean getFirstSim(){
		return firstSim;
	}

	public void setFirstSim(boolean currentSIM){
		this.firstSim = currentSIM;
	}

	public String getDescription(){
		return this.description;
	}

	public void setDescription(String description){
		this.description = description;
	}

	public String getPassword(){
		return this.password;
	}

	public void setPassword(String password){
		this.password = password;
	}

        public int getStatus(){
            return status;
        }
        
        public final void setStatus(int status){
            this.status = status;
        }

	public boolean isTC65(){
		return tc65;
	}

	public void setTC65(boolean tc65){
		this.tc65 = tc65;
	}

	public Integer getPort(){
		return this.port;
	}

	public void setPort(final int port){
		this.port = port;
	}

	public boolean isIp(){
		return ipType;
	}

	public void setIp(boolean type){
		this.ipType = type;
	}

	/**
	 * Returns the same field as getCSQ.
	 */
	public String isCSQ(){
		return this.csq;
	}

	public Integer getFirmware(){
		return this.firmware;
	}

	public void setFirmware(Integer firmware){
		this.firmware = firmware;
	}

	/**
	 * Returns the same field as getFirstSim.
	 */
	public boolean useFirstSim(){
		return this.firstSim;
	}

	public String getPhone1(){
		return this.phone1;
	}

	public void setPhone1(String phone1){
		this.phone1 = phone1;
	}

        public String getPhone2(){
            return phone2;
        }
        
        public void setPhone2(String phone2){
            this.phone2 = phone2;
	}
        
        public String getTimetable(){
            return timetable;
        }
        
        public void setTimetable(String timetable){
            this.timetable = timetable;
        }

	public String getOTAP(){
            return otap;
        }

	public void setServMode(boolean server){
		this.server = server;
	}

	public boolean isServerMode(){
		return this.server;
	}

	public String getServAddress(){
		return this.serverAddress;
	}

	public void setServAddress(String address){
		this.serverAddress = address;
	}

	public boolean getDelivery() {
		return delivery;
	}

	public void setDelivery(boolean delivery){
		this.delivery = delivery;
	}

	public Integer getRevision() {
		return revision;
	}

	public String getInterface() {
		return this.interf;
	}

	public void setInterface(String interf) {
		this.interf = interf;
	}
        
        public String getHardware(){
            return hardware;
        }
        
        public void setHardware(String hardware){
            this.hardware = hardware;
        }

	/**
	 * Compares ipType, description, imei, ip, otap, phone1, phone2, port, timetable, delivery,
	 * devType and callback. It ignores status, firmware, SIM choice, csq, password, tc65, server
	 * fields, revision, interf, hardware and encProt. A null phone2 on either device is replaced
	 * by "" before comparing, which mutates both objects, so null and "" count as equal.
	 * dev.timetable, dev.imei and dev.port must be non-null, or a NullPointerException is thrown.
	 */
	public boolean isEqual(Device dev){
		if(dev == null){
			return false;
		}
		if(dev.timetable.equals("-")){
			dev.setTimetable("-");
		}
		if(dev.phone2 == null){
			dev.setPhone2("");
		}
		if(this.phone2 == null){
			this.phone2 = "";
		}
		return (dev.ipType == this.ipType)
			&& (((this.description == null) ? (dev.description == null) : (this.description.equals(dev.description))) || (dev.description != null && dev.description.equals(this.description)))
			&& (dev.imei.equals(this.imei))
			&& ((dev.ip == null) ? (this.ip == null) : (dev.ip.equals(this.ip)))
			&& ((dev.otap == null) ? (this.otap == null) : (dev.otap.equals(this.otap)))
			&& (((dev.phone1 == null) ? (this.phone1 == null) : (dev.phone1.equals(this.phone1))) || (dev.phone1 != null && dev.phone1.equals(this.phone1)))
			&& ((dev.phone2 == null) ? (this.phone2 == null) : (dev.phone2.equals(this.phone2)))
			&& ((dev.port.equals(this.port)) || (dev.port.equals(this.port)))
			&& ((dev.timetable == null) ? (this.timetable == null) : (dev.timetable.equals(this.timetable)))
			&& (dev.delivery == this.delivery)
			&& (dev.devType == null ? this.devType == null : dev.devType.equals(this.devType))
			&& (dev.callback == this.callback);
	}

	/**
	 * A port not set (null) is taken as 0, as a device read from the database has it.
	 */
	public Address getAddress(){
		return new Address(ip, port == null ? 0 : port, ipType, callback);
	}
        
        /**
         * Connection key of a device. equals and hashCode use ip, port and isIp only, so two
         * addresses differing only in callback are equal.
         */
        public static class Address {
            String  ip;
            int     port;
            boolean isIp;
	    boolean callback;
            
            Address(String ip, int port, boolean isIp, boolean callback) {
                this.ip = ip;
                this.port = port;
                this.isIp = isIp;
		this.callback = callback;
            }
            
            @Override
            public String toString(){
                if(this.ip == null) {
                    return "";
                }
                if(isIp){
                    return ip.concat(":").concat(String.valueOf(port));
                } else {
                    return "COM".concat(ip).concat(" COM").concat(String.valueOf(port));
                }
            }

	    @Override
            public boolean equals(Object obj){
                if(obj == null){
                    return false;
                }
                if(!(obj instanceof Address)) {
                    return false;
                }
                final Address other = (Address) obj;
                // other.ip must be non-null or equals throws. A null this.ip against a non-null
                // other.ip gives false.
                return ((other.isIp == this.isIp) && (other.port == this.port) && (other.ip.equals(this.ip)));
            }
            
            @Override
            public int hashCode() {
                // Uses the same three fields as equals, so equal addresses hash equally.
                // Objects.hashCode maps a null ip to 0. For example, null ip, port 0 and isIp true
                // give 3 → 51 → 867 → 14740.
                int hash = 3;
                hash = 17 * hash + Objects.hashCode(this.ip);
                hash = 17 * hash + this.port;
                hash = 17 * hash + (this.isIp ? 1 : 0);
                return hash;
            }
            
        }
}
