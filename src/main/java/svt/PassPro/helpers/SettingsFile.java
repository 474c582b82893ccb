/*
 * Supplies the image folder and upload URL settings, each getter looking up one key through read.
 * A missing or unreadable config.ini is logged as an error instead of thrown.
 */
package svt.PassPro.helpers;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * Reads the key=value lines of config.ini in ApplicationDirectoryPath, anew on every call.
 */
public class SettingsFile {

    private static final String iniFile = Constants.ApplicationDirectoryPath + "config.ini";

    public static String getImageDirectory() {
        return read("ImageDirectory");
    }

    public static String getImageUploadURL() {
        return read("ImageUploadURL");
    }

    private static String read(String key) {
        Properties settings = new Properties();
        try (Reader in = new FileReader(iniFile)) {
            settings.load(in);
        } catch (IOException ex) {
            Log.logToFile_error("Can't read " + iniFile + ": " + ex.getMessage());
        }
        // After a failed load the Properties is empty, so getProperty returns null and callers
        // must handle that.
        return settings.getProperty(key);
    }
}
