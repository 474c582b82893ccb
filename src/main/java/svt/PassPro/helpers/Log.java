/*
 * Appends one timestamped line tagged ERROR or NOTIFICATION to log.txt in the program folder,
 * reopening the file in append mode for each message. The lock on logToFile keeps lines from
 * concurrent threads from interleaving.
 */
package svt.PassPro.helpers;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Log {

    private static final String logFile = Constants.ApplicationDirectoryPath + "log.txt";
    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void logToFile_error(String msg) {
        logToFile("ERROR", msg);
    }

    public static void logToFile_notification(String msg) {
        logToFile("NOTIFICATION", msg);
    }

    private static synchronized void logToFile(String level, String msg) {
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(LocalDateTime.now().format(format) + " " + level + ": " + msg);
        } catch (IOException ex) {
            // If log.txt can't be opened, the message is dropped and only the reason goes to
            // standard error.
            System.err.println("Can't write " + logFile + ": " + ex.getMessage());
        }
    }
}
