// Replacement backend (see BackendServer): groups, group chats (the chat API), meetings, the clinic's SOS alerts.
package backend;

import static backend.Store.*;

import backend.BackendServer.*;

import com.google.gson.*;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.*;

class Social {
    private final Store st;
    private final Places places;
    private final Profile profile;

    Social(Store st, Places places, Profile profile) {
        this.st = st;
        this.places = places;
        this.profile = profile;
    }

    void addTo(Map<String, Handler> m) {
        m.put("getGroups", r -> groups(r, g -> ids(g, "usuarios").contains(r.p("idusuario"))));
        m.put("getAllGroups", r -> groups(r, g -> true));
        m.put("getPublicGroups", r -> groups(r, g -> !is(g, "privado", "1")));
        m.put("getGroup", r -> group(st.need("groups", r.need("idgrupo"), "Grupo"), r.p("idusuario")));
        m.put("createGroup", r -> saveGroup(r, st.add("groups", obj("idadmin", st.user(r.need("idusuario")), "titulo", r.need("titulo"),
                "imagen", "", "fecha", now()))));
        m.put("editGroup", r -> saveGroup(r, st.need("groups", r.need("idgrupo"), "Grupo")));
        m.put("exitGroup", this::exitGroup);
        m.put("sendRequestPrivateGroup", this::requestGroup);
        m.put("getPendingRequestsGroup", r -> arr(st.t("grouprequests").stream().map(q -> {
            JsonObject g = st.get("groups", s(q, "idgrupo"));
            return is(g, "idadmin", r.need("userId")) ? obj("id", s(q, "id"), "usuario", st.userView(s(q, "idusuario")), "grupo", group(g, s(g, "idadmin"))) : null;
        })));
        m.put("responsePrivateGroupRequest", this::respondRequest);
        m.put("getChats", this::chats);
        m.put("getMessages", r -> messages(r, "", 0));
        m.put("getMessagesPage", r -> messages(r, r.need("lastId"), Integer.MAX_VALUE));
        m.put("sendMessage", r -> message(st.add("messages", obj("idchat", s(chat(r.need("chatId"), r.need("userId")), "id"),
                "idusuario", r.p("userId"), "text", r.need("message"), "type", r.p("type"), "dateTime", now())), r.p("userId")));
        m.put("getQuedadas", r -> {
            String user = st.user(r.need("idusuario"));
            return arr(st.t("meetings").stream().filter(mt -> ids(mt, "usuarios").contains(user) || is(mt, "idadminquedada", user)
                            || ids(st.get("groups", s(mt, "idgrupo")), "usuarios").contains(user))
                    .sorted(Comparator.comparing(mt -> s(mt, "fechaquedada").replaceAll("(\\d+)/(\\d+)/(\\d+)", "$3$2$1")))
                    .map(mt -> meeting(mt, user)));
        });
        m.put("createQuedada", r -> saveMeeting(r, null));
        m.put("editQuedada", r -> saveMeeting(r, ownMeeting(r)));
        m.put("deleteMeeting", r -> {
            JsonObject mt = ownMeeting(r);
            st.t("meetings").remove(mt);
            st.t("locations").removeIf(l -> is(l, "idquedada", s(mt, "id")));
            return obj("Message", "Quedada eliminada");
        });
        m.put("inscription", r -> inscription(r, true));
        m.put("deleteInscription", r -> inscription(r, false));
        m.put("sendLocationQuiron", this::sos);
        m.put("sendPhoneQuiron", r -> {
            JsonObject a = st.need("sos", r.need("id"), "Aviso");
            a.addProperty("phone", r.need("name"));
            return obj("id", s(a, "id"), "phone", s(a, "phone"), "message", "Teléfono recibido");
        });
    }

    private JsonObject group(JsonObject g, String viewer) {
        JsonObject v = g.deepCopy();
        List<String> members = ids(g, "usuarios");
        v.add("usuarios", arr(members.stream().map(st::userView)));
        v.add("stadistics", profile.stats(members));
        v.addProperty("approved", members.contains(viewer));
        v.addProperty("approvedPending", st.where("grouprequests", "idgrupo", s(g, "id")).anyMatch(q -> is(q, "idusuario", viewer)));
        return v;
    }

    private Object groups(Req r, Predicate<JsonObject> which) {
        String user = st.user(r.need("idusuario"));
        return arr(st.t("groups").stream().filter(which).map(g -> group(g, user)));
    }

    /** Title, description, privacy, image, and members: the admin and the users of the JSON list usuarios. */
    private Object saveGroup(Req r, JsonObject g) {
        if (!is(g, "idadmin", r.p("idusuario"))) throw new Fail(403, "Solo para el administrador");
        g.addProperty("titulo", r.need("titulo"));
        g.addProperty("descripcion", r.p("descripcion"));
        g.addProperty("privado", yes(r.p("privado")) ? "1" : "0");
        JsonArray members = arr(Stream.of(s(g, "idadmin")));
        JsonElement list = r.p("usuarios").isEmpty() ? new JsonArray() : JsonParser.parseString(r.p("usuarios"));
        (list.isJsonArray() ? list.getAsJsonArray() : new JsonArray()).forEach(u -> {
            JsonObject user = st.get("users", u.isJsonObject() ? s(u.getAsJsonObject(), "id") : u.getAsString());
            if (user != null && !members.contains(user.get("id"))) members.add(user.get("id"));
        });
        if (!g.has("usuarios") || !r.p("usuarios").isEmpty()) g.add("usuarios", members);
        String url = st.upload(r, "file");
        if (url != null) g.addProperty("imagen", url);
        return group(g, r.p("idusuario"));
    }

    /** The last member out deletes the group; an admin leaving hands it to the next member. */
    private Object exitGroup(Req r) {
        JsonObject g = st.need("groups", r.need("idgroup"), "Grupo");
        List<String> members = ids(g, "usuarios");
        if (!members.remove(r.need("idUser"))) throw new Fail(404, "No eres miembro del grupo");
        g.add("usuarios", arr(members.stream()));
        if (members.isEmpty()) st.t("groups").remove(g);
        else if (is(g, "idadmin", r.p("idUser"))) g.addProperty("idadmin", members.get(0));
        return obj("message", "Has salido del grupo");
    }

    /** An open group is joined at once; a private one gets a request for its admin. */
    private Object requestGroup(Req r) {
        JsonObject g = st.need("groups", r.need("groupId"), "Grupo");
        String user = st.user(r.need("userId"));
        if (ids(g, "usuarios").contains(user)) throw new Fail(409, "Ya eres miembro del grupo");
        if (!is(g, "privado", "1")) {
            g.getAsJsonArray("usuarios").add(user);
            return obj("Message", "Te has unido a " + s(g, "titulo"));
        }
        if (st.where("grouprequests", "idgrupo", s(g, "id")).anyMatch(q -> is(q, "idusuario", user))) throw new Fail(409, "Ya lo has pedido");
        st.add("grouprequests", obj("idusuario", user, "idgrupo", s(g, "id"), "fecha", now()));
        return obj("Message", "Solicitud enviada al administrador");
    }

    private Object respondRequest(Req r) {
        JsonObject q = st.need("grouprequests", r.need("xgruposolicitud"), "Solicitud"), g = st.need("groups", s(q, "idgrupo"), "Grupo");
        if (!is(g, "idadmin", r.p("userId"))) throw new Fail(403, "Solo para el administrador");
        boolean accept = yes(r.need("accept"));
        if (accept && !ids(g, "usuarios").contains(s(q, "idusuario"))) g.getAsJsonArray("usuarios").add(s(q, "idusuario"));
        st.t("grouprequests").remove(q);
        return obj("Message", accept ? "Solicitud aceptada" : "Solicitud rechazada");
    }

    private JsonObject message(JsonObject m, String viewer) {
        JsonObject u = st.get("users", s(m, "idusuario"));
        return obj("id", s(m, "id"), "text", s(m, "text"), "username", (s(u, "nombre") + " " + s(u, "apellidos")).trim(),
                "time", s(m, "dateTime").replaceAll(".* (\\d+:\\d+).*", "$1"), "dateTime", s(m, "dateTime"), "me", is(m, "idusuario", viewer),
                "urlAvatar", s(u, "imagen"), "urlFile", s(m, "urlFile"));
    }

    private List<JsonObject> newestFirst(String chat) {
        return st.where("messages", "idchat", chat).sorted(Comparator.comparingDouble(x -> -d(s(x, "id")))).collect(Collectors.toList());
    }

    /** A chat per group I am in, the latest active first. */
    private Object chats(Req r) {
        String user = st.user(r.need("idusuario"));
        return arr(st.t("groups").stream().filter(g -> ids(g, "usuarios").contains(user)).map(g -> {
            JsonObject c = obj("id", s(g, "id"), "buddy", obj("avatarUrl", s(g, "imagen"), "name", s(g, "titulo")), "pendingMessageToRead", false,
                    "buddyApproved", true, "buddyApprovedPending", false, "approved", true, "approvedPending", false, "group", true);
            newestFirst(s(g, "id")).stream().findFirst().ifPresent(x -> c.add("lastMessage", message(x, user)));
            return c;
        }).sorted(Comparator.comparingDouble(c -> -d(s(c.getAsJsonObject("lastMessage"), "id")))));
    }

    private JsonObject chat(String id, String user) {
        JsonObject g = st.need("groups", id, "Chat");
        if (!ids(g, "usuarios").contains(user)) throw new Fail(403, "No eres miembro de este chat");
        return g;
    }

    /** 50 messages, newest first: the latest, or those older than lastId. */
    private Object messages(Req r, String lastId, int offset) {
        return page(newestFirst(s(chat(r.need("idchat"), r.need("idusuario")), "id")), lastId, offset, 50, x -> message(x, r.p("idusuario")));
    }

    private JsonObject meeting(JsonObject mt, String viewer) {
        JsonObject v = mt.deepCopy(), route = st.get("routes", s(mt, "idrutaprevista"));
        v.add("usuarios", arr(ids(mt, "usuarios").stream().map(st::userView)));
        if (route != null) v.add("ruta", places.route(route, viewer));
        return v;
    }

    private JsonObject ownMeeting(Req r) {
        JsonObject mt = st.need("meetings", r.need("idquedada"), "Quedada");
        if (!is(mt, "idadminquedada", r.p("idusuario"))) throw new Fail(403, "Solo para el organizador");
        return mt;
    }

    private Object saveMeeting(Req r, JsonObject mt) {
        String user = st.user(r.need("idusuario")), date = r.need("fechaquedada").replaceAll("^(\\d{4})-(\\d{2})-(\\d{2})$", "$3/$2/$1");
        if (!date.matches("\\d{2}/\\d{2}/\\d{4}")) throw new Fail(400, "Fecha no válida");
        if (!r.p("idrutaprevista").isEmpty()) st.need("routes", r.p("idrutaprevista"), "Ruta");
        if (!r.p("idgrupo").isEmpty() && !ids(st.need("groups", r.p("idgrupo"), "Grupo"), "usuarios").contains(user))
            throw new Fail(403, "No eres miembro del grupo");
        r.need("titulo");
        if (mt == null) mt = st.add("meetings", obj("idadminquedada", user, "usuarios", arr(Stream.of(user)), "imagen", ""));
        for (String k : List.of("titulo", "descripcion", "iddeporte", "horainicio", "horafinprevista", "maxparticipantes", "idrutaprevista",
                "idgrupo", "privado")) mt.addProperty(k, r.p(k));
        mt.addProperty("fechaquedada", date);
        String url = st.upload(r, "file");
        if (url != null) mt.addProperty("imagen", url);
        return meeting(mt, user);
    }

    private Object inscription(Req r, boolean join) {
        JsonObject mt = st.need("meetings", r.need("idquedada"), "Quedada");
        String user = st.user(r.need("idUser"));
        List<String> people = ids(mt, "usuarios");
        if (join && people.contains(user)) throw new Fail(409, "Ya estás apuntado");
        if (join && d(s(mt, "maxparticipantes")) > 0 && people.size() >= d(s(mt, "maxparticipantes"))) throw new Fail(409, "La quedada está completa");
        if (!join && !people.remove(user)) throw new Fail(404, "No estabas apuntado");
        if (join) people.add(user);
        mt.add("usuarios", arr(people.stream()));
        return meeting(mt, user);
    }

    /** A clinic alert; its id (text) is what sendPhoneQuiron names. An id given updates that alert. */
    private Object sos(Req r) {
        double lat = d(r.need("latitude")), lng = d(r.need("longitude"));
        JsonObject a = st.get("sos", r.p("id"));
        if (a == null) a = st.add("sos", obj("app", r.p("app"), "phone", r.p("phone")));
        for (String k : List.of("isprogramedtrip", "removeprogramedtrip")) a.addProperty(k, r.p(k));
        a.add("latitude", new JsonPrimitive(lat));
        a.add("longitude", new JsonPrimitive(lng));
        a.addProperty("fecha", now());
        return s(a, "id");
    }
}
