/*
 * Starts the player with no server behind it and checks what start-up leaves in the working
 * folder: folders, log, default settings and the playlist.
 */
package cz.lannevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class PlayerStartTest {
    @Before
    public void emptyWorkingFolder() {
        StandIn.emptyWorkingFolder();
    }

    @Test
    public void firstStartCreatesFoldersLogAndSettings() throws Exception {
        // With no arguments no settings.conf is written, so the player must create one holding
        // exactly these nine keys.
        StandIn.startPlayer();

        assertTrue(new File("media").isDirectory());
        assertTrue(new File("logs/main.txt").isFile());
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream("settings.conf")) {
            settings.load(in);
        }
        assertEquals(Set.of("beOnline", "universePassword", "universeStatusPeriod", "playerFolder", "minimalSpeed",
                "checkContent", "checkContentPeriod", "checkCommand", "checkCommandPeriod"), settings.stringPropertyNames());
    }

    @Test
    public void nonNumericNumberIsLogged() throws Exception {
        // The line is appended after the checkContentPeriod already in SETTINGS, so the test
        // relies on the later value being the one read.
        StandIn.startPlayer("checkContentPeriod=often");

        assertTrue(StandIn.read("logs/main.txt").contains("Chyba pri nacitani konfigurace"));
    }

    @Test
    public void startSeedsPlaylistFromMedia() throws Exception {
        new File("media").mkdir();
        // A playlist already in media/ must be copied to ./playlist on start.
        Files.write(Paths.get("media/playlist"), "a.mp4\n".getBytes());

        StandIn.startPlayer();

        assertEquals("a.mp4\n", StandIn.read("playlist"));
    }
}
