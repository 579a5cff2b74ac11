/*
 * Pairs a user id with a name; toString prints both as "id: …, name: …".
 */
package com.bradetix.mind42.models;

public class M42UserInfo {

    public String userId;
    public String name;

    @Override
    public String toString() {
        return String.format("id: %s, name: %s", userId, name);
    }
}
