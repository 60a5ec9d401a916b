/*
 * Shows an error message in a dialog with a red prefix label, an icon and an OK button that only
 * hides it. There are two show methods: one centers the dialog on the screen, the other places it
 * relative to a parent component and makes it modal. Both log the message and then put it into an
 * HTML block that JLabel centers and wraps. The button and prefix texts are read from
 * ConfigurationFrame.language when the dialog is built.
 */
package gui;

import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;

import utils.Logger;

/* class show error message to user */
class ErrorDialog extends JDialog {

    ErrorDialog() {
        initComponents();
    }

    /**
     * Centers using the preferred 480 by 205 size; on a 1920 by 1080 screen the corner is (1920 -
     * 480) / 2 = 720 and (1080 - 205) / 2 = 437. Modality is not changed here, so after the parent
     * overload has been used the dialog stays modal.
     */
    void show(String message, String title) {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension window = getPreferredSize();
        this.setSize(window);
        Logger.log(message);        
        errMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setBounds((scr.width - window.width) / 2, (scr.height - window.height) / 2, window.width, window.height);
        setTitle(title);
        setVisible(true);
    }

        /**
         * Because setModal runs before setVisible, the call blocks the caller until errOk hides
         * the dialog.
         */
        void show(String message, String title, JComponent parent) {
        
        this.setSize(this.getPreferredSize());
        this.setLocationRelativeTo(parent);
        this.setModal(true);
        Logger.log(message);        
        errMessage.setText("<html><div align=\"center\">" + message + "</div></html>");
        setTitle(title);
        setVisible(true);
    }

    
    private void initComponents() {

        jPanel11 = new javax.swing.JPanel();
        confIcon1 = new javax.swing.JLabel();
        errMessage = new javax.swing.JLabel();
        // The OK button takes its text and gradient colors from ConfigurationFrame, so those
        // statics must be set before the first ErrorDialog is created.
        errOk = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        errLabel = new javax.swing.JLabel();

        setIconImage(null);
        setIconImages(ConfigurationFrame.windowIcons);
        setMaximumSize(new java.awt.Dimension(480, 220));
        setPreferredSize(new java.awt.Dimension(480, 205));
        setResizable(false);

        jPanel11.setBackground(new java.awt.Color(242, 245, 236));
        jPanel11.setPreferredSize(new java.awt.Dimension(480, 177));
        // AbsoluteLayout places each child at the x and y given in its constraints, and a width or
        // height of -1 means the child's preferred size.
        jPanel11.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        confIcon1.setText("");
        confIcon1.setPreferredSize(new java.awt.Dimension(49, 88));
        // The icon path is relative, so it is resolved against the process working directory.
        confIcon1.setIcon(new javax.swing.ImageIcon("pic/conf.png"));
        jPanel11.add(confIcon1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 37, -1, -1));

        errMessage.setFont(new java.awt.Font("Arial", 1, 13));
        errMessage.setForeground(new java.awt.Color(88, 99, 105));
        errMessage.setText("");
        errMessage.setPreferredSize(new java.awt.Dimension(318, 116));
        jPanel11.add(errMessage, new org.netbeans.lib.awtextra.AbsoluteConstraints(152, 11, -1, -1));

        errOk.setFont(new java.awt.Font("Arial", 1, 13));
        errOk.setForeground(new java.awt.Color(88, 99, 105));
        errOk.setPreferredSize(new java.awt.Dimension(100, 21));
        errOk.setBorder(BorderFactory.createCompoundBorder(
                        new RoundBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        errOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                errOkActionPerformed(evt);
            }
        });
        jPanel11.add(errOk, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 130, -1, -1));

        errLabel.setFont(new java.awt.Font("Arial", 1, 13));
        errLabel.setForeground(new java.awt.Color(255, 0, 0));
        errLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        errLabel.setText(ConfigurationFrame.language[45] + ":");
        errLabel.setPreferredSize(new java.awt.Dimension(81, 116));
        jPanel11.add(errLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(65, 11, -1, -1));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel11, javax.swing.GroupLayout.PREFERRED_SIZE, 226, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }

    private void errOkActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }
    private javax.swing.JLabel confIcon1;
    private javax.swing.JLabel errLabel;
    private javax.swing.JLabel errMessage;
    /**
     * Public static, so each new ErrorDialog replaces the button that other code reaches through
     * this field.
     */
    public static javax.swing.JButton errOk;
    private javax.swing.JPanel jPanel11;
}
