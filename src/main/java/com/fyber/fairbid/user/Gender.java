/*
 * Each gender carries a one-letter code in its public field.
 */
package com.fyber.fairbid.user;

public enum Gender {
    MALE("m"),
    FEMALE("f"),
    OTHER("o");

    public final String code;

    Gender(String code) {
        this.code = code;
    }
}
