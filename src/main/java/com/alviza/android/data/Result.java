/*
 * Error and status constants for server calls. Each error carries a user-facing title and hint.
 */
package com.alviza.android.data;

public class Result {
    /**
     * Each constant pairs a short title with a hint that tells the user what to do next.
     */
    public static enum Error {
        InternalError("Internal error", "try again"),
        MissingUidToken("Missing login", "sign in again"),
        Unauthorized("Unauthorized", "sign in again"),
        ServerNotResponding("Server not responding", "check your internet connection and try again shortly"),
        NoInternet("Internet issues", "check your connection"),
        BackupDisabled("Backup disabled", "enable backup"),
        Error("Unspecified error", "try again"),
        NotFound("User not found", "sign in again"),
        /**
         * Shares its title and hint with ServerNotResponding, so users see the same message for
         * both.
         */
        EmptyResponse("Server not responding", "check your internet connection and try again shortly"),
        Limit("Limit reached", "upgrade to increase your limits"),
        Other("Other issue", "try again shortly");

        public String title;
        public String hint;

        Error(String title, String hint) {
            this.title = title;
            this.hint = hint;
        }
    }

    /**
     * Tells whether the account was already known or was newly created.
     */
    public static enum STATUS {
        EXISTING_USER,
        NEW_USER
    }
}
