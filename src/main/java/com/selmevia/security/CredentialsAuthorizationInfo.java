/*
 * Shiro's SimpleAuthorizationInfo under its own name; LunaRealm fills one per lookup.
 */
package com.selmevia.security;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

public class CredentialsAuthorizationInfo extends SimpleAuthorizationInfo {
}
