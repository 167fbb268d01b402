/*
 * Shiro realm for a client application that asks a remote security web service instead of a
 * database. A login posts the token as a LunaToken to serviceUrl/service/authc. A role check GETs
 * serviceUrl/service/authz/{username}, sending the super user's credentials in an Authc header.
 * serviceUrl and the super user's name and password must be set before the realm is used. When a
 * cache manager is present, results go through AuthorizingRealm's caches.
 */
package com.selmevia.security.client.realm;

import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;

import java.nio.charset.StandardCharsets;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.http.RequestEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Realm of a client application, on the web service of Security at serviceUrl.
 */
public class WebServiceClientRealm extends AuthorizingRealm {

    /**
     * Sends real HTTP by default; setRestTemplate swaps it, for example for a template backed by
     * MockMvc.
     */
    private RestTemplate restTemplate = new RestTemplate();

    private String serviceUrl;

    private String superUsername;

    private String superPassword;

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setSuperUsername(String superUsername) {
        this.superUsername = superUsername;
    }

    public void setSuperPassword(String superPassword) {
        this.superPassword = superPassword;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // The cast requires a UsernamePasswordToken. Its host, normally the IP address, becomes
        // the LunaToken's ipAddress.
        UsernamePasswordToken upToken = (UsernamePasswordToken) token;
        LunaToken lunaToken = new LunaToken(upToken.getHost(), upToken.getUsername(), new String(upToken.getPassword()));
        LunaAuthenticationInfo info = restTemplate.postForObject(serviceUrl + "/service/authc", lunaToken, LunaAuthenticationInfo.class);
        // The service alone decides; a refusal becomes IncorrectCredentialsException, so Shiro
        // reports a failed login.
        if (!info.isAuthenticated()) {
            throw new IncorrectCredentialsException("Login refused for " + upToken.getUsername());
        }
        // The token's own password is returned as the credentials, so a matcher that compares
        // token and info finds them equal.
        return new CredentialsAuthenticationInfo(info.getUsername(), upToken.getPassword(), info.getUser(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Authc header value: Base64 of superUsername, a colon and superPassword, encoded as
        // UTF-8.
        String authc = Base64.encodeToString((superUsername + ":" + superPassword).getBytes(StandardCharsets.UTF_8));
        // getAvailablePrincipal gives the username, the first principal stored at login, and it
        // fills the {user} path variable.
        LunaAuthorizationInfo info = restTemplate.exchange(RequestEntity.get(serviceUrl + "/service/authz/{user}", getAvailablePrincipal(principals))
                .header("Authc", authc).build(), LunaAuthorizationInfo.class).getBody();
        SimpleAuthorizationInfo authzInfo = new SimpleAuthorizationInfo(info.getRoles());
        authzInfo.setStringPermissions(info.getPermissions());
        return authzInfo;
    }

    /**
     * Forces every later role check to ask the service again. The cache is null when the realm
     * runs without one.
     */
    public void clearAllAuthorizationCache() {
        Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
        if (cache != null) {
            cache.clear();
        }
    }
}
