/*
 * Mirrors a remote folder of media files into the local media directory and restarts playback when
 * the set of files changes. main creates the working folders, loads or writes settings.conf, and
 * starts up to three timers: one sends status and the report built by createDeviceInfo, one runs
 * the content sync, and one calls UniverseHandler.checkForUniverseCommand. The sync passes the
 * server listing from getResourceList (filtered by isInsideMediaFolder) and
 * Utils.getLocalMediaFiles through checkForMissing. checkForNewContent then downloads, deletes and
 * swaps the playlist. The static flags storageConnection, downloading and newContentFound carry
 * state between these calls and across timer ticks, and events are appended to logs/main.txt.
 */
package cz.lannevan;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

class RPIVideoPlayer {
    public static final String VERSION = "1.6.1";
    /**
     * Base URL for both the listing and each download; playerFolder and a slash are appended, so a
     * folder "lobby" gives MEDIA_ADDRESS + "lobby/".
     */
    public static final String MEDIA_ADDRESS = "http://content.example/players/";
    public static final String UPDATE_ADDRESS = "http://updates.example/uploads/fw/GLV.bin";
    public static final String SPEEDTEST_ADDRESS = "http://content.example/players/speedtest/1mb.zip";
    // The timers format on their own threads, so the shared formatter formats one date at a time.
    public static final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss") {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };
    /**
     * Read from settings.conf in main; it names the server subfolder to mirror and is also printed
     * in the device report.
     */
    public static String playerFolder = null;
    /**
     * Zero turns the speed check in canDownload off entirely, so no measurement is taken; any
     * other value is the threshold the measured speed must exceed.
     */
    private static int minimalSpeed = 0;
    /**
     * Stays 0 until canDownload measures once, and createDeviceInfo prints the speed line only
     * when this is non-zero.
     */
    private static double lastDownloadSpeed = 0;
    /**
     * Reflects only the most recent listing fetch. checkForNewContent deletes local files only
     * while this is true, because a failed fetch yields an empty server map that would otherwise
     * mark every local file for removal.
     */
    private static boolean storageConnection = true;
    /**
     * True while one file is being fetched; the content timer skips its tick while this is set.
     */
    private static boolean downloading = false;
    /**
     * Remembers across ticks that downloads were started, so the playlist swap and restart happen
     * on a later tick once nothing is left to download.
     */
    private static boolean newContentFound = false;



    public static void main(String [] arg) throws Exception {
        // On non-Windows systems this runs the same script that checkForNewContent runs again
        // after quitting the videoPlayer screen session.
        if(!Utils.isWindows()){
            try {
                Runtime.getRuntime().exec("sh /home/mplayer/runPlay.sh");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        Properties prop = new Properties();
        // A delay of 0 makes every timer fire immediately. The periods are in milliseconds, as
        // java.util.Timer expects, and these defaults stay in force for any key not parsed below.
        int delay = 0;
        int checkContentPeriod = 10000;
        int universeStatusPeriod = 10000;
        int checkCommandPeriod = 10000;
        String password = null;
        String beOnline = "false";
        String checkContent = null;
        String checkCommand = null;

        // logs/main.txt is prepared before anything is logged, because every log write in this
        // class opens it with APPEND alone, which fails when the file does not exist.
        Utils.createFolder("media");
        Utils.createFolder("logs");
        Utils.createFile("main.txt", "logs/");

        // Defaults are written only when the file is absent. An existing file that lacks a numeric
        // key gives null from getProperty, and Integer.parseInt(null) throws
        // NumberFormatException, which is caught below.
        if(!new File("settings.conf").exists()) {
            OutputStream output = null;
            try {
                output = new FileOutputStream("settings.conf");
                prop.setProperty("beOnline", "false");
                prop.setProperty("universePassword", "");
                prop.setProperty("universeStatusPeriod", "10000");
                prop.setProperty("playerFolder", "");
                prop.setProperty("minimalSpeed", "0");
                prop.setProperty("checkContent", "false");
                prop.setProperty("checkContentPeriod", "10000");
                prop.setProperty("checkCommand", "false");
                prop.setProperty("checkCommandPeriod", "10000");
                prop.store(output, null);

            } catch (IOException io) {
                io.printStackTrace();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
        // Keys are read in order and the first bad number stops the rest. For example, if
        // checkContentPeriod is "abc", beOnline through checkContent are loaded, while
        // checkContentPeriod keeps 10000 and checkCommand stays null, so command checking stays
        // off.
        try (FileInputStream in = new FileInputStream("settings.conf")) {
            prop.load(in);
            beOnline = prop.getProperty("beOnline");
            password = prop.getProperty("universePassword");
            universeStatusPeriod = Integer.parseInt(prop.getProperty("universeStatusPeriod"));
            playerFolder = prop.getProperty("playerFolder");
            minimalSpeed = Integer.parseInt(prop.getProperty("minimalSpeed"));
            checkContent = prop.getProperty("checkContent");
            checkContentPeriod = Integer.parseInt(prop.getProperty("checkContentPeriod"));
            checkCommand = prop.getProperty("checkCommand");
            checkCommandPeriod = Integer.parseInt(prop.getProperty("checkCommandPeriod"));
        } catch (IOException | NumberFormatException ex) {
            ex.printStackTrace();
            Files.write(Paths.get("logs/main.txt"), ("Chyba pri nacitani konfigurace - soubor settings.conf neexistuje, nebo obsahuje znaky tam, kde maji byt pouze cisla!").getBytes(), StandardOpenOption.APPEND);
            Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
        }

        // Each feature starts only for the exact lower-case string "true". Each new Timer() owns a
        // non-daemon thread, so the process keeps running after main returns, and the three jobs
        // run on separate threads.
        if(beOnline != null && beOnline.equals("true") && password != null){
            final String pass1 = password;

            Timer onlineBe = new Timer();

            onlineBe.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Every exception is caught inside run because an exception escaping a
                    // TimerTask cancels its Timer, which would stop all later status reports.
                    try {
                        UniverseHandler.sendOnlineStatus(pass1);
                        UniverseHandler.sendOnlineInfo(pass1, createDeviceInfo());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay, universeStatusPeriod);
        }

        if(checkContent != null && checkContent.equals("true") && playerFolder != null){

            Timer contentCheck = new Timer();

            contentCheck.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Ticks that arrive during a download are skipped rather than queued behind
                    // it.
                    if(!downloading){
                        try {
                            checkForNewContent();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, delay, checkContentPeriod);
        }

        if(checkCommand != null && checkCommand.equals("true") && password != null){
            final String pass2 = password;

            Timer commandCheck = new Timer();

            commandCheck.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        UniverseHandler.checkForUniverseCommand(pass2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, delay, checkCommandPeriod);
        }

        // Copies the downloaded playlist to the working folder on the first start only; later
        // replacements happen in checkForNewContent.
        File playlist = new File("playlist");
        File newPlaylist = new File("media/playlist");

        if(!playlist.exists() && newPlaylist.exists()) {
            try {
                FileUtils.copyFile(newPlaylist, new File("playlist"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether the next file may be downloaded. Each call takes a fresh measurement, and
     * the comparison is strict: a reading of 250000 becomes 250.0, which passes a minimalSpeed of
     * 200 but fails a minimalSpeed of 250.
     */
    private static boolean canDownload(){
        if(minimalSpeed == 0){
            return true;
        } else {
            lastDownloadSpeed = (NetworkUtils.getDownloadSpeed() / 1000.0);

            if(lastDownloadSpeed > minimalSpeed){
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Runs one sync step on the content timer thread. Every path returns true, so callers learn
     * nothing from the result.
     */
    private static boolean checkForNewContent() {
        HashMap<String, Long> localMedia;
        HashMap<String, Long> serverMedia;

        localMedia = Utils.getLocalMediaFiles();
        serverMedia = getResourceList(MEDIA_ADDRESS + playerFolder + "/");

        Set[] set = checkForMissing(localMedia, serverMedia);

        // A file refused by canDownload, or one whose download failed, is skipped here and is
        // found missing again on the next tick.
        if(set[1].size() > 0){
            newContentFound = true;
            for (Iterator iterator = set[1].iterator(); iterator.hasNext(); ) {
                String s = (String) iterator.next();

                if(canDownload()){
                    boolean downloaded = false;
                    try {
                        // The flag is set before the fetch and cleared on each outcome, including
                        // a malformed URL, so the guard in the timer is released again.
                        downloading = true;
                        downloaded = NetworkUtils.downloadFile(new URL(MEDIA_ADDRESS + playerFolder + "/" + s));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        downloading = false;
                    }

                    if(downloaded){
                        downloading = false;
                        System.out.println("[" + dateFormat.format(new Date()).toString() + "] " + "Soubor byl stazen.");
                        try {
                            Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Soubor byl stazen.").getBytes(), StandardOpenOption.APPEND);
                            Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        downloading = false;
                        System.out.println("[" + dateFormat.format(new Date()).toString() + "] " + "Nastala chyba pri stahovani souboru.");
                        try {
                            Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Nastala chyba pri stahovani souboru.").getBytes(), StandardOpenOption.APPEND);
                            Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // This block never runs in the same call that started downloads, because set[1] was
        // computed before them. It runs on a later tick whose comparison finds nothing left to
        // fetch.
        if(set[1].size() == 0 && storageConnection && newContentFound){
            File newPlaylist = new File("media/playlist");
            File oldPlaylist = new File("playlist");
            // The old playlist is removed first so the copy replaces it. Without media/playlist
            // the old one stays and only the deletions and restart happen.
            if(newPlaylist.exists()){
                if(oldPlaylist.exists()){
                    oldPlaylist.delete();
                }
                try {
                    FileUtils.copyFile(newPlaylist, new File("playlist"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Deletes local files the server no longer lists; a failed delete is logged and the
            // file is listed for removal again on the next tick.
            for (Iterator iterator = set[0].iterator(); iterator.hasNext(); ) {
                String s = (String) iterator.next();
                File file = new File("media/" + s);
                if(file.delete()) {
                    System.out.println("[" + dateFormat.format(new Date()).toString() + "] " + "Soubor: " + file.getName() + " byl smazan.");
                    try {
                        Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Soubor: " + file.getName() + " byl smazan.").getBytes(), StandardOpenOption.APPEND);
                        Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("[" + dateFormat.format(new Date()).toString() + "] " + "Nastala chyba pri mazani souboru: " + file.getName());
                    try {
                        Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Nastala chyba pri mazani souboru: " + file.getName()).getBytes(), StandardOpenOption.APPEND);
                        Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // Quits the screen session, waits 3 seconds, then relaunches the startup script so
                // playback picks up the new files and playlist.
                Runtime.getRuntime().exec("screen -X -S videoPlayer quit");
                Thread.sleep(3000);
                Runtime.getRuntime().exec("sh /home/mplayer/runPlay.sh");
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            newContentFound = false;
            return true;
        } else if (set[1].size() == 0 && storageConnection && !newContentFound && set[0].size() > 0) {
            for (Iterator iterator = set[0].iterator(); iterator.hasNext(); ) {
                String s = (String) iterator.next();
                File file = new File("media/" + s);
                if(file.delete()) {
                    System.out.println("[" + dateFormat.format(new Date()).toString() + "] " + "Soubor: " + file.getName() + " byl smazan.");
                    try {
                        Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Soubor: " + file.getName() + " byl smazan.").getBytes(), StandardOpenOption.APPEND);
                        Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("[" + dateFormat.format(new Date()).toString() + "] " + "Nastala chyba pri mazani souboru: " + file.getName());
                    try {
                        Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Nastala chyba pri mazani souboru: " + file.getName()).getBytes(), StandardOpenOption.APPEND);
                        Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                Runtime.getRuntime().exec("screen -X -S videoPlayer quit");
                Thread.sleep(3000);
                Runtime.getRuntime().exec("sh /home/mplayer/runPlay.sh");
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        return true;
    }

    /**
     * Reads media/playlist line by line into a list, keeping empty lines. It returns an empty list
     * when the file is absent, and a read error leaves only the lines read before it.
     */
    private static ArrayList<String> getPlaylist() throws FileNotFoundException {
        ArrayList<String> filenames = new ArrayList<>();
        File playlist = new File("media/playlist");
        if(playlist.exists()){
            try (BufferedReader br = new BufferedReader(new FileReader("media/playlist"))) {
                String line;
                while ((line = br.readLine()) != null) {
                    filenames.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        System.out.println("filenames: " + filenames.toString());
        return filenames;
    }

    // Returns [0] = local files missing on the server, [1] = new or changed files on the server
    private static Set<String>[] checkForMissing(HashMap<String, Long> localStorage, HashMap<String, Long> remoteStorage) {
        MapDifference<String, Long> md = Maps.difference(localStorage, remoteStorage);

        Map<String, MapDifference.ValueDifference<Long>> differences = md.entriesDiffering();

        Set<String> toRemove = new HashSet<>(localStorage.keySet());
        toRemove.removeAll(remoteStorage.keySet());

        Set<String> toDownload = new HashSet<>(remoteStorage.keySet());
        toDownload.removeAll(localStorage.keySet());

        Set[] set = new Set[2];

        set[0] = toRemove;
        set[1] = toDownload;

        for (String diffFileName : differences.keySet()) {
            set[1].add(diffFileName);
        }

        System.out.println("toRemove " + set[0]);
        System.out.println("toDownload " + set[1]);

        return set;
    }
    /**
     * Builds the plain-text report sent with each status call. It covers the time, network
     * identity, public IP, last measured speed, disk usage per root, the local media names and the
     * tail of the main log. Each lookup that fails leaves its field empty, 0 or null instead of
     * ending the report.
     */
    private static String createDeviceInfo(){
        String info = null;
        InetAddress localIp = null;
        String publicIp = null;
        NetworkInterface networkInterface = null;
        short bitMask = 0;
        byte[] mac = null;
        String hostname = null;

        info = "Datum a cas: " + dateFormat.format(new Date()) + "\n\n";

        try {
            // On Windows the interface is the one holding the local host address. Elsewhere it is
            // the first enumerated interface, and its prefix length comes from address 0 when it
            // has one address, from address 1 when it has two, and otherwise stays 0.
            if(Utils.isWindows()){
                localIp = InetAddress.getLocalHost();
                networkInterface = NetworkInterface.getByInetAddress(localIp);
                if (networkInterface != null)
                    bitMask = networkInterface.getInterfaceAddresses().get(0).getNetworkPrefixLength();
            } else {
                hostname = InetAddress.getLocalHost().getHostName();

                Enumeration<NetworkInterface> enumerationNetworkInterface = NetworkInterface.getNetworkInterfaces();
                if (enumerationNetworkInterface.hasMoreElements())
                    networkInterface = enumerationNetworkInterface.nextElement();

                if (networkInterface != null && (networkInterface.getInterfaceAddresses().size() == 1))
                    bitMask = networkInterface.getInterfaceAddresses().get(0).getNetworkPrefixLength();
                else if (networkInterface != null && (networkInterface.getInterfaceAddresses().size() == 2))
                    bitMask = networkInterface.getInterfaceAddresses().get(1).getNetworkPrefixLength();
            }

            if (networkInterface != null)
                mac = networkInterface.getHardwareAddress();

        } catch (SocketException | UnknownHostException e ) {
            e.printStackTrace();
        }

        StringBuilder sb = new StringBuilder();
        // Formats each MAC byte as two upper-case hex digits joined by dashes, for example
        // 0A-1B-2C-3D-4E-5F. With no interface or no hardware address the MAC is left empty.
        for (int i = 0; mac != null && i < mac.length; i++) {
            sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
        }

        info = info + "MAC: " + sb.toString() + "\n";

        if(Utils.isWindows()){
            // localIp is printed through InetAddress.toString, which already joins host name and
            // address with a slash.
            info = info + "Hostname/LAN IP/Bitmask: " + localIp + "/" + bitMask + "\n";
        } else {
            info = info + "Pouzivany interface: " + Utils.getLinuxLocalIp()[0] + "\n";
            info = info + "Hostname/LAN IP/Bitmask: " + hostname + "/" + Utils.getLinuxLocalIp()[1] + "/" + bitMask + "\n";
        }

        URL whatismyip = null;
        try {
            whatismyip = new URL("http://checkip.amazonaws.com");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(
                    whatismyip.openStream()));
            // Only the first response line is kept as the public address; if the request fails,
            // publicIp stays null and prints as "null".
            publicIp = in.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        info = info + "WAN IP: " + publicIp;

        if(lastDownloadSpeed != 0){
            info = info + "\nRychlost internetu: " + (int)lastDownloadSpeed + " kb/s";
        }

        info = info + "\n\nAktualni zdrojova slozka:: " + playerFolder + "\n\n";

        // Sizes are divided by 1,000,000 with integer division before subtracting, so "used" is
        // total/1e6 minus usable/1e6. The English format groups digits with commas, which are then
        // turned into spaces, so 31914 prints as "31 914".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);

        for (Path root : FileSystems.getDefault().getRootDirectories()) {
            info = info + "Obsazenost disku:" + root + "\n";
            try {
                FileStore store = Files.getFileStore(root);
                info = info + "Obsazene:  - " + nf.format((store.getTotalSpace() / 1000000) - (store.getUsableSpace() / 1000000)).replace(",", " ") + " MB \n";
                info = info + "Volne:  - " + nf.format(store.getUsableSpace() / 1000000).replace(",", " ") + " MB \n";
                info = info + "Celkove:  - " + nf.format(store.getTotalSpace() / 1000000).replace(",", " ") + " MB \n";
            } catch (IOException e){
                info = info + "Chyba pri zjistovani mista! \n";
            }
        }

        info = info + "\nStazene soubory:\n";

        HashMap<String, Long> files = Utils.getLocalMediaFiles();

        for (String file : files.keySet()) {
            info = info + file + "\n";
        }

        try {
            info = info + "\nLog prehravace:\n";
            String mainlog = FileUtils.readFileToString(new File("logs/main.txt"), Charset.defaultCharset());
            // Keeps only the last 1000 characters so the report size stays bounded as the log
            // grows.
            if(mainlog.length() > 1000){
                mainlog = mainlog.substring(mainlog.length() - 1000);
            }
            info = info + mainlog;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return info;
    }


    /**
     * Parses the server's HTML listing and maps each anchor href to its remote size. The href is
     * used unchanged as the local file name under media/. On a connection failure it returns an
     * empty map and clears storageConnection, and a successful listing sets it again.
     */
    private static HashMap<String, Long> getResourceList(String address) {
        HashMap<String, Long> hashMap = new HashMap<>();
        Document doc = null;

        try {
            // A connection error leaves doc null, so an empty map is returned and
            // storageConnection records the failure for the caller.
            doc = Jsoup.connect(address).get();
            storageConnection = true;
        } catch (IOException e) {
            storageConnection = false;
        }

        if(doc != null){
            for(Element file : doc.select("a")) {
                // Links that would resolve outside media/ or to media/ itself are ignored, because
                // each accepted href later becomes a local file path.
                if(!isInsideMediaFolder(file.attr("href"))){
                    continue;
                }
                try {
                    // The size is requested twice per link, once for the check and once for the
                    // value. Links whose size is zero or below are left out and so are never
                    // downloaded. A repeated href keeps the last size seen.
                    if(NetworkUtils.getFileSize(new URL(address + file.attr("href"))) > 0){
                        hashMap.put(file.attr("href"), (long) NetworkUtils.getFileSize(new URL(address + file.attr("href"))));
                    }
                } catch (MalformedURLException e) {
                    try {
                        Files.write(Paths.get("logs/main.txt"), ("[" + dateFormat.format(new Date()).toString() + "] " + "Chyba pri skladani URL (adresa + jmeno souboru): " + address + file.attr("href")).getBytes(), StandardOpenOption.APPEND);
                        Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
            return hashMap;
        } else {
            return hashMap;
        }
    }

    /**
     * Accepts a link name only when it stays strictly inside the absolute media folder, both as
     * written and after URL decoding. "video.mp4" passes, while "../settings.conf",
     * "%2E%2E%2Fsettings.conf", an absolute "/etc/x" and "" all fail. A malformed escape such as
     * "%zz" or an invalid path makes the decode or resolve throw IllegalArgumentException
     * (InvalidPathException is one), which also returns false.
     */
    private static boolean isInsideMediaFolder(String name) {
        try {
            Path base = Paths.get("media").toAbsolutePath().normalize();
            Path raw = base.resolve(name).normalize();
            Path decoded = base.resolve(URLDecoder.decode(name, "UTF-8")).normalize();
            return raw.startsWith(base) && !raw.equals(base)
                    && decoded.startsWith(base) && !decoded.equals(base);
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return false;
        }
    }
}
