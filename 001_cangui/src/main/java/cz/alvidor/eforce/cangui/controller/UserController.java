/*
 * Answers GET /api/user with a User built from the current security context, holding only the
 * authenticated name as e-mail, or null when nobody is authenticated.
 */
package cz.alvidor.eforce.cangui.controller;

import cz.alvidor.eforce.cangui.model.User;
import cz.alvidor.eforce.cangui.security.SecurityUtils;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/user")
public class UserController {

    @GetMapping(produces = "application/json")
    public User getUser() {
        return SecurityUtils.getCurrentUser();
    }
}
