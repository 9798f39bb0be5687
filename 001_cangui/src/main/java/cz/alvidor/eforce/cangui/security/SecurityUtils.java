/*
 * Turns a Principal or the current SecurityContext authentication into a fresh User with only the
 * e-mail set. getUser reads the email claim from a JWT token and falls back to the principal's
 * name for any other kind. getCurrentUser always uses the authentication name, which for a JWT
 * token need not equal its email claim, so the two methods can give different users for one
 * caller.
 */
package cz.alvidor.eforce.cangui.security;

import cz.alvidor.eforce.cangui.model.User;

import java.security.Principal;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class SecurityUtils {

    /**
     * Get User object from JWT Principal
     * @param principal {@link java.security.Principal}
     * @return User representing the passed Principal instance
     */
    public static User getUser(Principal principal) {
        if (principal == null) return null;

        User user = new User();
        if (principal instanceof JwtAuthenticationToken) {
            JwtAuthenticationToken authToken = (JwtAuthenticationToken) principal;
            // A token without an email claim yields a User whose e-mail is null.
            user.setEmail(((Jwt) authToken.getPrincipal()).getClaim("email"));
        } else {
            user.setEmail(principal.getName());
        }

        return user;
    }

    /**
     * Get User object for current SecurityContext
     */
    public static User getCurrentUser() {
        SecurityContext context = SecurityContextHolder.getContext();

        Authentication authentication = context.getAuthentication();
        // Null when unauthenticated; callers then compare owners and permissions against null.
        if (authentication != null) {
            User user = new User();
            user.setEmail(authentication.getName());

            return user;
        }

        return null;
    }
}
