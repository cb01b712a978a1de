/*
 * Static helpers for the player: creating files and folders, detecting Windows, picking a local
 * IPv4 address, listing media files, running remote commands and reading or writing settings.conf.
 * settings.conf, media and logs/main.txt are paths relative to the working directory. Log lines
 * are appended with APPEND but without CREATE, so logs/main.txt must already exist or each write
 * throws NoSuchFileException. runCommand is reached from UniverseHandler.checkForUniverseCommand.
 * Its UPDATE branch calls back into UniverseHandler.checkForFolderChange, which writes through
 * setSourceFolder, so the two classes depend on each other.
 */
package cz.lannevan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.regex.Pattern;

public class Utils {	
    /**
     * mkdir creates only the last path level, so the parent must exist; its boolean result is not
     * checked.
     */
    public static void createFolder(String folderName){
        File folder = new File(folderName);
        
        if (!folder.exists()) {
	        try {
	            folder.mkdir();
	        } catch (SecurityException ignored) { }        
        }
    }
    
    /**
     * path and fileName are joined without a separator, so path must end with one, e.g. "logs/" +
     * "main.txt".
     */
    public static void createFile(String fileName, String path){
        File file = new File(path + fileName);

        if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ignored) { }
        }
    }

	public static boolean isWindows() {		
		return System.getProperty("os.name").startsWith("Windows");
	}

	/**
	 * Returns {interface name, IPv4 address} for the first eth0–eth9 or wlan0–wlan9 interface that
	 * has a dotted-quad address. Both slots stay null when none is found.
	 */
	public static String[] getLinuxLocalIp() {
		NetworkInterface iface = null;
		String[] myip = new String[2];
		String regex = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		
		try {
			for (Enumeration<?> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
			    iface = (NetworkInterface) ifaces.nextElement();
			    
			    String ethr = iface.getDisplayName();
			    
			    // Pattern.matches needs the whole name to match, so eth10 or eth0:1 are skipped.
			    if(Pattern.matches("eth[0-9]", ethr) || Pattern.matches("wlan[0-9]", ethr)) {
			    	InetAddress ia = null;
				    
				    for (Enumeration<?> ips = iface.getInetAddresses(); ips.hasMoreElements();) {
				        ia = (InetAddress) ips.nextElement();
				        
				        // The regex allows only octets 0–255, so IPv6 addresses are passed over
				        // and the next address is tried.
				        if(Pattern.matches(regex, ia.getHostAddress())) {
				    		myip[0] = ethr;
				    		myip[1] = ia.getHostAddress();
				    		return myip;
				        }
				    }	    		
		    	}
			}
		} catch (SocketException ignored) { }

        return myip;
	}

	/**
	 * Maps each regular file directly in media to its size in bytes; subfolders are not descended.
	 * listFiles returns null when media is missing or not a directory, which yields an empty map.
	 */
	public static HashMap<String,Long> getLocalMediaFiles() {
		File[] files = new File("media").listFiles();
		HashMap<String, Long> filesMap = new HashMap<>();
		if (files == null)
			return filesMap;
		
		for (File file : files) {
    	    if (file.isFile()) {
    	    	filesMap.put(file.getName(), file.length());
    	    }
    	}
		return filesMap;
	}
	
	/**
	 * Unknown commands fall to default and do nothing. Each known case runs an optional
	 * preliminary step, starts a shell script only off Windows, then prints and appends a log
	 * line. exec does not wait for the script to finish.
	 */
	public static void runCommand(String command) {		
		switch (command) {
			case "SHUTDOWN":
				try {			
					//download update
					if(NetworkUtils.downloadFile(new URL("http://service.example/uploads/fw/GLV.bin")))
						System.out.println("["+RPIVideoPlayer.dateFormat.format(new Date()).toString()+"] "+ "Update byl stazen.");
					
					if(!Utils.isWindows())
						Runtime.getRuntime().exec("sh /home/mplayer/utils/shutdown.sh");
					
					System.out.println("Splnen prikaz: " + command);
					// The text and the line separator are two separate appends; an IOException
					// here is raised after the script has already started.
					Files.write(Paths.get("logs/main.txt"), ("Splnen prikaz: " + command).getBytes(), StandardOpenOption.APPEND);
					Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				break;
			case "UPDATE":
				try {
					// The folder is refreshed first because setSourceFolder updates
					// RPIVideoPlayer.playerFolder, which the playlist URL below is built from.
					UniverseHandler.checkForFolderChange(Utils.getConfigPassword());
					
					//download playlist
					if(NetworkUtils.downloadFile(new URL("http://dev.example/players/"+RPIVideoPlayer.playerFolder+"/playlist"))) {
						System.out.println("["+RPIVideoPlayer.dateFormat.format(new Date()).toString()+"] "+ "Playlist byl stazen.");
					}					
					
					if(!Utils.isWindows())
						Runtime.getRuntime().exec("sh /home/mplayer/utils/update.sh");
					
					System.out.println("Splnen prikaz: " + command);
					Files.write(Paths.get("logs/main.txt"), ("Splnen prikaz: " + command).getBytes(), StandardOpenOption.APPEND);
					Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				
			case "PLAY":
				try {
					if(!Utils.isWindows())
						Runtime.getRuntime().exec("sh /home/mplayer/utils/play.sh");
					
					System.out.println("Splnen prikaz: " + command);
					Files.write(Paths.get("logs/main.txt"), ("Splnen prikaz: " + command).getBytes(), StandardOpenOption.APPEND);
					Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				
			case "STOP":
				try {
					if(!Utils.isWindows())
						Runtime.getRuntime().exec("sh /home/mplayer/utils/stop.sh");
					
					System.out.println("Splnen prikaz: " + command);
					Files.write(Paths.get("logs/main.txt"), ("Splnen prikaz: " + command).getBytes(), StandardOpenOption.APPEND);
					Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				
			case "REBOOT":
				try {
					if(!Utils.isWindows())
						Runtime.getRuntime().exec("sh /home/mplayer/utils/reboot.sh");
					
					System.out.println("Splnen prikaz: " + command);
					Files.write(Paths.get("logs/main.txt"), ("Splnen prikaz: " + command).getBytes(), StandardOpenOption.APPEND);
					Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				
			case "RESTART":
				try {
					if(!Utils.isWindows())
						Runtime.getRuntime().exec("sh /home/mplayer/utils/restart.sh");
					
					System.out.println("Splnen prikaz: " + command);
					Files.write(Paths.get("logs/main.txt"), ("Splnen prikaz: " + command).getBytes(), StandardOpenOption.APPEND);
					Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Rewrites settings.conf with playerFolder replaced and every other key kept. Properties.store
	 * does not keep the file's original comments or key order.
	 */
	public static void setSourceFolder(String sourceFolder) {
		try {
			FileInputStream in;
			in = new FileInputStream("settings.conf");
			Properties props = new Properties();
			
			props.load(in);
			// The input is fully loaded and closed before the FileOutputStream below truncates the
			// same file.
			in.close();

			FileOutputStream out = new FileOutputStream("settings.conf");
			props.setProperty("playerFolder", sourceFolder);
			props.store(out, null);
			out.close();
			
			// The in-memory folder changes only after the file was written; a failure skips this
			// line and leaves it untouched.
			RPIVideoPlayer.playerFolder = sourceFolder;
			
			System.out.println("Zdrojova slozka prehravace zmenena na: " + sourceFolder);
			
			try {
				Files.write(Paths.get("logs/main.txt"), ("Zdrojova slozka prehravace zmenena na: " + sourceFolder).getBytes(), StandardOpenOption.APPEND);
				Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			System.out.println("Nastala chyba pri zmene zdrojove slozky prehravace!");
			
			try {
				Files.write(Paths.get("logs/main.txt"), "Nastala chyba pri zmene zdrojove slozky prehravace!".getBytes(), StandardOpenOption.APPEND);
				Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when settings.conf cannot be read or has no playerFolder key; only the
	 * unreadable case is logged.
	 */
	public static String getSourceFolder() {
		String sourceFolder = null;
		
		try {
			FileInputStream in;
			in = new FileInputStream("settings.conf");
			Properties props = new Properties();
			
			props.load(in);
			sourceFolder = props.getProperty("playerFolder");
			in.close();
		} catch (IOException e) {
			System.out.println("Nastala chyba pri ziskavani zdrojove slozky prehravace!");
			
			try {
				Files.write(Paths.get("logs/main.txt"), "Nastala chyba pri ziskavani zdrojove slozky prehravace!".getBytes(), StandardOpenOption.APPEND);
				Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
				Files.write(Paths.get("logs/main.txt"), "Je mozne, ze neexistuje soubor settings.conf nebo neobsahuje promennou playerFolder.".getBytes(), StandardOpenOption.APPEND);
				Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return sourceFolder;
	}
	
	/**
	 * Reads universePassword from settings.conf and returns null on failure. With a null password,
	 * checkForFolderChange skips its request during UPDATE.
	 */
	private static String getConfigPassword() {
		Properties prop = new Properties();
		String password = null;

		try (FileInputStream in = new FileInputStream("settings.conf")) {
			prop.load(in);
			password = prop.getProperty("universePassword");
		} catch (IOException | NumberFormatException ex) {
			ex.printStackTrace();
			
			try {
				Files.write(Paths.get("logs/main.txt"), "Chyba pri nacitani konfigurace - soubor settings.conf neexistuje, nebo obsahuje znaky tam, kde maji byt pouze cisla!".getBytes(), StandardOpenOption.APPEND);
				Files.write(Paths.get("logs/main.txt"), System.getProperty("line.separator").getBytes(), StandardOpenOption.APPEND);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return password;
	}
}
