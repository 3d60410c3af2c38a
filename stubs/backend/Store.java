// The replacement backend's data (see BackendServer): tables of JSON records seeded from the JSON files beside this
// class ("{base}" there is the server's URL). Tests may read and change them.
package backend;

import com.google.gson.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;
import java.util.stream.*;

public class Store {
    /** Records by table: users, follows, news, routes, points, groups, messages, meetings, ... */
    public final Map<String, List<JsonObject>> tables = new HashMap<>();
    /** Uploaded files by name, served under img/. */
    public final Map<String, byte[]> files = new HashMap<>();
    public final String base;

    Store(String base) throws IOException {
        this.base = base;
        for (String area : List.of("accounts", "news", "places", "profile", "social"))
            try (InputStream in = Store.class.getResourceAsStream("/backend/" + area + ".json")) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", base);
                JsonParser.parseString(text).getAsJsonObject().entrySet().forEach(e ->
                        e.getValue().getAsJsonArray().forEach(o -> t(e.getKey()).add(o.getAsJsonObject())));
            }
    }

    public List<JsonObject> t(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    public Stream<JsonObject> where(String table, String key, String value) {
        return t(table).stream().filter(o -> is(o, key, value));
    }

    public JsonObject get(String table, String id) {
        return where(table, "id", id).findFirst().orElse(null);
    }

    /** The record, or a 404 answer naming what is missing. */
    public JsonObject need(String table, String id, String what) {
        JsonObject o = get(table, id);
        if (o == null) throw new BackendServer.Fail(404, what + " no encontrado");
        return o;
    }

    String user(String id) {
        return s(need("users", id, "Usuario"), "id");
    }

    /** Stores the record under the next numeric id. */
    public JsonObject add(String table, JsonObject o) {
        o.addProperty("id", String.valueOf(t(table).stream().mapToLong(r -> (long) d(s(r, "id"))).max().orElse(0) + 1));
        t(table).add(o);
        return o;
    }

    /** Keeps the uploaded part and gives its URL; null when there is none. */
    String upload(BackendServer.Req r, String part) {
        byte[] bytes = r.files.get(part);
        if (bytes == null) return null;
        files.put("u" + (files.size() + 1), bytes);
        return base + "img/u" + files.size();
    }

    /** A user as others see him: no password or Facebook token; municipality name, followers, passport. */
    public JsonObject userView(String id) {
        JsonObject u = get("users", id);
        if (u == null) return null;
        JsonObject v = u.deepCopy();
        v.remove("clave");
        v.remove("fbtoken");
        String[] place = place(s(u, "idmunicipio"));
        v.addProperty("municipioName", place == null ? "" : place[3]);
        v.addProperty("followers", String.valueOf(where("follows", "idusuariodestino", id).filter(f -> is(f, "pendiente", "0")).count()));
        v.addProperty("passportActive", s(u, "passportDateFinish").compareTo(today()) >= 0);
        if (s(u, "privado").isEmpty()) v.addProperty("privado", "0");
        return v;
    }

    /** True when a follows b (request accepted). */
    boolean follows(String a, String b) {
        return where("follows", "idusuarioemisor", a).anyMatch(f -> is(f, "idusuariodestino", b) && is(f, "pendiente", "0"));
    }

    /** "1" when the user has the item (type ruta, punto, evento or viaje) on his wall. */
    String shared(String user, String type, String id) {
        return where("news", "idusuario", user).anyMatch(n -> is(n, "type", type) && is(n, "iditem", id)) ? "1" : "0";
    }

    String favorite(String user, String type, String id) {
        return where("favorites", "idusuario", user).anyMatch(f -> is(f, "tipo", type) && is(f, "iditem", id)) ? "1" : "0";
    }

    /** Country, region and province ids and the name of a municipality; null if unknown. */
    String[] place(String municipio) {
        for (JsonObject c : t("municipios"))
            for (JsonObject a : list(c, "ccaa"))
                for (JsonObject p : list(a, "provincias"))
                    for (JsonObject m : list(p, "municipios"))
                        if (is(m, "id", municipio))
                            return new String[]{s(c, "id"), s(a, "id"), s(p, "id"), s(m, "nombre")};
        return null;
    }

    /** True when no area is given, or the municipality lies in each one given. */
    boolean inArea(String municipio, BackendServer.Req r) {
        String[] p = place(municipio), area = {r.p("idpais"), r.p("idccaa"), r.p("idprovincia")};
        for (int i = 0; i < 3; i++) if (!area[i].isEmpty() && (p == null || !area[i].equals(p[i]))) return false;
        return true;
    }

    static List<JsonObject> list(JsonObject o, String k) {
        return ids(o, k).isEmpty() ? new ArrayList<>() : o.getAsJsonArray(k).asList().stream().map(JsonElement::getAsJsonObject).collect(Collectors.toList());
    }

    static List<String> ids(JsonObject o, String k) {
        return o != null && o.get(k) != null && o.get(k).isJsonArray()
                ? o.getAsJsonArray(k).asList().stream().map(e -> e.isJsonPrimitive() ? e.getAsString() : "").collect(Collectors.toList()) : new ArrayList<>();
    }

    static JsonArray arr(Stream<?> items) {
        JsonArray a = new JsonArray();
        items.filter(Objects::nonNull).forEach(i -> a.add(i instanceof JsonElement ? (JsonElement) i : new JsonPrimitive(i.toString())));
        return a;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    static boolean is(JsonObject o, String k, String v) {
        return s(o, k).equals(v);
    }

    static double d(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static boolean yes(String v) {
        return v.equalsIgnoreCase("true") || v.equals("1");
    }

    /** A JSON object from key, value pairs (strings, numbers, booleans or JSON). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** The page of a list that starts after the item whose id is last, when found, else at offset. */
    static JsonArray page(List<JsonObject> all, String last, int offset, int size, Function<JsonObject, JsonElement> view) {
        int start = Math.min(Math.max(offset, 0), all.size());
        for (int i = 0; i < all.size(); i++) if (is(all.get(i), "id", last)) start = i + 1;
        return arr(all.subList(start, Math.min(start + size, all.size())).stream().map(view));
    }
}
