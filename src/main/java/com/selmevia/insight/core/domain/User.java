/*
 * JAXB-bound account record: field access marshals the private fields directly, and the protected
 * no-arg constructor lets JAXB create instances when reading XML. credentialsId is the value
 * LunaRealm joins against the roles table to find this user's roles.
 */
package com.selmevia.insight.core.domain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class User implements Authenticable {

    private int id;

    private String username;

    private int credentialsId;

    protected User() {}

    public User(int id, String username, int credentialsId) {
        this.id = id;
        this.username = username;
        this.credentialsId = credentialsId;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public int getCredentialsId() {
        return credentialsId;
    }
}
