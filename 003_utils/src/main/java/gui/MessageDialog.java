/*
 * Builds a fixed-size dialog with an icon, a caption, a centred message and an OK button. The
 * constructor lays everything out once, reading the caption and button texts from
 * ConfigurationFrame.language as they are at that moment. show logs the message, puts it into the
 * label, centres the dialog on the screen, sets the title and makes the dialog visible. OK only
 * hides the dialog, so the same instance can be shown again with another message.
 */
package gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;

import utils.Logger;

/* class show information message to user (the twin of ErrorDialog) */
class MessageDialog extends javax.swing.JDialog {

    MessageDialog() {
        initComponents();
    }

    /**
     * The message is wrapped in an HTML div with centred alignment, so a long text wraps inside
     * the 318-pixel-wide label instead of running past it on one line. Any markup inside the
     * message is rendered as HTML.
     */
    void show(String message, String title) {
        // Centring uses integer division. On a 1920x1080 screen the 480x205 dialog lands at
        // ((1920-480)/2, (1080-205)/2) = (720, 437).
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        // The preferred size was fixed at 480x205 in initComponents, so the window size never
        // depends on how long the message is.
        Dimension window = getPreferredSize();
        this.setSize(window);
        Logger.log(message);
        messMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        setVisible(true);
    }

    private void initComponents() {

        jPanel11 = new javax.swing.JPanel();
        confIcon1 = new javax.swing.JLabel();
        messMessage = new javax.swing.JLabel();
        messOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        messLabel = new javax.swing.JLabel();

        setIconImages(ConfigurationFrame.windowIcons);
        // 205 is taller than the 177-pixel panel, which leaves room for the window decorations.
        // show reapplies this size every time it runs.
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);

        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        // AbsoluteLayout puts each child at the x,y given in its constraints. A width or height of
        // -1 means the child's preferred size.
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        confIcon1.setPreferredSize(new java.awt.Dimension(49, 88));
        confIcon1.setIcon(new javax.swing.ImageIcon("pic/conf.png"));
        jPanel11.add(confIcon1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 37, -1, -1));

        messMessage.setFont(new java.awt.Font("Arial", 1, 13));
        messMessage.setForeground(new java.awt.Color(88, 99, 105));
        messMessage.setPreferredSize(new java.awt.Dimension(318, 116));
        jPanel11.add(messMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(152, 11, -1, -1));

        messOk.setFont(new java.awt.Font("Arial", 1, 13));
        messOk.setForeground(new java.awt.Color(88, 99, 105));
        messOk.setPreferredSize(new java.awt.Dimension(100, 21));
        messOk.setBorder(BorderFactory.createCompoundBorder(
                        new RoundBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        messOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The dialog is hidden, not disposed, so show can reuse this instance.
                setVisible(false);
            }
        });
        jPanel11.add(messOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 130, -1, -1));

        messLabel.setFont(new java.awt.Font("Arial", 1, 13));
        messLabel.setForeground(new java.awt.Color(88, 99, 105));
        messLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        // The caption is read from the language table once, when the dialog is built.
        messLabel.setText(ConfigurationFrame.language[46] + ":");
        messLabel.setPreferredSize(new java.awt.Dimension(81, 116));
        jPanel11.add(messLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(65, 11, -1, -1));

        getContentPane().add(jPanel11);
        pack();
    }

    private javax.swing.JLabel confIcon1;
    private javax.swing.JLabel messLabel;
    private javax.swing.JLabel messMessage;
    /* static: points to the button of the dialog created last (relabelled by ConfigurationFrame.setLanguage) */
    public static javax.swing.JButton messOk;
    private javax.swing.JPanel jPanel11;
}
