/*
 * Holds one remote-operation record (call, update, settings or SMS) with its time, IMEI,
 * description and numeric result. The result codes overlap across operation types, so a result
 * only has meaning together with entryType; getResultLabel resolves the pair into a localized
 * label for the remote report and its Excel export.
 */
package reports;

import clientapp.MainWindow;

public class RemoteReportEntry {

    public long date;
    public String IMEI;
    public String description;
    public int entryType;
    public int result;

    /**
     * Operation kinds stored in entryType; getResultLabel switches on these first.
     */
    public final static int CALL = 0;
    public final static int UPDATE = 1;
    public final static int SETTINGS = 2;
    public final static int SMS = 3;

    /**
     * Result codes are per kind and reuse the same small integers, for example 0 means CALLOK,
     * PDUSMSOK, SETTINGSOK or SMSOK depending on entryType.
     */
    public final static int CALLOK = 0;
    public final static int CALLERROR = 1;
    public final static int CALLFAILED = 2;
    public final static int PDUSMSOK = 0;
    public final static int PDUSMSFAILED = 1;

    /**
     * The UPDATE results continue after PDUSMSOK and PDUSMSFAILED (0 and 1), so an update result
     * ranges over 0 to 5 without clashing.
     */
    public final static int UPDOK = 2;
    public final static int UPDFAILED = 3;
    public final static int UPDERROR = 4;

    public final static int UPDPASSERROR = 5;
    public final static int SETTINGSOK = 0;
    public final static int SETTINGSERROR = 1;
    public final static int SETTINGSFAILED = 2;
    public final static int SETTINGSPASSERROR = 3;
    public final static int SMSOK = 0;
    public final static int SMSERROR = 1;

    /**
     * The result argument comes before entryType, the reverse of the field order, so callers must
     * pass them in this order.
     */
    public RemoteReportEntry(long date, String IMEI, String description, int result, int entryType) {
        this.date = date;
        this.IMEI = IMEI;
        this.description = description;
        this.entryType = entryType;
        this.result = result;
    }

    /**
     * Package-private and static, so WriteExcel in the same package can call it for each exported
     * row. The outer switch picks the kind and the inner switch the code; an unknown kind or a
     * code outside that kind's range yields an empty string rather than an error. For example
     * (UPDATE, 2) returns entry 112, the same label as (CALL, 0) and (SETTINGS, 0).
     */
    static String getResultLabel(int entryType, int result) {
        switch (entryType) {
            case CALL:
                switch (result) {
                    case CALLOK:
                        return MainWindow.language[112];
                    case CALLERROR:
                        return MainWindow.language[192];
                    case CALLFAILED:
                        return MainWindow.language[193];
                    default:
                        return "";
                }
            // UPDATE accepts both the PDU SMS codes and the update codes, giving six labelled
            // outcomes.
            case UPDATE:
                switch (result) {
                    case PDUSMSOK:
                        return MainWindow.language[194];
                    case PDUSMSFAILED:
                        return MainWindow.language[195];
                    case UPDOK:
                        return MainWindow.language[112];
                    case UPDFAILED:
                        return MainWindow.language[196];
                    case UPDERROR:
                        return MainWindow.language[192];
                    case UPDPASSERROR:
                        return MainWindow.language[185];
                    default:
                        return "";
                }
            case SETTINGS:
                switch (result) {
                    case SETTINGSOK:
                        return MainWindow.language[112];
                    case SETTINGSERROR:
                        return MainWindow.language[192];
                    case SETTINGSFAILED:
                        return MainWindow.language[196];
                    case SETTINGSPASSERROR:
                        return MainWindow.language[185];
                    default:
                        return "";
                }
            case SMS:
                switch (result) {
                    case SMSOK:
                        return MainWindow.language[194];
                    case SMSERROR:
                        return MainWindow.language[195];
                    default:
                        return "";
                }
            default:
                return "";
        }
    }

}
