package com.lanrinex.mobile.data;

/**
 * The reason a request failed, readable by the app.
 */
public class ErrorInfo {

    private final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
