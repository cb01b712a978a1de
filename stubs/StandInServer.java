/*
 * Stand-in for the servers the player talks to, which can't be had here: the content server
 * (http://content.example/players/..., dev.example, the firmware /uploads/fw/GLV.bin), the
 * management web service (SOAP 1.1 at /Services/wsPlayer.asmx) and the public-address service
 * (http://checkip.amazonaws.com). It answers them all by request path, whatever the host, so the
 * player reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 *   java stubs/StandInServer.java FOLDER PORT
 *
 * Files are served from FOLDER. Typed lines: SHUTDOWN, UPDATE, PLAY, STOP, REBOOT or RESTART is
 * the next command GetPlayerCheck answers (once); "folder NAME" is what GetSourceFolder answers.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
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
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + server.getAddress().getPort() + ", serving " + root);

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

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/Services/wsPlayer.asmx") && exchange.getRequestMethod().equals("POST")) {
                soap(exchange);
            } else if (path.length() <= 1) {
                send(exchange, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress() + "\n");
            } else {
                serve(exchange, root.resolve(path.substring(1)).normalize());
            }
        }
    }

    private static void serve(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(root) || !Files.exists(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else if (Files.isDirectory(file)) {
            StringBuilder page = new StringBuilder("<html><body>\n");
            for (String name : new File(file.toString()).list()) {
                String href = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
                page.append("<a href=\"").append(href).append("\">").append(name).append("</a><br>\n");
            }
            send(exchange, "text/html; charset=utf-8", page.append("</body></html>\n").toString());
        } else if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-length", String.valueOf(Files.size(file)));
            exchange.sendResponseHeaders(200, -1);
        } else {
            byte[] data = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
        }
    }

    private static void soap(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
        String operation = action.substring(action.lastIndexOf('/') + 1);
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
                exchange.sendResponseHeaders(500, -1);
                return;
        }
        send(exchange, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response xmlns=\"http://tempuri.org/\"><" + operation + "Result>" + result
                + "</" + operation + "Result></" + operation + "Response></soap:Body></soap:Envelope>");
    }

    // The text of the first element with this name, its XML escapes undone.
    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>(.*?)</(\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(3).replace("&#13;", "\r").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }
}
