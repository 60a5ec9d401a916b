package gui;

import java.util.ArrayList;

import javax.swing.JFrame;

import reports.AllConnectionsReportEntry;

public class ReportWindow extends JFrame {

    public ReportWindow(int type, ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic) {
    }
}
