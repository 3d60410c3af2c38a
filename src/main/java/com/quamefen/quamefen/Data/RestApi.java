/*
 * Declares the backend endpoints for Retrofit, each returning an RxJava 1 Observable that performs
 * the request when subscribed. Every path is an absolute URL, which overrides the base URL of
 * whichever Retrofit instance creates the proxy. Requests are sent in three styles: form-encoded
 * fields, a HashMap serialized as a JSON body, or multipart parts. Methods typed as Response<T>
 * emit the status and headers even for error codes, while those typed as a bare model emit only
 * the parsed body and signal an error on a non-2xx status.
 */
package com.quamefen.quamefen.Data;

import com.quamefen.quamefen.Domain.Banner;
import com.quamefen.quamefen.Domain.CategorizedPlacesRoute;
import com.quamefen.quamefen.Domain.Comment;
import com.quamefen.quamefen.Domain.ItemMenu;
import com.quamefen.quamefen.Domain.Poi;
import com.quamefen.quamefen.Domain.Province;
import com.quamefen.quamefen.Domain.ReportWeather;
import com.quamefen.quamefen.Domain.ResponseString;
import com.quamefen.quamefen.Domain.Route;
import com.quamefen.quamefen.Domain.Section;
import com.quamefen.quamefen.Domain.TypePlace;
import com.quamefen.quamefen.Domain.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RestApi {

    /******** LOGIN/REGISTER ********/
    @FormUrlEncoded
    @POST("https://api.example/api/v2/getUser.php")
    Observable<Response<User>> login(@Field("usuario") String email,
                                     @Field("pass") String pass,
                                     @Field("clon") int clon);

    /**
     * The HashMap is serialized whole as the JSON body, so its keys must match the field names the
     * server expects; nothing here checks them.
     */
    @POST("https://api.example/api/v2/fbLogin.php")
    @Headers("")
    Observable<Response<User>> loginFacebook(@Body HashMap<String, Object> hashMap);

    /**
     * Same JSON-body style as loginFacebook; the reply is read as a ResponseString inside
     * Response, so the caller checks the status code itself.
     */
    @POST("https://api.example/api/v2/change_password.php")
    @Headers("")
    Observable<Response<ResponseString>> changePassword(@Body HashMap<String, Object> hashMap);

    /**
     * Each argument becomes one form field; Retrofit leaves out fields whose value is null, while
     * the int clon is always sent.
     */
    @FormUrlEncoded
    @POST("https://api.example/api/v2/addUser.php")
    Observable<Response<User>> singUp(@Field("usuario") String email,
                                      @Field("pass") String pass,
                                      @Field("nombre") String name,
                                      @Field("apellidos") String lastName,
                                      @Field("idmunicipio") String town,
                                      @Field("lang") String lang,
                                      @Field("clon") int clon);

    /*** GET USER *****/
    @GET("https://api.example/api/v2/get_user")
    @Headers("")
    Observable<User> getUser(@Header("email") String email);

    /**
     * Sends the changed user fields as a JSON body and reads back the updated User inside
     * Response.
     */
    @POST("https://api.example/api/v2/update_user")
    @Headers("")
    Observable<Response<User>> updateUser(@Body HashMap<String, Object> hashMap);

    /********* GET GENERALS **********/

    @GET("https://api.example/api/v2/get_provinces")
    @Headers("")
    Observable<List<Province>> getProvinces(@Header("lang") String lang);

    /**
     * Query values are appended to the URL; a null lang or email is left out of the query string
     * rather than sent as empty.
     */
    @GET("https://api.example/api/v2/get_items_menu")
    @Headers("")
    Observable<List<ItemMenu>> getItemsMenu(@Query("lang") String lang,
                                            @Query("email") String email);


    /**** PLACES ****/
    @GET("https://api.example/api/v2/get_places")
    @Headers("")
    Observable<List<Section>> getPlaces(@Query("offset") Integer offset,
                                        @Query("idFilter") String idFilter,
                                        @Query("idSubFilter") String idSubFilter,
                                        @Query("orderId") Integer orderId,
                                        @Query("place") TypePlace typePlace,
                                        @Query("lat") double lat,
                                        @Query("long") double lng,
                                        @Query("email") String email,
                                        @Query("lang") String lang);

    /**
     * id_place is placed in the path and TypePlace is sent through its toString; getRoute below
     * calls the same URL with the same parameters but parses the body as Route, so the caller
     * picks the model by choosing the method.
     */
    @GET("https://api.example/api/v2/get_places/{id_place}")
    @Headers("")
    Observable<Poi> getPoi(@Path("id_place") int id_place,
                           @Query("place") TypePlace type_place,
                           @Query("lang") String lang);

    /**
     * platform and version are passed by the caller as query values, and clon is always sent as an
     * int.
     */
    @GET("https://api.example/api/v2/banners/getBanner.php")
    @Headers("")
    Observable<Banner> getBanners(@Query("email") String email,
                                  @Query("clon") int clon,
                                  @Query("platform") String platform,
                                  @Query("version") String version);

    /**** ROUTES ****/

    @GET("https://api.example/api/v2/get_places/{id_place}")
    @Headers("")
    Observable<Route> getRoute(@Path("id_place") int id_place,
                               @Query("place") TypePlace type_place,
                               @Query("lang") String lang);

    /**
     * Each RequestBody becomes a part named by its annotation, and the map adds one extra part per
     * entry using the key as the part name; Retrofit rejects null keys or values in that map.
     */
    @Multipart
    @POST("https://api.example/api/v2/createRoute.php")
    @Headers("")
    Observable<Response<ResponseString>> createRoute(
            @Part("user") RequestBody user,
            @Part("route") RequestBody route,
            @Part("route_stats") RequestBody route_stats,
            @Part("isPublic") RequestBody isPublic,
            @Part("lang") RequestBody lang,
            @Part("clon") RequestBody clon,
            @PartMap Map<String, RequestBody> files
    );

    /**
     * lat and long are primitive doubles, so they are always sent, with 0.0 when the caller has no
     * position.
     */
    @GET("https://api.example/api/v2/getPlacesRoute.php")
    @Headers("")
    Observable<List<CategorizedPlacesRoute>> getPlacesRoute(
            @Query("lat") double lat,
            @Query("long") double lng,
            @Query("sport") String sport,
            @Query("lang") String lang,
            @Query("clon") int clon);

    /**
     * Returns the parsed ReportWeather body directly, so an HTTP error arrives through onError
     * rather than as a Response.
     */
    @GET("https://api.example/api/v2/getWeather.php")
    @Headers("")
    Observable<ReportWeather> getWeather(
            @Query("lat") double lat,
            @Query("long") double lng,
            @Query("lang") String lang);

    /**
     * The comment fields travel as a JSON body built from the map, and the created Comment comes
     * back inside Response.
     */
    @POST("https://api.example/api/v2/comment_place")
    @Headers("")
    Observable<Response<Comment>> sendComment(@Body HashMap<String, Object> hashMap);

    /**
     * Same multipart layout as createRoute with one extra "quedada" part.
     */
    @Multipart
    @POST("https://api.example/api/v2/createMeeting.php")
    @Headers("")
    Observable<Response<ResponseString>> sendMeeting(
            @Part("user") RequestBody user,
            @Part("route") RequestBody route,
            @Part("quedada") RequestBody quedada,
            @Part("route_stats") RequestBody route_stats,
            @Part("isPublic") RequestBody isPublic,
            @Part("lang") RequestBody lang,
            @Part("clon") RequestBody clon,
            @PartMap Map<String, RequestBody> files
    );

    /**
     * route_id is substituted after the ".php" segment of the path, and the stats map is sent as
     * the JSON body.
     */
    @POST("https://api.example/api/v2/sendStats.php/{route_id}")
    @Headers("")
    Observable<Response<ResponseString>> sendRouteStats(
        @Path("route_id") int route_id, @Body HashMap<String, Object> hashMap);
}
