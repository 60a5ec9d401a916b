/*
 * Window that lists ConfigurationFrame.langs with their pictures. A click writes the chosen name
 * to lang/selected.ini, stores it in selectedLang, asks the configuration frame to relabel itself
 * and hides this window. A failed file write is only logged; the language is still applied for
 * this run.
 */
package gui;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JFrame;

import utils.Logger;
import utils.ParseFiles;

/* language choice: lists ConfigurationFrame.langs with their pictures; a click writes lang/selected.ini and relabels the windows */
class LanguageFrame extends JFrame {

    /* the language picked here; null until the user picks one */
    public static String selectedLang = null;

    /**
     * The frame that setLanguage is called on after a pick.
     */
    private final ConfigurationFrame confFrame;

    LanguageFrame(ConfigurationFrame confFrame) {
        this.confFrame = confFrame;
        initComponents();
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    }

    private void initComponents() {

        // The list is built from the array as it is now; later changes to langs do not show here.
        langList = new javax.swing.JList<>(ConfigurationFrame.langs);
        langList.setFont(new java.awt.Font("Arial", 1, 13));
        langList.setForeground(new java.awt.Color(88, 99, 105));
        langList.setBackground(new java.awt.Color(242, 245, 236));
        langList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        langList.setCellRenderer(new IndentedRenderer(true));
        langList.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                langListMouseClicked(evt);
            }
        });

        setTitle(ConfigurationFrame.language[0]);
        setIconImages(ConfigurationFrame.windowIcons);
        setResizable(false);
        getContentPane().setBackground(new java.awt.Color(242, 245, 236));
        getContentPane().add(langList);
        langList.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Height grows 28 pixels per language: 3 languages give 60 + 84 = 144; an empty list still
        // gets 88.
        setPreferredSize(new java.awt.Dimension(240, 60 + 28 * Math.max(1, ConfigurationFrame.langs.length)));
        pack();
    }

    private void langListMouseClicked(java.awt.event.MouseEvent evt) {
        // Null when the click selected no row.
        String lang = langList.getSelectedValue();
        if (lang == null) {
            return;
        }
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(ParseFiles.getServerAppDir() + "lang/selected.ini"), StandardCharsets.UTF_8))) {
            pw.println(lang);
        } catch (IOException ex) {
            Logger.log(ex);
        }
        // Set before setLanguage so later reads, such as getLicenseText, see the new choice.
        selectedLang = lang;
        confFrame.setLanguage(lang);
        setVisible(false);
    }

    private javax.swing.JList<String> langList;
}
