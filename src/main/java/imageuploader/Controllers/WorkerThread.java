/*
 * Watches the configured image folder and uploads its files one at a time, deleting each file once
 * the server accepts it. run() reloads the shared files array through getFileCount() on every pass
 * and compares the count with the previous one. While the count holds or falls, it uploads
 * files[0]; when the count grows, it waits so a batch can finish arriving. Names that fail the
 * pattern are moved to the Errors subfolder the constructor creates.
 */
package imageuploader.Controllers;

import imageuploader.Helpers.ImagePoster;

import java.io.File;
import java.io.FilenameFilter;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

public class WorkerThread implements Runnable {

    /**
     * Accepts b, s or f names with three underscore-joined number groups (the middle one 0 or 1),
     * an optional _a or _b suffix and a .jpg or .cr extension, or else fp_<digits>.png, so fp
     * files also pass here.
     */
    private final String regex = "^(((b|s|f)(_([0-9]+)_([0-1])_([0-9]+))(|_(a|b))\\.(jpg|cr))|(fp_[0-9]+\\.png))";
    private final String fp_regex = "^(fp)(_[0-9]+\\.(png))";
    private final String url;
    private final String directory;
    /**
     * Shared listing that getFileCount() reloads; callers index it right after that call.
     */
    private String[] files;

    public WorkerThread(String host) {
        url = "http://" + host + "/takeFileUpload.php";
        directory = SettingsFile.getImageDirectory();
        this.checkImagesDir();
        this.getFiles();
    }

    public int getFileCount() {
        this.getFiles();
        return files.length;
    }

    public void printFiles() {
        for (String file : files) {
            if (new File(this.getFilePath(file)).isFile()) {
                System.out.println(file);
            }
        }
    }

    private void upload_fp_images() {
        // Loads the listing once and walks it from the end; a failed upload leaves the file in
        // place for a later pass.
        for (int i = this.getFileCount() - 1; i >= 0; i--) {
            if (new File(this.getFilePath(files[i])).isFile()) {
                if (files[i].matches(fp_regex)) {
                    if (ImagePoster.postData(url, this.getFilePath(files[i]))) {
                        File file = new File(this.getFilePath(files[i]));
                        file.delete();
                    } else {
                        Log.logToFile_error("Can't upload file: " + files[i]);
                    }

                }
            }
        }
    }

    @Override
    public void run() {
        int lastCount = this.getFileCount();
        while (true) {
            int newCount = this.getFileCount();
            // Example: lastCount is 3 and a file arrives, so newCount 4 takes the else branch and
            // waits 5 s. On the next pass 4 <= 4 uploads one file, and lastCount stays 4 while the
            // folder drains.
            if ((newCount <= lastCount) && (newCount > 0) && new File(this.getFilePath(files[0])).isFile()) {
                if (files[0].matches(regex)) {
                    if (ImagePoster.postData(url, this.getFilePath(files[0]))) {
                        File file = new File(this.getFilePath(files[0]));
                        file.delete();
                    } else {
                        Log.logToFile_error("Can't upload file: " + files[0]);
                    }
                } else {
                    // Moving the file out of the top level keeps the same bad name from sitting at
                    // files[0] on every pass.
                    Log.logToFile_error("File name error, will be moved: " + files[0]);
                    File file = new File(this.getFilePath(files[0]));
                    file.renameTo(new File(directory + File.separator + "Errors" + File.separator + files[0]));
                }
            } else {
                lastCount = newCount;
                this.upload_fp_images();
                // An empty folder skips the long wait and is polled every 500 ms.
                if (newCount != 0) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                    }
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
    }

    private void checkImagesDir() {
        File dir = new File(directory);
        if (!dir.exists() || !dir.isDirectory()) {
            // mkdir creates one level only, so the parent of the image directory must already
            // exist.
            dir.mkdir();
        }

        String errorFolder = directory + File.separator + "Errors";
        dir = new File(errorFolder);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
    }

    private String getFilePath(String fileName) {
        return directory + File.separator + fileName;
    }

    private void getFiles() {

        // The filter keeps regular files only, so the Errors subfolder is never listed; list()
        // gives null if directory cannot be read, which counts as no files.
        files = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                File fName = new File(directory + File.separator + name);
                return fName.exists() && fName.isFile();
            }
        });
        if (files == null) {
            files = new String[0];
        }

    }

}
