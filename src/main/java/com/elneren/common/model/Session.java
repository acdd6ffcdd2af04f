package com.elneren.common.model;

/**
 * The portal's session token, sent by ApiClient as the SessionToken header of every call after
 * login. Null while no one is logged in.
 */
public class Session {

    private String sessionToken;

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }
}
