/*
 * Tests the image uploader against an in-process HTTP server on a free loopback port that records
 * each request body and answers with the current status and reply. Each test writes config.ini
 * into the working directory, which is emptied once before all tests. It then either starts main
 * in a background thread or calls WorkerThread and ImagePoster directly. Finally it polls the
 * image folder and log.txt until the expected outcome appears or a deadline passes.
 */
package imageuploader;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import imageuploader.Controllers.WorkerThread;
import imageuploader.Helpers.ImagePoster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.SettingsFile;

/** Runs in target/work (see pom.xml): config.ini and log.txt are there. */
class ImageUploaderTest {

    private HttpServer server;
    private String host;
    /**
     * Bodies are added on the server's handler thread and read on the test thread, hence a
     * thread-safe list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Tests change status and reply while the server runs; volatile makes the handler thread see
     * each change.
     */
    private volatile int status = 200;
    private volatile String reply = "{\"error\":\"\"}";

    @BeforeAll
    static void clearWorkingDirectory() throws Exception {
        Path work = Path.of("").toAbsolutePath();
        try (Stream<Path> old = Files.walk(work)) {
            // Reverse order puts children before their parents, so each folder is already empty
            // when deleted; the working directory itself is kept.
            old.filter(p -> !p.equals(work)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back after start into
        // host, which goes into config.ini without a scheme.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/takeFileUpload.php", ex -> {
            // ISO-8859-1 maps every byte to one char, so any multipart body survives as a string
            // for contains checks.
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** Writes config.ini for dir and this test's server and adds files to dir. */
    private void configure(String dir, String... files) throws Exception {
        // config.ini is written relative to the working directory, which is where Constants points
        // the program.
        Files.writeString(Path.of("config.ini"),
                "ImageDirectory=" + dir + "\nImageUploadURL=" + host + "\n");
        for (String f : files) {
            // The folder is created only when files are given; with none, creating it is left to
            // the program.
            Files.createDirectories(Path.of(dir));
            Files.writeString(Path.of(dir, f), "data of " + f);
        }
    }

    /** Starts main as the program does, in a daemon thread since it never returns. */
    private Path start(String dir, String... files) throws Exception {
        configure(dir, files);
        Thread t = new Thread(() -> ImageUploader.main(new String[0]));
        t.setDaemon(true);
        t.start();
        return Path.of(dir);
    }

    private static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        // Polls every 50 ms until done holds or the deadline passes, so 5000 ms allows about a
        // hundred checks.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    private static String log() {
        try {
            return Files.readString(Path.of("log.txt"));
        } catch (IOException e) {
            // Before anything is logged there is no log.txt, so an empty string makes contains
            // checks fail until a later poll.
            return "";
        }
    }

    @Test
    void startLogsIniFileAndCreatesFolders() throws Exception {
        Path dir = start("started");
        assertTrue(waitFor(() -> Files.isDirectory(dir.resolve("Errors")), 5000));
        assertTrue(log().contains("NOTIFICATION: Using ini file: " + Constants.ApplicationDirectoryPath + "config.ini"));
    }

    @Test
    void uploadsCorrectlyNamedFilesAndDeletesThem() throws Exception {
        Path dir = start("upload", "b_12_0_345.jpg", "s_7_1_8_a.cr", "fp_3.png");
        // All three names match the expected patterns, so each is uploaded and deleted, leaving
        // only the Errors folder.
        assertTrue(waitFor(() -> dir.toFile().list().length == 1, 10000), "only Errors is left");
        assertEquals(3, received.size());
        for (String f : List.of("b_12_0_345.jpg", "s_7_1_8_a.cr", "fp_3.png")) {
            // The multipart filename carries the configured folder as given, here the relative
            // "upload/" prefix.
            assertTrue(received.stream().anyMatch(b -> b.contains("name=\"image\"; filename=\"upload/" + f + "\"")
                    && b.contains("data of " + f)), f);
        }
    }

    @Test
    void refusedUploadKeepsFileAndLogs() throws Exception {
        reply = "{\"error\":\"disk full\"}";
        Path dir = start("refused", "b_1_0_1.jpg");
        assertTrue(waitFor(() -> log().contains("Can't upload file: b_1_0_1.jpg"), 5000));
        // The server's error text is logged, and the file stays in place for another try.
        assertTrue(log().contains("Upload error: disk full"));
        assertTrue(Files.exists(dir.resolve("b_1_0_1.jpg")));
        Files.delete(dir.resolve("b_1_0_1.jpg")); // lets this test's worker go idle
    }

    @Test
    void misnamedFileMovesToErrors() throws Exception {
        Path dir = start("misnamed", "holiday.jpg");
        assertTrue(waitFor(() -> Files.exists(dir.resolve("Errors/holiday.jpg")), 5000));
        assertTrue(log().contains("File name error, will be moved: holiday.jpg"));
        // A second run with an absolute folder path checks that Errors is made under that path as
        // well.
        Path absolute = start(Path.of("misnamed-absolute").toAbsolutePath().toString(), "portrait.jpg");
        assertTrue(waitFor(() -> Files.exists(absolute.resolve("Errors/portrait.jpg")), 5000));
        // Misnamed files are moved, never posted, so the server received nothing.
        assertTrue(received.isEmpty());
    }

    @Test
    void fpImagesGoBeforeThePauseWhenNewFilesArrive() throws Exception {
        Path dir = start("arrivals");
        assertTrue(waitFor(() -> Files.isDirectory(dir.resolve("Errors")), 5000));
        Thread.sleep(1000); // the worker counts the empty folder first
        Files.writeString(dir.resolve("fp_3.png"), "png");
        Files.writeString(dir.resolve("b_1_0_1.jpg"), "jpg");
        // fp_3.png must go within 3 s, while b_1_0_1.jpg, checked next, must still be there; the
        // 10 s wait after that covers the pause.
        assertTrue(waitFor(() -> !Files.exists(dir.resolve("fp_3.png")), 3000));
        assertTrue(Files.exists(dir.resolve("b_1_0_1.jpg")), "others wait out the 5 s pause");
        assertTrue(waitFor(() -> !Files.exists(dir.resolve("b_1_0_1.jpg")), 10000));
    }

    @Test
    void getFileCountAndPrintFilesListRegularFilesOnly() throws Exception {
        configure("listed", "b_1_0_1.jpg", "notes.txt");
        WorkerThread wt = new WorkerThread(SettingsFile.getImageUploadURL());
        // Both files count, whatever their names.
        assertEquals(2, wt.getFileCount());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture printFiles, then restored in finally even
        // if printFiles throws.
        System.setOut(new PrintStream(printed, true));
        try {
            wt.printFiles();
        } finally {
            System.setOut(out);
        }
        // Sorted because the listing order is not fixed.
        assertEquals(List.of("b_1_0_1.jpg", "notes.txt"), printed.toString().lines().sorted().toList());
        configure("absent/images");
        // A configured folder that doesn't exist yields 0 rather than an exception.
        assertEquals(0, new WorkerThread(SettingsFile.getImageUploadURL()).getFileCount());
    }

    @Test
    void postDataLabelsCrAsOctetStreamAndOthersAsJpeg() throws Exception {
        Files.writeString(Path.of("raw.cr"), "cr");
        Files.writeString(Path.of("fp_1.png"), "png");
        String url = "http://" + host + "/takeFileUpload.php";
        // postData takes the path as given, here a file in the working directory.
        assertTrue(ImagePoster.postData(url, "raw.cr"));
        assertTrue(ImagePoster.postData(url, "fp_1.png"));
        // Indexes follow call order, since each postData finishes before the next starts.
        assertTrue(received.get(0).contains("Content-Type: application/octet-stream"));
        assertTrue(received.get(1).contains("Content-Type: image/jpeg"));
    }

    @Test
    void postDataFailsOnBadReplyStatusOrNoServer() throws Exception {
        Files.writeString(Path.of("b_2_1_2.jpg"), "jpg");
        String url = "http://" + host + "/takeFileUpload.php";
        reply = "not json";
        assertFalse(ImagePoster.postData(url, "b_2_1_2.jpg"));
        assertTrue(log().contains(" Msg: not json"));
        // A non-JSON body is logged after " Msg: "; empty bodies and JSON without an error field
        // fail as well.
        for (String body : List.of("", "{}")) {
            reply = body;
            assertFalse(ImagePoster.postData(url, "b_2_1_2.jpg"));
        }
        reply = "{\"error\":\"\"}";
        // A 500 status fails even with a body that otherwise means success.
        status = 500;
        assertFalse(ImagePoster.postData(url, "b_2_1_2.jpg"));
        server.stop(0);
        // With the server stopped the connection fails, and the log names the host it tried.
        assertFalse(ImagePoster.postData(url, "b_2_1_2.jpg"));
        assertTrue(log().contains("Connect to " + host));
    }
}
