/*
 * Holds two public string constants, named for registration and for a token sent to the server.
 */
package se.velsalin.wemoapp;

public class WemoPreferences {
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
}
