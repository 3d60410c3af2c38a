// Replacement backend (see BackendServer): log in, register, password recovery, banners, analytics, municipalities, push tokens.
package backend;

import static backend.Store.*;

import backend.BackendServer.*;

import com.google.gson.*;

import java.util.*;

class Accounts {
    private final Store st;

    Accounts(Store st) {
        this.st = st;
    }

    void addTo(Map<String, Handler> m) {
        m.put("getUser.php", this::login);
        m.put("fbLogin.php", r -> st.t("users").stream().filter(u -> is(u, "fbtoken", r.need("token"))).findFirst()
                .map(u -> withConfig(r, st.userView(s(u, "id")))).orElseThrow(() -> new Fail(401, "Cuenta de Facebook no registrada")));
        m.put("register", this::register);
        m.put("recoverPassword", this::recoverPassword);
        m.put("banners/getBanner.php", this::banner);
        m.put("analytics", this::analytics);
        m.put("getMunicipios", r -> arr(st.t("municipios").stream()));
        m.put("getAllMunicipios", r -> arr(st.t("municipios").stream()));
        m.put("updateToken", this::updateToken);
    }

    private JsonObject byEmail(String email) {
        return st.t("users").stream().filter(u -> s(u, "login").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private Object login(Req r) {
        JsonObject u = byEmail(r.need("email"));
        if (u == null || !is(u, "clave", r.p("password"))) throw new Fail(401, "Email o contraseña incorrectos");
        return withConfig(r, st.userView(s(u, "id")));
    }

    /** A logged-in user with his app's settings (table config, by clon: drawer's custom item, passport). */
    private JsonObject withConfig(Req r, JsonObject user) {
        JsonObject config = st.get("config", r.p("clon"));
        if (config != null) user.add("config", config.deepCopy());
        return user;
    }

    private Object register(Req r) {
        // the password comes in the form body of a POST, never in the URL (servers and proxies log URLs)
        if (r.query.matches("(.*&)?pass=.*")) throw new Fail(400, "La contraseña no va en la URL");
        String email = r.need("usuario");
        if (!email.matches(".+@.+\\..+")) throw new Fail(400, "Email no válido");
        if (byEmail(email) != null) throw new Fail(409, "Ya hay una cuenta con ese email");
        JsonObject u = st.add("users", obj("login", email, "clave", r.need("pass"), "nombre", r.need("nombre"),
                "apellidos", r.p("apellidos"), "idmunicipio", r.p("idmunicipio"), "privado", "0", "imagen", "", "descripcion", "",
                "fechanac", "", "deportefavorito", "", "genero", "", "emergencias", "", "platform", r.p("platform"), "fechaalta", now()));
        return withConfig(r, st.userView(s(u, "id")));
    }

    private Object recoverPassword(Req r) {
        JsonObject u = byEmail(r.need("email"));
        if (u == null) throw new Fail(404, "No hay ninguna cuenta con ese email");
        st.t("recoveries").add(obj("idusuario", s(u, "id"), "email", s(u, "login"), "fecha", now()));
        return obj("message", "Te hemos enviado un email a " + s(u, "login"));
    }

    /** The banner for this platform and app version, else the one for every version; an app older than the newest
     *  version on record is told where to update (updateUrl, updateText of that version's banner). */
    private Object banner(Req r) {
        String v = r.p("version");
        List<JsonObject> mine = st.t("banners").stream().filter(x -> s(x, "platform").isEmpty() || is(x, "platform", r.p("platform")))
                .collect(java.util.stream.Collectors.toList());
        JsonObject b = mine.stream().filter(x -> is(x, "version", v)).findFirst().orElse(mine.stream().filter(x -> is(x, "version", ""))
                .findFirst().orElseThrow(() -> new Fail(404, "No hay banner"))).deepCopy();
        JsonObject newest = mine.stream().filter(x -> !s(x, "updateUrl").isEmpty()).max((x, y) -> compareVersions(s(y, "version"), s(x, "version"))).orElse(null);
        boolean update = newest != null && !v.isEmpty() && compareVersions(v, s(newest, "version")) < 0;
        b.addProperty("updateUrl", update ? s(newest, "updateUrl") : "");
        b.addProperty("updateText", update ? s(newest, "updateText") : "");
        return b;
    }

    /** Compares dotted versions part by part, as numbers: negative when a is older than b. */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Double.compare(i < x.length ? d(x[i]) : 0, i < y.length ? d(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private Object analytics(Req r) {
        JsonObject hit = r.body.deepCopy();
        hit.addProperty("fecha", now());
        return st.add("analytics", hit).deepCopy();
    }

    private Object updateToken(Req r) {
        String user = st.user(r.need("idusuario"));
        st.t("pushtokens").removeIf(t -> is(t, "idusuario", user) && is(t, "platform", r.p("android")));
        st.t("pushtokens").add(obj("idusuario", user, "platform", r.p("android"), "token", r.need("imei"), "type", r.p("lang")));
        return arr(st.where("pushtokens", "idusuario", user));
    }
}
