// Replacement backend (see BackendServer): recorded routes and stats, places near a route, positions in a meeting.
package backend;

import static backend.Store.*;

import backend.BackendServer.*;

import com.google.gson.*;

import java.util.*;

class Record {
    private final Store st;
    private final Places places;

    Record(Store st, Places places) {
        this.st = st;
        this.places = places;
    }

    void addTo(Map<String, Handler> m) {
        m.put("createRoute.php", r -> save(r, null));
        m.put("createMeeting.php", r -> save(r, st.need("meetings", r.need("quedada"), "Quedada")));
        m.put("sendStats.php", this::stats);
        m.put("getPlacesRoute.php", r -> places.placesNear(d(r.need("lat")), d(r.need("long"))));
        m.put("updateLocation", this::updateLocation);
    }

    private static JsonObject parse(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A new route from the recorded track, with the user's stats on it (and on the meeting, if any). */
    private Object save(Req r, JsonObject meeting) {
        JsonObject user = st.need("users", r.need("user"), "Usuario"), route = parse(r.need("route")), stats = parse(r.p("route_stats"));
        List<JsonObject> track = list(route, "ruta");
        if (track.isEmpty()) throw new Fail(400, "La ruta no tiene puntos");
        if (s(route, "nombre").trim().isEmpty()) throw new Fail(400, "Falta el título de la ruta");
        if (meeting != null && !ids(meeting, "usuarios").contains(s(user, "id"))) throw new Fail(403, "No estás en la quedada");
        JsonObject first = track.get(0), last = track.get(track.size() - 1);
        String name = s(route, "nombre").trim(), pub = r.p("isPublic");
        JsonObject saved = route.deepCopy();
        obj("nombre", name, "idusuario", s(user, "id"), "fechaalta", now(), "idmunicipio", s(user, "idmunicipio"), "dificultad", s(route, "nivel"),
                "tiempo", s(stats, "tiempo"), "valoracion", "0", "publico", yes(pub) ? "1" : "0",
                "lat_inicio", s(first, "latitude"), "long_inicio", s(first, "longitude"), "lat_fin", s(last, "latitude"),
                "long_fin", s(last, "longitude"), "distancia", km(s(route, "distancia")), "fotos", new JsonArray(), "clon", "1", "idopcion", "", "eliminado", "0")
                .entrySet().forEach(e -> saved.add(e.getKey(), e.getValue()));
        st.add("routes", saved);
        String id = s(saved, "id"), url = st.upload(r, "file");
        saved.addProperty("slug", "ruta-" + id);
        saved.addProperty("webslug", st.base + "web/ruta-" + id);
        if (url != null) saved.getAsJsonArray("fotos").add(obj("id", "1", "imagen", url, "isVideo", "0"));
        activity(s(user, "id"), saved, stats, meeting == null ? "" : s(meeting, "id"));
        return obj("id_ruta", id, "nombre_ruta", name, "Message", "Ruta guardada");
    }

    /** The app records metres; routes and stats are stored in km, as the screens read them. */
    private static String km(String metres) {
        return String.valueOf(d(metres) / 1000);
    }

    /** The user's stats on the route, under the keys of NewRouteStats or else of RouteStats (distance in metres). */
    private void activity(String user, JsonObject route, JsonObject stats, String meeting) {
        JsonObject a = obj("idusuario", user, "idruta", s(route, "id"), "iddeporte", s(route, "iddeporte"), "fecha", now(), "idquedada", meeting);
        for (String[] k : new String[][]{{"tiempo", "time"}, {"distancia_recorrida", "distance"}, {"velocidad_maxima", "speedMax"},
                {"velocidad_minima", "speedMin"}, {"velocidad_media", "speedAverage"}, {"desnivel", "desnivel"}})
            a.addProperty(k[0], s(stats, k[0]).isEmpty() ? s(stats, k[1]) : s(stats, k[0]));
        a.addProperty("distancia_recorrida", km(s(a, "distancia_recorrida")));
        st.add("activities", a);
    }

    /** A route done again: route_stats is the route (named by id) with the recorded figures in its route_stats list. */
    private Object stats(Req r) {
        String user = st.user(r.need("user_id"));
        JsonObject o = parse(r.p("route_stats"));
        List<JsonObject> recorded = list(o, "route_stats");
        if (recorded.isEmpty()) throw new Fail(400, "Faltan las estadísticas de la ruta");
        JsonObject route = st.need("routes", s(o, "id"), "Ruta");
        activity(user, route, recorded.get(0), "");
        return obj("Message", "Estadísticas guardadas", "id_ruta", s(route, "id"));
    }

    /** Stores my position in the meeting and gives the others' last ones. */
    private Object updateLocation(Req r) {
        String meeting = s(st.need("meetings", r.need("idquedada"), "Quedada"), "id"), user = r.need("idUser");
        if (!ids(st.get("meetings", meeting), "usuarios").contains(user)) throw new Fail(403, "No estás en la quedada");
        st.t("locations").removeIf(l -> is(l, "idUser", user) && is(l, "idquedada", meeting));
        st.add("locations", obj("idUser", user, "idquedada", meeting, "lat", d(r.need("lat")), "lon", d(r.need("lon")), "fecha", now()));
        return arr(st.where("locations", "idquedada", meeting).filter(l -> !is(l, "idUser", user)).map(l -> obj("id", s(l, "id"),
                "idquedada", meeting, "usuario", st.userView(s(l, "idUser")), "lat", l.get("lat"), "lon", l.get("lon"))));
    }
}
