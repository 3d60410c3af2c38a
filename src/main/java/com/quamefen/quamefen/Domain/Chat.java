/*
 * Maps a chat summary from JSON: the buddy and the last message deserialize into the inner Buddy
 * and Message types, while flags record unread and approval state. Lombok adds getters to a few
 * outer fields and a setter only for the unread flag; the remaining flags have no accessors here.
 */
package com.quamefen.quamefen.Domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Domain class to represent a Chat in the application
 */
public class Chat implements Serializable{

    @SerializedName("id")
    @Expose
    @Getter
    private String id;
    @SerializedName("buddy")
    @Expose
    @Getter
    private Buddy buddy;

    @SerializedName("lastMessage")
    @Expose
    @Getter
    private Message lastMessage;

    /**
     * Lombok names the getter isPendingMessageToRead because the field is a primitive boolean.
     */
    @SerializedName("pendingMessageToRead")
    @Expose
    @Setter
    @Getter
    private boolean pendingMessageToRead;

    @SerializedName("buddyApproved")
    @Expose
    private boolean buddyApproved;

    @SerializedName("buddyApprovedPending")
    @Expose
    private boolean buddyApprovedPending;

    @SerializedName("approved")
    @Expose
    private boolean approved;

    @SerializedName("approvedPending")
    @Expose
    private boolean approvedPending;

    @SerializedName("group")
    @Expose
    private boolean group;



    /**
     * Buddy and Message are non-static, so each instance holds a hidden reference to its enclosing
     * Chat, which Java serialization writes along with it.
     */
    public class Buddy implements Serializable {

        @SerializedName("avatarUrl")
        @Expose
        private String avatarUrl;

        @SerializedName("name")
        @Expose
        private String name;


        public String getName() {
            return name;
        }
        public String getAvatarUrl() {
            return avatarUrl;
        }

    }


    public class Message implements Serializable {


        @SerializedName("id")
        @Expose
        private String id;
        /**
         * The JSON keys text and dateTime land in the fields message and date.
         */
        @SerializedName("text")
        @Expose
        private String message;
        @SerializedName("username")
        @Expose
        private String username;
        @SerializedName("time")
        @Expose
        private String time;

        @SerializedName("dateTime")
        @Expose
        private String date;
        @SerializedName("me")
        @Expose
        private boolean me;
        @SerializedName("urlAvatar")
        @Expose
        private String urlAvatar;
        @SerializedName("urlFile")
        @Expose
        private String urlFile;



        public String getId() {
            return id;
        }
        public String getMessage() {
            return message;
        }
        public String getUsername(){
            return  username;
        }

        public String getTime() {
            return time;
        }
        public String getDate() {
            return date;
        }

        public boolean getMe() {
            return me;
        }
        public String getUrlFile() {
            return urlFile;
        }
    }
}
