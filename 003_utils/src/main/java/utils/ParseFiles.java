/*
 * Reads and writes the server's settings files under the directory from getServerAppDir, which is
 * a shared folder under ALLUSERSPROFILE on Windows and the working directory elsewhere. Key-value
 * settings live in config/config.properties, while db.ini, ipport.ini, version.ini, sockets.ini
 * and loggers.ini hold one value per line in a fixed order that each read method and its matching
 * remember method share. Some getters first create a missing file with defaults and then read it
 * back, and most failures are logged and turned into null, "", false or defaults. On Windows,
 * needImportWritables and importWritables move older files into the shared folder once.
 */
package utils;

import gui.Tray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class ParseFiles {
	public static String getSetting(String set) {
		Properties prop = new Properties();
		try {
			// The file is reread on every call; when it cannot be read, the empty Properties gives
			// null for any key.
			prop.load(new FileInputStream(getServerAppDir()+"config/config.properties"));
		} catch (IOException ex) {
			Logger.log(ex);
		}
		return prop.getProperty(set);
	}
	public static void rememberSetting(String set, String value) {
		Properties prop = new Properties();
		OutputStream output;
		try {
			// Loading existing keys first lets one setting change without losing the others; a
			// missing file is only logged, and the store below creates it holding just this key.
			try (InputStream input = new FileInputStream(getServerAppDir()+"config/config.properties")) {
				prop.load(input);
			} catch (FileNotFoundException ex) {
				Logger.log(ex);
			}
			output = new FileOutputStream(getServerAppDir()+"config/config.properties");
			prop.setProperty(set, value);
			try (output) {
				prop.store(output, null);
			}
		} catch (IOException ex) {
			Logger.log(ex);
		}
	}
	
	public static boolean isServ64() {
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
        // && binds tighter than ||, so either variable ending in "64" is enough; a 32-bit process
        // on 64-bit Windows sees "x86" with "AMD64" and still reports 64.
        String realArch = arch != null && arch.endsWith("64") || wow64Arch != null && wow64Arch.endsWith("64") ? "64" : "32";
		Logger.log("OS - "+realArch+"Bit");
		return realArch.equals("64");
	}
	public static void rememberSocketsOnStart(boolean onStart) {
		String fileName = getServerAppDir()+"config/sockets.ini";
        try (OutputStream os = new FileOutputStream(new File(fileName))) {
            // The encoding is inverted, with true stored as "0", and openSocketsOnStart treats
            // only the exact content "0" as true.
            os.write(onStart?"0".getBytes():"1".getBytes());
        } catch (IOException e) {
			Logger.log(e);
		}
	}
	public static boolean openSocketsOnStart() {
		String fileName = getServerAppDir()+"config/sockets.ini";
        try (InputStream is = new FileInputStream(new File(fileName))) {
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			// A missing file gives false, and so does any extra byte such as a trailing newline.
			return (new String(bytes).equals("0"));
        } catch (IOException e) {
			Logger.log(e);
		}
		return false;
	}
	public static String[] getDbParams() {
		String fileName = getServerAppDir()+"config/db.ini";
		Logger.log(fileName);
			// Expects host, port, user and password on four trimmed lines in that order; any later
			// lines are ignored.
			String[] res = new String[4];
			int i = 0;
			String line;
		File db = new File(fileName);
		if(db.exists()){
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), StandardCharsets.UTF_8))) {
				do{
					line = br.readLine();
					if (line != null) res[i++] = line.trim();
				}while ((line != null)&&(i < res.length));
			} catch (IOException e) {
				Logger.log(e);
			}
		}else{
			try {
				db.createNewFile();
				FileWriter db_fw = new FileWriter(db);
				db_fw.write("127.0.0.1\r\n3306\r\nadmin\r\nCHANGE_ME\r\n");
				db_fw.close();

				try (BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileName), StandardCharsets.UTF_8))) {
					do{
						line = br.readLine();
						if (line != null) res[i++] = line.trim();
					}while ((line != null)&&(i < res.length));
				} catch (IOException e) {
					Logger.log(e);
				}
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}
		// Fewer than four lines or a failed read leave i below 4; a three-line file returns null,
		// not a partial array.
		if(i < res.length) return null;
		return res;
	}
	public static void rememberDbParams(String host, String port, String user, String password) {
		try {
			String fileName = getServerAppDir()+"config/db.ini";
			try (PrintWriter pw = new PrintWriter(
					new OutputStreamWriter(
							new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
				pw.println(host);
				pw.println(port);
				pw.println(user);
				pw.println(password);
			}
		} catch (IOException ex) {
			Logger.log(ex);
			ex.printStackTrace();
		}
	}
	public static String getServerVersion() {
        String result = "";
		String fileName = getServerAppDir()+"config/version.ini";
		File version = new File(fileName);
		if(version.exists()){
			try (BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(fileName), StandardCharsets.UTF_8))) {
				// An existing empty file gives null here, while a read error leaves "".
				result = br.readLine();
			} catch (IOException e) {
				Logger.log(e);
			}
		}else{
			try {
				version.createNewFile();
				FileWriter version_fw = new FileWriter(version);
				version_fw.write("2.5\r\n");
				version_fw.close();

				try (BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileName), StandardCharsets.UTF_8))) {
					result = br.readLine();
				} catch (IOException e) {
					Logger.log(e);
				}
			} catch (IOException ex) {
				Logger.log(ex);
			}
		}
		return result;
    }
	/**
	 * This reads config.properties directly in the app directory, not in its config subfolder. It
	 * returns true unless mode is "secondary", also when the mode key is missing.
	 */
	public static boolean getMainMode() {
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(getServerAppDir()+"config.properties"));
			if(!"secondary".equals(prop.getProperty("mode"))) return true;
		} catch (IOException e) {
			Logger.log(e);
			// A missing or unreadable file is rewritten holding only mode=main, so later calls see
			// main mode.
			prop.setProperty("mode", "main");
			try {
				prop.store(new FileOutputStream(getServerAppDir()+"config.properties"), null);
			} catch (IOException ex) {
				Logger.log(ex);
			}
			return true;
		}
		return false;
	}
	public static String[] getRules() {
		try {
			// Holds ip1, ip2, port1, port2 and comStart in the order rememberRulesSettings writes
			// them; a short file leaves null in the missing slots, and any IOException, including
			// failure to resolve the local host, gives null.
			String[] s = new String[5];
			String fileName = getServerAppDir()+"config/ipport.ini";
			Logger.log(fileName);
			File ports = new File(fileName);
			if(ports.exists()){
				try (BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileName), StandardCharsets.UTF_8))) {
					s[0] = br.readLine();
					s[1] = br.readLine();
					s[2] = br.readLine();
					s[3] = br.readLine();
					s[4] = br.readLine();
				}
			}else{
				ports.createNewFile();
				FileWriter ports_fw = new FileWriter(ports);
				// The defaults use the local host address twice, then 35000, 36000 and a starting
				// COM number of 10.
				ports_fw.write(Inet4Address.getLocalHost().getHostAddress()+"\r\n"+ Inet4Address.getLocalHost().getHostAddress() +"\r\n35000\r\n36000\r\n10\r\n");
				ports_fw.close();

				try (BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(fileName), StandardCharsets.UTF_8))) {
					s[0] = br.readLine();
					s[1] = br.readLine();
					s[2] = br.readLine();
					s[3] = br.readLine();
					s[4] = br.readLine();
				}
			}
			return s;
		} catch (IOException e) {
			Logger.log(e);
		}
		return null;
	}
    public static String getComStart() {

        try {
            // requireNonNull turns a null from getRules into a logged exception that yields ""; a
            // four-line file still returns null from the empty fifth slot.
            return Objects.requireNonNull(getRules())[4];
        } catch (Exception e) {
            Logger.log(e);
        }
        return "";
    }
	public static void rememberRulesSettings(String ip1, String ip2, String port1, String port2, String comStart) {
		try {
			String fileName = getServerAppDir()+"config/ipport.ini";
			try (PrintWriter pw = new PrintWriter(
					new OutputStreamWriter(
							new FileOutputStream(fileName), StandardCharsets.UTF_8))) {
				pw.println(ip1);
				pw.println(ip2);
				pw.println(port1);
				pw.println(port2);
				pw.println(comStart);
			}
		} catch (IOException ex) {
			Logger. log(ex);
		}
	}
	public static boolean initLogging(){
		String fileName = getServerAppDir()+"config/loggers.ini";
		try(BufferedReader br = new BufferedReader(new InputStreamReader(
				new FileInputStream(fileName), StandardCharsets.UTF_8))) {
			// Only a first line that reads exactly "1" after trimming turns file logging on.
			String log = br.readLine().trim();
			Tray.logToFile = log.equals("1");
			// The logs folder is created under the working directory, matching Logger's path;
			// mkdir creates only the last level.
			String logDirPath = System.getProperty("user.dir") + "/logs/";
			File logDir = new File(logDirPath);
			if (!logDir.exists()) {
				logDir.mkdir();
			}
			return Tray.logToFile;
		} catch (IOException | NumberFormatException ex) {
			// A missing loggers.ini leaves Tray.logToFile unchanged and returns false.
			Logger.log(ex);
		}
		return false;
	}

	/**
	 * Reads ../license/<lang>.ini in the platform default charset. Returns "" on error.
	 */
	public static String getLicenseText(String lang) {
		String fileName = "../license/"+lang+".ini";
		String result = "";
		try (InputStream is = new FileInputStream(new File(fileName))) {
			byte[] bytes = new byte[is.available()];
			is.read(bytes);
			result = new String(bytes, Charset.defaultCharset());
		} catch (IOException e) {
			Logger.log(e);
		}
		return result;
	}

	public static boolean needAskLicense(){
		// The mere existence of the marker records that the license was shown; licenseAsked
		// creates it empty.
		return !new File(getServerAppDir()+"config/license.ini").exists();
	}

	public static void licenseAsked(){
		try {
			new File(getServerAppDir()+"config/license.ini").createNewFile();
		} catch (IOException e) {
			Logger.log(e);
		}
	}
	/**
	 * On Windows this creates the shared directory on first use. An import is needed only when
	 * ../ChannelServer exists and the imported.ini marker does not.
	 */
	public static boolean needImportWritables(){
        if(!System.getProperty("os.name").toUpperCase().contains("WIN")) return false;
		String path = System.getenv("ALLUSERSPROFILE")+"/Acme_Server/";
		File dir  = new File(path);
		if(!dir.exists()) {
			dir.mkdir();
			createWritableStructure();
			return (new File("../ChannelServer").exists());
		} else{
			return (new File("../ChannelServer").exists()) && !(new File(path+"imported.ini").exists());
		}
	}
	public static void importWritables() throws IOException {
		String path = System.getenv("ALLUSERSPROFILE")+"/Acme_Server/";

		File conf = new File("../config");
		try {
			if(conf.exists()) {
				// The whole old config folder is copied, then several ini files are deleted from
				// it while their copies stay in the shared folder; a failure here is logged and
				// the import continues.
				FileUtils.copyDirectory(conf, new File(path + "config"));
				FileUtils.deleteQuietly(new File("../config/com.ini"));
				FileUtils.deleteQuietly(new File("../config/license.ini"));
				FileUtils.deleteQuietly(new File("../config/ports.ini"));
				FileUtils.deleteQuietly(new File("../config/short.ini"));
				FileUtils.deleteQuietly(new File("../config/showCom.ini"));
				FileUtils.deleteQuietly(new File("../config/ipport.ini"));
			}
		}catch (Exception e){
			Logger.log(e);
		}
		File lang = new File("lang/selected.ini");
		if(lang.exists()) {
			FileUtils.copyFile(lang, new File(path + "lang/selected.ini"));
			FileUtils.deleteQuietly(lang);
		}
		File db = new File("../ChannelServer");
		// copyFile needs a regular file; if it fails, the IOException reaches the caller before
		// imported.ini exists, so the next needImportWritables call asks again.
		FileUtils.copyFile(db,new File(path+"ChannelServer"));
		FileUtils.deleteQuietly(db);
		FileUtils.deleteQuietly(new File("remoteControl"));
		File prop = new File("../config.properties");
		if(prop.exists())
			FileUtils.copyFile(prop,new File(path+"config.properties"));
		new File(path+"imported.ini").createNewFile();
	}
	private static void createWritableStructure(){
		String path = System.getenv("ALLUSERSPROFILE")+"/Acme_Server/";
		// mkdir does not create parents, so the shared folder must exist first, and both callers
		// create it just before.
		new File(path+"config").mkdir();
		new File(path+"lang").mkdir();
	}
	/**
	 * The path ends with a slash so callers can append file names directly. Returns "" on
	 * other systems.
	 */
	public static String getServerAppDir() {
		// The folder and its config and lang subfolders are made on the first call, so files
		// written later have a parent.
		if(System.getProperty("os.name").toUpperCase().contains("WIN")) {
			String path = System.getenv("ALLUSERSPROFILE") + "/Acme_Server/";
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdir();
				createWritableStructure();
			}
			return path;
		}
		return "";
	}

    public static void createMainConfigFileIfNotExist(String mainConfigPath) {
        File mainConfig = new File(mainConfigPath);

        // An existing file is left untouched, even if it lacks some of these keys.
        if (!mainConfig.exists()) {

            try (OutputStream out = new FileOutputStream(mainConfigPath)) {
            	
                Properties properties = new Properties();
                
                properties.setProperty(AppConst.LOCAL_ADDRESS_PROPERTIES_KEY, "");
                properties.setProperty(AppConst.LOCAL_PORT_PROPERTIES_KEY, "5000");
                properties.setProperty(AppConst.CLIENT_ADDRESS_PROPERTIES_KEY, "127.0.0.1");
                properties.setProperty(AppConst.CLIENT_PORT_PROPERTIES_KEY, "5009");
                properties.setProperty(AppConst.DEVICE_LOCAL_COM_PORT_PROPERTIES_KEY, "");
                properties.setProperty(AppConst.NEW_DEVICES_BEHAVIOUR_PROPERTIES_KEY, "1");

                properties.store(out,null);

            } catch (IOException e) {
                // If the defaults cannot be written, the whole program exits with status -1.
                Logger.log("Could not create config file. Exit serverConfig app", e);
                System.exit(-1);
            }
        }
    }
}
