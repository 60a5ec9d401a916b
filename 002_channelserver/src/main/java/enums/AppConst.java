/*
 * String keys for looking up settings: flags and periods for storing GPRS and CSQ data, local and
 * client addresses and ports, the device's local COM port, and how new devices are treated. Keys
 * named with _PROPERTIES_KEY drop that suffix in their value, e.g. LOCAL_ADDRESS.
 */
package enums;

public class AppConst {
    
    public static final String ENABLE_GPRS_DATA_STORE = "ENABLE_GPRS_DATA_STORE";
    public static final String ENABLE_CSQ_DATA_STORE = "ENABLE_CSQ_DATA_STORE";
    public static final String GPRS_DATA_PERIOD_STORE = "GPRS_DATA_PERIOD_STORE";
    public static final String CSQ_DATA_PERIOD_STORE = "CSQ_DATA_PERIOD_STORE";
    
    public static final String LOCAL_ADDRESS_PROPERTIES_KEY = "LOCAL_ADDRESS";
    public static final String LOCAL_PORT_PROPERTIES_KEY = "LOCAL_PORT";
    public static final String CLIENT_ADDRESS_PROPERTIES_KEY = "CLIENT_ADDRESS";
    public static final String CLIENT_PORT_PROPERTIES_KEY = "CLIENT_PORT";
    public static final String DEVICE_LOCAL_COM_PORT_PROPERTIES_KEY = "DEVICE_LOCAL_COM_PORT";
    public static final String NEW_DEVICES_BEHAVIOUR_PROPERTIES_KEY = "NEW_DEVICES_BEHAVIOUR";
    
}
