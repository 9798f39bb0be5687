/*
 * Holds the login, logout and OAuth2 authorization paths; the throwing private constructor
 * prevents instances.
 */
package cz.alvidor.eforce.cangui.security;

public class SecurityConstants {
    public static final String LOGOUT_URI = "/j_spring_security_logout";
    public static final String LOGIN_URI = "/login";
    public static final String AUTHORIZATION_EP = "/login/oauth2/authorization";

    private SecurityConstants() {
        throw new AssertionError();
    }
}
