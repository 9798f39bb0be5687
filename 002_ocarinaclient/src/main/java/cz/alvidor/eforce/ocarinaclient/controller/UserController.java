/*
 * Exposes GET /api/user, returning as JSON whatever User SecurityUtils.getCurrentUser() reports
 * for the caller; the controller holds no state and has no injected dependencies.
 */
package cz.alvidor.eforce.ocarinaclient.controller;

import cz.alvidor.eforce.ocarinaclient.model.User;
import cz.alvidor.eforce.ocarinaclient.security.SecurityUtils;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/user")
public class UserController {

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public User getUser() {
        return SecurityUtils.getCurrentUser();
    }

}
