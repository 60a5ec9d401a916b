/*
 * First-run licence agreement. Its text comes from getLicenseText for the current language; OK
 * stays disabled until the box is ticked, and OK records acceptance through
 * ParseFiles.licenseAsked and hides the dialog. Cancel or closing the window ends the program, so
 * showDialog returns only after acceptance when the dialog is modal.
 */
package gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;

import utils.ParseFiles;

/* licence agreement shown on the first run; accepting it writes the marker (ParseFiles.licenseAsked), declining ends the program */
class LicenseDialog extends javax.swing.JDialog {

    LicenseDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    /* the licence text of the current language: the one picked in LanguageFrame, else the selected one listed first */
    static String getLicenseText() {
        String lang = LanguageFrame.selectedLang;
        // Nothing picked yet: take the first listed language, or a fixed default name when the
        // list is missing or empty.
        if (lang == null) {
            lang = (ConfigurationFrame.langs != null && ConfigurationFrame.langs.length > 0) ? ConfigurationFrame.langs[0] : "русский";
        }
        return ParseFiles.getLicenseText(lang);
    }

    void showDialog() {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        // Centred like ConfDialog, from the preferred 520x440 size.
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setVisible(true);
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        licensePane = new javax.swing.JTextPane();
        jScrollPane1 = new javax.swing.JScrollPane(licensePane);
        licenseBox = new javax.swing.JCheckBox();
        licenseOk = new GradientButton(ConfigurationFrame.language[53], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        licenseCancel = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setTitle(ConfigurationFrame.language[54]);
        setIconImages(ConfigurationFrame.windowIcons);
        // The close box is routed to the listener below, which exits instead of hiding.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                System.exit(0);
            }
        });
        setPreferredSize(new java.awt.Dimension(520, 440));
        setResizable(false);

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        licensePane.setEditable(false);
        licensePane.setFont(new java.awt.Font("Arial", 0, 13));
        licensePane.setForeground(new java.awt.Color(88, 99, 105));
        licensePane.setText(getLicenseText());
        // Puts the caret at the start so the text opens scrolled to the top.
        licensePane.setCaretPosition(0);
        jScrollPane1.setBorder(new RoundBorder());
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 490, 300));

        licenseBox.setFont(new java.awt.Font("Arial", 1, 13));
        licenseBox.setForeground(new java.awt.Color(88, 99, 105));
        licenseBox.setText(ConfigurationFrame.language[52]);
        licenseBox.setOpaque(false);
        licenseBox.setIcon(new javax.swing.ImageIcon("pic/uncheck.png"));
        licenseBox.setSelectedIcon(new javax.swing.ImageIcon("pic/check.png"));
        licenseBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // OK follows the tick box, so unticking disables it again.
                licenseOk.setEnabled(licenseBox.isSelected());
            }
        });
        jPanel1.add(licenseBox, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 320, 490, -1));

        for (javax.swing.JButton b : new javax.swing.JButton[]{licenseOk, licenseCancel}) {
            b.setFont(new java.awt.Font("Arial", 1, 13));
            b.setForeground(new java.awt.Color(88, 99, 105));
            b.setPreferredSize(new java.awt.Dimension(120, 23));
            b.setBorder(BorderFactory.createCompoundBorder(
                            new RoundBorder(),
                            BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        }
        // Disabled until the box is ticked.
        licenseOk.setEnabled(false);
        licenseOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The marker is written before hiding, so the licence is not asked again on the
                // next start.
                ParseFiles.licenseAsked();
                setVisible(false);
            }
        });
        licenseCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                System.exit(0);
            }
        });
        jPanel1.add(licenseOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 360, -1, -1));
        jPanel1.add(licenseCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(270, 360, -1, -1));

        getContentPane().add(jPanel1);
        pack();
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    /* static: null until the dialog is built (ConfigurationFrame.setLanguage checks licenseOk) */
    public static javax.swing.JButton licenseOk;
    /**
     * Static so ConfigurationFrame.setLanguage can relabel them; each new dialog replaces them.
     */
    public static javax.swing.JButton licenseCancel;
    public static javax.swing.JCheckBox licenseBox;
    public static javax.swing.JTextPane licensePane;
}
