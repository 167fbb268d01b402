/*
 * Web security manager that gives direct lookups through the first configured LunaRealm,
 * subclasses included. getCredentialsAuthenticationInfo runs that realm's authentication and
 * credentials check without logging a subject in, so a wrong password throws
 * AuthenticationException. getLunaRealm returns null when no such realm is configured.
 */
package com.selmevia.security.mgt;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.realm.LunaRealm;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

public class LunaWebSecurityManager extends DefaultWebSecurityManager {

    public CredentialsAuthenticationInfo getCredentialsAuthenticationInfo(AuthenticationToken token) {
        return (CredentialsAuthenticationInfo) getLunaRealm().getAuthenticationInfo(token);
    }

    public User getUser(String username) {
        return getLunaRealm().getUser(username);
    }

    private LunaRealm getLunaRealm() {
        for (Realm r : getRealms()) {
            if (r instanceof LunaRealm) {
                return (LunaRealm) r;
            }
        }
        return null;
    }
}
