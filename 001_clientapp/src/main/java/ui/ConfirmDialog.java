/*
 * Sizes and shows the dialog, then returns whatever setResult stored; the result starts as false.
 */
package ui;

import javax.swing.JDialog;

public class ConfirmDialog extends JDialog {
    private boolean result = false;

    public boolean showDialog() {
        setSize(getPreferredSize());
        setVisible(true);
        return result;
    }
    
    public void setResult(boolean res) {
        this.result = res;
    }
}
