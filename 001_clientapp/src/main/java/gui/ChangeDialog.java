package gui;

import channelserver.Device;

import java.awt.Frame;

import javax.swing.JDialog;

public class ChangeDialog extends JDialog {

    private static int[] comPairs = new int[0];

    public ChangeDialog(Frame parent, Device dev) {
        super(parent, true);
    }

    public static void setComPairs(int[] pairs) {
        comPairs = pairs;
    }
}
