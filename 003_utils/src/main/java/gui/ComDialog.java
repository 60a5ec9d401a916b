/*
 * Dialog for virtual COM port pairs. The caller fills it through setComs and setFreeComs; after an
 * add or a remove, reload reads the pairs from Com0Com again, marks the ones in use through
 * DBHelper, works out the next free pair and redraws both. Row i of the list is always built from
 * coms.get(i), so the selected index picks the pair to remove. Failures are logged and shown in an
 * ErrorDialog; the list is then left as it was.
 */
package gui;

import channelserver.DBHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;

import utils.Com0Com;
import utils.Logger;

/* virtual COM port pairs: the list (pairs used by COM devices marked), add the next free pair, remove the selected pair */
public class ComDialog extends javax.swing.JDialog {

    /* one virtual pair COM<com0> <-> COM<com1>; used = a COM device of the server works on it */
    public static class ComPair {
        /**
         * Port numbers only; "COM" is prefixed when the row text is built.
         */
        public int com0;
        public int com1;
        /**
         * Set by DBHelper.markBusyComs; shown as a suffix and not checked by remove.
         */
        public boolean used = false;

        public ComPair(int com0, int com1) {
            this.com0 = com0;
            this.com1 = com1;
        }
    }

    /**
     * Indexed texts of the current language; the numbers below select entries in it.
     */
    String[] language;
    /**
     * Two port numbers of the next pair to install, or null when none is free;
     * addButtonActionPerformed returns early on null.
     */
    private int[] freeComs;
    private ArrayList<ComPair> coms = new ArrayList<>();

    ComDialog(java.awt.Frame parent, boolean modal, String[] language) {
        super(parent, modal);
        this.language = language;
        initComponents();
    }

    void setFreeComs(int[] free) {
        freeComs = free;
        if (free == null) {
            // No free pair: a message replaces the pair text and Add is disabled.
            freeLabel.setText(language[113]);
            addButton.setEnabled(false);
        } else {
            freeLabel.setText("COM" + free[0] + " - COM" + free[1]);
            addButton.setEnabled(true);
        }
    }

    void setComs(ArrayList<ComPair> coms) {
        // The list is kept, not only its text, because removeButtonActionPerformed maps the
        // selected row back into it.
        this.coms = coms;
        String[] rows = new String[coms.size()];
        for (int i = 0; i < rows.length; i++) {
            ComPair p = coms.get(i);
            rows[i] = "COM" + p.com0 + " - COM" + p.com1 + (p.used ? "  (" + language[112] + ")" : "");
        }
        comList.setListData(rows);
    }

    /* reads the pairs again after a change */
    private void reload() throws IOException, SQLException {
        // Busy marks must be set before the free pair is computed from the same list, and the
        // label is updated before the rows.
        ArrayList<ComPair> list = DBHelper.markBusyComs(Com0Com.getComs());
        setFreeComs(Com0Com.getFreePair(list));
        setComs(list);
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        comList = new javax.swing.JList<>();
        jScrollPane1 = new javax.swing.JScrollPane(comList);
        freeLabel = new javax.swing.JLabel();
        addButton = new GradientButton(language[100], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        removeButton = new GradientButton(language[101], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setTitle(language[99]);
        setIconImages(ConfigurationFrame.windowIcons);
        setResizable(false);
        setPreferredSize(new java.awt.Dimension(400, 360));

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        comList.setFont(new java.awt.Font("Arial", 1, 13));
        comList.setForeground(new java.awt.Color(88, 99, 105));
        comList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        comList.setCellRenderer(new IndentedRenderer(false));
        jScrollPane1.setBorder(new RoundBorder());
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 370, 230));

        freeLabel.setFont(new java.awt.Font("Arial", 1, 13));
        freeLabel.setForeground(new java.awt.Color(88, 99, 105));
        jPanel1.add(freeLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 252, 370, -1));

        for (javax.swing.JButton b : new javax.swing.JButton[]{addButton, removeButton}) {
            b.setFont(new java.awt.Font("Arial", 1, 13));
            b.setForeground(new java.awt.Color(88, 99, 105));
            b.setPreferredSize(new java.awt.Dimension(150, 23));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        }
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed();
            }
        });
        removeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removeButtonActionPerformed();
            }
        });
        jPanel1.add(addButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 285, -1, -1));
        jPanel1.add(removeButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 285, -1, -1));

        getContentPane().add(jPanel1);
        pack();
    }

    private void addButtonActionPerformed() {
        if (freeComs == null) {
            return;
        }
        try {
            // The installer's output goes to the log; reload then shows the new pair and the next
            // free one.
            Logger.log(Com0Com.install(freeComs[0], freeComs[1]));
            reload();
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
            new ErrorDialog().show(ex.toString(), language[35]);
        }
    }

    private void removeButtonActionPerformed() {
        // -1 when no row is selected, so the click does nothing.
        int index = comList.getSelectedIndex();
        if (index < 0) {
            return;
        }
        ComPair p = coms.get(index);
        // Asks through the shared confirmation dialog; a No leaves the pair installed.
        if (!Tray.conf.showDialog(language[114], language[101])) {
            return;
        }
        try {
            Com0Com.remove(p.com0, p.com1);
            reload();
        } catch (IOException | SQLException ex) {
            Logger.log(ex);
            new ErrorDialog().show(ex.toString(), language[35]);
        }
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    javax.swing.JList<String> comList;
    javax.swing.JLabel freeLabel;
    javax.swing.JButton addButton;
    javax.swing.JButton removeButton;
}
