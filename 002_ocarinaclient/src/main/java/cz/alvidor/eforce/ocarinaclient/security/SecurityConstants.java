/*
 * Holds the login, logout and OAuth2 authorization paths, the last built on the login path; the
 * private constructor throws to block instances.
 */
package cz.alvidor.eforce.ocarinaclient.security;

public class SecurityConstants {

    public static final String LOGOUT_URI = "/j_spring_security_logout";
    public static final String LOGIN_URI = "/login";
    public static final String AUTHORIZATION_EP = LOGIN_URI + "/oauth2/authorization";

    private SecurityConstants() {
        throw new AssertionError();
    }
}
