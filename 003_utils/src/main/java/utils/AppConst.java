/*
 * Key names shared by ParseFiles.createMainConfigFileIfNotExist, which writes a default value
 * under each of them when the main config file is absent.
 */
package utils;

public class AppConst {

    public static final String LOCAL_ADDRESS_PROPERTIES_KEY = "LOCAL_ADDRESS";
    public static final String LOCAL_PORT_PROPERTIES_KEY = "LOCAL_PORT";
    public static final String CLIENT_ADDRESS_PROPERTIES_KEY = "CLIENT_ADDRESS";
    public static final String CLIENT_PORT_PROPERTIES_KEY = "CLIENT_PORT";
    public static final String DEVICE_LOCAL_COM_PORT_PROPERTIES_KEY = "DEVICE_LOCAL_COM_PORT";
    public static final String NEW_DEVICES_BEHAVIOUR_PROPERTIES_KEY = "NEW_DEVICES_BEHAVIOUR";

}
