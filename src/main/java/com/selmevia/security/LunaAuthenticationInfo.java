/*
 * XML answer to a login request: the username as sent, whether the login was accepted, and the
 * user record, which is null when it was refused. JAXB uses field access from the package
 * annotation and the protected constructor when reading.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.User;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LunaAuthenticationInfo {

    private String username;

    private boolean authenticated;

    private User user;

    protected LunaAuthenticationInfo() {}

    public LunaAuthenticationInfo(String username, boolean authenticated, User user) {
        this.username = username;
        this.authenticated = authenticated;
        this.user = user;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public User getUser() {
        return user;
    }
}
