// Part of the backend stand-in: the live-update websocket at /subscribe/ (RFC 6455, text frames).
// The JDK HttpServer can't switch protocols, so this front holds the stand-in's port: a websocket
// upgrade of /subscribe/ is answered here; every other connection is piped to the HttpServer.
// A client opens with {"token", "event_groups", "timestamp"}; an unknown token is answered with
// [{"_error": {"status": 401}}]. publish() sends a user's events to that user's open sockets.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

final class Subscriptions {

    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /** One open socket, once it has sent its token. */
    private static final class Subscriber {
        final String userId;
        final Set<String> groups = new HashSet<>();
        final OutputStream out;

        Subscriber(String userId, OutputStream out) {
            this.userId = userId;
            this.out = out;
        }
    }

    private final Store store;
    private final ServerSocket front;
    private final int httpPort;
    private final ExecutorService executor;
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    Subscriptions(Store store, ServerSocket front, int httpPort, ExecutorService executor) {
        this.store = store;
        this.front = front;
        this.httpPort = httpPort;
        this.executor = executor;
        executor.execute(this::acceptLoop);
    }

    void close() throws IOException {
        front.close();
    }

    /** Sends one event of this group and type to the user's sockets that subscribed to the group. */
    void publish(String userId, String group, String type, JsonObject fields) {
        JsonObject event = fields.deepCopy();
        event.addProperty("group", group);
        event.addProperty("type", type);
        JsonArray batch = new JsonArray();
        batch.add(event);
        for (Subscriber s : subscribers) {
            if (s.userId.equals(userId) && s.groups.contains(group)) {
                try {
                    sendText(s.out, batch.toString());
                } catch (IOException e) {
                    subscribers.remove(s);
                }
            }
        }
    }

    int count(String userId) {
        return (int) subscribers.stream().filter(s -> s.userId.equals(userId)).count();
    }

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                executor.execute(() -> serve(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            byte[] head = readHead(in);
            String text = new String(head, StandardCharsets.ISO_8859_1);
            String upgrade = headerOf(text, "Upgrade");
            if (text.startsWith("GET /subscribe") && "websocket".equalsIgnoreCase(upgrade)) {
                subscribe(client, in, headerOf(text, "Sec-WebSocket-Key"));
            } else {
                pipe(client, in, head);
            }
        } catch (Exception e) {
            // the connection ended
        }
    }

    /** Passes the connection on to the HttpServer, both ways, until either side closes. */
    private void pipe(Socket client, InputStream in, byte[] head) throws IOException {
        try (Socket back = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
            OutputStream toBack = back.getOutputStream();
            toBack.write(head);
            executor.execute(() -> {
                try {
                    in.transferTo(toBack);
                } catch (IOException e) {
                    // either side closed
                } finally {
                    closeQuietly(back);
                    closeQuietly(client);
                }
            });
            back.getInputStream().transferTo(client.getOutputStream());
        }
    }

    private void subscribe(Socket client, InputStream in, String key) throws Exception {
        OutputStream out = client.getOutputStream();
        String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + ACCEPT_GUID).getBytes(StandardCharsets.ISO_8859_1)));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Subscriber subscriber = null;
        try {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) return;
                int opcode = b0 & 0x0f;
                long length = b1 & 0x7f;
                if (length == 126) length = readNumber(in, 2);
                else if (length == 127) length = readNumber(in, 8);
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
                byte[] data = in.readNBytes((int) length);
                if (mask != null) for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                if (opcode == 0x8) { // close: answered with the same code
                    writeFrame(out, 0x8, data);
                    return;
                } else if (opcode == 0x9) {
                    writeFrame(out, 0xA, data);
                } else if (opcode == 0x1 && subscriber == null) {
                    JsonObject hello = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
                    String userId = store.userForToken(hello.has("token") ? hello.get("token").getAsString() : null);
                    if (userId == null) {
                        sendText(out, "[{\"_error\": {\"status\": 401}}]");
                        continue;
                    }
                    Subscriber opened = new Subscriber(userId, out);
                    if (hello.has("event_groups")) {
                        hello.getAsJsonArray("event_groups").forEach(g -> opened.groups.add(g.getAsString()));
                    }
                    subscribers.add(opened);
                    subscriber = opened;
                }
            }
        } finally {
            if (subscriber != null) subscribers.remove(subscriber);
        }
    }

    private static void sendText(OutputStream out, String text) throws IOException {
        writeFrame(out, 0x1, text.getBytes(StandardCharsets.UTF_8));
    }

    /** One unmasked, final frame (a server never masks). */
    private static void writeFrame(OutputStream out, int opcode, byte[] data) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (data.length < 126) {
                out.write(data.length);
            } else if (data.length <= 0xffff) {
                out.write(126);
                out.write(data.length >>> 8);
                out.write(data.length & 0xff);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) out.write((int) ((long) data.length >>> shift) & 0xff);
            }
            out.write(data);
            out.flush();
        }
    }

    private static long readNumber(InputStream in, int bytes) throws IOException {
        long n = 0;
        for (byte b : in.readNBytes(bytes)) n = (n << 8) | (b & 0xff);
        return n;
    }

    /** The request line and headers, up to and with the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while (matched < 4 && (b = in.read()) >= 0) {
            head.write(b);
            matched = (b == '\r' || b == '\n') && "\r\n\r\n".charAt(matched) == b ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toByteArray();
    }

    private static String headerOf(String head, String name) {
        for (String line : head.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
