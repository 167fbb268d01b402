/*
 * Exposes HTTP endpoints that log in with credentials from an XML body or from a Base64 Authc
 * header, and return authentication info, authorization info or user records produced by the
 * injected Security object. Bodies are unmarshalled into a LunaToken with the injected
 * Jaxb2Marshaller. If that step fails, the token keeps a null IP address, username and password,
 * and the login call still runs with them. The header-based endpoints share
 * getLunaAuthenticationInfoBySuperUser, which logs in the header's user and only then looks up the
 * named user. The cache endpoints log in from the body and clear realm caches when the current
 * Shiro Subject is authenticated; another endpoint reports the first LunaRealm's SSL flag.
 */
package com.selmevia.security.web;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.realm.LunaRealm;
import com.selmevia.security.server.Security;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.io.StringReader;
import java.util.Collection;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Web service controller.
 */
@Controller
public class LunaWebServiceController {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    protected final Log logger = LogFactory.getLog(getClass());

    /**
     * Stays null until setJaxb2Marshaller is called; every endpoint that reads a body depends on
     * it.
     */
    private Jaxb2Marshaller jaxb2Marshaller = null;

    /**
     * Set through setSecurity; every login and user lookup in the endpoints goes through this
     * object.
     */
    private Security security;

    public LunaWebServiceController() {}

    public void setJaxb2Marshaller(Jaxb2Marshaller marshaller) {
        this.jaxb2Marshaller = marshaller;
    }

    public void setSecurity(Security sc) {
        security = sc;
    }

    /*
     * Logs in with the ip address, username and password given as an XML token in the request body.
     */
    @RequestMapping(value = "/**/service/authc", method = RequestMethod.POST)
    public @ResponseBody
    LunaAuthenticationInfo authc(@RequestBody String body) {
        Source source = new StreamSource(new StringReader(body));
        // A placeholder with null fields, so that a failed unmarshal still leaves a token to read;
        // the login then receives nulls instead of the method failing at this point.
        LunaToken lunaToken = new LunaToken(null, null, null);
        try {
            lunaToken = (LunaToken) jaxb2Marshaller.unmarshal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LunaAuthenticationInfo authcInfo = security.webServiceLogin(lunaToken.getIpAddress(), lunaToken.getUsername(), lunaToken.getPassword());
        logger.info("authc(..): username = " + lunaToken.getUsername());
        return authcInfo;
    }
    
    @RequestMapping(value = "/**/service/authz/{user}", method = RequestMethod.GET, headers = {"Accept=application/xml, application/json"})
    public @ResponseBody
    LunaAuthorizationInfo authz(@RequestHeader(value = "Authc") String authcStr, @PathVariable String user) {
        // Starts as an empty info object, so a failed super-user login or an unknown user returns
        // it unchanged rather than null.
        LunaAuthorizationInfo lunaAuthorizationInfo = new LunaAuthorizationInfo();
        LunaAuthenticationInfo userAuthcInfo = this.getLunaAuthenticationInfoBySuperUser(authcStr, user);
        User userForAuthz = (userAuthcInfo == null) ? null : userAuthcInfo.getUser();
        if (userForAuthz != null) {
            // Authorization is looked up by the found user's username and credentials id, not by
            // the raw path value.
            int credentialsId = userForAuthz.getCredentialsId();
            lunaAuthorizationInfo =  security.webServiceLunaAuthorizationInfo(userForAuthz.getUsername(), credentialsId);
        }
        return lunaAuthorizationInfo;
    }

    /*
     * Returns the User object for the given user name, looked up with the super user
     * credentials from the Authc header.
     */
    @RequestMapping(value = "/**/service/{user}", method = RequestMethod.GET, headers = {"Accept=application/xml, application/json"})
    public @ResponseBody User user(@RequestHeader(value = "Authc") String authcStr, @PathVariable String user) {
        logger.debug("/service/{user}: username = " + user);
        LunaAuthenticationInfo info = getLunaAuthenticationInfoBySuperUser(authcStr, user);
        logger.debug("user(), info is null? " + ((info == null) ? "yes" : ("no " + info.getUsername())));
        User userObj = (info == null) ? null : info.getUser();
        logger.debug("userObj is null? " + ((userObj == null) ? "yes" : ("no " + userObj.getId())));
        return userObj;
    }

    protected LunaAuthenticationInfo getLunaAuthenticationInfoBySuperUser(String authcStr, String user) {
        logger.debug("authz(..): username = " + user);
        LunaAuthenticationInfo userAuthcInfo = null;
        String authUser = null;
        String authPassword = null;
        // check first to make sure there is an user and password embedded in the Authc HTTP header
        if(authcStr != null) {
            // The header is expected to hold Base64 of "name:password". Splitting with a limit of
            // 2 keeps any later colons in the password, so "admin:pa:ss" gives name "admin" and
            // password "pa:ss". A decoded value with no colon leaves both null.
            authcStr = Base64.decodeToString(authcStr);
            String[] authArrays = authcStr.split(":", 2);
            if(authArrays != null && authArrays.length > 1) {
                authUser = authArrays[0];
                authPassword = authArrays[1];
            }
        }
        // Each failure path only logs and leaves the result null: a missing path user, missing
        // header credentials, or a failed super-user login.
        if (user == null) {
            logger.error("authz(..): user is not specified.");
        }
        else if (authUser == null || authPassword == null) {
                logger.error("authz(..): authUser and authPassword are not specified.");
        }
        else {
            // The super user logs in with no IP address. Only when that returns authenticated info
            // is the requested user looked up, also with no IP address.
            LunaAuthenticationInfo authcInfo = security.webServiceLogin(null, authUser, authPassword, true);
            logger.debug("authcInfo is null? " + ((authcInfo == null) ? "yes" : "no"));
            if (authcInfo == null || !authcInfo.isAuthenticated()) {
                logger.error("authz(..): authUser authentication failed for user = " + authUser);
            }
            else {
                userAuthcInfo = security.webServiceLunaAuthenticationInfo(null, user);
                logger.debug("userAuthcInfo is null? " + ((userAuthcInfo == null) ? "yes" : ("no " + userAuthcInfo.getUsername())));
            }
        }
        return userAuthcInfo;
    }

    /**
     * The mapping names no HTTP method, so a request with any method reaches this endpoint.
     */
    @RequestMapping(value = "/**/service/cache/authz/purge", headers = {"Accept=application/xml, application/json"})
    public @ResponseBody
    LunaAuthenticationInfo clearAuthzCache(@RequestBody String body) {
        Source source = new StreamSource(new StringReader(body));
        LunaToken lunaToken = new LunaToken(null, null, null);
        try {
            lunaToken = (LunaToken) jaxb2Marshaller.unmarshal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LunaAuthenticationInfo authcInfo = security.webServiceLogin(lunaToken.getIpAddress(), lunaToken.getUsername(), lunaToken.getPassword());
        Subject subject = SecurityUtils.getSubject();
        logger.debug("username = " + subject.getPrincipal() + ", authenticated = " + subject.isAuthenticated());
        // The check follows the login call and reads the current Subject, so caches are cleared
        // only when that Subject is authenticated at this point; authcInfo is returned whether or
        // not anything was cleared.
        if (subject.isAuthenticated()) {
            DefaultWebSecurityManager manager = (DefaultWebSecurityManager) SecurityUtils.getSecurityManager();
            Collection<Realm> realms = manager.getRealms();
            // Every WebServiceRealm drops all of its cached authorization info, and every
            // WebServiceClientRealm clears its authorization cache; other realms are left alone.
            for (Realm r : realms) {
                if (r instanceof WebServiceRealm) {
                    ((WebServiceRealm) r).clearAllCachedAuthorizationInfo();
                }
                else if (r instanceof WebServiceClientRealm) {
                    ((WebServiceClientRealm) r).clearAllAuthorizationCache();
                }
            }
        }
        return authcInfo;
    }

    @RequestMapping(value = "/**/service/cache/authc/{user}", method = RequestMethod.POST, headers = {"Accept=application/xml, application/json"})
    public @ResponseBody LunaAuthenticationInfo clearAuthcCache(@RequestBody String body, @PathVariable String user) {
        Source source = new StreamSource(new StringReader(body));
        LunaToken lunaToken = new LunaToken(null, null, null);
        // The path user serves as both the principal and the realm name of the collection used as
        // the cache key.
        SimplePrincipalCollection principal = new SimplePrincipalCollection(user, user);
        try {
            lunaToken = (LunaToken) jaxb2Marshaller.unmarshal(source);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LunaAuthenticationInfo authcInfo = security.webServiceLogin(lunaToken.getIpAddress(), lunaToken.getUsername(), lunaToken.getPassword());

        Subject subject = SecurityUtils.getSubject();
        logger.debug("username = " + subject.getPrincipal() + ", authenticated = " + subject.isAuthenticated());

        if (subject.isAuthenticated()) {
            DefaultWebSecurityManager manager = (DefaultWebSecurityManager) SecurityUtils.getSecurityManager();
            Collection<Realm> realms = manager.getRealms();
            // Only WebServiceRealm caches are cleared here, and only the entry for that one
            // principal; the returned authcInfo does not depend on whether anything was cleared.
            for (Realm r : realms) {
                if (r instanceof WebServiceRealm) {
                    ((WebServiceRealm) r).clearAuthenticationCache(principal);
                }
            }
        }
        return authcInfo;
    }

    /**
     * Mapped without the leading wildcard used by the other endpoints, so only this exact path
     * matches.
     */
    @RequestMapping(value = "/service/checkSsl", method = RequestMethod.GET)
    public @ResponseBody
    Boolean isSslEnabled() {
        boolean sslEnabled = false;
        DefaultWebSecurityManager manager = (DefaultWebSecurityManager) SecurityUtils.getSecurityManager();
        Collection<Realm> realms = manager.getRealms();
        // The first LunaRealm decides the answer; with no LunaRealm present the result stays
        // false.
        for (Realm r : realms) {
            if (r instanceof LunaRealm) {
                sslEnabled = ((LunaRealm) r).isSslEnabled();
                break;
            }
        }
        return sslEnabled;
    }
}
