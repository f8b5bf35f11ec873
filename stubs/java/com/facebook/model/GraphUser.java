// Stand-in for Facebook SDK 3's GraphUser (see com.facebook.Session).
package com.facebook.model;

public class GraphUser {

    private final String id;
    private final String name;
    private final String email;

    public GraphUser(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Only email answers here; any other property gives null, unlike the SDK's user object.
     */
    public Object getProperty(String property) {
        return "email".equals(property) ? email : null;
    }
}
