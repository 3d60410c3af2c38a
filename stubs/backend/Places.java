// Replacement backend (see BackendServer): the services menu, routes, points, events, travels, favourites, scored
// comments, weather, route edits.
package backend;

import static backend.Store.*;

import backend.BackendServer.*;

import com.google.gson.*;

import java.time.LocalDate;
import java.time.format.*;
import java.util.*;
import java.util.stream.*;

class Places {
    static final Map<String, String> TABLES = Map.of("ruta", "routes", "punto", "points", "evento", "events", "viaje", "travels");
    private final Store st;

    Places(Store st) {
        this.st = st;
    }

    void addTo(Map<String, Handler> m) {
        m.put("getMenu", r -> arr(st.t("menu").stream().map(JsonObject::deepCopy).peek(i -> i.add("options", prune(i, r)))
                .filter(i -> i.getAsJsonArray("options").size() > 0)));
        for (String k : List.of("Routes", "Points", "MapPoints", "Events", "Travels")) m.put("get" + k, r -> items(r, k));
        m.put("getRouteDetail", r -> arr(Stream.of(route(st.need("routes", r.need("idruta"), "Ruta"), r.p("idusuario")))));
        m.put("getPoint", r -> point(st.need("points", r.need("idpunto"), "Punto"), r.p("idusuario"), -1));
        m.put("getEvent", r -> view(st.need("events", r.need("idevento"), "Evento"), "evento", ""));
        m.put("getTravel", r -> travel(st.need("travels", r.need("idviaje"), "Viaje"), r.p("idusuario")));
        m.put("setFavorite", this::setFavorite);
        m.put("getFavorites", this::favorites);
        m.put("comment_place", this::comment);
        m.put("getWeather.php", this::weather);
        m.put("editRoute", this::editRoute);
        m.put("deleteRoute", this::deleteRoute);
    }

    /** The options below o that lead to a web page or to something in the area given. */
    private JsonArray prune(JsonObject o, Req r) {
        return arr(list(o, "options").stream().filter(x -> {
            if (x.get("options") != null && x.get("options").isJsonArray()) {
                x.add("options", prune(x, r));
                return x.getAsJsonArray("options").size() > 0;
            }
            return !s(x, "url").isEmpty() || st.t(TABLES.getOrDefault(s(x, "type"), "")).stream()
                    .anyMatch(i -> is(i, "idopcion", s(x, "id")) && st.inArea(s(i, "idmunicipio"), r));
        }));
    }

    private JsonObject option(List<JsonObject> options, String id) {
        for (JsonObject o : options) {
            JsonObject found = o.has("titulo") && is(o, "id", id) ? o : option(list(o, "options"), id);
            if (found != null) return found;
        }
        return null;
    }

    static double[] pos(JsonObject o) {
        return o.has("latitud") ? new double[]{d(s(o, "latitud")), d(s(o, "longitud"))}
                : o.has("lat_inicio") ? new double[]{d(s(o, "lat_inicio")), d(s(o, "long_inicio"))} : null;
    }

    /** Items of a category in the area (routes: public or mine), nearest first (events: by date), 20 a page. */
    private Object items(Req r, String kind) {
        String user = r.p("idusuario"), table = kind.equals("MapPoints") ? "points" : kind.toLowerCase();
        double lat = d(r.p("lat")), lng = d(r.p("long"));
        Map<JsonObject, Double> km = new IdentityHashMap<>();
        Comparator<JsonObject> order = table.equals("events") ? Comparator.comparing(o -> s(o, "fechainicio")) : Comparator.comparingDouble(km::get);
        List<JsonObject> found = st.t(table).stream().filter(o -> r.p("idcategoria").isEmpty() || is(o, "idopcion", r.p("idcategoria")))
                .filter(o -> !table.equals("routes") || is(o, "publico", "1") || is(o, "idusuario", user))
                .filter(o -> st.inArea(s(o, "idmunicipio"), r))
                .peek(o -> km.put(o, r.p("lat").isEmpty() || pos(o) == null ? -1 : km(lat, lng, pos(o)[0], pos(o)[1])))
                .sorted(order).collect(Collectors.toList());
        return page(found, "", table.equals("events") ? 0 : (int) d(r.p("offset")), table.equals("events") ? found.size() : 20,
                o -> table.equals("points") ? point(o, user, km.get(o)) : any(table, o, user));
    }

    JsonObject any(String table, JsonObject o, String user) {
        return table.equals("routes") ? route(o, user) : table.equals("points") ? point(o, user, -1)
                : table.equals("travels") ? travel(o, user) : view(o, "evento", user);
    }

    private JsonObject view(JsonObject o, String type, String user) {
        JsonObject v = o.deepCopy();
        v.addProperty("favorito", st.favorite(user, type, s(o, "id")));
        v.addProperty("shared", st.shared(user, type, s(o, "id")));
        v.addProperty("clon", "1");
        for (String k : List.of("fotos", "servicios", "colaboradores", "rutas")) if (!v.has(k)) v.add(k, new JsonArray());
        return v;
    }

    /** Comments on the place, newest first, and their mean score. */
    private JsonObject comments(JsonObject v, String type) {
        List<JsonObject> c = st.where("valoraciones", "idplace", s(v, "id")).filter(x -> is(x, "tipo", type))
                .sorted(Comparator.comparingDouble(x -> -d(s(x, "id")))).collect(Collectors.toList());
        v.add("valoraciones", arr(c.stream()));
        if (!c.isEmpty()) v.addProperty("valoracion", String.valueOf(Math.round(c.stream().mapToDouble(x -> d(s(x, "valoracion"))).average().orElse(0))));
        return v;
    }

    JsonObject route(JsonObject o, String user) {
        JsonObject v = comments(view(o, "ruta", user), "route"), owner = st.get("users", s(o, "idusuario"));
        v.addProperty("usuario", (s(owner, "nombre") + " " + s(owner, "apellidos")).trim());
        v.add("route_stats", arr(st.where("activities", "idruta", s(o, "id"))));
        v.add("categorizedPlacesRoutes", pos(o) == null ? new JsonArray() : placesNear(pos(o)[0], pos(o)[1]));
        return v;
    }

    JsonObject point(JsonObject o, String user, double km) {
        JsonObject v = comments(view(o, "punto", user), "poi");
        if (km >= 0) v.addProperty("distancia", String.format(Locale.ROOT, "%.1f km", km));
        for (String k : List.of("btn1url", "btn2url", "btn3url")) if (!v.has(k)) v.addProperty(k, "");
        return v;
    }

    JsonObject travel(JsonObject o, String user) {
        JsonObject v = view(o, "viaje", user);
        v.add("puntos", arr(ids(o, "idpuntos").stream().map(id -> st.get("points", id)).filter(Objects::nonNull).map(p -> point(p, user, -1))));
        return v;
    }

    /** Points within 20 km, nearest first, grouped by their menu option. */
    JsonArray placesNear(double lat, double lng) {
        Map<String, JsonArray> groups = new LinkedHashMap<>();
        st.t("points").stream().sorted(Comparator.comparingDouble(p -> km(lat, lng, pos(p)[0], pos(p)[1])))
                .filter(p -> km(lat, lng, pos(p)[0], pos(p)[1]) <= 20).forEach(p -> groups.computeIfAbsent(s(p, "idopcion"),
                        k -> new JsonArray()).add(point(p, "", km(lat, lng, pos(p)[0], pos(p)[1]))));
        return arr(groups.entrySet().stream().map(g -> {
            JsonObject o = option(st.t("menu"), g.getKey());
            return obj("nombre", s(o, "titulo"), "img_url", s(o, "imagen"), "lugares_asociados", g.getValue());
        }));
    }

    /** favorito is the state wanted; the item is named by idpunto, idevento, idviaje or idruta. */
    private Object setFavorite(Req r) {
        String user = st.user(r.p("idusuario")), type = List.of("punto", "evento", "viaje").stream().filter(t -> !r.p("id" + t).isEmpty())
                .findFirst().orElse("ruta");
        String id = s(st.need(TABLES.get(type), r.need("id" + type), "Elemento"), "id");
        boolean on = yes(r.p("favorito"));
        st.t("favorites").removeIf(f -> is(f, "idusuario", user) && is(f, "tipo", type) && is(f, "iditem", id));
        if (on) st.t("favorites").add(obj("idusuario", user, "tipo", type, "iditem", id));
        return obj("favorito", on ? "1" : "0", "message", on ? "Añadido a favoritos" : "Quitado de favoritos");
    }

    private Object favorites(Req r) {
        String user = st.user(r.need("idusuario"));
        JsonObject out = new JsonObject();
        TABLES.forEach((type, table) -> out.add(type + "s", arr(st.where("favorites", "idusuario", user).filter(f -> is(f, "tipo", type))
                .map(f -> st.get(table, s(f, "iditem"))).filter(Objects::nonNull).map(o -> any(table, o, user)))));
        return out;
    }

    private Object comment(Req r) {
        String type = r.need("typePlace"), place = s(st.need(type.equals("poi") ? "points" : "routes", r.need("place_id"), "Lugar"), "id");
        JsonObject c = r.body.has("comment") ? r.body.getAsJsonObject("comment") : new JsonObject();
        if (s(c, "comentario").isEmpty() && s(c, "titulo").isEmpty()) throw new Fail(400, "Escribe un comentario");
        if (d(s(c, "valoracion")) < 0 || d(s(c, "valoracion")) > 6) throw new Fail(400, "Valoración no válida");
        return st.add("valoraciones", obj("tipo", type, "idplace", place, "titulo", s(c, "titulo"), "comentario", s(c, "comentario"),
                "valoracion", String.valueOf((int) d(s(c, "valoracion"))), "idusuario", st.user(r.need("idUser")), "fecha", now())).deepCopy();
    }

    /** The stored forecast nearest to the point, its days named from today. */
    private Object weather(Req r) {
        double lat = d(r.need("lat")), lng = d(r.need("long"));
        JsonObject w = st.t("weather").stream().min(Comparator.comparingDouble(x -> km(lat, lng, d(s(x, "lat")), d(s(x, "lon")))))
                .orElseThrow(() -> new Fail(404, "Sin previsión"));
        LocalDate today = LocalDate.now();
        JsonObject out = obj("place", s(w, "place"), "date", today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        for (int i = 0; i < 5; i++) {
            JsonObject day = list(w, "days").get(i);
            out.add("weatherDay" + (i + 1), obj("image", s(day, "image"), "temperature", s(day, "temperature"),
                    "day", today.plusDays(i).getDayOfWeek().getDisplayName(TextStyle.FULL, new Locale("es"))));
        }
        return out;
    }

    private JsonObject ownRoute(Req r) {
        JsonObject o = st.need("routes", r.need("idruta"), "Ruta");
        if (!is(o, "idusuario", r.p("idusuario"))) throw new Fail(403, "La ruta no es tuya");
        return o;
    }

    private Object editRoute(Req r) {
        JsonObject o = ownRoute(r), out = obj("Message", "Ruta guardada", "id_ruta", s(o, "id"));
        o.addProperty("nombre", r.need("nombre"));
        o.addProperty("descripcion", r.p("descripcion"));
        o.addProperty("publico", yes(r.p("esPublica")) ? "1" : "0");
        if (!r.p("nivel").isEmpty()) o.addProperty("nivel", r.p("nivel"));
        String url = st.upload(r, "file");
        if (url != null) {
            out.add("foto", obj("id", String.valueOf(o.getAsJsonArray("fotos").size() + 1), "imagen", url, "isVideo", "0"));
            o.getAsJsonArray("fotos").add(out.get("foto").deepCopy());
        }
        return out;
    }

    private Object deleteRoute(Req r) {
        JsonObject o = ownRoute(r);
        st.t("routes").remove(o);
        st.t("news").removeIf(n -> is(n, "type", "ruta") && is(n, "iditem", s(o, "id")));
        return obj("Message", "Ruta eliminada", "id_ruta", s(o, "id"));
    }
}
