// Replacement backend (see BackendServer): news feeds (25 a page), likes, wall posts and shares, comments on posts.
package backend;

import static backend.Store.*;

import backend.BackendServer.*;

import com.google.gson.*;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.*;

class News {
    private static final List<String> TYPES = List.of("ruta", "punto", "evento", "viaje");
    private final Store st;

    News(Store st) {
        this.st = st;
    }

    void addTo(Map<String, Handler> m) {
        m.put("getNews", r -> feed(r, st.user(r.need("idusuario")), n -> visible(n, r.p("idusuario"))));
        m.put("getNewsFriends", r -> feed(r, st.user(r.need("idusuario")), n -> is(n, "idusuario", r.p("idusuario"))
                || st.follows(r.p("idusuario"), s(n, "idusuario"))));
        m.put("getUserNews", r -> {
            String owner = st.user(r.need("idusuario"));
            return feed(r, r.p("idviewer"), n -> is(n, "idusuario", owner) && visible(n, r.p("idviewer")));
        });
        m.put("sendAction", this::action);
        m.put("deleteShare", this::deleteShare);
        m.put("shareImage", r -> share(r, "file"));
        m.put("shareVideo", r -> share(r, "video"));
        m.put("editNew", this::edit);
        m.put("getNewComments", r -> arr(st.where("newcomments", "idnoticia", post(r).get("id").getAsString()).map(this::comment)));
        m.put("getNewLikes", r -> arr(st.where("likes", "key", key(post(r))).filter(l -> is(l, "accion", "1"))
                .map(l -> st.userView(s(l, "idusuario")))));
        m.put("sendNewComment", r -> comment(st.add("newcomments", obj("idnoticia", s(post(r), "id"), "idusuario",
                st.user(r.need("idusuario")), "comentario", r.need("comentario"), "fecha", now()))));
        m.put("deleteComment", this::deleteComment);
    }

    private JsonObject post(Req r) {
        return st.need("news", r.need(r.p.containsKey("idnoticia") ? "idnoticia" : "id"), "Publicación");
    }

    /** Posts of public users, mine, and those of private users I follow. */
    private boolean visible(JsonObject n, String viewer) {
        String owner = s(n, "idusuario");
        return owner.equals(viewer) || !is(st.get("users", owner), "privado", "1") || st.follows(viewer, owner);
    }

    private Object feed(Req r, String viewer, Predicate<JsonObject> which) {
        return page(st.t("news").stream().filter(which).sorted(Comparator.comparingDouble((JsonObject n) -> d(s(n, "timestamp")))
                        .thenComparingDouble(n -> d(s(n, "id"))).reversed()).collect(Collectors.toList()),
                r.p("idlast"), (int) d(r.p("offset")), 25, n -> view(n, viewer));
    }

    /** Likes go to the item a post shows, or to the post itself when it is a comment. */
    private static String key(JsonObject n) {
        return is(n, "type", "comentario") ? "muro:" + s(n, "id") : s(n, "type") + ":" + s(n, "iditem");
    }

    private long count(String key, String accion) {
        return st.where("likes", "key", key).filter(l -> is(l, "accion", accion)).count();
    }

    private JsonObject view(JsonObject n, String viewer) {
        JsonObject v = n.deepCopy();
        String owner = s(n, "idusuario"), key = key(n);
        v.add("usuario", st.userView(owner));
        v.addProperty("likes", count(key, "1"));
        v.addProperty("unlikes", count(key, "2"));
        v.addProperty("userAccion", (int) d(st.where("likes", "key", key).filter(l -> is(l, "idusuario", viewer)).map(l -> s(l, "accion"))
                .findFirst().orElse("0")));
        v.addProperty("numComments", String.valueOf(st.where("newcomments", "idnoticia", s(n, "id")).count()));
        v.addProperty("shared", is(n, "type", "comentario") ? owner.equals(viewer) ? "1" : "0" : st.shared(viewer, s(n, "type"), s(n, "iditem")));
        v.addProperty("fecha", DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                .format(Instant.ofEpochSecond((long) d(s(n, "timestamp"))).atZone(ZoneId.systemDefault())));
        if (is(n, "type", "ruta"))
            st.where("activities", "idusuario", owner).filter(a -> is(a, "idruta", s(n, "iditem"))).reduce((a, b) -> b)
                    .ifPresent(a -> v.add("userStats", obj("idusuario", owner, "tiempo", d(s(a, "tiempo")), "distancia_recorrida",
                            d(s(a, "distancia_recorrida")), "velocidad_maxima", d(s(a, "velocidad_maxima")), "velocidad_media",
                            d(s(a, "velocidad_media")), "desnivel", (long) d(s(a, "desnivel")))));
        return v;
    }

    /** The item named by idruta, idpunto, idevento or idviaje as {type, id}; null for none. */
    private String[] item(Req r) {
        return TYPES.stream().filter(t -> !r.p("id" + t).isEmpty()).map(t -> new String[]{t, r.p("id" + t)}).findFirst().orElse(null);
    }

    private Object action(Req r) {
        String user = st.user(r.need("idUser")), accion = r.p("accion");
        String[] item = item(r);
        String key = item == null ? "muro:" + r.need("idmuro") : item[0] + ":" + item[1];
        st.t("likes").removeIf(l -> is(l, "key", key) && is(l, "idusuario", user));
        if (accion.equals("1") || accion.equals("2")) st.t("likes").add(obj("key", key, "idusuario", user, "accion", accion));
        return obj("likes", count(key, "1"), "unlikes", count(key, "2"), "userAccion", (int) d(accion));
    }

    private Object deleteShare(Req r) {
        String[] item = item(r);
        Predicate<JsonObject> which = item == null ? n -> is(n, "id", r.need("idmuro")) : n -> is(n, "type", item[0]) && is(n, "iditem", item[1]);
        if (!st.t("news").removeIf(n -> is(n, "idusuario", r.need("idUser")) && which.test(n))) throw new Fail(404, "No está en tu muro");
        return obj("message", "Quitado de tu muro");
    }

    private Object share(Req r, String part) {
        String user = st.user(r.need("user")), url = st.upload(r, part);
        String[] item = item(r);
        JsonObject n = obj("idusuario", user, "type", item == null ? "comentario" : item[0], "iditem", item == null ? "" : item[1],
                "idclon", "1", "comentario", r.p("comentario"), "imagen", url == null ? "" : url, "isVideo", url != null && part.equals("video"),
                "timestamp", Instant.now().getEpochSecond(), "titulo", "", "descripcion", "", "webslug", "", "hasPlaceholder", false);
        if (item != null) {
            JsonObject o = st.need(Places.TABLES.get(item[0]), item[1], "Elemento");
            n.addProperty("titulo", s(o, "nombre") + s(o, "titulo"));
            n.addProperty("descripcion", s(o, "descripcion") + s(o, "informacion"));
            n.addProperty("webslug", s(o, "webslug"));
            if (url == null) n.addProperty("imagen", list(o, "fotos").stream().map(f -> s(f, "imagen") + s(f, "file")).findFirst().orElse(""));
        } else if (r.p("comentario").isEmpty() && url == null) throw new Fail(400, "Escribe algo o elige una foto");
        return view(st.add("news", n), user);
    }

    private Object edit(Req r) {
        JsonObject n = post(r);
        if (!is(n, "idusuario", r.p("user"))) throw new Fail(403, "La publicación no es tuya");
        n.addProperty("comentario", r.p("comentario"));
        for (String part : List.of("file", "video")) {
            String url = st.upload(r, part);
            if (url == null) continue;
            n.addProperty("imagen", url);
            n.addProperty("isVideo", part.equals("video"));
        }
        return view(n, r.p("user"));
    }

    private JsonObject comment(JsonObject c) {
        return obj("id", s(c, "id"), "comentario", s(c, "comentario"), "fecha", s(c, "fecha"), "usuario", st.userView(s(c, "idusuario")));
    }

    private Object deleteComment(Req r) {
        JsonObject c = st.where("newcomments", "idnoticia", r.need("idnoticia")).filter(x -> is(x, "id", r.p("idcomentario")))
                .findFirst().orElseThrow(() -> new Fail(404, "Comentario no encontrado"));
        if (!is(c, "idusuario", r.p("idusuario"))) throw new Fail(403, "El comentario no es tuyo");
        st.t("newcomments").remove(c);
        return obj("message", "Comentario eliminado");
    }
}
