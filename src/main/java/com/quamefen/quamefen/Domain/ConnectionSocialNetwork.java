package com.quamefen.quamefen.Domain;

import lombok.Data;

/**
 * Domain class to represent a ConnectionSocialNetwork in the application
 */
@Data
public class ConnectionSocialNetwork {

    public static final int LOGIN_TWITTER = 1;
    public static final int LOGIN_FB = 2;

    private String token;
    private String secret;
    private String apiVersion;
    /**
     * Holds LOGIN_TWITTER or LOGIN_FB; the default 0 matches neither.
     */
    private int type;

}
