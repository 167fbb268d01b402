package com.selmevia.insight.core.domain;

/**
 * What can log in.
 */
public interface Authenticable {
}
