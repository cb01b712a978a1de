/*
 * Checks the player's exchange with the management service that the StandIn server answers, using
 * the lines that server prints and the player's log. Commands are typed into the server and then
 * fetched by calling checkForUniverseCommand directly, as the command timer would.
 */
package cz.lannevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

public class UniverseTest {
    @ClassRule
    public static final StandIn server = new StandIn();

    @Before
    public void emptyWorkingFolder() {
        StandIn.emptyWorkingFolder();
    }

    // What the command timer does on a tick, after the operator typed the command.
    private static void command(String typed) throws Exception {
        server.type(typed);
        server.await("command pending: " + typed);
        UniverseHandler.checkForUniverseCommand("secret");
    }

    @Test
    public void onlineTickSendsStatusAndDeviceReport() throws Exception {
        Files.createDirectories(Paths.get("media"));
        Files.write(Paths.get("media/a.mp4"), "a".getBytes());
        // An hour between status sends, so only one report is expected during the test.
        StandIn.startPlayer("playerFolder=demo", "beOnline=true", "universeStatusPeriod=3600000");

        String printed = server.await("Log prehravace:");
        assertTrue(printed.contains("player secret is online"));
        assertTrue(printed.contains("Aktualni zdrojova slozka:: demo"));
        assertTrue(printed.contains("Stazene soubory:\na.mp4\n"));
    }

    @Test
    public void typedCommandRunsAndIsLogged() throws Exception {
        StandIn.startPlayer("playerFolder=demo");

        // Nothing has been typed yet, so the check gets no command and nothing may be logged.
        UniverseHandler.checkForUniverseCommand("secret");
        assertFalse(StandIn.read("logs/main.txt").contains("Splnen prikaz"));
        command("PLAY");
        assertTrue(StandIn.read("logs/main.txt").contains("Splnen prikaz: PLAY"));
    }

    @Test
    public void updateFollowsTheNewSourceFolder() throws Exception {
        StandIn.startPlayer("playerFolder=demo");
        // Sets what GetSourceFolder answers, and it stays set for the rest of the class.
        server.type("folder other");
        server.await("source folder set: other");

        command("UPDATE");
        assertEquals("other", Utils.getSourceFolder());
        assertEquals(StandIn.read(server.folder.resolve("players/other/playlist")), StandIn.read("media/playlist"));
    }

    @Test
    public void shutdownFetchesFirmwareFirst() throws Exception {
        StandIn.startPlayer("playerFolder=demo");

        command("SHUTDOWN");
        assertEquals(StandIn.read(server.folder.resolve("uploads/fw/GLV.bin")), StandIn.read("media/GLV.bin"));
        assertTrue(StandIn.read("logs/main.txt").contains("Splnen prikaz: SHUTDOWN"));
    }
}
