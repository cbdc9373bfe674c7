/*
 * Read-only user profile filled from JSON by the inherited converter, with getters only.
 */
package com.meltetec.api.model;

public class Profile extends GenericJsonConverter {
    private String id;
    private String username;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
