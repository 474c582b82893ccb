/*
 * Starts the uploader: logs the config file path, builds a worker from the configured upload host
 * and runs its endless polling loop on the main thread.
 */
package imageuploader;

import imageuploader.Controllers.WorkerThread;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

public class ImageUploader {

    public static void main(String[] args) {
        
        Log.logToFile_notification("Using ini file: "+ Constants.ApplicationDirectoryPath+"config.ini");
        WorkerThread wt = new WorkerThread(SettingsFile.getImageUploadURL());
        wt.run();
    }
}
