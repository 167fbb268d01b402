/*
 * Shiro authentication info that stores the username first and the Authenticable second under one
 * realm name, so the username is the primary principal. getAuthenticable finds the second one by
 * type, because the String username never matches Authenticable.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.Authenticable;

import java.util.Arrays;

import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.subject.SimplePrincipalCollection;

/**
 * Authentication info with the username and the Authenticable as principals.
 */
public class CredentialsAuthenticationInfo extends SimpleAuthenticationInfo {

    public CredentialsAuthenticationInfo(String username, Object credentials, Authenticable authenticable, String realmName) {
        super(new SimplePrincipalCollection(Arrays.asList(username, authenticable), realmName), credentials);
    }

    public Authenticable getAuthenticable() {
        return getPrincipals().oneByType(Authenticable.class);
    }
}
