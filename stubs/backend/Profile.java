// Replacement backend (see BackendServer): profile data, users, statistics, passport, follows, the Garmin link.
package backend;

import static backend.Store.*;

import backend.BackendServer.*;

import com.google.gson.*;

import java.security.SecureRandom;
import java.util.*;
import java.util.stream.*;

class Profile {
    private final Store st;
    private final SecureRandom random = new SecureRandom();

    Profile(Store st) {
        this.st = st;
    }

    void addTo(Map<String, Handler> m) {
        m.put("update_user", this::updateUser);
        m.put("updateUserImage", this::updateImage);
        m.put("updateUserPrivate", this::updatePrivate);
        m.put("change_password.php", this::updatePassword);
        m.put("getUsers", r -> arr(st.t("users").stream().map(u -> st.userView(s(u, "id")))));
        m.put("getUserStadistics", r -> stats(List.of(st.user(r.need("idusuario")))));
        m.put("getUserStadisticsBySport", r -> arr(st.where("activities", "idusuario", st.user(r.need("idusuario")))
                .filter(a -> is(a, "iddeporte", r.p("sport"))).sorted(Comparator.comparing((JsonObject a) -> s(a, "fecha")).reversed())
                .map(a -> obj("idruta", s(a, "idruta"), "idclon", "1", "nombre_ruta", s(st.get("routes", s(a, "idruta")), "nombre"),
                        "fecha", s(a, "fecha"), "tiempo", d(s(a, "tiempo")), "velocidad_maxima", d(s(a, "velocidad_maxima")),
                        "media", d(s(a, "velocidad_media")), "distancia", d(s(a, "distancia_recorrida")), "desnivel", d(s(a, "desnivel"))))));
        m.put("activePassport", this::activePassport);
        m.put("getFollowers", this::followers);
        m.put("getFriends", r -> {
            String me = st.user(r.need("idusuario"));
            return arr(st.t("users").stream().map(u -> s(u, "id")).filter(id -> st.follows(me, id) || st.follows(id, me)).map(st::userView));
        });
        m.put("requestFollower", this::request);
        m.put("responseFollower", this::respond);
        m.put("deleteFollower", r -> unfollow(r.need("idparent"), r.need("idUser")));
        m.put("stopFollow", r -> unfollow(r.need("idUser"), r.need("idparent")));
        m.put("getGarminConnectUrl", r -> {
            JsonObject pair = obj("oauth_token", token(), "oauth_token_secret", token());
            st.t("garmintokens").add(pair);
            return "oauth_token=" + s(pair, "oauth_token") + "&oauth_token_secret=" + s(pair, "oauth_token_secret");
        });
        m.put("getGarminToken", this::garminToken);
        m.put("getGarminUserId", this::garminUser);
        m.put("deleteGarminConnection", r -> garmin(user(r, "idusuario"), "", "", ""));
    }

    private JsonObject user(Req r, String key) {
        return st.need("users", r.need(key), "Usuario");
    }

    private Object updateUser(Req r) {
        JsonObject in = r.body.has("user") ? r.body.getAsJsonObject("user") : new JsonObject(), u = st.need("users", s(in, "id"), "Usuario");
        if (s(in, "nombre").isEmpty()) throw new Fail(400, "El nombre no puede estar vacío");
        for (String k : List.of("nombre", "apellidos", "descripcion", "fechanac", "idmunicipio", "deportefavorito", "genero", "emergencias"))
            if (in.has(k)) u.add(k, in.get(k));
        return st.userView(s(u, "id"));
    }

    private Object updateImage(Req r) {
        JsonObject u = user(r, "idusuario");
        String url = st.upload(r, "file");
        if (url == null) throw new Fail(400, "Falta la imagen");
        u.addProperty("imagen", url);
        return obj("image", url, "Message", "Imagen guardada");
    }

    private Object updatePrivate(Req r) {
        JsonObject u = user(r, "idUser");
        u.addProperty("privado", yes(r.need("privado")) ? "1" : "0");
        return obj("Mensaje", is(u, "privado", "1") ? "Tu perfil es privado" : "Tu perfil es público", "privado", s(u, "privado"));
    }

    private Object updatePassword(Req r) {
        JsonObject u = user(r, "userId");
        if (!is(u, "clave", r.p("oldPass"))) throw new Fail(401, "La contraseña actual no es correcta");
        u.addProperty("clave", r.need("pass"));
        return obj("Mensaje", "Contraseña cambiada");
    }

    /** Per sport: total time, distance and climb, top and mean speed of these users' activities. */
    JsonArray stats(Collection<String> users) {
        return arr(st.t("sports").stream().map(sport -> {
            List<JsonObject> acts = st.where("activities", "iddeporte", s(sport, "id")).filter(a -> users.contains(s(a, "idusuario")))
                    .collect(Collectors.toList());
            return obj("title", s(sport, "title"), "imagen", s(sport, "imagen"), "results", obj("idruta", "", "idclon", "1",
                    "nombre_ruta", "", "fecha", "", "tiempo", sum(acts, "tiempo"), "distancia", sum(acts, "distancia_recorrida"),
                    "desnivel", sum(acts, "desnivel"), "velocidad_maxima", acts.stream().mapToDouble(a -> d(s(a, "velocidad_maxima"))).max().orElse(0),
                    "media", acts.stream().mapToDouble(a -> d(s(a, "velocidad_media"))).average().orElse(0)));
        }));
    }

    private static double sum(List<JsonObject> acts, String k) {
        return acts.stream().mapToDouble(a -> d(s(a, k))).sum();
    }

    private Object activePassport(Req r) {
        JsonObject u = user(r, "idusuario"), p = st.t("passports").stream().filter(x -> s(x, "code").equalsIgnoreCase(r.need("code")))
                .findFirst().orElseThrow(() -> new Fail(404, "El código no es válido"));
        if (s(p, "date").compareTo(today()) < 0) throw new Fail(410, "El código ha caducado");
        if (!s(p, "idusuario").isEmpty() && !is(p, "idusuario", s(u, "id"))) throw new Fail(409, "El código ya se ha usado");
        p.addProperty("idusuario", s(u, "id"));
        u.addProperty("passportCode", s(p, "code"));
        u.addProperty("passportDateFinish", s(p, "date"));
        return obj("passportCode", s(p, "code"), "date", s(p, "date"), "Message", "Pasaporte activo hasta el " + s(p, "date"));
    }

    /** Everyone I follow or who follows me (or asked to), each with the request between us. */
    private Object followers(Req r) {
        String me = st.user(r.need("idusuario"));
        return arr(st.t("follows").stream().filter(f -> is(f, "idusuarioemisor", me) || is(f, "idusuariodestino", me)).map(f -> {
            JsonObject u = st.userView(s(f, is(f, "idusuarioemisor", me) ? "idusuariodestino" : "idusuarioemisor"));
            if (u != null) u.add("solicitud", f.deepCopy());
            return u;
        }));
    }

    /** Following a public user is immediate; a private one has to accept. */
    private Object request(Req r) {
        String me = st.user(r.need("userId"));
        JsonObject other = user(r, "partnerId");
        if (is(other, "id", me)) throw new Fail(400, "No puedes seguirte a ti mismo");
        if (st.where("follows", "idusuarioemisor", me).anyMatch(f -> is(f, "idusuariodestino", s(other, "id"))))
            throw new Fail(409, "Ya le sigues o esperas respuesta");
        boolean ask = is(other, "privado", "1");
        st.add("follows", obj("fechasolicita", now(), "idusuarioemisor", me, "idusuariodestino", s(other, "id"), "pendiente", ask ? "1" : "0",
                "eliminado", "0"));
        return obj("Message", ask ? "Solicitud enviada" : "Ahora sigues a " + s(other, "nombre"));
    }

    private Object respond(Req r) {
        JsonObject f = st.where("follows", "idusuariodestino", st.user(r.need("userId"))).filter(x -> is(x, "pendiente", "1")
                && is(x, "idusuarioemisor", r.p("xamistadsolicitud"))).findFirst().orElseThrow(() -> new Fail(404, "Solicitud no encontrada"));
        boolean accept = yes(r.need("accept"));
        if (accept) f.addProperty("pendiente", "0");
        else st.t("follows").remove(f);
        return obj("Mensaje", accept ? "Solicitud aceptada" : "Solicitud rechazada");
    }

    private Object unfollow(String from, String to) {
        if (!st.t("follows").removeIf(f -> is(f, "idusuarioemisor", from) && is(f, "idusuariodestino", to)))
            throw new Fail(404, "No le sigues");
        return obj("Message", "Hecho");
    }

    private String token() {
        return new java.math.BigInteger(96, random).toString(16);
    }

    /** Exchanges an authorised request token pair for the user's access token pair. */
    private Object garminToken(Req r) {
        JsonObject u = user(r, "idusuario");
        r.need("oauth_verifier");
        if (!st.t("garmintokens").removeIf(p -> is(p, "oauth_token", r.p("oauth_token")) && is(p, "oauth_token_secret", r.p("oauth_token_secret"))))
            throw new Fail(401, "Token de Garmin no válido");
        return garmin(u, token(), token(), s(u, "idusuario_garmin"));
    }

    private Object garminUser(Req r) {
        JsonObject u = user(r, "idusuario");
        if (s(u, "garmin_oauth_token").isEmpty() || !is(u, "garmin_oauth_token", r.p("oauth_token"))
                || !is(u, "garmin_oauth_token_secret", r.p("oauth_token_secret"))) throw new Fail(401, "Token de Garmin no válido");
        return garmin(u, r.p("oauth_token"), r.p("oauth_token_secret"),
                s(u, "idusuario_garmin").isEmpty() ? String.valueOf(100000 + random.nextInt(900000)) : s(u, "idusuario_garmin"));
    }

    /** Stores the user's Garmin link ("" values: none) and answers it. */
    private static JsonObject garmin(JsonObject u, String token, String secret, String garminId) {
        JsonObject g = obj("garmin_oauth_token", token, "garmin_oauth_token_secret", secret, "idusuario_garmin", garminId);
        g.entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        return obj("oauth_token", token, "oauth_token_secret", secret, "idusuario_garmin", garminId, "idusuario", s(u, "id"));
    }
}
