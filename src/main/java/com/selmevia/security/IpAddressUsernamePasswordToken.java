/*
 * Username-password token that stores the caller's IP address in Shiro's host field, where getHost
 * reads it back.
 */
package com.selmevia.security;

import org.apache.shiro.authc.UsernamePasswordToken;

public class IpAddressUsernamePasswordToken extends UsernamePasswordToken {

    public IpAddressUsernamePasswordToken(String username, String password) {
        super(username, password);
    }

    public void setIpAddress(String ipAddress) {
        setHost(ipAddress);
    }
}
