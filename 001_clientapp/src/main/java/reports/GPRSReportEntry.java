/*
 * Holds one GPRS session row (signal, connect and disconnect times, traffic, SIM, balance,
 * firmware) for the GPRS report and its Excel export. getSignalLabel turns a signal value into one
 * of six localized labels, and isEmpty tells whether a row carries no session data.
 */
package reports;

import clientapp.MainWindow;

public class GPRSReportEntry {
    
    public int signal;
    public long connected;
    public long disconnected;
    public int traffic;
    public boolean sim;
    public float balance;
    public int firm;
    public int revision;
    
    public GPRSReportEntry(int signal, long connected, long disconnected, int traffic, boolean sim,float balance,int firm,int revision) {
        this.disconnected = disconnected;
        this.traffic = traffic;
        this.signal = signal;
        this.balance = balance;
        this.sim = sim;
        this.firm = firm;
        this.revision = revision;
        this.connected = connected;
    }
    
    /**
     * Bands the value: 0 or 99 gives entry 286, below 9 gives 287 (negatives too), 9–15 gives 288,
     * 16–19 gives 289, 20–24 gives 290, and 25 or more gives 291; for example 17 fails the <9 and
     * <16 tests and returns entry 289.
     */
    public static String getSignalLabel(int s) {
        if ((s==0) || (s==99))
            return MainWindow.language[286];
        if (s<9)
            return MainWindow.language[287];
        if (s<16)
            return MainWindow.language[288];
        if (s<20)
            return MainWindow.language[289];
        if (s<25)
            return MainWindow.language[290];
        else
            return MainWindow.language[291];
    }
    
    /**
     * Only signal, connected, disconnected and traffic are tested; sim, balance, firm and revision
     * do not affect the result.
     */
    public boolean isEmpty() {
        return ((signal==0)
                && (connected==0)
                && (disconnected==0)
                && (traffic==0));
    }

}
