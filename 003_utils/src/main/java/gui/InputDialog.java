/*
 * Asks for a password in a small toolkit-modal dialog and leaves the result in the static
 * superPassField for other code to read once the dialog hides. OK and Enter in the field only hide
 * the dialog, keeping the typed text. Cancel and closing the window hide it and put "-1" into the
 * field. Texts come from ConfigurationFrame.language when built and from setLanguage afterwards.
 */
package gui;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;

public class InputDialog extends javax.swing.JDialog {

    /**
     * The title is set again after initComponents from the static ConfigurationFrame.language
     * array; setLanguage replaces it with the entry at index 58 of its own array.
     */
    InputDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);

        initComponents();

        this.setTitle(ConfigurationFrame.language[58]);

    }

    /**
     * Uses indices 5, 6 and 58 of the given array, the same positions read from
     * ConfigurationFrame.language while building.
     */
    public void setLanguage(final String[] language) {
        this.enterPassButton.setText(language[5]);
        this.cancelPassButton.setText(language[6]);
        this.setTitle(language[58]);

    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        superPassField = new javax.swing.JPasswordField();
        enterPassButton = new GradientButton(ConfigurationFrame.language[5], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        cancelPassButton = new GradientButton(ConfigurationFrame.language[6], null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Toolkit modality blocks input to all other windows of the application while the prompt
        // is shown, and setVisible(true) does not return until it is hidden.
        setModalityType(java.awt.Dialog.ModalityType.TOOLKIT_MODAL);
        setPreferredSize(new java.awt.Dimension(270, 160));
        setResizable(false);
        // Both the closing and the closed event go to formWindowClosed, so leaving by the title
        // bar gives the same "-1" result as Cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }

            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());
        superPassField.setUI(new RoundPassFieldUI());
        superPassField.setText("");
        superPassField.setBorder(BorderFactory.createCompoundBorder(
                        new RoundBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Pressing Enter in the password field fires this action, which is handled exactly like
        // the OK button.
        superPassField.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                superPassFieldActionPerformed(evt);
            }
        });
        // The field sits at x 64, y 29 with a fixed width of 138 and its preferred height.
        jPanel1.add(superPassField, new org.netbeans.lib.awtextra.AbsoluteConstraints(64, 29, 138, -1));

        enterPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        enterPassButton.setBorder(BorderFactory.createCompoundBorder(
                        new RoundBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        enterPassButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                enterPassButtonActionPerformed(evt);
            }
        });
        jPanel1.add(enterPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(15, 78, -1, -1));

        cancelPassButton.setPreferredSize(new java.awt.Dimension(100, 23));
        cancelPassButton.setBorder(BorderFactory.createCompoundBorder(
                        new RoundBorder(),
                        BorderFactory.createEmptyBorder(1, 5, 1, 5)));

        cancelPassButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelPassButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelPassButton, new org.netbeans.lib.awtextra.AbsoluteConstraints(148, 78, -1, -1));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 270, Short.MAX_VALUE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 143, javax.swing.GroupLayout.PREFERRED_SIZE).addGap(0, 37, Short.MAX_VALUE)));

        pack();

    }

    private void enterPassButtonActionPerformed(java.awt.event.ActionEvent evt) {

        this.setVisible(false);

    }

    /**
     * Hides the prompt and stores "-1" as the result that code reading superPassField sees after a
     * cancel.
     */
    private void cancelPassButtonActionPerformed(java.awt.event.ActionEvent evt) {

        this.setVisible(false);
        superPassField.setText("-1");

    }

    private void superPassFieldActionPerformed(ActionEvent evt) {
        enterPassButtonActionPerformed(evt);
    }

    /**
     * Runs on both closing and closed, so the field holds "-1" whichever of the two events
     * arrives.
     */
    private void formWindowClosed(java.awt.event.WindowEvent evt) {
        this.setVisible(false);
        superPassField.setText("-1");

    }

    private javax.swing.JButton cancelPassButton;
    private javax.swing.JButton enterPassButton;
    private javax.swing.JPanel jPanel1;
    /**
     * Public static, so each new InputDialog replaces the field that readers see, and the value
     * read is always that of the most recently built dialog.
     */
    public static javax.swing.JPasswordField superPassField;

}
