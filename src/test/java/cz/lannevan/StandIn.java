package cz.lannevan;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * The stand-in server of stubs/, started for a test class on a copy of the sample folder stubs/www,
 * with the JVM's proxy pointed at it, and the player's working folder (the tests' current folder).
 */
final class StandIn extends ExternalResource {
    static final String[] SETTINGS = {"beOnline=false", "universePassword=secret", "universeStatusPeriod=10000",
            "playerFolder=", "minimalSpeed=0", "checkContent=false", "checkContentPeriod=10000",
            "checkCommand=false", "checkCommandPeriod=10000"};

    Path folder;
    private Process process;
    private final StringBuffer output = new StringBuffer();

    @Override
    protected void before() throws Exception {
        String basedir = System.getProperty("basedir", ".");
        folder = Files.createTempDirectory("www");
        FileUtils.copyDirectory(new File(basedir, "stubs/www"), folder.toFile());
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                basedir + "/stubs/StandInServer.java", folder.toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.append(line).append('\n');
                }
            } catch (IOException ignored) { }
        });
        reader.setDaemon(true);
        reader.start();
        await("listening");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // A line typed at the stand-in, as its operator would.
    void type(String line) throws IOException {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    // All the stand-in printed, once it has printed the text (at most 30 s).
    String await(String text) throws InterruptedException {
        for (int i = 0; i < 300 && output.indexOf(text) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue("the stand-in did not print " + text + ":\n" + output, output.indexOf(text) >= 0);
        return output.toString();
    }

    @Override
    protected void after() {
        process.destroy();
        FileUtils.deleteQuietly(folder.toFile());
    }

    static void emptyWorkingFolder() {
        for (String name : new String[] {"media", "logs", "playlist", "settings.conf"}) {
            FileUtils.deleteQuietly(new File(name));
        }
    }

    // Starts the player, as on the device, with SETTINGS changed by the given lines (none: no settings.conf).
    static void startPlayer(String... settings) throws Exception {
        if (settings.length > 0) {
            List<String> lines = new ArrayList<>(Arrays.asList(SETTINGS));
            lines.addAll(Arrays.asList(settings));
            Files.write(Paths.get("settings.conf"), lines);
        }
        RPIVideoPlayer.main(new String[0]);
    }

    static String read(Object file) throws IOException {
        return FileUtils.readFileToString(new File(file.toString()), StandardCharsets.UTF_8);
    }
}
