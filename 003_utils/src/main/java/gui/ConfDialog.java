/*
 * Modal yes/no question box. showDialog clears result, centres the window, sets the message and
 * blocks in setVisible until Yes or No sets result and hides it; closing the window hides it with
 * result still false. The button fields are static, so the last dialog built owns them.
 */
package gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;

/* modal yes/no question; showDialog blocks until one of the buttons hides it */
class ConfDialog extends javax.swing.JDialog {

    /**
     * Written by the button listeners while showDialog waits in setVisible; read once it returns.
     */
    private boolean result = false;

    ConfDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    boolean showDialog(String message, String title) {
        // Reset so an answer from an earlier call is not reused when the window is just closed.
        result = false;
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        // HTML lets the label wrap long text and centre each line within its 380-pixel width.
        confMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        // Centres on the screen: for 1920x1080 and the preferred 480x205, x = (1920 - 480) / 2 =
        // 720 and y = (1080 - 205) / 2 = 437.
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        // Blocks only if the dialog was built modal; otherwise it returns at once with result
        // false.
        setVisible(true);
        return result;
    }

    private void initComponents() {

        jPanel11 = new javax.swing.JPanel();
        confIcon1 = new javax.swing.JLabel();
        confMessage = new javax.swing.JLabel();
        confOk = new GradientButton(ConfigurationFrame.language[7], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        confCancel = new GradientButton(ConfigurationFrame.language[8], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        // Hide rather than dispose, so the same instance can be shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setIconImages(ConfigurationFrame.windowIcons);
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);

        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        confIcon1.setPreferredSize(new java.awt.Dimension(49, 88));
        confIcon1.setIcon(new javax.swing.ImageIcon("pic/conf.png"));
        jPanel11.add(confIcon1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 37, -1, -1));

        confMessage.setFont(new java.awt.Font("Arial", 1, 13));
        confMessage.setForeground(new java.awt.Color(88, 99, 105));
        confMessage.setPreferredSize(new java.awt.Dimension(380, 116));
        jPanel11.add(confMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(80, 11, -1, -1));

        for (javax.swing.JButton b : new javax.swing.JButton[]{confOk, confCancel}) {
            b.setFont(new java.awt.Font("Arial", 1, 13));
            b.setForeground(new java.awt.Color(88, 99, 105));
            b.setPreferredSize(new java.awt.Dimension(100, 21));
            b.setBorder(BorderFactory.createCompoundBorder(
                            new RoundBorder(),
                            BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        }
        confOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Result is set before hiding, because hiding is what lets showDialog return.
                result = true;
                setVisible(false);
            }
        });
        confCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                result = false;
                setVisible(false);
            }
        });
        jPanel11.add(confOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(130, 130, -1, -1));
        jPanel11.add(confCancel, new org.netbeans.lib.awtextra.AbsoluteConstraints(250, 130, -1, -1));

        getContentPane().add(jPanel11);
        pack();
    }

    private javax.swing.JLabel confIcon1;
    private javax.swing.JLabel confMessage;
    /* static: relabelled by ConfigurationFrame.setLanguage */
    public static javax.swing.JButton confOk;
    /**
     * Each new ConfDialog replaces both static buttons, so labels set on older instances are no
     * longer reachable.
     */
    public static javax.swing.JButton confCancel;
    private javax.swing.JPanel jPanel11;
}
