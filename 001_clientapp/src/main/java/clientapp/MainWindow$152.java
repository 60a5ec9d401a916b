package clientapp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Indication tick: lets the devices table fill blank last-online times from the csq table for two
 * seconds (MainWindow$152$1 clears the flag again).
 */
class MainWindow$152 implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindow.allowUpdateTimeColumnFlag = true;
        MainWindow.devicesTable.repaint();
        new MainWindow$152$1(this).start();
    }
}
