package reports;

/**
 * One devactions row of the device-change report.
 */
public class DevicesReportEntry {

    public long date;
    public int action;
    public String IMEI;
    public String description;
    public boolean tc65;
    public boolean type;
    public String address;
    public String phone1;
    public String phone2;
    public String timetable;
    public String otap;
    public String devType;

    public DevicesReportEntry(long date, int action, String imei, String description, boolean tc65, boolean type,
            String ip, int port, String phone1, String phone2, String timetable, String otap, String devType) {
        this.date = date;
        this.action = action;
        this.IMEI = imei;
        this.description = description;
        this.tc65 = tc65;
        this.type = type;
        // The address as the devices table shows it: "ip:port" for IP, "a (b)" for a COM pair.
        if (ip == null) {
            this.address = "";
        } else {
            this.address = type ? ip + ":" + port : ip + " (" + port + ")";
        }
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.timetable = timetable;
        this.otap = otap;
        this.devType = devType;
    }

    public String getImei() {
        return IMEI;
    }
}
