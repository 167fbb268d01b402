/*
 * Shiro realm over JDBC on the users and roles tables. Authentication loads the user by username,
 * then the stored password by id, and returns both for Shiro's credentials matcher. Authorization
 * joins roles to users through credentials_id. setDataSource must come first, because it creates
 * the JdbcTemplate that every query uses.
 */
package com.selmevia.security.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.CredentialsAuthorizationInfo;

import java.util.List;

import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Realm on the users database; roles and permissions are held per credentials id.
 */
public class LunaRealm extends AuthorizingRealm {

    private JdbcTemplate jdbcTemplate;

    private boolean sslEnabled;

    public void setDataSource(DataSource dataSource) {
        jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public User getUser(String username) {
        // Maps each matching row to a User and returns the first one, or null when there is none.
        List<User> users = jdbcTemplate.query("SELECT id, username, credentials_id FROM users WHERE username = ?",
                (rs, row) -> new User(rs.getInt(1), rs.getString(2), rs.getInt(3)), username);
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        // A UsernamePasswordToken's principal is its username.
        String username = (String) token.getPrincipal();
        User user = getUser(username);
        if (user == null) {
            throw new UnknownAccountException("No account for " + username);
        }
        // queryForObject throws when the id has no row.
        String password = jdbcTemplate.queryForObject("SELECT password FROM users WHERE id = ?", String.class, user.getId());
        return new CredentialsAuthenticationInfo(username, password, user, getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        CredentialsAuthorizationInfo info = new CredentialsAuthorizationInfo();
        // Each row adds its role, and a row with a null permission adds only the role. Roles are
        // kept in a set, so rows (manager, report:write) and (manager, null) give the role manager
        // once and one permission. The username comes from getAvailablePrincipal, which falls back
        // to the primary principal when none are stored under this realm's name.
        jdbcTemplate.query("SELECT r.role_name, r.permission FROM roles r JOIN users u ON u.credentials_id = r.credentials_id WHERE u.username = ?",
                rs -> {
                    info.addRole(rs.getString(1));
                    if (rs.getString(2) != null) {
                        info.addStringPermission(rs.getString(2));
                    }
                }, getAvailablePrincipal(principals));
        return info;
    }

    @Override
    public AuthorizationInfo getAuthorizationInfo(PrincipalCollection principals) {
        // Makes Shiro's protected method public so that code outside the realm can read a user's
        // authorization, cached or loaded.
        return super.getAuthorizationInfo(principals);
    }

    // cached per username, as authentication is
    @Override
    protected Object getAuthorizationCacheKey(PrincipalCollection principals) {
        // A subject rebuilt from the username alone, under any realm name, therefore reaches the
        // same entry as the logged-in subject.
        return getAvailablePrincipal(principals);
    }
}
