/*
 * Shows a small window with two buttons that open file-chooser dialogs, one for exporting the
 * database to an .sql file and one for importing such a file. Approving the export chooser starts
 * a thread that runs the external dump command held in Tray.MysqlExport. Approving the import
 * chooser starts a thread that writes a batch script feeding the chosen file to the mysql client
 * and runs it through cmd. Both threads go through runCmdWithProgress, which waits for the process
 * and turns a nonzero exit status into an IOException, and on success jLabel1 shows a status text.
 * Texts come from the language array at fixed indices up to 110, so any array given here must have
 * at least 111 entries.
 */
package gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.Logger;
import utils.ParseFiles;

public class DataBaseFrame extends JFrame {

    String[] language;

    /**
     * The language field is assigned before initComponents runs because initComponents reads it
     * for the dialog, button and label texts.
     */
    DataBaseFrame(String[] language) {
        this.language = language;
        initComponents();

        //set language
        jLabel1.setText(language[108]);

        // One filter instance is shared by both choosers, so each lists only directories and files
        // ending in .sql.
        FileNameExtensionFilter sqlFileFilter = new FileNameExtensionFilter("SQL", new String[]{"sql"});
        ExportDB.setFileFilter(sqlFileFilter);
        ImportDB.setFileFilter(sqlFileFilter);

        // These listeners react to the approve and cancel commands that each chooser fires when
        // its own Save/Open or Cancel button is pressed.
        ExportDB.addActionListener(SaveListener);
        ImportDB.addActionListener(OpenListener);

    }

    /**
     * Builds jDialog1 around the export chooser and jDialog2 around the import chooser, then the
     * main panel with the two buttons and the status label.
     */
    private void initComponents() {

        jDialog1 = new JDialog();
        ExportDB = new JFileChooser();
        jDialog2 = new JDialog();
        ImportDB = new JFileChooser();
        jPanel1 = new JPanel();
        ExportLabel = new JButton();
        ImportLabel = new JButton();
        jLabel1 = new JLabel();

        jDialog1.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jDialog1.setTitle(language[106] );
        jDialog1.setMinimumSize(new java.awt.Dimension(500, 326));
        jDialog1.setResizable(false);
        jDialog1.setType(java.awt.Window.Type.UTILITY);

        // As a save dialog, the export chooser lets the user type a new file name rather than only
        // pick an existing file.
        ExportDB.setDialogType(javax.swing.JFileChooser.SAVE_DIALOG);
        ExportDB.setApproveButtonText("Save");
        ExportDB.setApproveButtonToolTipText("");
        ExportDB.setDialogTitle("");

        javax.swing.GroupLayout jDialog1Layout = new javax.swing.GroupLayout(jDialog1.getContentPane());
        jDialog1.getContentPane().setLayout(jDialog1Layout);
        jDialog1Layout.setHorizontalGroup(
                jDialog1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(ExportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
                );
        jDialog1Layout.setVerticalGroup(
                jDialog1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog1Layout.createSequentialGroup()
                .addComponent(ExportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
                );

        jDialog2.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        jDialog2.setTitle( language[106] );
        jDialog2.setMinimumSize(new java.awt.Dimension(500, 326));
        jDialog2.setResizable(false);
        jDialog2.setType(java.awt.Window.Type.UTILITY);


        ImportDB.setDialogTitle("");
        ImportDB.setDoubleBuffered(true);
        ImportDB.setInheritsPopupMenu(true);
        ImportDB.setRequestFocusEnabled(false);
        ImportDB.setVerifyInputWhenFocusTarget(false);
        ImportDB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ImportDBActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jDialog2Layout = new javax.swing.GroupLayout(jDialog2.getContentPane());
        jDialog2.getContentPane().setLayout(jDialog2Layout);
        jDialog2Layout.setHorizontalGroup(
                jDialog2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(ImportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
                );
        jDialog2Layout.setVerticalGroup(
                jDialog2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jDialog2Layout.createSequentialGroup()
                .addComponent(ImportDB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
                );

        // The frame title comes from the static ConfigurationFrame.language array, not from the
        // constructor argument, until setLanguage replaces it.
        setTitle(ConfigurationFrame.language[105]);
        setIconImages(ConfigurationFrame.windowIcons);
        setResizable(false);
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        jPanel1.setBackground(new java.awt.Color(242, 245, 236));
        jPanel1.setPreferredSize(new java.awt.Dimension(380, 100));
        // With no layout manager, each child is placed only by its setBounds call below, inside
        // the 380 by 100 panel.
        jPanel1.setLayout(null);

        ExportLabel.setText(language[107] );
        ExportLabel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ExportLabelActionPerformed(evt);
            }
        });
        jPanel1.add(ExportLabel);
        // Import at x 20 and export at x 200, each 160 wide, leave 20 pixel margins: 20 + 160 + 20
        // + 160 + 20 = 380, the panel width.
        ExportLabel.setBounds(200, 60, 160, 28);

        ImportLabel.setText(language[106] );
        ImportLabel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                ImportLabelActionPerformed(evt);
            }
        });
        jPanel1.add(ImportLabel);
        ImportLabel.setBounds(20, 60, 160, 28);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabel1.setText(language[108] );
        jLabel1.setToolTipText("");
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabel1.setMaximumSize(new java.awt.Dimension(120, 15));
        jLabel1.setMinimumSize(new java.awt.Dimension(120, 15));
        jLabel1.setPreferredSize(new java.awt.Dimension(120, 15));
        jPanel1.add(jLabel1);
        jLabel1.setBounds(20, 20, 340, 15);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 380, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                );

        // Packing sizes the frame to the panel's preferred width of 380 fixed by the horizontal
        // group above.
        pack();

    }


    private void formComponentShown(java.awt.event.ComponentEvent evt) {

    }

    /**
     * Centers by halving the screen and preferred sizes with integer division; for a 1920 by 1080
     * screen and a 510 by 355 preferred size the top-left corner is 960 - 255 = 705 and 540 - 177
     * = 363.
     */
    private static void visibleAtScreenCenter(java.awt.Component jc) {
        Dimension s = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        jc.setBounds(s.width / 2 - jc.getPreferredSize().width / 2, s.height / 2 - jc.getPreferredSize().height / 2, jc.getPreferredSize().width, jc.getPreferredSize().height);
        jc.setVisible(true);

    }

    /**
     * Fixes the dialog at 510 by 355 and rescans the directory so files created since the last
     * opening are listed before it is shown.
     */
    private void ExportLabelActionPerformed(java.awt.event.ActionEvent evt) {

        jDialog1.setTitle(language[107]);
        jDialog1.setMaximumSize(new Dimension(510, 355));
        jDialog1.setMinimumSize(new Dimension(510, 355));

        ExportDB.rescanCurrentDirectory();
        visibleAtScreenCenter(jDialog1);
    }

    private void ImportDBActionPerformed(java.awt.event.ActionEvent evt) {

    }

    private void ImportLabelActionPerformed(java.awt.event.ActionEvent evt) {

        jDialog2.setTitle( language[106]);
        jDialog2.setMaximumSize(new Dimension(510, 355));
        jDialog2.setMinimumSize(new Dimension(510, 355));

        ImportDB.rescanCurrentDirectory();

        visibleAtScreenCenter(jDialog2);

    }

    /**
     * Replaces the stored array and reapplies every text taken from it; jLabel1 goes back to its
     * default text, so a status message shown earlier is lost.
     */
    public void setLanguage(final String[] language) {
        this.language = language;

        setTitle(language[105]);
        jLabel1.setText(language[108]);
        jDialog1.setTitle(language[107]);
        jDialog2.setTitle(language[106]);

        ExportLabel.setText(language[107]);
        ImportLabel.setText(language[106]);

    }

    /**
     * The chooser's action command tells which of its buttons was pressed; any other command is
     * ignored.
     */
    private ActionListener SaveListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            String command = actionEvent.getActionCommand();
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                // For example, a chosen name of dump in C:\backup becomes C:\backup\dump.sql,
                // while dump.sql keeps its path unchanged.
                final File file = ExportDB.getSelectedFile();
                // ".sql" is appended unless the chosen name already ends with it.
                final String fileName = file.getAbsolutePath() + (file.getName().endsWith(".sql") ? "" : ".sql");
                jDialog1.setVisible(false);
                // The dump runs on its own thread because runCmdWithProgress blocks until the
                // process exits, which would otherwise freeze the window.
                Thread t = new Thread(new Runnable() {  
                    @Override
                    public void run() {
              
                try {
                    // The empty second argument selects the direct-exec branch, so each array
                    // element is passed as one separate argument and the process output is logged.
                    runCmdWithProgress(new String[]{Tray.MysqlExport, "-u" + Tray.dbParams[2], "-p" + Tray.dbParams[3], "--result-file=" + fileName, "irzserver"}, "");
                    // Reached only when the process ends with exit status 0.
                    jLabel1.setText(language[110]);
                } catch (IOException ex) {
                    // An IOException, such as a missing executable or a failed exit status, is only
                    // logged and the label keeps its previous text.
                    utils.Logger.log(ex);
                }
                }});
                t.start();

            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog1.setVisible(false);
            }
        }
    };

    
    /**
     * Mirrors SaveListener for the import chooser, but checks that the selected file exists before
     * starting anything.
     */
    private ActionListener OpenListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            String command = actionEvent.getActionCommand();
            if (command.equals(JFileChooser.APPROVE_SELECTION)) {
                final File file = ImportDB.getSelectedFile();               
                jDialog2.setVisible(false);
                // A name typed for a file that does not exist shows the text at index 83 and
                // starts no process.
                if (!file.exists()) {
                    jLabel1.setText(language[83]);
                    return;
                } 
                
                // For an import, runCmdWithProgress returns when the script has ended with exit
                // status 0, so the status text below is set once the import has finished.
                Thread t = new Thread(new Runnable() {  
                    @Override
                    public void run() {
                        
                try {
                    // The whole client command is one string because runCmdWithProgress joins the
                    // elements with spaces into a script line; the non-empty path selects that
                    // script branch.
                    runCmdWithProgress(new String[]{"mysql --user=" + Tray.dbParams[2] + " --password="+ Tray.dbParams[3] + " irzserver"} , file.getAbsolutePath());             
                    jLabel1.setText(language[109]);
                } catch (IOException ex) {
                    utils.Logger.log(ex);
                }                    
            }});
            t.start();
                             
            } else if (command.equals(JFileChooser.CANCEL_SELECTION)) {
                jDialog2.setVisible(false);
            }
        }
    };
    
    
    // with an sql path: writes an import batch script and runs it;
    // otherwise runs the command and logs its output; waits for the end, a failed exit status throws
    final void runCmdWithProgress(String[] args, String sqlPath) throws IOException {
        Process p;
        if(!"".equals(sqlPath)) {
            // The script is always written to import_db.bat in the server application directory,
            // replacing the previous one on each import.
            File file = new File(ParseFiles.getServerAppDir() + "import_db.bat");
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            // With args of mysql --user=u --password=p db and a path of C:\d.sql, the script line
            // reads mysql --user=u --password=p db < "C:\d.sql", so the shell redirects the file
            // into the client.
            dos.writeBytes(String.join(" ", args) + " < \"" + sqlPath + "\"");
            dos.close();
            // The process is waited for below; its output is not read.
            p = Runtime.getRuntime().exec("cmd /C \"" + ParseFiles.getServerAppDir() + "import_db.bat\"");             
        } else {
            // Exec with an array starts the program directly, without a shell, so no redirection
            // or quoting is interpreted.
            p = Runtime.getRuntime().exec(args);
            BufferedReader reader = new BufferedReader (new InputStreamReader(p.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line = null;
            // Standard output is read to its end before waitFor, so the process has closed its
            // output by the time the exit status is checked.
            while ( (line = reader.readLine()) != null) {
                builder.append(line);
                builder.append(System.getProperty("line.separator"));
            }
            Logger.log("runCmdWithProgress result: " + builder.toString()); 
        }
        try {
            // WaitFor blocks until the process ends; any nonzero status, e.g. 1, becomes an
            // IOException with the message exit status 1.
            if (p.waitFor() != 0) {
                throw new IOException("exit status " + p.exitValue());
            }
        } catch (InterruptedException ex) {
            // An interrupt during the wait is wrapped so callers have only IOException to handle.
            throw new IOException(ex);
        }
    }

    private JFileChooser ExportDB;
    private JButton ExportLabel;
    private JFileChooser ImportDB;
    private JButton ImportLabel;
    private JDialog jDialog1;
    private JDialog jDialog2;
    /**
     * Package-private status label whose text the import and export threads replace when a command
     * succeeds.
     */
    JLabel jLabel1;
    private JPanel jPanel1;

}
