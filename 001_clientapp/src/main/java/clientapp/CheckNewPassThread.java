/*
 * Background poller that loops forever: each pass checks the host for new devices, fetches
 * progress while the shared static flag is raised, then sleeps. setNeedProgressFlag can only raise
 * the flag; stopProgress alone clears it and resets the progress icon and label on the Swing event
 * thread.
 */
package clientapp;

import javax.swing.SwingUtilities;

public class CheckNewPassThread extends Thread {

    private int pause = 1000 * MainWindow.seconds * 2;
    private static boolean needProgressFlag = false;

    static void setNeedProgressFlag(boolean pr) {
        if (!needProgressFlag) {
            needProgressFlag = pr;
        }
    }

    static void stopProgress() {
        needProgressFlag = false;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                MainWindow.smsProgrIcon.setIcon(null);
                MainWindow.smsProgrLabel.setText(MainWindow.language[283]);
            }
        });
    }

    @Override
    public void run() {
        while (true) {
            HostConnection.checkNewDevices();
            if (needProgressFlag) {
                HostConnection.getProgress();
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                MainWindow.log(e);
            }
        }
    }

}
