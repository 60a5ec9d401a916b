package clientapp;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Indication tick: lets the devices table fill blank last-online times from the csq table for two
 * seconds (IndicationTickEnd clears the flag again).
 */
class IndicationTick implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindow.allowUpdateTimeColumnFlag = true;
        MainWindow.devicesTable.repaint();
        new IndicationTickEnd(this).start();
    }
}
