/*
 * XML login request carrying IP address, username and password, which the client realm posts to
 * the service's authc endpoint. Any element missing from the XML, such as ipAddress in the tests,
 * stays null.
 */
package com.selmevia.security;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LunaToken {

    private String ipAddress;

    private String username;

    private String password;

    protected LunaToken() {}

    public LunaToken(String ipAddress, String username, String password) {
        this.ipAddress = ipAddress;
        this.username = username;
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
