/*
 * Reads roles, permissions and user records through the application's security manager, which it
 * takes from Shiro's SecurityUtils and casts to LunaWebSecurityManager. The role and permission
 * helpers walk the manager's realms and ask each LunaRealm for the authorization info of the given
 * Subject's principals. dumpRolePermissions prints their merged result to standard output. The
 * user helpers either build a login token or pass a username to the manager, and they turn every
 * exception into a printed stack trace and a null result, so callers must check for null.
 */
package com.selmevia.security.util;

import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;
import com.selmevia.security.realm.LunaRealm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;

public class DebugTool {
    /**
     * Relies on getAllRolesAndPermissions putting roles at index 0 and permissions at index 1;
     * roles are printed first, one entry per line.
     */
    public static void dumpRolePermissions(Subject subject) {
        List<Collection<String>> allRolesPermissions = getAllRolesAndPermissions(subject);
        Collection<String> allRoles = allRolesPermissions.get(0);
        Collection<String> allPermissions = allRolesPermissions.get(1);

        for (String r : allRoles) {
            System.out.println("role: " + r);
        }
        for (String p : allPermissions) {
            System.out.println("permission: " + p);
        }
    }

    /*
     * get CredentialsAuthorizationInfo for authenticated Subject
     */
    public static CredentialsAuthorizationInfo getCredentialsAuthorizationInfo(Subject subject) {
        LunaWebSecurityManager securityManager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
        CredentialsAuthorizationInfo authzInfo = null;
        Collection<Realm> realms = securityManager.getRealms();
        // Only the first LunaRealm in the manager's realm order is consulted, and the cast assumes
        // that it returns a CredentialsAuthorizationInfo; the result stays null when no realm is a
        // LunaRealm.
        for (Realm r : realms) {
            if (r instanceof LunaRealm) {
                authzInfo = (CredentialsAuthorizationInfo) ((LunaRealm) r).getAuthorizationInfo(subject.getPrincipals());
                break;
            }
        }
        return authzInfo;
    }

    public static List<Collection<String>> getAllRolesAndPermissions(Subject subject) {
        Collection<String> allRoles = new HashSet<String>();
        Collection<String> allPermissions = new HashSet<String>();
        // Both sets are added before any realm is read, so the list always holds two entries in
        // the fixed order roles then permissions, even when both are empty.
        List<Collection<String>> allRolesPermissions = new ArrayList<Collection<String>>();
        allRolesPermissions.add(allRoles);
        allRolesPermissions.add(allPermissions);

        LunaWebSecurityManager securityManager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
        Collection<Realm> realms = securityManager.getRealms();
        AuthorizationInfo authzInfo = null;
        // Unlike getCredentialsAuthorizationInfo, every LunaRealm is read and its results merged,
        // and null or empty collections are skipped. The HashSets drop duplicates, so two realms
        // that both grant role "admin" yield one "admin" entry.
        for (Realm r : realms) {
            if (r instanceof LunaRealm) {
                authzInfo = ((LunaRealm) r).getAuthorizationInfo(subject.getPrincipals());
                if (authzInfo != null) {
                    Collection<String> roles = authzInfo.getRoles();
                    Collection<String> permissions = authzInfo.getStringPermissions();
                    if (roles != null && roles.size() > 0) {
                        allRoles.addAll(roles);
                    }
                    if (permissions != null && permissions.size() > 0) {
                        allPermissions.addAll(permissions);
                    }
                }
            }
        }
        return allRolesPermissions;
    }

    /*
     * get luna User authenticated with the given ip address, username and password.
     * Returns null if authentication fails or the authenticated object is not available.
     */
    public static User getLunaUser(String ipAddress, String username, String password) {
        User user = null;

        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(username, password);
        token.setIpAddress(ipAddress);

        // Unknown account, wrong credentials and any other exception all end the same way: the
        // stack trace is printed and null is returned, so the result alone cannot tell these
        // causes apart.
        try {
            LunaWebSecurityManager securityManager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
            CredentialsAuthenticationInfo authc = securityManager.getCredentialsAuthenticationInfo(token);
            Authenticable authenticable = authc.getAuthenticable();
            // A User is returned only when the authentication info carries a non-null
            // Authenticable; otherwise user keeps its initial null.
            if (authenticable != null && authenticable instanceof Authenticable) {
                user = (User) authenticable;
            }
        } catch (UnknownAccountException ex) {
            ex.printStackTrace();
        } catch (IncorrectCredentialsException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return user;
    }


    /*
     * get User is the simplest way of retrieving a User object with a given username.
     * Callers need to check if the User object returned is null or not
     */
    public static User getUser(String username) {
        User user = null;

        // Failures are handled as in getLunaUser: any exception during the lookup prints a stack
        // trace and leaves user null.
        try {
            LunaWebSecurityManager securityManager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
            user = securityManager.getUser(username);
        } catch (UnknownAccountException ex) {
            ex.printStackTrace();
        } catch (IncorrectCredentialsException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return user;
    }
}
