/*
 * On Windows, resolves per-application data folders under the ALLUSERSPROFILE directory, creating
 * them and their subfolders the first time they are needed. On other systems the directory getters
 * return an empty string, so paths built from them stay relative to the working directory.
 * needImportWritables decides whether importWritables should run. importWritables moves data from
 * the working directory into the dispatcher folder and then writes imported.ini as a marker, so
 * later checks return false.
 */
package clientapp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class Writables {
    
	static String getDispatcherAppDir() {
        String path = "";
        // Windows is detected by the os.name property containing "WIN" in any case.
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            path = System.getenv("ALLUSERSPROFILE") + "\\" + "Acme_Dispatcher\\"; //os-dependant
            File dir = new File(path);
            // Subfolders are created only when the main folder is newly made. A folder that exists
            // but lacks its subfolders is left as it is.
            if (!dir.exists()) {
                dir.mkdir();
                createWritableStructure();
            }
        }
        return path;
    }

    static String getServerAppDir() {
        String path = "";
        if (System.getProperty("os.name").toUpperCase().contains("WIN")) {
            path = System.getenv("ALLUSERSPROFILE") + "\\" + "Acme_Server\\"; //os-dependant
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdir();
                (new File (path + "config")).mkdir();
                (new File (path + "lang")).mkdir();
            }
        }
        return path;
    }
    
    static boolean needImportWritables() {
    	if (!System.getProperty("os.name").toUpperCase().contains("WIN"))
    		return false;
    	String path = System.getenv("ALLUSERSPROFILE") + "\\" + "Acme_Dispatcher\\"; //os-dependant
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdir();
            createWritableStructure();
            // On a fresh folder, an import is needed only when serv/license.ini exists in the
            // working directory.
            return new File("serv/license.ini").exists();
        } else {
            // An import is needed while the license file is still present and no imported.ini
            // marker has been written.
            return new File("serv/license.ini").exists() && !new File(path + "imported.ini").exists();
        }
    }

    private static void createWritableStructure() {
        String path = System.getenv("ALLUSERSPROFILE") + "\\" + "Acme_Dispatcher\\"; //os-dependant
        (new File (path + "acc")).mkdir();
        (new File (path + "lang")).mkdir();
        (new File (path + "pass")).mkdir();
        (new File (path + "serv")).mkdir();
    }
    
    static void importWritables() throws IOException {
	   	String path = System.getenv("ALLUSERSPROFILE") + "\\" + "Acme_Dispatcher\\"; //os-dependant
	   	File acc = new File("acc");
	   	if (acc.exists()) {
	       	FileUtils.copyDirectory(acc, new File(path + "acc"));
	    	// The source is deleted only after the copy returns. A failed copy throws IOException
	    	// first, so the source stays in place.
	    	FileUtils.deleteQuietly(acc);
	   	}
    	File lang = new File("lang/selected.ini");
	   	if (lang.exists()) {
	    	FileUtils.copyFile(lang, new File(path + "lang/selected.ini"));
	    	FileUtils.deleteQuietly(lang);
	   	}
    	File pass = new File("pass");
    	if (pass.exists()) {
	       	FileUtils.copyDirectory(pass, new File(path + "pass"));
	       	FileUtils.deleteQuietly(pass);
    	}
    	File serv = new File("serv");
    	if (serv.exists()) {
	       	FileUtils.copyDirectory(serv, new File(path + "serv"));
	       	// The serv folder is copied whole but only these two files are removed from it, so
	       	// serv/license.ini remains. The imported.ini marker is therefore what stops a second
	       	// import.
	       	FileUtils.deleteQuietly(new File("serv/serverclient.ini"));
    	   	FileUtils.deleteQuietly(new File("serv/lastuser.ini"));
    	}
    	(new File (path + "imported.ini")).createNewFile();
   }
}
