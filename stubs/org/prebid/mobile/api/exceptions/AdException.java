// Stand-in replacement of the outside SDK's ad error: a type, a message and the stage it happened in.
package org.prebid.mobile.api.exceptions;

public class AdException extends Exception {
    public static final String INTERNAL_ERROR = "SDK internal error";

    public enum Stage { LOAD, SHOW }

    private final Stage stage;

    public AdException(String type, String message) {
        this(type, message, Stage.LOAD);
    }

    public AdException(String type, String message, Stage stage) {
        super(type + ": " + message);
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }
}
