/*
 * Lists the server's users from DBHelper and lets the operator add, edit or delete one with a
 * name, a password, an access level and six rights boxes. Showing the frame reloads the list, and
 * selecting a row copies that user into the form through showUser. Each button checks the form,
 * calls DBHelper and reloads the list. The users field and the list data are replaced together in
 * loadUsers, so a list index always addresses the matching row. The rights boxes are enabled only
 * while operator access is chosen, and accessSet turns the form into the Y/N strings that DBHelper
 * takes.
 */
package gui;

import channelserver.DBHelper;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFrame;

import utils.Logger;
import utils.Validation;

/* users of the server: list, add, edit and delete them with their rights (access 0 = admin with every right, 1 = the rights ticked) */
public class UsersFrame extends JFrame {

    /**
     * The button handlers read their error and confirmation texts from this table, so setLanguage
     * must replace it as well as the labels.
     */
    String[] language;
    /* rows of DBHelper.getUsers(): name, password hash, access, then the six rights 'Y'/'N' */
    private ArrayList<String[]> users = new ArrayList<>();

    /**
     * initComponents has to run first because setLanguage sets texts on the components it creates.
     * HIDE_ON_CLOSE keeps the frame for reuse, and every later show reloads the users.
     */
    UsersFrame(String[] language) {
        this.language = language;
        initComponents();
        setLanguage(language);
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    /**
     * The rights boxes take consecutive language entries starting at 62, so the six boxes read
     * entries 62 to 67.
     */
    public void setLanguage(final String[] language) {
        this.language = language;
        setTitle(language[57]);
        nameLabel.setText(language[14]);
        passLabel.setText(language[61]);
        rightsLabel.setText(language[15]);
        adminRadio.setText(language[16]);
        operatorRadio.setText(language[17]);
        for (int i = 0; i < rights.length; i++) {
            rights[i].setText(language[62 + i]);
        }
        addButton.setText(language[11]);
        editButton.setText(language[12]);
        deleteButton.setText(language[13]);
    }

    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        userList = new javax.swing.JList<>();
        jScrollPane1 = new javax.swing.JScrollPane(userList);
        nameLabel = new javax.swing.JLabel();
        nameField = new javax.swing.JTextField();
        passLabel = new javax.swing.JLabel();
        passField = new javax.swing.JPasswordField();
        rightsLabel = new javax.swing.JLabel();
        adminRadio = new javax.swing.JRadioButton();
        operatorRadio = new javax.swing.JRadioButton();
        accessGroup = new javax.swing.ButtonGroup();
        rights = new JCheckBox[6];
        // The buttons start with empty text. The constructor fills it in through setLanguage right
        // after initComponents.
        addButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        editButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);
        deleteButton = new GradientButton("", null, ConfigurationFrame.lButStartCol, ConfigurationFrame.lButEndCol);

        setIconImages(ConfigurationFrame.windowIcons);
        setResizable(false);
        setPreferredSize(new java.awt.Dimension(560, 400));
        // Reloading on every show picks up users changed in the database since the frame was last
        // visible.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                loadUsers();
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        userList.setFont(new java.awt.Font("Arial", 1, 13));
        userList.setForeground(new java.awt.Color(88, 99, 105));
        userList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        userList.setCellRenderer(new IndentedRenderer(false));
        userList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                // showUser ignores -1, the index reported when nothing is selected.
                showUser(userList.getSelectedIndex());
            }
        });
        jScrollPane1.setBorder(new RoundBorder());
        jPanel1.add(jScrollPane1, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 10, 180, 300));

        for (javax.swing.JLabel l : new javax.swing.JLabel[]{nameLabel, passLabel, rightsLabel}) {
            l.setFont(new java.awt.Font("Arial", 1, 13));
            l.setForeground(new java.awt.Color(88, 99, 105));
        }
        jPanel1.add(nameLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 12, 150, -1));
        jPanel1.add(passLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 42, 150, -1));
        jPanel1.add(rightsLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 72, 300, -1));

        nameField.setUI(new RoundFieldUI());
        nameField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(nameField, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 10, 160, 21));
        passField.setUI(new RoundPassFieldUI());
        passField.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(passField, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 40, 160, 21));

        // The ButtonGroup keeps exactly one of admin and operator selected. Admin starts selected,
        // so the rights boxes start disabled.
        accessGroup.add(adminRadio);
        accessGroup.add(operatorRadio);
        adminRadio.setSelected(true);
        // y steps down the panel 25 pixels at a time: the radios sit at 95 and 120, and the six
        // boxes at 145 to 270, indented 20 pixels further.
        int y = 95;
        for (javax.swing.JRadioButton r : new javax.swing.JRadioButton[]{adminRadio, operatorRadio}) {
            r.setFont(new java.awt.Font("Arial", 1, 13));
            r.setForeground(new java.awt.Color(88, 99, 105));
            r.setOpaque(false);
            r.setIcon(new javax.swing.ImageIcon("pic/radio.png"));
            r.setSelectedIcon(new javax.swing.ImageIcon("pic/radioChecked.png"));
            r.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    enableRights();
                }
            });
            jPanel1.add(r, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, y, 320, -1));
            y += 25;
        }
        for (int i = 0; i < rights.length; i++) {
            rights[i] = new JCheckBox();
            rights[i].setFont(new java.awt.Font("Arial", 0, 13));
            rights[i].setForeground(new java.awt.Color(88, 99, 105));
            rights[i].setOpaque(false);
            rights[i].setIcon(new javax.swing.ImageIcon("pic/uncheck.png"));
            rights[i].setSelectedIcon(new javax.swing.ImageIcon("pic/check.png"));
            jPanel1.add(rights[i], new org.netbeans.lib.awtextra.AbsoluteConstraints(230, y, 310, -1));
            y += 25;
        }
        // adminRadio.setSelected above fires no action listener, so the boxes' enabled state is
        // set by hand once here.
        enableRights();

        // The three buttons, each 120 wide, land at x = 40, 210 and 380 on the row y = 330.
        int x = 40;
        for (javax.swing.JButton b : new javax.swing.JButton[]{addButton, editButton, deleteButton}) {
            b.setFont(new java.awt.Font("Arial", 1, 13));
            b.setForeground(new java.awt.Color(88, 99, 105));
            b.setPreferredSize(new java.awt.Dimension(120, 23));
            b.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(), BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            jPanel1.add(b, new org.netbeans.lib.awtextra.AbsoluteConstraints(x, 330, -1, -1));
            x += 170;
        }
        addButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addButtonActionPerformed();
            }
        });
        editButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                editButtonActionPerformed();
            }
        });
        deleteButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed();
            }
        });

        getContentPane().add(jPanel1);
        pack();
    }

    /**
     * An admin (access "0") gets " *" after the shown name, so user1 with access 0 appears as
     * "user1 *". Operators appear under their bare name.
     */
    void loadUsers() {
        users = DBHelper.getUsers();
        String[] names = new String[users.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = users.get(i)[0] + ("0".equals(users.get(i)[2]) ? " *" : "");
        }
        userList.setListData(names);
    }

    /**
     * Returns without touching the form for -1 or for any index past the end of users.
     */
    private void showUser(int index) {
        if (index < 0 || index >= users.size()) {
            return;
        }
        String[] user = users.get(index);
        nameField.setText(user[0]);
        // The field gets the stored value unchanged. The edit handler compares the field against
        // this same value to tell a kept password from a new one.
        passField.setText(user[1]);
        adminRadio.setSelected("0".equals(user[2]));
        operatorRadio.setSelected(!"0".equals(user[2]));
        for (int i = 0; i < rights.length; i++) {
            rights[i].setSelected("Y".equals(user[3 + i]));
        }
        // setSelected fires no action events, so the rights boxes' enabled state is refreshed here
        // by hand.
        enableRights();
    }

    /**
     * The rights can be edited only for operator access. For an admin, accessSet ignores the
     * boxes.
     */
    private void enableRights() {
        for (JCheckBox r : rights) {
            r.setEnabled(operatorRadio.isSelected());
        }
    }

    /* the six rights for DBHelper: all 'Y' for the admin access, else as ticked */
    private String[] accessSet() {
        String[] set = new String[rights.length];
        for (int i = 0; i < set.length; i++) {
            // With admin selected the result is YYYYYY. With operator selected and boxes 1 and 3
            // ticked it is YNYNNN.
            set[i] = (adminRadio.isSelected() || rights[i].isSelected()) ? "Y" : "N";
        }
        return set;
    }

    /**
     * The name is trimmed before it is validated. A false result from addUser and an SQLException
     * both end in the same error dialog, and the list is reloaded in every case that gets past
     * validation.
     */
    private void addButtonActionPerformed() {
        String name = nameField.getText().trim();
        // getPassword returns a char array, which is turned into a String for Validation and
        // DBHelper.
        String pass = new String(passField.getPassword());
        if (!Validation.isUser(name)) {
            new ErrorDialog().show(language[26], language[22], jPanel1);
            return;
        }
        if (!Validation.isUserPassword(pass)) {
            new ErrorDialog().show(language[28], language[22], jPanel1);
            return;
        }
        boolean added;
        try {
            // Admin maps to access 0 and operator to 1, the same "0" test that loadUsers and
            // showUser apply when reading users back.
            added = DBHelper.addUser(name, pass, adminRadio.isSelected() ? 0 : 1, accessSet());
        } catch (SQLException ex) {
            Logger.log(ex);
            added = false;
        }
        if (!added) {
            new ErrorDialog().show(language[32], language[22], jPanel1);
        }
        loadUsers();
    }

    /**
     * The name comes from the selected row, user[0], not from nameField, so edits to the name
     * field have no effect here.
     */
    private void editButtonActionPerformed() {
        int index = userList.getSelectedIndex();
        if (index < 0) {
            new ErrorDialog().show(language[33], language[22], jPanel1);
            return;
        }
        String[] user = users.get(index);
        String pass = new String(passField.getPassword());
        // the stored hash in the field means the password stays as it is
        if (!pass.equals(user[1]) && !Validation.isUserPassword(pass)) {
            new ErrorDialog().show(language[28], language[22], jPanel1);
            return;
        }
        // A password equal to the stored value is passed back as it is. Any other password has
        // already passed Validation.isUserPassword.
        DBHelper.editUser(user[0], pass, adminRadio.isSelected() ? 0 : 1, accessSet());
        loadUsers();
    }

    /**
     * Deletes only when Tray.conf.showDialog returns true, and reloads the list only then.
     */
    private void deleteButtonActionPerformed() {
        int index = userList.getSelectedIndex();
        if (index < 0) {
            new ErrorDialog().show(language[33], language[22], jPanel1);
            return;
        }
        if (Tray.conf.showDialog(language[24], language[34])) {
            DBHelper.deleteUser(users.get(index)[0]);
            loadUsers();
        }
    }

    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    javax.swing.JList<String> userList;
    private javax.swing.JLabel nameLabel;
    javax.swing.JTextField nameField;
    private javax.swing.JLabel passLabel;
    javax.swing.JPasswordField passField;
    private javax.swing.JLabel rightsLabel;
    javax.swing.JRadioButton adminRadio;
    javax.swing.JRadioButton operatorRadio;
    private javax.swing.ButtonGroup accessGroup;
    /**
     * The six boxes are in the same order as user[3] to user[8] in the rows and as the array that
     * accessSet builds.
     */
    JCheckBox[] rights;
    javax.swing.JButton addButton;
    javax.swing.JButton editButton;
    javax.swing.JButton deleteButton;
}
