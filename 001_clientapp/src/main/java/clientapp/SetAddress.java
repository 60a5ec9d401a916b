package clientapp;

/**
 * Helper class to verify whether the address (IP:port) is exclusively assigned to the device
 */
public class SetAddress {
    /**
     * Reads "ip:port" from column 3 and splits it at the last colon, so IPv6 hosts keep their
     * inner colons. Returns false when another IMEI in column 0 already uses the same pair. Text
     * after the colon must be numeric.
     */
    public static boolean checkAvailable(String ip, int port, String imei) {
        if (ip == null || ip.isEmpty() || port == 0)
            return true; //that means device has no IP and does not get a port, so it does not matter that address is the same
        for (int i = 0; i < MainWindow.devicesTable.getModel().getRowCount(); i++) {
            if (((String) MainWindow.devicesTable.getModel().getValueAt(i, 3)).contains(":")) {
                String address = (String) MainWindow.devicesTable.getModel().getValueAt(i, 3);
                if(address.substring(0, address.lastIndexOf(":")).equals(ip) && 
                        Integer.parseInt(address.substring(address.lastIndexOf(":") + 1)) == port &&
                        !MainWindow.devicesTable.getModel().getValueAt(i, 0).equals(imei)) {
                    return false;
                }
            }
        }
        return true;
    }
}
