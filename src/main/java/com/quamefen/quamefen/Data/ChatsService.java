/*
 * Retrofit endpoints that fetch a user's chats and the messages of one chat as typed lists,
 * converted from JSON into Chat and Chat.Message. Headers are supplied per call through the map,
 * and Retrofit rejects a null map.
 */
package com.quamefen.quamefen.Data;

import com.quamefen.quamefen.Domain.Chat;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;

public interface ChatsService {

    @GET("getChats")
    Call<List<Chat>> getChats(@HeaderMap Map<String, String> headers,
                              @Query("idusuario") int userId,
                              @Query("clon") int clon);

    @GET("getMessages")
    Call<List<Chat.Message>> getMessages(@HeaderMap Map<String, String> headers,
                                         @Query("idusuario") int userId,
                                         @Query("idchat") String chatId,
                                         @Query("lang") String lang,
                                         @Query("clon") int clon);

    /**
     * lastId is the paging cursor: it is sent as given and omitted when null. The user id is an
     * int here, where ApiService takes String ids.
     */
    @GET("getMessagesPage")
    Call<List<Chat.Message>> getMessagesPage(@HeaderMap Map<String, String> headers,
                                             @Query("lastId") String lastId,
                                             @Query("idusuario") int userId,
                                             @Query("idchat") String chatId,
                                             @Query("lang") String lang,
                                             @Query("clon") int clon);
}
