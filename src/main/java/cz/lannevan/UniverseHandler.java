/*
 * Talks to one SOAP 1.1 web service, with one request per method. Each method builds a fresh
 * message, removes the SOAP header, sets a SOAPAction MIME header and adds a body element in the
 * tempuri namespace that always carries the password. Two methods only send their request and
 * ignore the reply. checkForUniverseCommand scans the raw reply for a command keyword and hands it
 * to Utils.runCommand. checkForFolderChange extracts the SourceFolder text and stores it through
 * Utils.setSourceFolder when it differs from the value in settings.conf. Every exception is caught
 * and printed, so callers never learn that a request failed, and no state is kept between calls.
 */
package cz.lannevan;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFactory;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.jsoup.parser.Parser;

public class UniverseHandler {
	/**
	 * Sends GetPlayerInfo with only the password; the service's reply is discarded.
	 */
	public static void sendOnlineStatus(String pass) {	
		
		try {
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			SOAPConnection connection = soapConnectionFactory.createConnection();
			SOAPFactory soapFactory = SOAPFactory.newInstance();	
			
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			// Detaching the header leaves an envelope that holds only the body.
			header.detachNode();
			
			MimeHeaders mimeHeaders = message.getMimeHeaders();
			// The SOAPAction value and the body element name name the same operation, so both must
			// be changed together.
			mimeHeaders.addHeader("SOAPAction", "http://tempuri.org/GetPlayerInfo");		
			
			Name bodyName = soapFactory.createName("GetPlayerInfo", "", "http://tempuri.org/");
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);
			Name name = soapFactory.createName("password");
			SOAPElement password = bodyElement.addChildElement(name);
			password.addTextNode(pass);		
			
			URL endpoint = new URL("http://service.example/Services/wsPlayer.asmx");
			// The returned message is not read; only delivery of the request matters here.
			connection.call(message, endpoint);
			connection.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Same request shape as sendOnlineStatus, with a second child infoToStore carrying the
	 * caller's text after the password.
	 */
	public static void sendOnlineInfo(String pass, String info) {	
		
		try {
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			SOAPConnection connection = soapConnectionFactory.createConnection();
			SOAPFactory soapFactory = SOAPFactory.newInstance();	
			
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			header.detachNode();
			
			MimeHeaders mimeHeaders = message.getMimeHeaders();
			mimeHeaders.addHeader("SOAPAction", "http://tempuri.org/SetPlayerOtherInfo");		
			
			Name bodyName = soapFactory.createName("SetPlayerOtherInfo", "", "http://tempuri.org/");
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);
			Name passwordName = soapFactory.createName("password");
			SOAPElement password = bodyElement.addChildElement(passwordName);
			password.addTextNode(pass);
			Name infoToStoreName = soapFactory.createName("infoToStore");
			SOAPElement infoToStore = bodyElement.addChildElement(infoToStoreName);
			infoToStore.addTextNode(info);		
			
			URL endpoint = new URL("http://service.example/Services/wsPlayer.asmx");
			connection.call(message, endpoint);
			connection.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Asks the service for a pending command, sending the password and the player version, and
	 * runs at most one command per call.
	 */
	public static void checkForUniverseCommand(String pass) {	
		SOAPConnection connection;
		SOAPMessage response;
		
		String command = null;
		
		try {
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			connection = soapConnectionFactory.createConnection();
			SOAPFactory soapFactory = SOAPFactory.newInstance();	
			
			MessageFactory factory = MessageFactory.newInstance();
			SOAPMessage message = factory.createMessage();
			SOAPHeader header = message.getSOAPHeader();
			SOAPBody body = message.getSOAPBody();
			header.detachNode();
			
			MimeHeaders mimeHeaders = message.getMimeHeaders();
			mimeHeaders.addHeader("SOAPAction", "http://tempuri.org/GetPlayerCheck");		
			
			Name bodyName = soapFactory.createName("GetPlayerCheck", "", "http://tempuri.org/");
			SOAPBodyElement bodyElement = body.addBodyElement(bodyName);
			Name passwordName = soapFactory.createName("password");
			SOAPElement password = bodyElement.addChildElement(passwordName);
			password.addTextNode(pass);		
			Name versionName = soapFactory.createName("version");
			SOAPElement versionToStore = bodyElement.addChildElement(versionName);
			versionToStore.addTextNode(RPIVideoPlayer.VERSION);
			
			URL endpoint = new URL("http://service.example/Services/wsPlayer.asmx");
			// The connection is closed right after the call; the reply object stays usable for
			// serialising below.
			response = connection.call(message, endpoint);
			connection.close();
			
			// The whole envelope is serialised, so keywords are matched anywhere in the reply
			// text, not in one particular element.
			ByteArrayOutputStream out = new ByteArrayOutputStream();	
			response.writeTo(out);
			
			// The order of the checks sets priority: a reply containing both UPDATE and PLAY
			// yields UPDATE. A match at index 0 is not counted, because the test is > 0.
			if (out.toString().indexOf("SHUTDOWN") > 0) {
				command = "SHUTDOWN";
			} else if (out.toString().indexOf("UPDATE") > 0) {
				command = "UPDATE";
			} else if (out.toString().indexOf("PLAY") > 0) {
				command = "PLAY";
			} else if (out.toString().indexOf("STOP") > 0) {
				command = "STOP";
			} else if (out.toString().indexOf("REBOOT") > 0) {
				command = "REBOOT";
			} else if (out.toString().indexOf("RESTART") > 0) {
				command = "RESTART";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// command stays null when no keyword matched or the request threw. runCommand is outside
		// the try, so its failures are not caught here.
		if(command != null)
			Utils.runCommand(command);
	}
	
	/**
	 * A null password skips the request entirely, which happens when getConfigPassword could not
	 * read settings.conf.
	 */
	public static void checkForFolderChange(String pass) {
		if (pass != null) {
			String sourceFolder = null;
			
			try {
				SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
				SOAPConnection connection = soapConnectionFactory.createConnection();
				SOAPFactory soapFactory = SOAPFactory.newInstance();	
				
				MessageFactory factory = MessageFactory.newInstance();
				SOAPMessage message = factory.createMessage();
				SOAPHeader header = message.getSOAPHeader();
				SOAPBody body = message.getSOAPBody();
				header.detachNode();
				
				MimeHeaders mimeHeaders = message.getMimeHeaders();
				mimeHeaders.addHeader("SOAPAction", "http://tempuri.org/GetSourceFolder");		
								
				Name bodyName = soapFactory.createName("GetSourceFolder", "", "http://tempuri.org/");
				SOAPBodyElement bodyElement = body.addBodyElement(bodyName);
				Name passwordName = soapFactory.createName("password");
				SOAPElement password = bodyElement.addChildElement(passwordName);
				password.addTextNode(pass);		
				
				URL endpoint = new URL("http://service.example/Services/wsPlayer.asmx");
				SOAPMessage response = connection.call(message, endpoint);
				connection.close();
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();	
				response.writeTo(out);
				
				// The non-greedy group takes the text of the first unprefixed SourceFolder element
				// without attributes. '.' does not cross line breaks, so a value spanning lines
				// does not match.
				Pattern p1 = Pattern.compile("\\<SourceFolder>(.*?)\\</SourceFolder>");
				Matcher m1 = p1.matcher(out.toString());
				if(m1.find()){
					// The XML entities in the value are decoded, for example a&amp;b becomes a&b.
					sourceFolder = Parser.unescapeEntities(m1.group(1), false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			if (sourceFolder != null) {
				// getSourceFolder returns null on a read error, so equals fails and the new value
				// is written anyway.
				if(!sourceFolder.equals(Utils.getSourceFolder()))
					Utils.setSourceFolder(sourceFolder);
			}
		}
	}
}
