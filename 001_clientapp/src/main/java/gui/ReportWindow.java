package gui;

import clientapp.GPRSTableModel;
import clientapp.MainWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import jxl.write.WriteException;

import reports.AllConnectionsReportEntry;
import reports.GeneralTableModel;
import reports.WriteExcel;

import ui.ConfirmDialog;
import ui.DefaultTableHeaderCellRenderer;
import ui.GradientButton;
import ui.MyScrollBarUI;
import ui.RoundBorder;

import utils.CommonUtils;

/**
 * Report window. Type 0: all connections, one row per IMEI (description, sessions, traffic,
 * time) and a totals row; exported to Excel as shown.
 */
public class ReportWindow extends JFrame {

    private final ReportTableModel model;

    public ReportWindow(int type, ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic) {
        model = new ReportTableModel(data, allTime, allTraffic);
        JTable table = new JTable(model);
        table.setFont(new Font("Arial", 0, 11));
        table.setForeground(new Color(88, 99, 105));
        table.getTableHeader().setBackground(new Color(160, 166, 170));
        table.getTableHeader().setForeground(Color.WHITE);
        table.getTableHeader().setReorderingAllowed(false);
        DefaultTableHeaderCellRenderer headerRenderer = new DefaultTableHeaderCellRenderer();
        headerRenderer.setFont(new Font("Arial", 1, 12));
        for (int i = 0; i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setHeaderRenderer(headerRenderer);
        }
        JScrollPane scroll = new JScrollPane(table);
        scroll.getVerticalScrollBar().setUI(new MyScrollBarUI());
        scroll.setPreferredSize(new Dimension(800, 400));

        JButton toExcel = new GradientButton(MainWindow.language[81], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        toExcel.setFont(new Font("Arial", 1, 12));
        toExcel.setForeground(new Color(70, 68, 68));
        toExcel.setPreferredSize(new Dimension(175, 23));
        toExcel.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        toExcel.addActionListener(this::toExcelActionPerformed);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttons.setBackground(new Color(242, 245, 236));
        buttons.add(toExcel);

        getContentPane().setBackground(new Color(242, 245, 236));
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (MainWindow.logo != null) {
            setIconImage(MainWindow.logo);
        }
        pack();
    }

    private void toExcelActionPerformed(ActionEvent evt) {
        CommonUtils.setFileChooserExcelMode(MainWindow.saveConfigFileChooser);
        MainWindow.saveConfigFileChooser.setSelectedFile(new File(this.getTitle() + ".xls"));
        int returnVal = MainWindow.saveConfigFileChooser.showDialog(this, MainWindow.language[90]);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = MainWindow.saveConfigFileChooser.getSelectedFile();
            if (file.exists()) {
                MainWindow.prepareConfirm(MainWindow.language[178], MainWindow.language[179]);
                if (!((ConfirmDialog) MainWindow.confirmDialog).showDialog()) {
                    toExcelActionPerformed(evt);
                    return;
                }
            }
            WriteExcel rep = new WriteExcel();
            rep.setOutputFile(file.getAbsolutePath());
            try {
                rep.writeCommandReport(model);
            } catch (IOException | WriteException ex) {
                MainWindow.log(ex);
                MainWindow.showError(MainWindow.language[136], MainWindow.language[12]);
            }
        }
    }

    /**
     * Every value is a String (WriteExcel.writeCommandReport needs that); the last row holds the
     * totals.
     */
    static class ReportTableModel extends AbstractTableModel implements GeneralTableModel {

        private final ArrayList<AllConnectionsReportEntry> data;
        private final long allTime;
        private final long allTraffic;
        private final String[] headers = {MainWindow.language[22], MainWindow.language[78],
            MainWindow.language[438], MainWindow.language[134], MainWindow.language[387]};

        ReportTableModel(ArrayList<AllConnectionsReportEntry> data, long allTime, long allTraffic) {
            this.data = data;
            this.allTime = allTime;
            this.allTraffic = allTraffic;
        }

        @Override
        public String[] getHeaders() {
            return headers;
        }

        @Override
        public String getColumnName(int col) {
            return headers[col];
        }

        @Override
        public int getColumnCount() {
            return headers.length;
        }

        @Override
        public int getRowCount() {
            return data.size() + 1;
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (row == data.size()) {
                int count = 0;
                for (AllConnectionsReportEntry e : data) {
                    count += e.count;
                }
                switch (col) {
                    case 0: return MainWindow.language[388];
                    case 2: return String.valueOf(count);
                    case 3: return String.valueOf(allTraffic);
                    case 4: return GPRSTableModel.formatTimeLength(allTime);
                    default: return "";
                }
            }
            AllConnectionsReportEntry e = data.get(row);
            switch (col) {
                case 0: return e.imei;
                case 1: return e.description == null ? "" : e.description;
                case 2: return String.valueOf(e.count);
                case 3: return String.valueOf(e.traffic);
                default: return GPRSTableModel.formatTimeLength(e.time);
            }
        }
    }
}
