// Stand-in for Facebook SDK 3's request error (see Session).
package com.facebook;

public class FacebookRequestError {

    public enum Category {
        AUTHENTICATION_RETRY, AUTHENTICATION_REOPEN_SESSION, CLIENT, OTHER
    }

    /**
     * Only some of the SDK's categories are defined; PERMISSION and THROTTLING are missing.
     */
    private final Category category;
    private final String message;

    FacebookRequestError(Category category, String message) {
        this.category = category;
        this.message = message;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorMessage() {
        return message;
    }
}
