/*
 * XML answer listing a user's roles and permissions as string sets. The constructor copies both
 * collections into its own HashSets, which drops duplicates. The getters return those same sets,
 * and an empty instance marshals with no entries.
 */
package com.selmevia.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LunaAuthorizationInfo {

    private Set<String> roles = new HashSet<String>();

    private Set<String> permissions = new HashSet<String>();

    public LunaAuthorizationInfo() {}

    public LunaAuthorizationInfo(Collection<String> roles, Collection<String> permissions) {
        this.roles.addAll(roles);
        this.permissions.addAll(permissions);
    }

    public Set<String> getRoles() {
        return roles;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
