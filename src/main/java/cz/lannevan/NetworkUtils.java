package cz.lannevan;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class NetworkUtils {
	// Saves the body as media/ + the last path segment of the URL, unchanged, so the name stays the listing's href.
	public static boolean downloadFile(URL url) {
		String path = url.getPath();
		
		try {
			FileUtils.copyURLToFile(url, new File("media/" + path.substring(path.lastIndexOf('/') + 1)), 10000, 10000);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// The size the server reports for the file (HEAD, Content-Length), -1 when it can't be had.
	public static int getFileSize(URL url) {
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("HEAD");
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getContentLength() : -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
	
	// Bytes per second of one download of the speed test file, 0 when the download fails.
	public static long getDownloadSpeed() {
		try {
			long start = System.nanoTime();
			int size = IOUtils.toByteArray(new URL(RPIVideoPlayer.SPEEDTEST_ADDRESS)).length;
			return size * 1000000000L / Math.max(1, System.nanoTime() - start);
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
