/*
 * Builds a modal form pre-filled from one Device, lays it out as label and field rows, and enables
 * either the IP field or the COM list depending on the chosen type. On save it validates each
 * edited field in turn, stops at the first failure with an error message, and otherwise builds a
 * new Device that copies every field the form does not edit. The static comPairs and shown fields
 * link server updates to whichever dialog is open: the constructor registers itself in shown, and
 * closing the window clears it.
 */
package gui;

import channelserver.Device;

import clientapp.DBHelper;
import clientapp.MainWindow;
import clientapp.SetAddress;
import clientapp.Validation;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ui.GradientButton;
import ui.RoundBorder;

/**
 * Edits one device: description, IP or COM type and address, phones, timetable, otap, password,
 * delivery, callback. Valid changes are saved with DBHelper.editDevice, which also sends them to
 * the server. The free COM pairs come from the server (HostConnection.getFreeComs) through
 * setComPairs, possibly after the dialog has opened.
 */
public class ChangeDialog extends JDialog {

    /**
     * Starts empty so the constructor's fillComs call works before the server has answered; the
     * values are a flat list of pairs.
     */
    private static int[] comPairs = new int[0];
    /**
     * The dialog that setComPairs refreshes; a newly built dialog replaces any earlier one here.
     */
    private static ChangeDialog shown;

    private final Device dev;
    private final JTextField description = new JTextField(25);
    private final JComboBox<String> type = new JComboBox<>();
    private final JTextField ipAddress = new JTextField(25);
    private final JComboBox<String> comAddress = new JComboBox<>();
    private final JTextField phone1 = new JTextField(25);
    private final JTextField phone2 = new JTextField(25);
    private final JTextField timetable = new JTextField(25);
    private final JTextField otap = new JTextField(25);
    private final JTextField password = new JTextField(25);
    private final JCheckBox delivery = new JCheckBox();
    private final JCheckBox callback = new JCheckBox();
    private final JButton save;

    public ChangeDialog(Frame parent, Device dev) {
        super(parent, MainWindow.language[24] + ": " + dev.getImei(), true);
        this.dev = dev;
        description.setText(dev.getDescription() == null ? "" : dev.getDescription());
        type.addItem(MainWindow.language[35]);
        type.addItem(MainWindow.language[36]);
        type.setSelectedIndex(dev.isIp() ? 0 : 1);
        // Written as "ip:port" so that saveActionPerformed can split it again at the last colon.
        ipAddress.setText(dev.isIp() && dev.getIP() != null && !dev.getIP().isEmpty() ? dev.getIP() + ":" + dev.getPort() : "");
        fillComs();
        phone1.setText(dev.getPhone1() == null ? "" : dev.getPhone1());
        phone2.setText(dev.getPhone2() == null ? "" : dev.getPhone2());
        timetable.setText(DBHelper.getTimetable(dev.getImei()));
        otap.setText(dev.getOTAP() == null ? "" : dev.getOTAP());
        password.setText(dev.getPassword() == null ? "" : dev.getPassword());
        delivery.setSelected(dev.getDelivery());
        callback.setSelected(dev.getCallback());
        save = new GradientButton(MainWindow.language[90], null, new Color(239, 239, 239), new Color(202, 202, 202), true);
        save.setBorder(javax.swing.BorderFactory.createCompoundBorder(new RoundBorder(),
                javax.swing.BorderFactory.createEmptyBorder(2, 15, 2, 15)));
        save.addActionListener(e -> saveActionPerformed());
        type.addActionListener(e -> typeChanged());

        JPanel p = new JPanel(new GridBagLayout());
        p.setBackground(new Color(242, 245, 236));
        // Each addRow call returns the next free row, so after the last one, row is where the save
        // button goes.
        int row = 0;
        row = addRow(p, row, MainWindow.language[22], new JLabel(dev.getImei()));
        row = addRow(p, row, MainWindow.language[206], description);
        row = addRow(p, row, MainWindow.language[207], type);
        row = addRow(p, row, MainWindow.language[46], ipAddress);
        row = addRow(p, row, "", comAddress);
        row = addRow(p, row, MainWindow.language[101], phone1);
        row = addRow(p, row, MainWindow.language[102], phone2);
        row = addRow(p, row, MainWindow.language[210], timetable);
        row = addRow(p, row, MainWindow.language[128], otap);
        row = addRow(p, row, MainWindow.language[220], password);
        row = addRow(p, row, MainWindow.language[258], delivery);
        row = addRow(p, row, MainWindow.language[400], callback);
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.gridwidth = 2;
        c.insets = new Insets(10, 5, 10, 5);
        p.add(save, c);
        setContentPane(p);
        getRootPane().setDefaultButton(save);
        // Called once here because the listener added above only reacts to later changes, so the
        // enabled state must be set for the initial type.
        typeChanged();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                shown = null;
            }
        });
        shown = this;
        pack();
    }

    /**
     * Puts the label in grid column 0 and the field in column 1, stretched horizontally.
     */
    private static int addRow(JPanel p, int row, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 8, 3, 8);
        p.add(new JLabel(label), c);
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        p.add(field, c);
        return row + 1;
    }

    /**
     * Free COM pairs from the server: a0, b0, a1, b1... Refreshes the open dialog's list.
     */
    public static void setComPairs(int[] pairs) {
        // The array is stored on the caller's thread, but the combo box is only touched later on
        // the Swing event thread.
        comPairs = pairs;
        SwingUtilities.invokeLater(() -> {
            if (shown != null) {
                shown.fillComs();
            }
        });
    }

    /**
     * The device's own pair first (when it is a COM device), then the free pairs, as "a (b)" like
     * the devices table shows a COM address.
     */
    private void fillComs() {
        // The previous choice is remembered so a refresh from the server tries to keep what the
        // user had picked.
        Object selected = comAddress.getSelectedItem();
        comAddress.removeAllItems();
        if (!dev.isIp() && dev.getIP() != null && !dev.getIP().isEmpty()) {
            comAddress.addItem(dev.getIP() + " (" + dev.getPort() + ")");
        }
        int[] pairs = comPairs;
        // Stepping by two with i + 1 < length ignores a trailing odd value: {3, 4, 5} yields only
        // "3 (4)".
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            String item = pairs[i] + " (" + pairs[i + 1] + ")";
            // A free pair equal to the first item, the device's own pair, is skipped so it is not
            // listed twice.
            if (!item.equals(comAddress.getItemCount() > 0 ? comAddress.getItemAt(0) : null)) {
                comAddress.addItem(item);
            }
        }
        if (selected != null) {
            comAddress.setSelectedItem(selected);
        }
    }

    private void typeChanged() {
        // Index 0 is the IP entry and 1 the COM entry, in the order they were added in the
        // constructor.
        boolean ip = type.getSelectedIndex() == 0;
        ipAddress.setEnabled(ip);
        comAddress.setEnabled(!ip);
    }

    private void saveActionPerformed() {
        boolean ipType = type.getSelectedIndex() == 0;
        String ip = null;
        int port = 0;
        if (ipType) {
            String address = ipAddress.getText().trim();
            // An empty address is accepted and saved as a null ip with port 0.
            if (!address.isEmpty()) {
                int colon = address.lastIndexOf(":");
                ip = colon < 0 ? address : address.substring(0, colon);
                String p = colon < 0 ? "" : address.substring(colon + 1);
                // Short-circuit order matters: Integer.parseInt is reached only after isPort has
                // accepted the text.
                if (ip.isEmpty() || p.isEmpty() || !Validation.isIP(ip, false) || !Validation.isPort(p, false)
                        || !SetAddress.checkAvailable(ip, Integer.parseInt(p), dev.getImei())) {
                    MainWindow.showError(MainWindow.language[263] + address, MainWindow.language[12]);
                    return;
                }
                port = Integer.parseInt(p);
            }
        } else {
            String com = (String) comAddress.getSelectedItem();
            if (com == null) {
                MainWindow.showError(MainWindow.language[263] + MainWindow.language[36], MainWindow.language[12]);
                return;
            }
            // Reverses the "a (b)" format built by fillComs, so "7 (8)" gives ip "7" and port 8.
            ip = com.substring(0, com.indexOf(" ("));
            port = Integer.parseInt(com.substring(com.indexOf(" (") + 2, com.length() - 1));
        }
        // Both phone fields are checked, and the message shows the text of the first one that
        // fails.
        for (JTextField phone : new JTextField[]{phone1, phone2}) {
            if (!Validation.isPhone(phone.getText(), true)) {
                MainWindow.showError(MainWindow.language[132] + phone.getText(), MainWindow.language[12]);
                return;
            }
        }
        String tt = timetable.getText().trim();
        // An empty timetable skips validation and is saved as empty.
        if (!tt.isEmpty() && !Validation.isConnTime(tt)) {
            MainWindow.showError(MainWindow.language[132] + tt, MainWindow.language[12]);
            return;
        }
        String pass = password.getText();
        if (!Validation.isPassword(pass, true)) {
            MainWindow.showError(MainWindow.language[132] + pass, MainWindow.language[12]);
            return;
        }
        // ";" separates the fields of the server's device list, so it may not be in a description.
        String descr = description.getText().replace(";", ".").replace("'", "");
        // Status, firmware, SIM, CSQ, revision, hardware and the other fields not shown in the
        // form are copied from the old device unchanged.
        Device newDev = new Device(dev.getImei(), ip, descr, dev.getStatus(), port, ipType, dev.getFirmware(),
                dev.getFirstSim(), phone1.getText().trim(), phone2.getText().trim(), otap.getText().trim(), dev.getCSQ(), tt,
                pass, dev.isTC65(), dev.isServerMode(), dev.getServAddress(), delivery.isSelected(), dev.getRevision(),
                dev.getInterface(), dev.getHardware(), dev.getEncProt(), dev.getDevType(), callback.isSelected());
        // The flag is true only when the typed password differs from the stored one; a stored null
        // also counts as different, since equals(null) is false.
        DBHelper.editDevice(newDev, !pass.equals(dev.getPassword()));
        // Disposing fires windowClosed, which clears shown so setComPairs no longer refreshes this
        // dialog.
        dispose();
    }
}
