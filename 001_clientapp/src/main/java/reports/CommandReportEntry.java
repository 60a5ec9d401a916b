package reports;

import channelserver.Command;

import java.nio.charset.StandardCharsets;

public class CommandReportEntry {
    public long comDate;
    public int comId;
    public byte[] com;
    public long ansDate;
    public byte[] ans;
    public boolean error;
    public long entryId;
    public int attempts;
    public long queued;
    public String imei;
    public String description;
    public String protVer;

    /**
     * Holds one command and its answer. The arrays are stored as given, not copied.
     */
    public CommandReportEntry(long comDate,int comId, byte[] com, long ansDate, byte[] ans, boolean error, long entryId, int attempts,
            long queued, String imei, String description, String protVer) {
        this.comDate = comDate;
        this.comId = comId;
        this.com = com;
        this.ansDate = ansDate;
        // For comId 21 the answer is decoded as UTF-8 and re-encoded with the platform default
        // charset, so its byte length can change. Other ids and a NULL answer keep the array as passed.
        if (comId==Command.USSDID && ans != null){
            this.ans = new String(ans,StandardCharsets.UTF_8).getBytes();
        }else{
            this.ans = ans;
        }
        this.error = error;
        this.entryId = entryId;
        this.attempts = attempts;
        this.queued = queued;
        this.imei = imei;
        this.description = description;
        this.protVer = protVer;
    }
    
}
