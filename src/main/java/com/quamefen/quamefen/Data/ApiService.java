/*
 * Declares the server's HTTP endpoints for Retrofit, which turns each method into a Call that the
 * caller must execute or enqueue; nothing is sent before that. Paths are relative and resolve
 * against the base URL of whichever Retrofit instance creates the interface, as GarminClient does
 * with its own. Requests take three shapes: a JSON body on a POST, query parameters on a GET, or
 * multipart form parts with an optional map of extra parts. Replies are parsed into a JsonObject
 * or JsonArray, or handed over raw, and most calls carry lang and clon values passed through
 * unchanged.
 */
package com.quamefen.quamefen.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

public interface ApiService {

    /******** LOGIN/REGISTER ********/
    @POST("getUser.php")
    Call<JsonObject> login(@Body JsonObject body);

    /**
     * Same JSON-body pattern as login: the keys are whatever the caller puts into the JsonObject,
     * and nothing here checks them.
     */
    @POST("fbLogin.php")
    Call<JsonObject> fbLogin(@Body JsonObject body);

    /**
     * Sent as an application/x-www-form-urlencoded body whose keys are the annotation strings, not
     * the Java names, so email travels as usuario and town as idmunicipio. clon is an int and
     * always appears, while a null token or lang is dropped from the form.
     */
    @FormUrlEncoded
    @POST("register")
    Call<JsonObject> register(@Field("usuario") String email,
                              @Field("pass") String pass,
                              @Field("nombre") String name,
                              @Field("apellidos") String lastName,
                              @Field("idmunicipio") String town,
                              @Field("platform") String platform,
                              @Field("token") String token,
                              @Field("lang") String lang,
                              @Field("clon") int clon);

    /**
     * Paths are used exactly as written. This one has no .php suffix and change_password.php below
     * has one, and both resolve against the same base URL.
     */
    @POST("recoverPassword")
    Call<JsonObject> recoverPassword(@Body JsonObject body);

    @POST("change_password.php")
    Call<JsonObject> updatePassword(@Body JsonObject body);

    /******** USER/PROFILE ********/
    @POST("update_user")
    Call<JsonObject> updateUser(@Body JsonElement body);

    /**
     * Multipart: userId, lang and clon become parts named by their annotations, and every entry of
     * files becomes one more part named by its map key. Retrofit rejects a null files map and null
     * keys or values inside it, so pass an empty map when there is no image.
     */
    @Multipart
    @POST("updateUserImage")
    Call<JsonObject> updateUserImage(@Part("idusuario") RequestBody userId,
                                     @Part("lang") RequestBody lang,
                                     @Part("clon") RequestBody clon,
                                     @PartMap Map<String, RequestBody> files);

    @POST("updateUserPrivate")
    Call<JsonObject> updateUserPrivate(@Body JsonObject body);

    /**
     * Both values go into the query string, e.g. lang "es" and clon 3 request
     * getUsers?lang=es&clon=3 relative to the base URL.
     */
    @GET("getUsers")
    Call<JsonArray> getUsers(@Query("lang") String lang, @Query("clon") int clon);

    @GET("getUserStadistics")
    Call<JsonArray> getUserStadistics(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    /**
     * Unlike its neighbours it sends no clon, and its parameter order starts with lang. The int
     * type always appears in the query, while a null sport is dropped.
     */
    @GET("getUserStadisticsBySport")
    Call<JsonArray> getUserStadisticsBySport(@Query("lang") String lang,
                                             @Query("idusuario") String userId,
                                             @Query("sport") String sport,
                                             @Query("type") int type);

    /**
     * Multipart with no file map. If every one of the four parts is null, OkHttp has no part to
     * build a multipart body from, and the request cannot be created.
     */
    @Multipart
    @POST("activePassport")
    Call<JsonObject> activePassport(@Part("code") RequestBody code,
                                    @Part("idusuario") RequestBody userId,
                                    @Part("lang") RequestBody lang,
                                    @Part("clon") RequestBody clon);

    /******** NEWS ********/
    @GET("getNews")
    Call<JsonArray> getNews(@Query("lang") String lang, @Query("idusuario") String userId,
                            @Query("idlast") String idLast, @Query("clon") int clon, @Query("offset") int offset);

    /**
     * Same query set as getNews, in the same order. offset is always sent because it is an int;
     * idLast is sent only when non-null.
     */
    @GET("getNewsFriends")
    Call<JsonArray> getNewsFriends(@Query("lang") String lang, @Query("idusuario") String userId,
                                   @Query("idlast") String idLast, @Query("clon") int clon, @Query("offset") int offset);

    /**
     * Keeps the profile's owner (idusuario) apart from the viewer (idviewer), and sends no lang,
     * unlike getNews.
     */
    @GET("getUserNews")
    Call<JsonArray> getUserNews(@Query("offset") int offset, @Query("idlast") String idLast,
                                @Query("idusuario") String ownerId, @Query("idviewer") String viewerId,
                                @Query("clon") int clon);

    @POST("sendAction")
    Call<JsonObject> sendAction(@Body JsonObject body);

    @POST("deleteShare")
    Call<JsonObject> deleteShare(@Body JsonObject body);

    /**
     * A null RequestBody for any of the id parts leaves that part out of the body, and the media
     * go in files under their own keys. shareVideo below declares the identical part list against
     * its own path.
     */
    @Multipart
    @POST("shareImage")
    Call<JsonObject> shareImage(@Part("user") RequestBody user,
                                @Part("idruta") RequestBody idRuta,
                                @Part("idpunto") RequestBody idPunto,
                                @Part("idevento") RequestBody idEvento,
                                @Part("idmuro") RequestBody idMuro,
                                @Part("idinteres") RequestBody idInteres,
                                @Part("idviaje") RequestBody idViaje,
                                @Part("comentario") RequestBody comentario,
                                @Part("idamigo") RequestBody idAmigo,
                                @Part("idclon") RequestBody idClon,
                                @PartMap Map<String, RequestBody> files);

    @Multipart
    @POST("shareVideo")
    Call<JsonObject> shareVideo(@Part("user") RequestBody user,
                                @Part("idruta") RequestBody idRuta,
                                @Part("idpunto") RequestBody idPunto,
                                @Part("idevento") RequestBody idEvento,
                                @Part("idmuro") RequestBody idMuro,
                                @Part("idinteres") RequestBody idInteres,
                                @Part("idviaje") RequestBody idViaje,
                                @Part("comentario") RequestBody comentario,
                                @Part("idamigo") RequestBody idAmigo,
                                @Part("idclon") RequestBody idClon,
                                @PartMap Map<String, RequestBody> files);

    /**
     * Sends only user, id, comment text, idamigo, idclon and new files, none of the route, point,
     * event or trip ids that shareImage carries.
     */
    @Multipart
    @POST("editNew")
    Call<JsonObject> editNew(@Part("user") RequestBody user,
                             @Part("id") RequestBody id,
                             @Part("comentario") RequestBody comentario,
                             @Part("idamigo") RequestBody idAmigo,
                             @Part("idclon") RequestBody idClon,
                             @PartMap Map<String, RequestBody> files);

    /**
     * The comment list must come back as a JSON array, even when it is empty; any other shape
     * fails conversion.
     */
    @GET("getNewComments")
    Call<JsonArray> getNewComments(@Query("idnoticia") String idNew, @Query("lang") String lang, @Query("clon") int clon);

    @GET("getNewLikes")
    Call<JsonArray> getNewLikes(@Query("idnoticia") String idNew, @Query("lang") String lang, @Query("clon") int clon);

    @POST("sendNewComment")
    Call<JsonObject> sendNewComment(@Body JsonObject body);

    @POST("deleteComment")
    Call<JsonObject> deleteComment(@Body JsonObject body);

    /******** FRIENDS ********/
    @GET("getFollowers")
    Call<JsonArray> getFollowers(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    @GET("getFriends")
    Call<JsonArray> getFriends(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    @POST("requestFollower")
    Call<JsonObject> requestFollower(@Body JsonObject body);

    @POST("responseFollower")
    Call<JsonObject> responseFollower(@Body JsonObject body);

    @POST("deleteFollower")
    Call<JsonObject> deleteFollower(@Body JsonObject body);

    @POST("stopFollow")
    Call<JsonObject> stopFollow(@Body JsonObject body);

    /******** GROUPS ********/
    @GET("getGroups")
    Call<JsonArray> getGroups(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    @GET("getAllGroups")
    Call<JsonArray> getAllGroups(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    @GET("getPublicGroups")
    Call<JsonArray> getPublicGroups(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    /**
     * Returns a single object, while the other group queries here return arrays.
     */
    @GET("getGroup")
    Call<JsonObject> getGroup(@Query("idusuario") String userId, @Query("idgrupo") String idGroup,
                              @Query("lang") String lang, @Query("clon") int clon);

    /**
     * isPrivate and friends are RequestBody values too, so the caller encodes the flag and the
     * member list as text. Retrofit forwards them unchanged under privado and usuarios.
     */
    @Multipart
    @POST("createGroup")
    Call<JsonObject> createGroup(@Part("idusuario") RequestBody userId,
                                 @Part("titulo") RequestBody name,
                                 @Part("descripcion") RequestBody description,
                                 @Part("privado") RequestBody isPrivate,
                                 @Part("usuarios") RequestBody friends,
                                 @Part("lang") RequestBody lang,
                                 @Part("clon") RequestBody clon,
                                 @PartMap Map<String, RequestBody> files);

    /**
     * Same parts as createGroup, plus idgrupo to select the group being changed.
     */
    @Multipart
    @POST("editGroup")
    Call<JsonObject> editGroup(@Part("idusuario") RequestBody userId,
                               @Part("idgrupo") RequestBody groupId,
                               @Part("titulo") RequestBody titulo,
                               @Part("descripcion") RequestBody descripcion,
                               @Part("privado") RequestBody privado,
                               @Part("usuarios") RequestBody usuarios,
                               @Part("lang") RequestBody lang,
                               @Part("clon") RequestBody clon,
                               @PartMap Map<String, RequestBody> files);

    @POST("exitGroup")
    Call<JsonObject> exitGroup(@Body JsonObject body);

    @POST("sendRequestPrivateGroup")
    Call<JsonObject> sendRequestPrivateGroup(@Body JsonObject body);

    /**
     * A read done as a POST with a JSON body and answered with an array.
     */
    @POST("getPendingRequestsGroup")
    Call<JsonArray> getPendingRequestsGroup(@Body JsonObject body);

    @POST("responsePrivateGroupRequest")
    Call<JsonObject> responsePrivateGroupRequest(@Body JsonObject body);

    /******** CHATS ********/
    @Multipart
    @POST("sendMessage")
    Call<JsonObject> sendMessage(@Part("userId") RequestBody userId,
                                 @Part("chatId") RequestBody chatId,
                                 @Part("message") RequestBody message,
                                 @Part("type") RequestBody type);

    /******** MEETINGS ********/
    @GET("getQuedadas")
    Call<JsonArray> getQuedadas(@Query("idusuario") String userId, @Query("lang") String lang, @Query("clon") int clon);

    /**
     * Parts are written into the multipart body in parameter order, so the files map lands between
     * lang and idrutaprevista. languageId travels as idioma, separate from the lang part, and
     * unlike createGroup there is no clon part.
     */
    @Multipart
    @POST("createQuedada")
    Call<JsonObject> createQuedada(@Part("idusuario") RequestBody userId,
                                   @Part("titulo") RequestBody titulo,
                                   @Part("descripcion") RequestBody descripcion,
                                   @Part("lang") RequestBody lang,
                                   @PartMap Map<String, RequestBody> files,
                                   @Part("idrutaprevista") RequestBody routeId,
                                   @Part("iddeporte") RequestBody sportId,
                                   @Part("idgrupo") RequestBody groupId,
                                   @Part("horainicio") RequestBody horaInicio,
                                   @Part("horafinprevista") RequestBody horaFin,
                                   @Part("fechaquedada") RequestBody fecha,
                                   @Part("maxparticipantes") RequestBody maxParticipantes,
                                   @Part("idioma") RequestBody languageId,
                                   @Part("privado") RequestBody isPrivate);

    /**
     * Same part list as createQuedada, with idquedada first to pick the meeting.
     */
    @Multipart
    @POST("editQuedada")
    Call<JsonObject> editQuedada(@Part("idquedada") RequestBody meetingId,
                                 @Part("idusuario") RequestBody userId,
                                 @Part("titulo") RequestBody titulo,
                                 @Part("descripcion") RequestBody descripcion,
                                 @Part("lang") RequestBody lang,
                                 @PartMap Map<String, RequestBody> files,
                                 @Part("idrutaprevista") RequestBody routeId,
                                 @Part("iddeporte") RequestBody sportId,
                                 @Part("idgrupo") RequestBody groupId,
                                 @Part("horainicio") RequestBody horaInicio,
                                 @Part("horafinprevista") RequestBody horaFin,
                                 @Part("fechaquedada") RequestBody fecha,
                                 @Part("maxparticipantes") RequestBody maxParticipantes,
                                 @Part("idioma") RequestBody languageId,
                                 @Part("privado") RequestBody isPrivate);

    /**
     * Multipart without files; groupId and isPrivate go along with the meeting and user ids.
     */
    @Multipart
    @POST("deleteMeeting")
    Call<JsonObject> deleteMeeting(@Part("idquedada") RequestBody meetingId,
                                   @Part("idusuario") RequestBody userId,
                                   @Part("idgrupo") RequestBody groupId,
                                   @Part("privado") RequestBody isPrivate);

    @POST("inscription")
    Call<JsonObject> inscription(@Body JsonObject body);

    @POST("deleteInscription")
    Call<JsonObject> deleteInscription(@Body JsonObject body);

    /**
     * Posts a JSON body but expects an array back, not an object.
     */
    @POST("updateLocation")
    Call<JsonArray> updateLocation(@Body JsonObject body);

    /**
     * route, quedada and route_stats are each a single RequestBody, so any structured data in them
     * is serialized by the caller before the call.
     */
    @Multipart
    @POST("createMeeting.php")
    Call<JsonObject> sendMeeting(@Part("user") RequestBody user,
                                 @Part("route") RequestBody route,
                                 @Part("quedada") RequestBody quedada,
                                 @Part("route_stats") RequestBody route_stats,
                                 @Part("isPublic") RequestBody isPublic,
                                 @Part("lang") RequestBody lang,
                                 @Part("clon") RequestBody clon,
                                 @PartMap Map<String, RequestBody> files);

    /******** ROUTES/POINTS ********/
    @GET("getRoutes")
    Call<JsonArray> getRoutes(@Query("offset") int offset, @Query("idcategoria") String idCategory,
                              @Query("idusuario") String userId, @Query("idprovincia") String province,
                              @Query("idccaa") String ccaa, @Query("idpais") String country,
                              @Query("heMenu") String heMenu, @Query("lat") String lat,
                              @Query("long") String lng, @Query("clon") int clon);

    /**
     * Answers with an array even though one idruta is requested; no lang is sent.
     */
    @GET("getRouteDetail")
    Call<JsonArray> getRouteDetail(@Query("idruta") String idRuta, @Query("idusuario") String userId, @Query("clon") int clon);

    /**
     * Takes the same ten query parameters as getRoutes, including lat and long as Strings. The
     * caller formats coordinates itself, and a null lat or long is omitted.
     */
    @GET("getPoints")
    Call<JsonArray> getPoints(@Query("offset") int offset, @Query("idcategoria") String idCategory,
                              @Query("idusuario") String userId, @Query("idprovincia") String province,
                              @Query("idccaa") String ccaa, @Query("idpais") String country,
                              @Query("heMenu") String heMenu, @Query("lat") String lat,
                              @Query("long") String lng, @Query("clon") int clon);

    @GET("getMapPoints")
    Call<JsonArray> getMapPoints(@Query("offset") int offset, @Query("idcategoria") String idCategory,
                                 @Query("idusuario") String userId, @Query("idprovincia") String province,
                                 @Query("idccaa") String ccaa, @Query("idpais") String country,
                                 @Query("heMenu") String heMenu, @Query("lat") String lat,
                                 @Query("long") String lng, @Query("clon") int clon);

    /**
     * searchType and locationType are forwarded as given, next to the point and user ids.
     */
    @GET("getPoint")
    Call<JsonObject> getPoint(@Query("idpunto") String idPunto, @Query("idusuario") String userId,
                              @Query("searchType") String searchType, @Query("locationType") String locationType,
                              @Query("clon") int clon);

    /**
     * The doubles become query text through Double.toString, so 39.57 is sent as 39.57 but 0.0001
     * is sent as 1.0E-4.
     */
    @GET("getPlacesRoute.php")
    Call<JsonArray> getPlacesRoute(@Query("lat") double lat,
                                   @Query("long") double lng,
                                   @Query("sport") String sport,
                                   @Query("lang") String lang,
                                   @Query("clon") int clon);

    @Multipart
    @POST("createRoute.php")
    Call<JsonObject> createRoute(@Part("user") RequestBody user,
                                 @Part("route") RequestBody route,
                                 @Part("route_stats") RequestBody route_stats,
                                 @Part("isPublic") RequestBody isPublic,
                                 @Part("lang") RequestBody lang,
                                 @Part("clon") RequestBody clon,
                                 @PartMap Map<String, RequestBody> files);

    /**
     * Uses the part names idusuario and idruta, where createRoute uses user and route; each
     * endpoint reads its own names.
     */
    @Multipart
    @POST("editRoute")
    Call<JsonObject> editRoute(@Part("idusuario") RequestBody idusuario,
                               @Part("idruta") RequestBody idruta,
                               @Part("nombre") RequestBody nombre,
                               @Part("descripcion") RequestBody descripcion,
                               @Part("lang") RequestBody lang,
                               @Part("clon") RequestBody clon,
                               @Part("esPublica") RequestBody esPublica,
                               @Part("nivel") RequestBody nivel,
                               @PartMap Map<String, RequestBody> files);

    @POST("deleteRoute")
    Call<JsonObject> deleteRoute(@Body JsonObject body);

    /**
     * The body is a plain map, which the converter writes as one JSON object with each value
     * serialized by its runtime type.
     */
    @POST("sendStats.php")
    Call<JsonObject> sendRouteStats(@Body HashMap<String, Object> body);

    @POST("setFavorite")
    Call<JsonObject> setFavorite(@Body JsonObject body);

    /**
     * A read done as a POST, answered with a single object rather than an array.
     */
    @POST("getFavorites")
    Call<JsonObject> getFavorites(@Body JsonObject body);

    @POST("comment_place")
    Call<JsonObject> addComment(@Body JsonObject body);

    /******** EVENTS/TRAVELS ********/
    @GET("getEvents")
    Call<JsonArray> getEvents(@Query("idcategoria") String idCategory, @Query("idusuario") String userId,
                              @Query("idprovincia") String province, @Query("idccaa") String ccaa,
                              @Query("idpais") String country, @Query("heMenu") String heMenu,
                              @Query("clon") int clon);

    /**
     * Carries no idusuario, unlike getPoint and getTravel.
     */
    @GET("getEvent")
    Call<JsonObject> getEvent(@Query("idevento") String idEvento, @Query("searchType") String searchType,
                              @Query("locationType") String locationType, @Query("clon") int clon);

    /**
     * Same query set as getRoutes and getPoints, so the three lists can be requested with the same
     * filter values.
     */
    @GET("getTravels")
    Call<JsonArray> getTravels(@Query("offset") int offset, @Query("idcategoria") String idCategory,
                               @Query("idusuario") String userId, @Query("idprovincia") String province,
                               @Query("idccaa") String ccaa, @Query("idpais") String country,
                               @Query("heMenu") String heMenu, @Query("lat") String lat,
                               @Query("long") String lng, @Query("clon") int clon);

    @GET("getTravel")
    Call<JsonObject> getTravel(@Query("idviaje") String idViaje, @Query("idusuario") String userId,
                               @Query("searchType") String searchType, @Query("locationType") String locationType,
                               @Query("clon") int clon);

    /******** WEATHER/BANNERS/MENU ********/
    @GET("getWeather.php")
    Call<JsonObject> getWeather(@Query("lat") double lat,
                                @Query("long") double lng,
                                @Query("lang") String lang);

    /**
     * The path has a subdirectory and resolves against the base URL like any other relative path.
     * email, platform and version are sent as given.
     */
    @GET("banners/getBanner.php")
    Call<JsonObject> getBanners(@Query("email") String email,
                                @Query("clon") int clon,
                                @Query("platform") String platform,
                                @Query("version") String version);

    /**
     * Filters by the same province, ccaa and country ids as the list queries, plus lang.
     */
    @GET("getMenu")
    Call<JsonArray> getMenu(@Query("lang") String lang, @Query("idprovincia") String province,
                            @Query("idccaa") String ccaa, @Query("idpais") String country, @Query("clon") int clon);

    @POST("analytics")
    Call<JsonObject> analytics(@Body JsonObject body);

    /******** MUNICIPIOS/TOKEN ********/
    @GET("getMunicipios")
    Call<JsonArray> getMunicipios(@Query("lang") String lang, @Query("clon") int clon);

    @GET("getAllMunicipios")
    Call<JsonArray> getAllMunicipios(@Query("lang") String lang, @Query("clon") int clon);

    /**
     * The part names differ from the parameter names: platform is sent as android and token as
     * imei. The reply is parsed as an array.
     */
    @Multipart
    @POST("updateToken")
    Call<JsonArray> updateToken(@Part("idusuario") RequestBody userId,
                                @Part("android") RequestBody platform,
                                @Part("imei") RequestBody token,
                                @Part("lang") RequestBody lang);

    /******** GARMIN ********/
    @GET("getGarminConnectUrl")
    Call<ResponseBody> getGarminConnectUrl();

    /**
     * The GET above returns ResponseBody, which Retrofit hands over unparsed and fully buffered,
     * so the caller reads the text itself. The posts in this group parse JSON objects.
     */
    @POST("getGarminToken")
    Call<JsonObject> getGarminToken(@Body JsonObject body);

    @POST("getGarminUserId")
    Call<JsonObject> getGarminUserId(@Body JsonObject body);

    @POST("deleteGarminConnection")
    Call<JsonObject> deleteGarminConnection(@Body JsonObject body);

    /******** CLINIC ********/
    @Multipart
    @POST("sendLocationQuiron")
    Call<ResponseBody> sendLocationQuiron(@Part("isprogramedtrip") RequestBody isProgramedTrip,
                                          @Part("phone") RequestBody phone,
                                          @Part("latitude") RequestBody latitude,
                                          @Part("longitude") RequestBody longitude,
                                          @Part("id") RequestBody id,
                                          @Part("app") RequestBody app,
                                          @Part("removeprogramedtrip") RequestBody removeProgramedTrip);

    /**
     * Multipart with only id and name parts, answered with a JSON object, while the location post
     * above returns a raw body.
     */
    @Multipart
    @POST("sendPhoneQuiron")
    Call<JsonObject> sendPhoneQuiron(@Part("id") RequestBody id, @Part("name") RequestBody name);
}
