/*
 * Builds and runs the server settings window. The constructor finds the serial ports, chooses a
 * language and loads it into the shared static language table, then lays out the form. Each time
 * the window is shown, formComponentShown fills the fields from the main properties file and from
 * ParseFiles settings. The OK handler checks every field, writes the values back, updates history
 * retention through DBHelper and may restart the service through ServiceControl. setLanguage
 * reloads the table and relabels this frame, the tray menu and other dialogs, so those must
 * already exist when it is called.
 */
package gui;

import channelserver.DBHelper;

import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

import utils.BareBonesBrowserLaunch;
import utils.Logger;
import utils.ParseFiles;
import utils.ServiceControl;
import utils.Validation;

public class ConfigurationFrame
        extends JFrame {

    /**
     * Shared text table indexed by message number, one entry per line of a language file. This
     * frame, ErrorDialog and MessageDialog calls, and the dialogs relabelled in setLanguage all
     * read it. Its length of 120 sets how many lines every language file must supply.
     */
    public static String[] language = new String[120];
    // язык - картинка
    static ImageIcon[] langpics = null;
    // массив наименований языков ( без .ini)
    static String[] langs = null;
    // текущий язык
    private static String selectedLang = null;
    // имена COM-портов
    public String[] coms;

    /**
     * Unchecked and checked images given to every radio button of the form. The paths are relative
     * to the working directory.
     */
    private static ImageIcon uncheck = new ImageIcon("pic/radio.png");
    private static ImageIcon check = new ImageIcon("pic/radioChecked.png");
    /**
     * loadIcons fills this with the 20- and 40-pixel images, and initComponents passes it to
     * setIconImages. Because the list is static, each new frame appends two more images to it.
     */
    public static ArrayList<BufferedImage> windowIcons = new ArrayList<>();

    /**
     * Start and end colours handed to GradientButton for the OK and Cancel buttons.
     */
    public static final Color lButStartCol = new Color(250, 250, 250);
    public static final Color lButEndCol   = new Color(210, 210, 210);

    private JLabel NewDevLabel;
    private JRadioButton autoRadio;
    private JButton cancelButton;
    private JTextField clientAddressField;
    private JLabel clientAddressLabel;
    private JTextField comStartField;
    /**
     * Like jLabel13, jLabel14 and jLabel15, this label is static and is replaced on every run of
     * initComponents, so it always refers to the label of the most recently built frame.
     */
    public static JLabel comStartLabel;
    private JLabel csdComLabel;
    private JComboBox csdComboBox;
    private JLabel daysLab;
    private JTextField dbHostField;
    private JLabel dbHostLabel;
    private JLabel dbLabel;
    private JPasswordField dbPasswordField;
    private JLabel dbPasswordLabel;
    private JTextField dbPortField;
    private JLabel dbPortLabel;
    private JTextField dbUserField;
    private JLabel dbUserLabel;
    private JTextField devicesAddressField;
    private JLabel devicesAddressLabel;
    private JTextField histDaysField;
    private JLabel histLab;
    private JLabel histWarnLab;
    private JTextField ipRange1Field;
    /**
     * Reassigned by initComponents and relabelled by setLanguage through the static reference.
     */
    public static JLabel jLabel13;
    public static JLabel jLabel14;
    public static JLabel jLabel15;
    private JLabel jLabel26;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JSeparator jSeparator1;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JSeparator jSeparator7;
    private JCheckBox loggers;
    private JCheckBox mainMode;
    /**
     * Holds autoRadio, requestRadio and noRadio so that selecting one clears the others.
     * requestRadio starts selected, which matches the NEW_DEVICES_BEHAVIOUR default of 1.
     */
    private javax.swing.ButtonGroup newDevMode;
    private JRadioButton noRadio;
    private JButton okButton;
    private JRadioButton onConnRadio;
    private JRadioButton onStartRadio;
    private JLabel openSockLab;
    private JLabel p3Label;
    private JLabel pLabel;
    private JTextField portRange1Field;
    private JTextField portRange2Field;
    private JRadioButton requestRadio;
    /**
     * Holds onStartRadio and onConnRadio. onStartRadio starts selected until formComponentShown
     * applies the saved choice.
     */
    private javax.swing.ButtonGroup socketGroup;
    private JLabel support;

    /**
     * The order of steps matters. Icons are loaded first because initComponents passes windowIcons
     * to setIconImages, and the language table must be filled before initComponents reads its
     * entries for every label.
     */
    public ConfigurationFrame() {
        loadIcons();
        ArrayList<String> comPorts = new ArrayList<>();
        // Walks the gnu.io port listing and keeps only the names of serial ports.
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier)
                    portEnum.nextElement();
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                comPorts.add(portIdentifier.getName());
            }
        }
        // Slot 0 holds a single space meaning no port. With ports COM1 and COM3 found, the array
        // becomes " ", "COM1", "COM3". The OK handler treats index 0 as no port and saves an empty
        // string for it.
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }
        // Инициализация массива языков
        try {
            // The chosen language is the first line of lang/selected.ini under the server
            // application directory. If the file cannot be read, the error is only logged and
            // selectedLang stays null, which sends the code to the Russian fallback below.
            String fileName = ParseFiles.getServerAppDir() +
                    "lang/selected.ini";
            try (InputStream is = new FileInputStream(fileName);
                 InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(isr)) {
                selectedLang = br.readLine();
            }
        } catch (IOException e) {
            Logger.log(e);
        }
        // Language names come from the file names in the relative lang directory. If the directory
        // is missing, listFiles returns null and the list stays empty.
        File file = new File("lang/");
        File[] list = file.listFiles();
        ArrayList<String> temp = new ArrayList<>();
        if (list != null) {
            for (File aList : list) {
                // Each name is taken as the text before .ini. The selected entry is left out
                // because it stores the choice, not a language.
                if (!aList.getName().split(".ini")[0]
                        .equals("selected")) {
                    temp.add(aList.getName().split(".ini")[0]);
                }
            }
        }
        langs = new String[temp.size()];
        temp.toArray(langs);
        // langpics is sized from this first pass. langs is rebuilt below in its final order.
        langpics = new ImageIcon[langs.length];
        File dir = new File("lang");
        // A second listing of the same directory drives the reordering pass. temp is cleared first
        // so that it can collect the reordered names.
        String[] langstemp = dir.list();
        temp.clear();

        // загрузка текущего языка
        if (selectedLang == null) {
            // Fallback when no choice could be read: loads the Russian file and records it as the
            // current language.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                     new FileInputStream("lang/русский.ini"),
                     StandardCharsets.UTF_8))) {
                // Each line is trimmed and split at its first space, and the part after it is
                // kept, so a line "5 OK" yields "OK". The file must have at least 120 lines, and
                // each must contain a space.
                for (int i = 0; i < language.length; i++) {
                    language[i] = reader.readLine().trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
            selectedLang = "русский";
        }
        else {
            // Loads the chosen file in the same one-entry-per-line format. A read error is logged,
            // and the entries not yet read keep their earlier values.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                     new FileInputStream("lang/" + selectedLang + ".ini"),
                     StandardCharsets.UTF_8))) {
                for (int i = 0; i < language.length; i++) {
                    language[i] = reader.readLine().trim().split(" ", 2)[1];
                }
            } catch (IOException ex) {
                Logger.log(ex);
            }
        }

        // данные о картинках языков; выбранный язык ставится первым
        int j = 0;
        // Moves the selected language to the front of the list. For files deutsch, english and
        // русский with русский selected, temp becomes [deutsch, english], then the first name is
        // appended to give [deutsch, english, deutsch], then slot 0 is overwritten to give
        // [русский, english, deutsch]. If the selected file comes first, j is 0 and it is simply
        // added.
        if (langstemp != null) {
            for (int i = 0; i < langstemp.length; i++) {
                if (!langstemp[i].contains("selected")) {
                    if (langstemp[i].split(".ini")[0].equals(
                            selectedLang) && j != 0) {
                        // The old first name and its picture move to the current position j before
                        // slot 0 is taken over by the selected language.
                        temp.add(temp.get(0));
                        langpics[j] = langpics[0];
                        temp.set(0, langstemp[i].split(".ini")[0]);
                        // The picture path uses the first-pass langs at index j, so the two
                        // directory listings must return names in the same order for each picture
                        // to match its name.
                        langpics[0] = new ImageIcon("pic/" + langs[j] +
                                ".png");
                    } else {
                        temp.add(langstemp[i].split(".ini")[0]);
                        langpics[j] = new ImageIcon("pic/" + langs[j] +
                                ".png");
                    }
                    j++;
                }
            }
        }
        // langs is replaced by the reordered names. j counted only the entries whose names do not
        // contain "selected".
        langs = new String[temp.size()];
        temp.toArray(langs);

        initComponents();
        // initComponents sets EXIT_ON_CLOSE, and this call overrides it so that closing the window
        // only hides it. Moving this line above initComponents would make closing the frame end
        // the program.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    // загрузка иконок
    private void loadIcons() {
        // Both reads happen before either add, so if either file fails to load, the error is
        // logged and neither image is added.
        try {
            BufferedImage icon20 = ImageIO.read(new File("pic/icon20.png"));
            BufferedImage icon40 = ImageIO.read(new File("pic/icon40.png"));
            windowIcons.add(icon20);
            windowIcons.add(icon40);
        } catch (IOException e) {
            Logger.log(e);
        }
    }

    /**
     * Creates every widget and places it with absolute coordinates on jPanel1, which fills the 640
     * by 630 content pane. jPanel2 stacks the mode radios with a GroupLayout, jPanel3 uses
     * setBounds with a null layout, and jPanel4 holds the history settings. All visible text comes
     * from the language table.
     */
    private void initComponents() {

        newDevMode = new javax.swing.ButtonGroup();
        socketGroup = new javax.swing.ButtonGroup();
        jPanel1 = new JPanel();
        devicesAddressLabel = new JLabel();
        clientAddressLabel = new JLabel();
        devicesAddressField = new JTextField();
        clientAddressField = new JTextField();
        // The button captions come from language entries 5 and 6. setLanguage later changes them
        // through the okButton and cancelButton fields.
        okButton = new GradientButton(language[5], null, lButStartCol,
                lButEndCol);
        cancelButton = new GradientButton(language[6], null, lButStartCol,
                lButEndCol);
        csdComLabel = new JLabel();
        csdComboBox = new JComboBox();
        NewDevLabel = new JLabel();
        pLabel = new JLabel();
        p3Label = new JLabel();
        jSeparator5 = new JSeparator();
        jPanel2 = new JPanel();
        autoRadio = new JRadioButton();
        noRadio = new JRadioButton();
        requestRadio = new JRadioButton();
        mainMode = new JCheckBox();
        jSeparator6 = new JSeparator();
        jPanel3 = new JPanel();
        jLabel13 = new JLabel();
        jLabel15 = new JLabel();
        ipRange1Field = new JTextField();
        portRange1Field = new JTextField();
        jLabel26 = new JLabel();
        portRange2Field = new JTextField();
        comStartLabel = new JLabel();
        comStartField = new JTextField();
        openSockLab = new JLabel();
        onStartRadio = new JRadioButton();
        onConnRadio = new JRadioButton();
        loggers = new JCheckBox();
        jLabel14 = new JLabel();
        jSeparator7 = new JSeparator();
        dbLabel = new JLabel();
        dbHostLabel = new JLabel();
        dbUserLabel = new JLabel();
        dbHostField = new JTextField();
        dbUserField = new JTextField();
        dbPortLabel = new JLabel();
        dbPortField = new JTextField();
        dbPasswordLabel = new JLabel();
        dbPasswordField = new JPasswordField();
        jSeparator1 = new JSeparator();
        jPanel4 = new JPanel();
        histLab = new JLabel();
        histDaysField = new JTextField();
        daysLab = new JLabel();
        histWarnLab = new JLabel();
        support = new JLabel();

        // Temporary: the constructor replaces this with HIDE_ON_CLOSE once this method returns.
        setDefaultCloseOperation(
                WindowConstants.EXIT_ON_CLOSE);
        setTitle(language[2]);
        setIconImages(windowIcons);
        // Fixed window size. The absolute coordinates below assume it, which is why resizing is
        // switched off.
        setMinimumSize(new Dimension(640, 630));
        setResizable(false);
        // Every time the window is shown, formComponentShown reloads all fields from disk, so
        // edits that were not saved are lost when the frame is hidden and shown again.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {
                formComponentResized(evt);
            }
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });
        // AbsoluteLayout places each child at the x, y, width and height given in its
        // AbsoluteConstraints. A width or height of -1 means the child's preferred size.
        getContentPane().setLayout(new AbsoluteLayout());

        jPanel1.setBackground(new Color(242, 245, 236));
        jPanel1.setFont(new Font("Arial", Font.BOLD,
                13));
        jPanel1.setMinimumSize(new Dimension(680, 643));
        jPanel1.setPreferredSize(new Dimension(680, 520));
        jPanel1.setLayout(new AbsoluteLayout());

        devicesAddressLabel.setFont(new Font("Arial", Font.BOLD,
                13));
        devicesAddressLabel.setForeground(
                new Color(88, 99, 105));
        devicesAddressLabel
                .setText(language[3]);
        // Captions sit at x 20 and their fields at x 460, one row every 40 pixels starting at y
        // 70.
        jPanel1.add(devicesAddressLabel, new AbsoluteConstraints(20,
                70, 360, -1));

        clientAddressLabel.setFont(new Font("Arial", Font.BOLD,
                13));
        clientAddressLabel.setForeground(
                new Color(88, 99, 105));
        clientAddressLabel
                .setText(language[4]);
        jPanel1.add(clientAddressLabel, new AbsoluteConstraints(20,
                110, 360, -1));

        devicesAddressField.setFont(new Font("Arial", Font.PLAIN,
                13));
        devicesAddressField.setForeground(
                new Color(88, 99, 105));
        // Default device listening port. formComponentShown overwrites it with LOCAL_PORT before
        // the user sees it.
        devicesAddressField.setText("5000");
        devicesAddressField.setToolTipText("");
        devicesAddressField.setPreferredSize(new Dimension(100, 21));
        // Rounded field look: RoundFieldUI paints the field, and the compound border adds
        // RoundBorder with 5 pixels of side padding. showValid rebuilds this same border, so a
        // change here has to be matched there.
        devicesAddressField.setUI(new RoundFieldUI());
        devicesAddressField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(devicesAddressField, new AbsoluteConstraints(460,
                70, 130, -1));

        clientAddressField.setFont(new Font("Arial", Font.PLAIN,
                13));
        clientAddressField.setForeground(
                new Color(88, 99, 105));
        // Default client port. It is overwritten on show with CLIENT_PORT, whose default is also
        // 5009.
        clientAddressField.setText("5009");
        clientAddressField.setToolTipText("");
        clientAddressField.setPreferredSize(new Dimension(100, 21));
        clientAddressField.setUI(new RoundFieldUI());
        clientAddressField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(clientAddressField, new AbsoluteConstraints(460,
                110, 130, -1));

        okButton.setFont(new Font("Arial", Font.BOLD,
                13));
        okButton.setForeground(new Color(88, 99, 105));
        okButton.setText(language[5]);
        okButton.setPreferredSize(new Dimension(120, 23));
        okButton.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Clicking OK runs the whole check-and-save sequence in okButtonActionPerformed.
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okButtonActionPerformed(evt);
            }
        });
        jPanel1.add(okButton, new AbsoluteConstraints(160,
                570, -1, -1));

        cancelButton.setFont(new Font("Arial", Font.BOLD,
                13));
        cancelButton.setForeground(new Color(88, 99, 105));
        cancelButton.setText(language[6]);
        cancelButton.setPreferredSize(new Dimension(120, 23));
        cancelButton.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        jPanel1.add(cancelButton, new AbsoluteConstraints(360,
                570, -1, -1));

        csdComLabel.setFont(new Font("Arial", Font.BOLD,
                13));
        csdComLabel.setForeground(
                new Color(88, 99, 105));
        csdComLabel.setText(language[27]);
        jPanel1.add(csdComLabel, new AbsoluteConstraints(20, 150,
                240, -1));

        csdComboBox.setFont(new Font("Arial", Font.BOLD,
                13));
        csdComboBox.setForeground(
                new Color(88, 99, 105));
        // Starts with the ports found by the constructor. The list is rebuilt each time the popup
        // opens.
        csdComboBox.setModel(new DefaultComboBoxModel<>(coms));
        csdComboBox.setPreferredSize(new Dimension(80, 21));
        // The combo box uses its own arrow UI and a bare RoundBorder with no padding, which is why
        // showValid handles combo boxes separately.
        csdComboBox.setUI(ColorArrowUI.createUI(csdComboBox));
        csdComboBox.setBorder(new RoundBorder());
        csdComboBox.setRenderer(new IndentedRenderer(false));
        // Only the opening of the popup is handled; cancelling or closing it does nothing.
        csdComboBox.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }

            public void popupMenuWillBecomeInvisible(
                    javax.swing.event.PopupMenuEvent evt) {
            }

            public void popupMenuWillBecomeVisible(
                    javax.swing.event.PopupMenuEvent evt) {
                csdComboBoxPopupMenuWillBecomeVisible(
                        evt);
            }
        });
        jPanel1.add(csdComboBox, new AbsoluteConstraints(420,
                150, 80, -1));

        NewDevLabel.setFont(new Font("Arial", Font.BOLD,
                13));
        NewDevLabel.setForeground(
                new Color(88, 99, 105));
        // The caption box is 120 by 60 pixels, top-aligned so that longer translated text wraps
        // downward beside the radio group.
        NewDevLabel.setText(language[41]);
        NewDevLabel.setVerticalAlignment(SwingConstants.TOP);
        jPanel1.add(NewDevLabel, new AbsoluteConstraints(20,
                320, 120, 60));

        pLabel.setFont(new Font("Arial", Font.BOLD,
                13));
        pLabel.setForeground(new Color(88, 99, 105));
        pLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // Entry 43 is the port caption, shared by pLabel, p3Label and dbPortLabel.
        pLabel.setText(language[43]);
        pLabel.setPreferredSize(new Dimension(61, 15));
        jPanel1.add(pLabel, new AbsoluteConstraints(390,
                70, -1, -1));

        p3Label.setFont(new Font("Arial", Font.BOLD,
                13));
        p3Label.setForeground(new Color(88, 99, 105));
        p3Label.setHorizontalAlignment(SwingConstants.RIGHT);
        p3Label.setText(language[43]);
        p3Label.setPreferredSize(new Dimension(61, 15));
        jPanel1.add(p3Label, new AbsoluteConstraints(390,
                110, -1, -1));

        // The three horizontal separators at y 180, 300 and 410 split the form into the listening
        // ports, database, new-device and modem sections.
        jSeparator5.setBackground(new Color(251, 251, 251));
        jSeparator5.setOpaque(true);
        jSeparator5.setPreferredSize(new Dimension(530, 2));
        jPanel1.add(jSeparator5, new AbsoluteConstraints(20,
                300, 600, -1));

        jPanel2.setOpaque(false);

        // Selecting one of these three radios deselects the others. The OK handler turns the
        // selection into a numeric code.
        newDevMode.add(autoRadio);
        autoRadio.setFont(new Font("Arial", Font.BOLD,
                13));
        autoRadio.setForeground(new Color(88, 99, 105));
        autoRadio.setText(language[38]);
        autoRadio.setOpaque(false);
        autoRadio.setIcon(uncheck);
        autoRadio.setSelectedIcon(check);

        newDevMode.add(noRadio);
        noRadio.setFont(new Font("Arial", Font.BOLD,
                13));
        noRadio.setForeground(new Color(88, 99, 105));
        noRadio.setText(language[40]);
        noRadio.setOpaque(false);
        noRadio.setIcon(uncheck);
        noRadio.setSelectedIcon(check);

        newDevMode.add(requestRadio);
        requestRadio.setFont(new Font("Arial", Font.BOLD,
                13));
        requestRadio.setForeground(new Color(88, 99, 105));
        // Default choice. It matches the code 1 that formComponentShown uses when the key is
        // missing.
        requestRadio.setSelected(true);
        requestRadio.setText(language[39]);
        requestRadio.setOpaque(false);
        requestRadio.setIcon(uncheck);
        requestRadio.setSelectedIcon(check);

        // Stacks the three radios vertically at the left of jPanel2, with related spacing between
        // them.
        GroupLayout jPanel2Layout = new GroupLayout(
                jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout
                                  .createSequentialGroup()
                                  .addContainerGap()
                                  .addGroup(jPanel2Layout
                                                    .createParallelGroup(GroupLayout.Alignment.LEADING)
                                                    .addComponent(autoRadio)
                                                    .addComponent(requestRadio)
                                                    .addComponent(noRadio))
                                  .addContainerGap(-1, Short.MAX_VALUE)));
        jPanel2Layout.setVerticalGroup(jPanel2Layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout
                                  .createSequentialGroup()
                                  .addComponent(autoRadio)
                                  .addPreferredGap(
                                          LayoutStyle.ComponentPlacement.RELATED)
                                  .addComponent(requestRadio)
                                  .addPreferredGap(
                                          LayoutStyle.ComponentPlacement.RELATED)
                                  .addComponent(noRadio)));

        // The radio group sits to the right of NewDevLabel, and a vertical separator at x 280
        // divides it from the history panel.
        jPanel1.add(jPanel2, new AbsoluteConstraints(120, 320,
                160, -1));

        mainMode.setFont(new java.awt.Font("Arial", Font.BOLD,
                13));
        mainMode.setForeground(new Color(88, 99, 105));
        mainMode.setText(language[56]);
        mainMode.setOpaque(false);
        mainMode.setIcon(
                new ImageIcon("pic/uncheck.png"));
        mainMode.setSelectedIcon(
                new ImageIcon("pic/check.png"));
        // The main-mode checkbox spans the top row. formComponentShown sets it from
        // ParseFiles.getMainMode.
        jPanel1.add(mainMode, new AbsoluteConstraints(17, 10,
                510, -1));

        jSeparator6.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator6.setOpaque(true);
        jSeparator6.setPreferredSize(new java.awt.Dimension(530, 2));
        jPanel1.add(jSeparator6, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 410, 600, -1));

        jPanel3.setBackground(new java.awt.Color(242, 245, 236));
        jPanel3.setPreferredSize(new java.awt.Dimension(525, 175));
        // With a null layout, each child appears only with the bounds set right after it is added.
        jPanel3.setLayout(null);

        jLabel13.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel13.setForeground(new java.awt.Color(88, 99, 105));
        jLabel13.setText(language[29]);
        jPanel3.add(jLabel13);
        jLabel13.setBounds(10, 17, 179, 15);

        jLabel15.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel15.setForeground(new java.awt.Color(88, 99, 105));
        jLabel15.setText(language[30]);
        jPanel3.add(jLabel15);
        jLabel15.setBounds(10, 53, 179, 15);

        ipRange1Field.setFont(new java.awt.Font("Arial", 0, 13));
        ipRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        ipRange1Field.setPreferredSize(new java.awt.Dimension(135, 21));
        ipRange1Field.setUI(new RoundFieldUI());
        ipRange1Field.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(ipRange1Field);
        ipRange1Field.setBounds(200, 17, 135, 21);

        portRange1Field.setFont(new java.awt.Font("Arial", 0, 13));
        portRange1Field.setForeground(new java.awt.Color(88, 99, 105));
        // The default range runs from 35000 to 36000. The OK handler requires the first value to
        // be lower than the second.
        portRange1Field.setText("35000");
        portRange1Field.setPreferredSize(new java.awt.Dimension(60, 21));
        portRange1Field.setUI(new RoundFieldUI());
        portRange1Field.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(portRange1Field);
        portRange1Field.setBounds(200, 53, 55, 21);

        jLabel26.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel26.setForeground(new java.awt.Color(88, 99, 105));
        jLabel26.setText("-");
        jPanel3.add(jLabel26);
        jLabel26.setBounds(265, 52, 4, 15);

        portRange2Field.setFont(new java.awt.Font("Arial", 0, 13));
        portRange2Field.setForeground(new java.awt.Color(88, 99, 105));
        // Upper bound of the modem port range. It is replaced on show when ParseFiles.getRules
        // returns values.
        portRange2Field.setText("36000");
        portRange2Field.setPreferredSize(new java.awt.Dimension(60, 21));
        portRange2Field.setUI(new RoundFieldUI());
        portRange2Field.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        // Pressing Enter in this field calls a handler with an empty body.
        portRange2Field.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                portRange2FieldActionPerformed(evt);
            }
        });
        jPanel3.add(portRange2Field);
        portRange2Field.setBounds(280, 53, 55, 21);

        comStartLabel.setFont(new java.awt.Font("Arial", 1, 13));
        comStartLabel.setForeground(new java.awt.Color(88, 99, 105));
        comStartLabel.setText(language[76]);
        jPanel3.add(comStartLabel);
        comStartLabel.setBounds(10, 89, 179, 15);

        comStartField.setFont(new java.awt.Font("Arial", 0, 13));
        comStartField.setForeground(new java.awt.Color(88, 99, 105));
        // Filled from ParseFiles.getComStart when the form is built, and replaced on show when
        // getRules supplies a fifth value.
        comStartField.setText(ParseFiles.getComStart());
        comStartField.setPreferredSize(new java.awt.Dimension(35, 21));
        comStartField.setUI(new RoundFieldUI());
        comStartField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel3.add(comStartField);
        comStartField.setBounds(200, 89, 35, 21);

        openSockLab.setFont(new java.awt.Font("Arial", 1, 13));
        openSockLab.setForeground(new java.awt.Color(88, 99, 105));
        openSockLab.setHorizontalAlignment(SwingConstants.RIGHT);
        openSockLab.setText(language[95]);
        openSockLab.setHorizontalTextPosition(SwingConstants.RIGHT);
        jPanel3.add(openSockLab);
        openSockLab.setBounds(345, 10, 90, 40);

        socketGroup.add(onStartRadio);
        onStartRadio.setFont(new java.awt.Font("Arial", 1, 13));
        onStartRadio.setForeground(new java.awt.Color(88, 99, 105));
        // Default socket choice until formComponentShown applies ParseFiles.openSocketsOnStart.
        onStartRadio.setSelected(true);
        onStartRadio.setText(language[96]);
        onStartRadio.setOpaque(false);
        onStartRadio.setVerticalAlignment(SwingConstants.TOP);
        onStartRadio.setIcon(uncheck);
        onStartRadio.setSelectedIcon(check);
        jPanel3.add(onStartRadio);
        onStartRadio.setBounds(445, 15, 210, 23);

        socketGroup.add(onConnRadio);
        onConnRadio.setFont(new java.awt.Font("Arial", 1, 13));
        onConnRadio.setForeground(new java.awt.Color(88, 99, 105));
        onConnRadio.setText(language[97]);
        onConnRadio.setOpaque(false);
        onConnRadio.setVerticalAlignment(SwingConstants.TOP);
        onConnRadio.setIcon(uncheck);
        onConnRadio.setSelectedIcon(check);
        jPanel3.add(onConnRadio);
        onConnRadio.setBounds(445, 35, 190, 50);

        loggers.setFont(new java.awt.Font("Arial", 1, 13));
        loggers.setForeground(new java.awt.Color(88, 99, 105));
        // The checkbox state is read from ParseFiles.initLogging only when the form is built. The
        // OK handler writes it to config/loggers.ini as 1 or 0.
        loggers.setSelected(ParseFiles.initLogging());
        loggers.setText(language[111]);
        loggers.setOpaque(false);
        loggers.setIcon(new ImageIcon("pic/uncheck.png"));
        loggers.setSelectedIcon(new ImageIcon("pic/check.png"));
        jPanel3.add(loggers);
        loggers.setBounds(445, 89, 160, 23);

        // jPanel3 holds the modem range, COM start, socket timing and logging controls, 660 by 130
        // pixels at y 440.
        jPanel1.add(jPanel3, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 440, 660, 130));

        jLabel14.setFont(new java.awt.Font("Arial", 1, 13));
        jLabel14.setForeground(new java.awt.Color(88, 99, 105));
        jLabel14.setText(language[91]);
        jPanel1.add(jLabel14, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 420, 390, -1));

        jSeparator7.setBackground(new java.awt.Color(251, 251, 251));
        jSeparator7.setOpaque(true);
        jSeparator7.setPreferredSize(new java.awt.Dimension(530, 2));
        // This separator sits above the database section, even though it is declared after the
        // modem panel.
        jPanel1.add(jSeparator7, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 180, 600, -1));

        dbLabel.setFont(new java.awt.Font("Arial", 1, 13));
        dbLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbLabel.setText(language[92]);
        jPanel1.add(dbLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 200, 380, -1));

        dbHostLabel.setFont(new java.awt.Font("Arial", 1, 13));
        dbHostLabel.setForeground(new java.awt.Color(88, 99, 105));
        // The asterisk marks the database fields as required. setLanguage adds it again when it
        // relabels them.
        dbHostLabel.setText(language[93] + " *");
        jPanel1.add(dbHostLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 230, 178, -1));

        dbUserLabel.setFont(new java.awt.Font("Arial", 1, 13));
        dbUserLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbUserLabel.setText(language[94] + " *");
        jPanel1.add(dbUserLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(20, 270, 178, -1));

        dbHostField.setFont(new java.awt.Font("Arial", 0, 13));
        dbHostField.setForeground(new java.awt.Color(88, 99, 105));
        // Placeholder host, replaced on show by the saved host or by 127.0.0.1.
        dbHostField.setText("localhost");
        dbHostField.setToolTipText("");
        dbHostField.setPreferredSize(new java.awt.Dimension(138, 21));
        dbHostField.setUI(new RoundFieldUI());
        dbHostField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbHostField, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 228, 155, -1));

        dbUserField.setFont(new java.awt.Font("Arial", 0, 13));
        dbUserField.setForeground(new java.awt.Color(88, 99, 105));
        dbUserField.setPreferredSize(new java.awt.Dimension(138, 21));
        dbUserField.setUI(new RoundFieldUI());
        dbUserField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbUserField, new org.netbeans.lib.awtextra.AbsoluteConstraints(210, 268, 155, -1));

        dbPortLabel.setFont(new java.awt.Font("Arial", 1, 13));
        dbPortLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbPortLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        // The port caption gets the same asterisk as the other database captions.
        dbPortLabel.setText(language[43] + " *");
        dbPortLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(dbPortLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(390, 230, -1, -1));

        dbPortField.setFont(new java.awt.Font("Arial", 0, 13));
        dbPortField.setForeground(new java.awt.Color(88, 99, 105));
        dbPortField.setPreferredSize(new java.awt.Dimension(100, 21));
        dbPortField.setUI(new RoundFieldUI());
        dbPortField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPortField, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 228, 130, -1));

        dbPasswordLabel.setFont(new java.awt.Font("Arial", 1, 13));
        dbPasswordLabel.setForeground(new java.awt.Color(88, 99, 105));
        dbPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        dbPasswordLabel.setText(language[61] + " *");
        dbPasswordLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
        dbPasswordLabel.setPreferredSize(new java.awt.Dimension(61, 15));
        jPanel1.add(dbPasswordLabel, new org.netbeans.lib.awtextra.AbsoluteConstraints(370, 270, 80, -1));

        dbPasswordField.setText("");
        dbPasswordField.setPreferredSize(new java.awt.Dimension(100, 21));
        // Password field with a matching rounded look from its own UI class.
        dbPasswordField.setUI(new RoundPassFieldUI());
        dbPasswordField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel1.add(dbPasswordField, new org.netbeans.lib.awtextra.AbsoluteConstraints(460, 268, 130, -1));

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        // Vertical divider between the new-device radios and the history panel.
        jPanel1.add(jSeparator1, new org.netbeans.lib.awtextra.AbsoluteConstraints(280, 320, -1, 80));

        jPanel4.setOpaque(false);
        // jPanel4 is transparent and uses absolute placement, so the history caption, day count,
        // unit and warning line up inside its 340 by 90 box.
        jPanel4.setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        histLab.setFont(new java.awt.Font("Arial", 1, 13));
        histLab.setForeground(new java.awt.Color(88, 99, 105));
        histLab.setText(language[77]);
        histLab.setVerticalAlignment(SwingConstants.TOP);
        jPanel4.add(histLab, new org.netbeans.lib.awtextra.AbsoluteConstraints(6, 0, 200, 50));

        // Default day count, replaced on show by the saved histDays setting or by
        // DBHelper.defHistDays.
        histDaysField.setText("7");
        histDaysField.setUI(new RoundFieldUI());
        histDaysField.setBorder(BorderFactory.createCompoundBorder(
                new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        jPanel4.add(histDaysField, new org.netbeans.lib.awtextra.AbsoluteConstraints(193, 3, 40, 21));

        daysLab.setFont(new java.awt.Font("Arial", 1, 13));
        daysLab.setForeground(new java.awt.Color(88, 99, 105));
        daysLab.setText(language[78]);
        jPanel4.add(daysLab, new org.netbeans.lib.awtextra.AbsoluteConstraints(238, 6, 70, -1));

        // Smaller italic note placed under the day count. Its text is language entry 79.
        histWarnLab.setFont(new java.awt.Font("Arial", 2, 11));
        histWarnLab.setForeground(new java.awt.Color(88, 99, 105));
        histWarnLab.setText(language[79]);
        histWarnLab.setVerticalAlignment(SwingConstants.TOP);
        jPanel4.add(histWarnLab, new org.netbeans.lib.awtextra.AbsoluteConstraints(6, 38, 250, 50));

        jPanel1.add(jPanel4, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 320, 340, 90));

        support.setFont(new java.awt.Font("Arial", 1, 13));
        support.setForeground(new java.awt.Color(88, 99, 105));
        support.setHorizontalAlignment(SwingConstants.LEFT);
        support.setText(language[103]);
        support.setVerticalAlignment(SwingConstants.TOP);
        support.setVerticalTextPosition(SwingConstants.BOTTOM);
        // The label behaves like a link: a click opens the support page, and hovering darkens it
        // and shows a hand cursor.
        support.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                supportMouseClicked(evt);
            }
            public void mouseEntered(java.awt.event.MouseEvent evt) {
                supportMouseEntered(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                supportMouseExited(evt);
            }
        });
        jPanel1.add(support, new org.netbeans.lib.awtextra.AbsoluteConstraints(5, 610, 180, -1));

        // jPanel1 covers the whole 640 by 630 content pane.
        getContentPane().add(jPanel1, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, 640, 630));

        // pack sizes the frame, and the minimum size set above keeps it from shrinking below 640
        // by 630.
        pack();
    }

    // CHECKSTYLE:OFF
    private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // проверка корректности полей ввода
        showValid(devicesAddressField,true);
        // The borders of the first-stage fields are reset before checking, so marks from an
        // earlier failed attempt disappear. Only fields that fail again are marked in the final
        // else branch.
        showValid(clientAddressField,true);
        showValid(dbHostField,true);
        showValid(dbPortField,true);
        showValid(dbUserField,true);
        showValid(histDaysField,true);

        // First stage checks the three ports, the database host and user, and the history days.
        // Any failure skips all saving, marks each failing field and shows message 119.
        if (Validation.isPort(devicesAddressField.getText()) &&
            Validation.isPort(clientAddressField.getText()) &&
            Validation.isPort(dbPortField.getText()) &&
            Validation.isIP(dbHostField.getText()) &&
            Validation.isMySQLAuth(dbUserField.getText()) &&
            Validation.isHistDays(histDaysField.getText())) {
            // Second stage reads the modem range fields. The IP and port bounds are trimmed, but
            // the COM start text is checked exactly as typed.
            String devicesIp = ipRange1Field.getText().trim();
            String portFrom  = portRange1Field.getText().trim();
            String portTo    = portRange2Field.getText().trim();
            String comStart = comStartField.getText();

            showValid(ipRange1Field,true);
            showValid(portRange1Field,true);
            showValid(portRange2Field,true);
            showValid(comStartField,true);

            if (Validation.isIP(devicesIp) &&
                Validation.isPort(portFrom) &&
                Validation.isPort(portTo) &&
                Validation.isComStart(comStart)) {
                // The bounds are compared as numbers. 35000 to 36000 passes, while 36000 to 35000
                // or 35000 to 35000 is rejected and both fields are marked. parseInt relies on
                // isPort having already accepted both strings.
                if (Integer.parseInt(portFrom) >= Integer.parseInt(portTo)) {
                    showValid(portRange1Field,false);
                    showValid(portRange2Field,false);
                    new ErrorDialog().show(language[119], language[22], jPanel1);
                    return;
                }
                // The three listening ports must all differ. They are compared as text, and each
                // clash marks the two fields involved and shows message 31.
                if (devicesAddressField.getText().equals(clientAddressField.getText())) {
                    showValid(devicesAddressField,false);
                    showValid(clientAddressField,false);
                    new ErrorDialog().show(language[31], language[22], jPanel1);
                    return;
                }
                if (devicesAddressField.getText().equals(dbPortField.getText())) {
                    showValid(devicesAddressField,false);
                    showValid(dbPortField,false);
                    new ErrorDialog().show(language[31], language[22], jPanel1);
                    return;
                }
                if (clientAddressField.getText().equals(dbPortField.getText())) {
                    showValid(clientAddressField,false);
                    showValid(dbPortField,false);
                    new ErrorDialog().show(language[31], language[22], jPanel1);
                    return;
                }
                // checkCrossAddress receives one listening port and the two range bounds, and a
                // true result rejects the input. The device and client ports are each checked this
                // way; the database port is not.
                if (Validation.checkCrossAddress(
                        devicesAddressField.getText(), portFrom, portTo)) {
                        showValid(devicesAddressField,false);
                        showValid(portRange1Field,false);
                        showValid(portRange2Field,false);
                        new ErrorDialog().show(language[31], language[22], jPanel1);
                        return;
                    }
                if (Validation.checkCrossAddress(clientAddressField.getText(), portFrom, portTo)) {
                    showValid(clientAddressField,false);
                    showValid(portRange1Field,false);
                    showValid(portRange2Field,false);
                    new ErrorDialog().show(language[31], language[22], jPanel1);
                    return;
                }

                // запись в лог
                Logger.log("Saving server settings");
                // The logged summary includes the database host, port and user but not the
                // password.
                Logger.log("Work as main server ? " + mainMode.isSelected()
                    + "Port: " + devicesAddressField.getText());
                Logger.log("Port: " + clientAddressField.getText() +  " Com port: "
                    + Objects.requireNonNull(csdComboBox.getSelectedItem()).toString());
                Logger.log("MYSQL: IP: " + dbHostField.getText() + " Port: " + dbPortField.getText() +
                    " Login: " + dbUserField.getText());
                Logger.log("Save data period: " + histDaysField.getText());
                Logger.log("Devices: IP: "  + ipRange1Field.getText() +
                    " Ports range: " + portRange1Field.getText() + " - " +
                    portRange2Field.getText() +  " Start Com port: " + comStartField.getText());

                // The file is rewritten with a single 1 or 0, and Tray.logToFile is set to match,
                // so the running tray changes behaviour without a restart.
                try (OutputStream os = new FileOutputStream(
                        ParseFiles.getServerAppDir() + "config/loggers.ini");
                     PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8))) {
                    if (loggers.isSelected()) {
                        pw.println("1");
                        Tray.logToFile = true;
                    }
                    else {
                        Tray.logToFile = false;
                        pw.println("0");
                    }
                    } catch (IOException ex) {
                    Logger.log(ex);
                    }

                // The confirmation is asked before any file is written. Its answer only decides
                // whether the service is restarted at the end; the settings below are saved either
                // way.
                boolean res = Tray.conf.showDialog(language[48], language[49]);
                int localPort = Integer.parseInt(devicesAddressField.getText());
                int clientPort = Integer.parseInt(clientAddressField.getText());
                String deviceLocalComPort = "";
                // Index 0 is the space entry, so choosing it saves an empty COM port name.
                if (csdComboBox.getSelectedIndex() != 0) {
                    deviceLocalComPort = csdComboBox.getSelectedItem().toString();
                }
                // Saved code: 0 for automatic, 1 for request and 2 for none. formComponentShown
                // maps the same numbers back to the radios, so both places have to change
                // together.
                int newDevicesBehaviour = 1;
                if (autoRadio.isSelected()) {
                    newDevicesBehaviour = 0;
                } else if (noRadio.isSelected()) {
                    newDevicesBehaviour = 2;
                }

                // save configs
                String mainConfigPath = ParseFiles.getServerAppDir() + "config/mainConfig.properties";
                try (OutputStream out = new FileOutputStream(mainConfigPath)) {
                    Properties properties = new Properties();
                    properties.setProperty("LOCAL_ADDRESS", "");
                    properties.setProperty("LOCAL_PORT", String.valueOf(localPort));
                    properties.setProperty("CLIENT_ADDRESS", "127.0.0.1");
                    properties.setProperty("CLIENT_PORT", String.valueOf(clientPort));
                    properties.setProperty("DEVICE_LOCAL_COM_PORT", deviceLocalComPort);
                    properties.setProperty("NEW_DEVICES_BEHAVIOUR", String.valueOf(newDevicesBehaviour));
                    properties.store(out, null);
                } catch (IOException ex) {
                    Logger.log(ex);
                }

                // The main-mode checkbox is stored as mode=main or mode=secondary in
                // config.properties under the server application directory.
                Properties prop = new Properties();
                if (mainMode.isSelected()) {
                    prop.setProperty("mode", "main");
                }
                else {
                    prop.setProperty("mode", "secondary");
                }
                // A failed write is only logged, and saving continues with the next settings.
                try (OutputStream out = new FileOutputStream(ParseFiles.getServerAppDir() + "config.properties")) {
                    prop.store(out, null);
                } catch (IOException e) {
                   Logger.log(e);
                }

                // Сохранение настроек
                ParseFiles.rememberRulesSettings(
                        devicesIp, devicesIp, portFrom, portTo, comStart);
                // rememberRulesSettings above receives the devices IP as both its first and second
                // argument. The database values are saved in the order host, port, user and
                // password, the same order getDbParams returns them in formComponentShown.
                ParseFiles.rememberDbParams(dbHostField.getText(), dbPortField.getText(),
                        dbUserField.getText(), new String(dbPasswordField.getPassword()));
                // Stores whether sockets open at start, true when onStartRadio is chosen.
                ParseFiles.rememberSocketsOnStart(onStartRadio.isSelected());
                // Stored as text, and read back on show through ParseFiles.getSetting with the
                // same key.
                ParseFiles.rememberSetting("histDays", histDaysField.getText());

                // запуск/перезапуск задания
                try {
                    // turnOnSchedulerIfOff reports whether the scheduler was just switched on, and
                    // in that case a message is queued on the event thread. If either database
                    // call throws SQLException, the new day count is kept in Tray.newHistDaysVal
                    // instead.
                    boolean sched = DBHelper.turnOnSchedulerIfOff();
                    DBHelper.updHistDays(Integer.valueOf(histDaysField.getText()));
                    if (sched) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                new MessageDialog().show(language[51], language[102]);
                            }
                        });
                    }
                } catch (SQLException ex) {
                    Logger.log(ex);
                    // histDaysField already passed isHistDays in the first stage, and the value is
                    // converted with Integer.valueOf.
                    Tray.newHistDaysVal = Integer.valueOf(histDaysField.getText());
                }

                // The frame is hidden before the restart. Stop and start are tried separately, so
                // a failed stop still attempts a start, and each failure shows its own error.
                setVisible(false);
                if (res) {
                    try {
                        ServiceControl.stop();
                    } catch (IOException ex) {
                        Logger.log(ex);
                        new ErrorDialog().show(language[88], language[22], jPanel1);
                    }
                    try {
                        ServiceControl.start();
                    } catch (IOException e) {
                        Logger.log(e);
                        new ErrorDialog().show(language[87], language[22], jPanel1);
                    }
                }
            }
            else {
                // Second-stage failure: every failing range field is marked, not just the first
                // one.
                if (!Validation.isIP(devicesIp)) {
                    showValid(ipRange1Field,false);
                }
                if (!Validation.isPort(portFrom)) {
                    showValid(portRange1Field,false);
                }
                if (!Validation.isPort(portTo)) {
                    showValid(portRange2Field,false);
                }
                if (!Validation.isComStart(comStart)) {
                    showValid(comStartField,false);
                }
                new ErrorDialog().show(language[119], language[22], jPanel1);
            }
        }
        else {
            // First-stage failure: each field is checked again so that all failing fields are
            // marked together.
            if (!Validation.isPort(devicesAddressField.getText())) {
                showValid(devicesAddressField,false);
            }
            if (!Validation.isPort(clientAddressField.getText())) {
                showValid(clientAddressField,false);
            }
            if (!Validation.isPort(dbPortField.getText())) {
                showValid(dbPortField,false);
            }
            if (!Validation.isIP(dbHostField.getText())) {
                showValid(dbHostField,false);
            }
            if (!Validation.isMySQLAuth(dbUserField.getText())) {
                showValid(dbUserField,false);
            }
            if (!Validation.isHistDays(histDaysField.getText())) {
                showValid(histDaysField,false);
            }
            // Message 119 is the same general input error shown by the second stage.
            new ErrorDialog().show(language[119], language[22], jPanel1);
        }
    }

    /**
     * Only hides the frame. Edits are dropped because the next show reloads every field.
     */
    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        setVisible(false);
    }

    private void formComponentShown(java.awt.event.ComponentEvent evt) {
        // Runs on every show. It makes sure the main properties file exists, then reads its four
        // keys.
        String mainConfigPath = ParseFiles.getServerAppDir() + "config/mainConfig.properties";
        ParseFiles.createMainConfigFileIfNotExist(mainConfigPath);

        String localPort = null, clientPort = null, deviceLocalComPort = null, newDevicesBehaviour = null;
        try {
            Properties properties = new Properties();
            properties.load(new FileInputStream(new File(mainConfigPath)));
            // Missing keys fall back to 5000, 5009, "0" and 1.
            localPort = properties.getProperty("LOCAL_PORT", "5000");
            clientPort = properties.getProperty("CLIENT_PORT", "5009");
            deviceLocalComPort = properties.getProperty("DEVICE_LOCAL_COM_PORT", "0");
            newDevicesBehaviour = properties.getProperty("NEW_DEVICES_BEHAVIOUR", "1");
        } catch (Exception e) {
            Logger.log("Could not load config file. Exit serverConfig app", e);
            // Any failure while loading, including a missing or unreadable file, logs the error
            // and ends the whole program with exit code -2.
            System.exit(-2);
        }

        devicesAddressField.setText(localPort);
        clientAddressField.setText(clientPort);
        // On a non-editable JComboBox, a name that is not in the list leaves the current selection
        // unchanged.
        csdComboBox.setSelectedItem(deviceLocalComPort);

        // Maps the saved code back to a radio: 0 automatic, 1 request, 2 none. Other numbers leave
        // the current choice, and text that is not a number makes parseInt throw
        // NumberFormatException.
        switch (Integer.parseInt(newDevicesBehaviour)) {
            case 0:
                autoRadio.setSelected(true);
                break;
            case 1:
                requestRadio.setSelected(true);
                break;
            case 2:
                noRadio.setSelected(true);
                break;
            default:
                break;
        }

        // Both branches set the checkbox explicitly, so a value left from an earlier show never
        // carries over.
        if (ParseFiles.getMainMode()) {
            mainMode.setSelected(true);
        }
        else {
            mainMode.setSelected(false);
        }
        // сетевые настройки
        if (ParseFiles.openSocketsOnStart()) {
            onStartRadio.setSelected(true);
        } else {
            onConnRadio.setSelected(true);
        }

        // параметры для подключения к бд
        String[] db = ParseFiles.getDbParams();
        // getDbParams returns host, port, user and password at indexes 0 to 3. When it returns
        // null, fixed defaults fill the four fields.
        if (db != null) {
            dbHostField.setText(db[0]);
            dbPortField.setText(db[1]);
            dbUserField.setText(db[2]);
            dbPasswordField.setText(db[3]);
        } else {
            dbHostField.setText("127.0.0.1");
            dbPortField.setText("3306");
            dbUserField.setText("admin");
            dbPasswordField.setText("<db-password>");
        }
        // дней в истории событий
        String histDays = ParseFiles.getSetting("histDays");
        if (histDays == null) {
            // With no saved setting, the day count shows DBHelper.defHistDays as text.
            histDays = "" + DBHelper.defHistDays;
        }
        histDaysField.setText(histDays);

        // сброс предыдущих ошибочных окрашиваний полей
        showValid(devicesAddressField,true);
        // Every field, including the password and range fields, is reset so red marks from a
        // failed save do not remain after the window is hidden and shown again.
        showValid(clientAddressField,true);
        showValid(dbHostField,true);
        showValid(dbPortField,true);
        showValid(dbUserField,true);
        showValid(dbPasswordField,true);
        showValid(histDaysField,true);
        showValid(ipRange1Field,true);
        showValid(portRange1Field,true);
        showValid(portRange2Field,true);
        showValid(comStartField,true);
        // диапазоны модемов
        String[] s = ParseFiles.getRules();
        // Of the saved rules, index 0 fills the IP, indexes 2 and 3 the port range, and index 4
        // the COM start when it is present. Index 1 is not read back here.
        if (s != null) {
            ipRange1Field.setText(s[0]);
            portRange1Field.setText(s[2]);
            portRange2Field.setText(s[3]);
            if (s[4] != null) {
                comStartField.setText(s[4]);
            }
        }
    }

    // не используется
    private void formComponentResized(java.awt.event.ComponentEvent evt) {
    }

    /**
     * Handler for Enter in portRange2Field; its body is empty.
     */
    private void portRange2FieldActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * The port list is rebuilt each time the popup opens, so ports plugged in after start appear,
     * with slot 0 again holding the space entry.
     */
    private void csdComboBoxPopupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
        ArrayList<String> comPorts = new ArrayList<>();
        Enumeration portEnum = CommPortIdentifier
                .getPortIdentifiers();
        while (portEnum.hasMoreElements()) {
            CommPortIdentifier portIdentifier = (CommPortIdentifier)
                    portEnum.nextElement();
            if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                comPorts.add(portIdentifier.getName());
            }
        }
        coms = new String[comPorts.size() + 1];
        coms[0] = " ";
        for (int i = 1; i < coms.length; i++) {
            coms[i] = comPorts.get(i - 1);
        }
        // A new DefaultComboBoxModel selects its first item, so opening the list resets the choice
        // to the space entry until the user picks a port.
        csdComboBox.setModel(new DefaultComboBoxModel<>(coms));

    }

    private void supportMouseClicked(java.awt.event.MouseEvent evt) {
            // Opens the support page in the default browser through BareBonesBrowserLaunch.
            BareBonesBrowserLaunch.openURL("http://support.example/tehpodderzhka/napisat-nam/");
    }

    private void supportMouseEntered(java.awt.event.MouseEvent evt) {
        // Hover state: a darker text colour and a hand cursor.
        support.setForeground(new Color(58, 69, 75));
        support.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    private void supportMouseExited(java.awt.event.MouseEvent evt) {
        // Restores the normal text colour used across the form and the default cursor.
        support.setForeground(new Color(88, 99, 105));
        support.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }
    // CHECKSTYLE:ON

    // локализация
    public void setLanguage(String lang) {
        // This reloads all 120 strings from lang/<lang>.ini and relabels this frame, the tray menu
        // and the other dialogs that own labels.
        selectedLang = lang;
        // The file is read from the relative lang directory, with the same line format and
        // 120-line requirement as in the constructor. selected.ini is not updated here.
        String fileName = "lang/" + lang + ".ini";
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            // If the file cannot be opened, the old table stays and the relabelling below reuses
            // it.
            for (int i = 0; i < language.length; i++) {
                language[i] = br.readLine().trim().split(" ", 2)[1];
            }
        } catch (IOException ex) {
            Logger.log(ex);
        }
        setTitle(language[2]);
        // Needs Tray.tray with its langFrame, passDialog, usersFrame and dbFrame, and the static
        // buttons of ConfDialog, ErrorDialog and MessageDialog, to exist already. Only the
        // LicenseDialog part has a null check.
        Tray.tray.langFrame.setTitle(language[0]);
        support.setText(language[103]);
        mainMode.setText(language[56]);
        pLabel.setText(language[43]);
        p3Label.setText(language[43]);
        cancelButton.setText(language[6]);
        okButton.setText(language[5]);
        devicesAddressLabel.setText(language[3]);
        clientAddressLabel.setText(language[4]);

        // Only the even positions of the tray popup, 0 to 14, are relabelled; the positions
        // between them are left as they are.
        Tray.popup.getItem(0).setLabel(language[2]);
        Tray.popup.getItem(2).setLabel(language[0]);
        Tray.popup.getItem(4).setLabel(language[57]);
        Tray.popup.getItem(6).setLabel(language[104]);
        Tray.popup.getItem(8).setLabel(language[98]);
        Tray.popup.getItem(10).setLabel(language[90]);
        Tray.popup.getItem(12).setLabel(language[89]);
        Tray.popup.getItem(14).setLabel(language[1]);

        jLabel13.setText(language[29]);
        jLabel15.setText(language[30]);
        comStartLabel.setText(language[76]);
        csdComLabel.setText(language[27]);
        NewDevLabel.setText(language[41]);
        autoRadio.setText(language[38]);
        requestRadio.setText(language[39]);
        noRadio.setText(language[40]);

        jLabel14.setText(language[91]);

        // These dialog buttons are static, so relabelling them here affects every later dialog of
        // that kind.
        ConfDialog.confOk.setText(language[7]);
        ConfDialog.confCancel.setText(language[8]);
        ErrorDialog.errOk.setText(language[5]);
        MessageDialog.messOk.setText(language[5]);
        // The license dialog is relabelled only after its OK button exists, and its text pane is
        // refilled from getLicenseText.
        if (LicenseDialog.licenseOk != null) {
            LicenseDialog.licenseOk.setText(language[53]);
            LicenseDialog.licenseCancel.setText(language[6]);
            LicenseDialog.licenseBox.setText(language[52]);
            LicenseDialog.licensePane.setText(LicenseDialog.getLicenseText());
        }
        // The remaining frames receive the whole table and set their own labels.
        Tray.tray.passDialog.setLanguage(language);
        Tray.tray.usersFrame.setLanguage(language);
        Tray.tray.dbFrame.setLanguage(language);

        dbLabel.setText(language[92] + " *");
        dbHostLabel.setText(language[93] + " *");
        dbUserLabel.setText(language[94] + " *");
        dbPasswordLabel.setText(language[61] + " *");
        dbPortLabel.setText(language[43] + " *");

        openSockLab.setText(language[95]);
        onStartRadio.setText(language[96]);
        onConnRadio.setText(language[97]);
        loggers.setText(language[111]);

        histLab.setText(language[77]);
        histWarnLab.setText(language[79]);
        daysLab.setText(language[78]);
    }
    
    /**
     * Detects a combo box by trying the cast: a ClassCastException means the component is treated
     * as a text field. Text fields get the marker border wrapped in 5-pixel side padding, and
     * combo boxes get the bare border.
     */
    static void showValid(JComponent c, boolean valid) {
        boolean combo = true;
        try {
           JComboBox box = (JComboBox) c;
        } catch (Exception e) {
            combo = false;
        }
        
       // An invalid text field gets InvalidBorder with padding, and an invalid combo box gets
       // InvalidBorder(true). A valid component gets back the same RoundBorder setup that
       // initComponents gave it.
       if (!valid) {
           if (!combo) {
               c.setBorder(BorderFactory.createCompoundBorder(
                    new InvalidBorder(),
                    BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            }
            else {
               c.setBorder(new InvalidBorder(true));
            }
        }
       else {
            if (!combo) {
            c.setBorder(BorderFactory.createCompoundBorder(new RoundBorder(),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
            }
            else {
            c.setBorder(new RoundBorder());
            }
        }
   }
}
