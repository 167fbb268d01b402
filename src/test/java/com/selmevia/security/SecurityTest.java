/*
 * Integration tests that load the web application context, send requests through MockMvc with the
 * Shiro filter in front, and check XML answers by XPath. Credentials travel either as a LunaToken
 * XML body or as a Base64 user:password Authc header. The tests rely on existing rows for alice,
 * bob and admin. The purge tests change rows and show that the change stays hidden until the
 * matching cache is purged.
 */
package com.selmevia.security;

import static org.junit.Assert.*;
import static org.springframework.http.MediaType.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.util.DebugTool;
import com.selmevia.security.web.LunaWebServiceController;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.client.MockMvcClientHttpRequestFactory;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * Security's jobs on its own context; only the purge tests change the database.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/applicationContext.xml")
public class SecurityTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private Filter shiroFilter;

    private MockMvc mvc;

    private JdbcTemplate db;

    @Before
    public void setUp() {
        // With the filter added, requests pass through Shiro before reaching the controllers.
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(shiroFilter).build();
        // Changes rows directly, behind the service's caches.
        db = new JdbcTemplate(context.getBean(DataSource.class));
    }

    private static String lunaToken(String username, String password) {
        // There is no ipAddress element, so it unmarshals as null.
        return "<lunaToken><username>" + username + "</username><password>" + password + "</password></lunaToken>";
    }

    private static MockHttpServletRequestBuilder token(String path, String username, String password) {
        return post(path).contentType(APPLICATION_XML).content(lunaToken(username, password));
    }

    private static MockHttpServletRequestBuilder authc(String path, String usernamePassword) {
        // getBytes uses the platform charset, which matches the client realm's UTF-8 for ASCII
        // credentials.
        return get(path).header("Authc", Base64.encodeToString(usernamePassword.getBytes()));
    }

    private void expect(MockHttpServletRequestBuilder request, String xpath, String value) throws Exception {
        // The XPath string value of an element joins all its descendant text, which is what the
        // expected strings rely on.
        mvc.perform(request).andExpect(xpath(xpath).string(value));
    }

    @Test
    public void authcAnswersTheUserOnlyForRightCredentials() throws Exception {
        // username, authenticated, user (id, username, credentialsId; no password)
        expect(token("/service/authc", "alice", "alice123"), "/*", "alicetrue2alice2");
        // Under the /app prefix, a request that accepts JSON must get a JSON answer.
        mvc.perform(token("/app/service/authc", "alice", "alice123").accept(APPLICATION_JSON))
                .andExpect(content().contentType(APPLICATION_JSON));
        // A refused login has no user element, so only the username and false remain.
        expect(token("/service/authc", "alice", "wrong"), "/lunaAuthenticationInfo", "alicefalse");
        expect(token("/service/authc", "nobody", "alice123"), "/lunaAuthenticationInfo", "nobodyfalse");
    }

    @Test
    public void authzAndUserAnswerOnlyToASuperUser() throws Exception {
        // Counts alice's entries equal to manager or report:write; both are present, so the count
        // is 2.
        expect(authc("/service/authz/alice", "admin:admin123"), "count(/*/*[.='manager' or .='report:write'])", "2");
        // A wrong super user password, a caller without the super user role and an unknown user
        // each expect no child elements.
        expect(authc("/service/authz/alice", "admin:wrong"), "count(/*/*)", "0");
        expect(authc("/service/authz/alice", "alice:alice123"), "count(/*/*)", "0");
        expect(authc("/service/authz/nobody", "admin:admin123"), "count(/*/*)", "0");
        // Bob's record: id 3, username bob, credentialsId 3.
        expect(authc("/app/service/bob", "admin:admin123"), "/user", "3bob3");
    }

    @Test
    public void rolesChangedInTheDatabaseShowAfterAnAuthzPurge() throws Exception {
        expect(authc("/service/authz/bob", "admin:admin123"), "/*/roles", "viewer");
        db.update("UPDATE roles SET role_name = 'auditor' WHERE credentials_id = 3");
        // A purge with a wrong password must leave the cached roles, so viewer still shows.
        mvc.perform(token("/service/cache/authz/purge", "alice", "wrong"));
        expect(authc("/service/authz/bob", "admin:admin123"), "/*/roles", "viewer");
        mvc.perform(token("/service/cache/authz/purge", "alice", "alice123"));
        // After a purge with valid credentials, the roles are read from the database again.
        expect(authc("/service/authz/bob", "admin:admin123"), "/*/roles", "auditor");
    }

    @Test
    public void aPasswordChangedInTheDatabaseCountsAfterAnAuthcPurge() throws Exception {
        expect(token("/service/authc", "bob", "bob123"), "/*/authenticated", "true");
        db.update("UPDATE users SET password = 'changed' WHERE username = 'bob'");
        // Expected to be refused until bob's cached authentication is purged.
        expect(token("/service/authc", "bob", "changed"), "/*/authenticated", "false");
        mvc.perform(token("/service/cache/authc/bob", "alice", "alice123"));
        expect(token("/service/authc", "bob", "changed"), "/*/authenticated", "true");
    }

    @Test
    public void checkSslAnswersTheRealmSetting() throws Exception {
        // Expects the realm's sslEnabled setting, which is false in this context.
        mvc.perform(get("/service/checkSsl")).andExpect(content().string("false"));
    }

    @Test
    public void debugToolAnswersRolesAndUsers() {
        Subject subject = new Subject.Builder().principals(new SimplePrincipalCollection("alice", "test")).buildSubject();
        // Index 1 holds the permissions.
        assertTrue(DebugTool.getAllRolesAndPermissions(subject).get(1).contains("report:write"));
        assertTrue(DebugTool.getCredentialsAuthorizationInfo(subject).getRoles().contains("manager"));
        assertEquals(2, DebugTool.getLunaUser("127.0.0.1", "alice", "alice123").getId());
        // A wrong password yields null rather than an exception.
        assertNull(DebugTool.getLunaUser("127.0.0.1", "alice", "wrong"));
        assertEquals(3, DebugTool.getUser("bob").getCredentialsId());
    }

    @Test
    public void clientRealmLogsInReadsRolesAndIsPurgedThroughTheService() throws Exception {
        WebServiceClientRealm realm = new WebServiceClientRealm();
        // The client realm's HTTP calls go into this MockMvc in-process, so serviceUrl needs only
        // a host.
        realm.setRestTemplate(new RestTemplate(new MockMvcClientHttpRequestFactory(mvc)));
        realm.setServiceUrl("http://localhost");
        realm.setSuperUsername("admin");
        realm.setSuperPassword("admin123");
        DefaultWebSecurityManager client = new DefaultWebSecurityManager(realm);
        // Without a cache manager there would be no authorization cache to count or purge.
        client.setCacheManager(new MemoryConstrainedCacheManager());
        PrincipalCollection alice = client.authenticate(new UsernamePasswordToken("alice", "alice123")).getPrincipals();
        // Alice's roles are loaded once through the service and then cached.
        assertTrue(client.hasRole(alice, "manager") && client.isPermitted(alice, "report:write"));
        try {
            client.authenticate(new UsernamePasswordToken("alice", "wrong"));
            fail();
        } catch (AuthenticationException expected) {
        }
        // Only alice's authorization was loaded, so there is one entry.
        assertEquals(1, realm.getAuthorizationCache().size());
        ThreadContext.bind(client); // the purge, served by the client application
        // While bound, SecurityUtils on this thread returns the client's manager.
        context.getBean(LunaWebServiceController.class).clearAuthzCache(lunaToken("alice", "alice123"));
        // Unbinds it so that later tests on this thread do not find the client's manager.
        ThreadContext.remove();
        // The purge emptied the client realm's cache.
        assertEquals(0, realm.getAuthorizationCache().size());
    }
}
