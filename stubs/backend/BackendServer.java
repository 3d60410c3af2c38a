// Stands in for the app's backend servers, which can't be reached from here: the REST API (RestClient), the
// clinic SOS service (QuironRestClient), the Garmin OAuth relay (GarminClient) and the chat API (ChatsFragment,
// ChatDetailActivity). One NanoHTTPD server on loopback serves them all, from data in memory (Store) seeded from
// the JSON files beside this class. The app is pointed at it with the system property quamefen.server = url().
package backend;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

import com.google.gson.*;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URLConnection;
import java.nio.file.*;
import java.util.*;

import javax.imageio.ImageIO;

public class BackendServer {
    /** An endpoint: answers a JsonElement (sent as JSON) or a String (sent as text). */
    interface Handler {
        Object handle(Req r);
    }

    /** An error answer: its status, and its message under every key the app reads. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: query, form and JSON body values by name, uploaded files by part name. */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        JsonObject body = new JsonObject();
        /** The URL's own query (form fields of a POST not included). */
        final String query;

        Req(IHTTPSession s) throws Exception {
            query = s.getQueryParameterString() == null ? "" : s.getQueryParameterString();
            Map<String, String> tmp = new HashMap<>();
            if (s.getMethod() == NanoHTTPD.Method.POST) s.parseBody(tmp);
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet()) {
                String v = e.getValue().isEmpty() ? null : e.getValue().get(0), file = tmp.get(e.getKey());
                // NanoHTTPD keeps each non-empty part that has a content type in a temp file; with no file name it is text
                if (file != null && file.isEmpty()) p.put(e.getKey(), "");
                else if (file != null && v == null) p.put(e.getKey(), Files.readString(Path.of(file)));
                else if (file != null) files.put(e.getKey(), Files.readAllBytes(Path.of(file)));
                else if (v != null) p.put(e.getKey(), v);
            }
            JsonElement json = tmp.containsKey("postData") ? JsonParser.parseString(tmp.get("postData")) : null;
            if (json != null && json.isJsonObject()) body = json.getAsJsonObject();
            body.entrySet().forEach(e -> {
                if (e.getValue().isJsonPrimitive()) p.put(e.getKey(), e.getValue().getAsString());
            });
        }

        String p(String k) {
            return p.getOrDefault(k, "").trim();
        }

        String need(String k) {
            if (p(k).isEmpty()) throw new Fail(400, "Falta " + k);
            return p(k);
        }
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final NanoHTTPD http;
    private Store store;

    private BackendServer(int port) {
        http = new NanoHTTPD("127.0.0.1", port) {
            @Override
            public Response serve(IHTTPSession session) {
                return BackendServer.this.serve(session);
            }
        };
    }

    /** A server on the port (0: a free one), freshly seeded. */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        synchronized (s) {
            s.http.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            s.store = new Store(s.url());
            Places places = new Places(s.store);
            Profile profile = new Profile(s.store);
            new Accounts(s.store).addTo(s.routes);
            new News(s.store).addTo(s.routes);
            places.addTo(s.routes);
            new Record(s.store, places).addTo(s.routes);
            profile.addTo(s.routes);
            new Social(s.store, places, profile).addTo(s.routes);
        }
        return s;
    }

    public int port() {
        return http.getListeningPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop();
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
        Thread.currentThread().join();
    }

    private synchronized Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", ""), json = "application/json; charset=UTF-8";
        try {
            if (path.startsWith("img/")) return image(path.substring(4));
            if (path.startsWith("web/"))
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", "<html><body><h1>" + path + "</h1></body></html>");
            Handler h = routes.get(path);
            if (h == null) throw new Fail(404, "No existe " + path);
            Object out = h.handle(new Req(session));
            return newFixedLengthResponse(Response.Status.OK, out instanceof JsonElement ? json : "text/plain; charset=UTF-8", out.toString());
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            for (String k : List.of("message", "Message", "Mensaje", "Error")) error.addProperty(k, e.getMessage());
            return newFixedLengthResponse(Response.Status.lookup(e instanceof Fail ? ((Fail) e).status : 500), json, error.toString());
        }
    }

    /** An uploaded file, or a small PNG in a colour taken from the name. */
    private Response image(String name) throws IOException {
        byte[] bytes = store.files.get(name);
        if (bytes == null) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, name.hashCode());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            bytes = out.toByteArray();
        }
        String mime = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        return newFixedLengthResponse(Response.Status.OK, mime != null ? mime : "application/octet-stream", new ByteArrayInputStream(bytes), bytes.length);
    }
}
