/*
 * Stand-in for the servers the player talks to, which can't be had here: the content server
 * (http://content.example/players/..., dev.example, the firmware /uploads/fw/GLV.bin), the
 * management web service (SOAP 1.1 at /Services/wsPlayer.asmx) and the public-address service
 * (http://checkip.amazonaws.com). It answers them all by request path, whatever the host, so the
 * player reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It reads the requests
 * itself, one a connection: com.sun.net.httpserver answers 404 to the player's request for
 * http://checkip.amazonaws.com, whose path is empty.
 *
 *   java stubs/StandInServer.java FOLDER PORT
 *
 * Files are served from FOLDER. Typed lines: SHUTDOWN, UPDATE, PLAY, STOP, REBOOT or RESTART is
 * the next command GetPlayerCheck answers (once); "folder NAME" is what GetSourceFolder answers.
 */
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final List<String> COMMANDS = List.of("SHUTDOWN", "UPDATE", "PLAY", "STOP", "REBOOT", "RESTART");
    private static final AtomicReference<String> command = new AtomicReference<>();
    private static volatile String sourceFolder = null;
    private static Path root;

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[0]).toAbsolutePath().normalize();
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort() + ", serving " + root);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.startsWith("folder ")) {
                sourceFolder = line.substring(7).trim();
                System.out.println("source folder set: " + sourceFolder);
            } else if (COMMANDS.contains(line.toUpperCase())) {
                command.set(line.toUpperCase());
                System.out.println("command pending: " + command.get());
            } else if (!line.isEmpty()) {
                System.out.println("unknown input, type one of " + COMMANDS + " or folder NAME");
            }
        }
    }

    // One request a connection, its request line in the absolute form a proxy gets or in the plain one.
    private static void handle(Socket socket) throws IOException {
        socket.setSoTimeout(10000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String header; !(header = line(in)).isEmpty(); ) {
            headers.put(header.substring(0, header.indexOf(':')).trim().toLowerCase(), header.substring(header.indexOf(':') + 1).trim());
        }
        byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
        String path = URI.create(request[1]).getPath();
        Path file = root.resolve(path.length() <= 1 ? "" : path.substring(1)).normalize();

        String type = "text/plain";
        byte[] data = null;
        if (path.equals("/Services/wsPlayer.asmx") && request[0].equals("POST")) {
            type = "text/xml; charset=utf-8";
            data = soap(headers.getOrDefault("soapaction", ""), new String(body, StandardCharsets.UTF_8));
        } else if (path.length() <= 1) {
            data = (socket.getInetAddress().getHostAddress() + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (file.startsWith(root) && Files.isDirectory(file)) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String name : new File(file.toString()).list()) {
                String href = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                page.append("<a href=\"").append(href).append("\">").append(name).append("</a><br>\n");
            }
            type = "text/html; charset=utf-8";
            data = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if (file.startsWith(root) && Files.isRegularFile(file)) {
            type = "application/octet-stream";
            data = Files.readAllBytes(file);
        }

        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + (data != null ? "200 OK" : "404 Not Found") + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + (data != null ? data.length : 0) + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (data != null && !request[0].equals("HEAD")) {
            out.write(data);
        }
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    // The SOAP 1.1 answer to the operation the SOAPAction header names, null for an unknown one.
    private static byte[] soap(String action, String request) {
        String operation = action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
        String password = field(request, "password");
        String result = "";
        switch (operation) {
            case "GetPlayerInfo":
                System.out.println("[" + new Date() + "] player " + password + " is online");
                break;
            case "SetPlayerOtherInfo":
                System.out.println("[" + new Date() + "] report of player " + password + ":\n" + field(request, "infoToStore"));
                break;
            case "GetPlayerCheck":
                String next = command.getAndSet(null);
                if (next != null) {
                    System.out.println("[" + new Date() + "] command " + next + " sent to player " + password + " (version " + field(request, "version") + ")");
                    result = next;
                }
                break;
            case "GetSourceFolder":
                if (sourceFolder != null) {
                    result = "<SourceFolder>" + sourceFolder + "</SourceFolder>";
                }
                break;
            default:
                return null;
        }
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>" + result
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    // The text of the first element with this name, its XML escapes undone.
    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>(.*?)</(\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(3).replace("&#13;", "\r").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }
}
