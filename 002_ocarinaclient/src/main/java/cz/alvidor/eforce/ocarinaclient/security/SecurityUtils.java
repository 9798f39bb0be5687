package cz.alvidor.eforce.ocarinaclient.security;

import cz.alvidor.eforce.ocarinaclient.model.User;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityUtils {

    /**
     * Get User object for current SecurityContext
     * @return the signed-in user, or null while nobody is signed in
     */
    public static User getCurrentUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }

        User user = new User();
        user.setEmail(authentication.getName());
        return user;
    }
}
