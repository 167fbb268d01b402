package com.selmevia.security.server.realm;

import com.selmevia.security.realm.LunaRealm;

import org.apache.shiro.subject.PrincipalCollection;

public class WebServiceRealm extends LunaRealm {

    // the cache is there: the service's security manager always has a cache manager
    public void clearAllCachedAuthorizationInfo() {
        getAuthorizationCache().clear();
    }

    public void clearAuthenticationCache(PrincipalCollection principals) {
        clearCachedAuthenticationInfo(principals);
    }
}
