/*
 * Drives the player's content sync against the sample folder the StandIn server serves, calling
 * checkForNewContent through reflection as one tick of its timer would. The tests expect a tick to
 * download a source folder's files into media/, and the next tick to copy that folder's playlist
 * out and remove files the folder lacks, such as old.mp4.
 */
package cz.lannevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class ContentSyncTest {
    /**
     * Started once before the first test and stopped after the last, with the JVM's proxy pointed
     * at it.
     */
    @ClassRule
    public static final StandIn server = new StandIn();

    @Before
    public void emptyWorkingFolder() {
        StandIn.emptyWorkingFolder();
    }

    // One tick of the content timer.
    private static void tick() throws Exception {
        // getDeclaredMethod finds the method whatever its access; the null receiver passed to
        // invoke means it must be static.
        Method check = RPIVideoPlayer.class.getDeclaredMethod("checkForNewContent");
        check.setAccessible(true);
        check.invoke(null);
    }

    @Test
    public void syncDownloadsAppliesPlaylistAndDeletesStaleFiles() throws Exception {
        new File("media").mkdir();
        Files.write(Paths.get("media/old.mp4"), "old".getBytes());
        StandIn.startPlayer("playerFolder=demo");

        // The playlist and the removal of old.mp4 are only expected after the second tick.
        tick();
        assertEquals(StandIn.read(server.folder.resolve("players/demo/a.mp4")), StandIn.read("media/a.mp4"));
        assertEquals(StandIn.read(server.folder.resolve("players/demo/b.mp4")), StandIn.read("media/b.mp4"));
        tick();
        assertEquals(StandIn.read(server.folder.resolve("players/demo/playlist")), StandIn.read("playlist"));
        assertFalse(new File("media/old.mp4").exists());
    }

    @Test
    public void onlyLinksInsideMediaAreListed() throws Exception {
        Method inside = RPIVideoPlayer.class.getDeclaredMethod("isInsideMediaFolder", String.class);
        inside.setAccessible(true);

        assertFalse((Boolean) inside.invoke(null, "../x"));
        // Encoded dots must be caught too, because the server percent-encodes every href it lists.
        assertFalse((Boolean) inside.invoke(null, "%2E%2E/x"));
        assertFalse((Boolean) inside.invoke(null, "./"));
        assertTrue((Boolean) inside.invoke(null, "a.mp4"));
    }

    @Test
    public void tooSlowLinkDownloadsNothing() throws Exception {
        // No link reaches Integer.MAX_VALUE bytes a second, so nothing is fetched; media/ must
        // still exist, because list() gives null for a missing folder.
        StandIn.startPlayer("playerFolder=demo", "minimalSpeed=" + Integer.MAX_VALUE);

        tick();
        assertArrayEquals(new String[0], new File("media").list());
    }

    @Test
    public void failedListingDeletesNothingUntilTheFolderIsThere() throws Exception {
        new File("media").mkdir();
        Files.write(Paths.get("media/old.mp4"), "old".getBytes());
        StandIn.startPlayer("playerFolder=later");

        // The folder later is missing on the server, so the listing fails and old.mp4 must stay.
        tick();
        assertTrue(new File("media/old.mp4").exists());
        Path later = server.folder.resolve("players/later");
        FileUtils.copyDirectory(server.folder.resolve("players/other").toFile(), later.toFile());
        tick();
        tick();
        assertEquals(StandIn.read(later.resolve("playlist")), StandIn.read("playlist"));
        assertFalse(new File("media/old.mp4").exists());
    }
}
