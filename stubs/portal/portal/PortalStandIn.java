/*
 * Stand-in for the heating web portal, which commands the devices of real houses and is not
 * rebuilt. It speaks the HTTP protocol that the app's ApiClient uses, on this machine, at the
 * address that the app's EQPortalBaseURL names, for the accounts and houses of
 * stubs/portal/portal.json. State lives in memory: a restart ends the sessions and resets the
 * houses. Its product activation check always refuses: not activated, expired.
 */
package portal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PortalStandIn implements Closeable {

    public static final String DATA_FILE = "stubs/portal/portal.json";
    public static final String AUTHENTICATION_FAILED = "org.apache.cxf.interceptor.Fault: Authentication Failed";
    /** Constant.TIME_FORMAT of the app. */
    private static final String TIME_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSzzz";

    private final ServerSocket serverSocket;
    private final String basePath;
    private final String baseUrl;
    private final JsonObject accounts;
    private final Map<String, String> sessions = new HashMap<>();

    /** Listens at the host, port and path of baseUrl, which ends with "/". */
    public PortalStandIn(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        this.baseUrl = baseUrl;
        basePath = uri.getPath();
        accounts = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        // connections still open to a closed stand-in hold the port for a moment
        for (int tries = 1; ; tries++) {
            try {
                serverSocket.bind(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()));
                break;
            } catch (BindException e) {
                if (tries == 50) {
                    throw e;
                }
                sleep(100);
            }
        }
        Thread acceptor = new Thread(this::acceptAll, "portal-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The house of an account as the portal holds it now. */
    public synchronized JsonObject house(String username) {
        return accounts.getAsJsonObject(username).getAsJsonObject("house").deepCopy();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptAll() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket)).start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) {
                read += in.read(body, read, body.length - read);
            }
            String path = requestLine[1].startsWith(basePath) ? requestLine[1].substring(basePath.length()) : "";
            // JSON bodies are UTF-8
            String text = new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Response response = answer(requestLine[0], path, headers.get("sessiontoken"), text);
            byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + response.status + " " + response.reason + "\r\n"
                    + "Content-Type: " + response.type + "; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            System.err.println("portal stand-in: " + e);
        }
    }

    private synchronized Response answer(String method, String call, String token, String body) {
        if (method.equals("POST") && call.equals("login")) {
            JsonObject credentials = JsonParser.parseString(body).getAsJsonObject();
            JsonObject account = accounts.getAsJsonObject(credentials.get("username").getAsString());
            if (account == null || !account.get("password").getAsString().equals(credentials.get("password").getAsString())) {
                return new Response(500, AUTHENTICATION_FAILED, "text/plain", "");
            }
            String newToken = UUID.randomUUID().toString();
            sessions.put(newToken, credentials.get("username").getAsString());
            return new Response(200, "OK", "text/plain", newToken);
        }
        if (call.equals("shop")) {
            return new Response(200, "OK", "text/html", "<html><body><h1>Portal shop</h1><p>Product activation</p></body></html>");
        }
        String username = token == null ? null : sessions.get(token);
        if (username == null) {
            return new Response(401, "Unauthorized", "text/plain", "session expired");
        }
        JsonObject house = accounts.getAsJsonObject(username).getAsJsonObject("house");
        if (method.equals("GET") && call.equals("maxCubeState")) {
            if (house == null) {
                // an account without a house has no state yet
                return new Response(200, "OK", "application/json", "");
            }
            JsonObject ping = new JsonObject();
            ping.addProperty("outdated", false);
            ping.addProperty("date", new SimpleDateFormat(TIME_FORMAT).format(new Date()));
            house.add("cubeLastPing", ping);
            return new Response(200, "OK", "application/json", house.toString());
        }
        if (method.equals("GET") && call.equals("checkProductActivation")) {
            JsonObject activation = new JsonObject();
            activation.addProperty("activated", false);
            activation.addProperty("daysTillExpiry", 0);
            activation.addProperty("informAboutExpiry", true);
            activation.addProperty("webShopURI", baseUrl + "shop");
            activation.addProperty("businessName", "Portal shop");
            return new Response(200, "OK", "application/json", activation.toString());
        }
        if (method.equals("POST") && call.startsWith("setRoom")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            JsonObject room = null;
            for (JsonElement r : house.getAsJsonArray("rooms")) {
                if (r.getAsJsonObject().get("id").getAsInt() == request.get("roomId").getAsInt()) {
                    room = r.getAsJsonObject();
                }
            }
            if (room == null) {
                return new Response(404, "Not Found", "text/plain", "unknown room");
            }
            switch (call) {
                case "setRoomPermanentMode":
                    room.addProperty("controlMode", "Permanently");
                    break;
                case "setRoomAutoMode":
                    room.addProperty("controlMode", "Auto");
                    room.add("setPointTemperature", room.get("currentAutoTemperature"));
                    break;
                case "setRoomAutoModeWithTemperature":
                    room.addProperty("controlMode", "Auto");
                    break;
                case "setRoomTemporaryMode":
                    room.addProperty("controlMode", "Temporary");
                    room.addProperty("temporaryUntil", request.get("date").getAsString());
                    break;
                default:
                    return new Response(404, "Not Found", "text/plain", "unknown call");
            }
            if (request.has("temperature")) {
                room.addProperty("setPointTemperature", request.get("temperature").getAsFloat());
            }
            return new Response(200, "OK", "application/json", room.toString());
        }
        return new Response(404, "Not Found", "text/plain", "unknown call");
    }

    private static class Response {
        final int status;
        final String reason;
        final String type;
        final String body;

        Response(int status, String reason, String type, String body) {
            this.status = status;
            this.reason = reason;
            this.type = type;
            this.body = body;
        }
    }
}
