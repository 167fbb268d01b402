/*
 * Service-side entry points that log a caller in through the current Shiro security manager and
 * report roles for a username. Login results come back as LunaAuthenticationInfo, and a failed
 * login produces an unauthenticated answer instead of an exception. Role lookups build a subject
 * from the username alone.
 */
package com.selmevia.security.server;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.util.DebugTool;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Logs users in for the web service and answers who they are.
 */
public class Security {

    /**
     * Role that webServiceLogin checks when it is asked for a super user.
     */
    public static final String SUPER_USER_ROLE = "superuser";

    public LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password) {
        return webServiceLogin(ipAddress, username, password, false);
    }

    // with superUser, the user must also hold the super user role
    public LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password, boolean superUser) {
        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        token.setIpAddress(ipAddress);
        Subject subject = SecurityUtils.getSubject();
        try {
            // Any AuthenticationException, whether unknown account or wrong password, yields
            // authenticated false and no user.
            subject.login(token);
        } catch (AuthenticationException ex) {
            return new LunaAuthenticationInfo(username, false, null);
        }
        // Without superUser this is always true. With superUser, a valid login that lacks the role
        // still answers false and no user.
        boolean authenticated = !superUser || subject.hasRole(SUPER_USER_ROLE);
        // The User is read from the principals the realm stored at login.
        return new LunaAuthenticationInfo(username, authenticated, authenticated ? subject.getPrincipals().oneByType(User.class) : null);
    }

    // a user looked up by name alone, not logged in
    public LunaAuthenticationInfo webServiceLunaAuthenticationInfo(String ipAddress, String username) {
        return new LunaAuthenticationInfo(username, false, DebugTool.getUser(username));
    }

    // through the LunaRealm's authorization cache
    public LunaAuthorizationInfo webServiceLunaAuthorizationInfo(String username, int credentialsId) {
        // Principals stored under an empty realm name hold only the username. LunaRealm falls back
        // to it as the primary principal and keys its cache by it.
        Subject subject = new Subject.Builder().principals(new SimplePrincipalCollection(username, "")).buildSubject();
        List<Collection<String>> rolesPermissions = DebugTool.getAllRolesAndPermissions(subject);
        // Index 0 carries the roles and index 1 the permissions.
        return new LunaAuthorizationInfo(rolesPermissions.get(0), rolesPermissions.get(1));
    }
}
