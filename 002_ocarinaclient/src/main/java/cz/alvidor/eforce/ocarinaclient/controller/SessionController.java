/*
 * Serves the single current session over /api/session and hands every call to SessionService.
 * Creating, updating and stopping pass a method-security check first. Reading the session and
 * reading or switching the address mode carry no such check. POST answers 201 and DELETE 204. The
 * mode set here is the one AddressController turns into the remote base URI.
 */
package cz.alvidor.eforce.ocarinaclient.controller;

import cz.alvidor.eforce.ocarinaclient.model.OcarinaSession;
import cz.alvidor.eforce.ocarinaclient.service.AddressService;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/session")
public class SessionController {

    private SessionService service;

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public OcarinaSession getSession() {
        return service.getSession();
    }

    /**
     * The SpEL expression calls canModify() on the bean named SessionAuthorization; a false result
     * rejects the request before create runs.
     */
    @PreAuthorize("@SessionAuthorization.canModify()")
    @ResponseStatus(HttpStatus.CREATED)
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public OcarinaSession createSession(@RequestBody OcarinaSession session) {
        return service.create(session);
    }

    @PreAuthorize("@SessionAuthorization.canModify()")
    @PutMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public OcarinaSession updateSession(@RequestBody OcarinaSession session) {
        return service.update(session);
    }

    @PreAuthorize("@SessionAuthorization.canModify()")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @DeleteMapping
    public void stopSession() {
        service.stop();
    }

    @GetMapping(value = "/mode", produces = MediaType.APPLICATION_JSON_VALUE)
    public AddressService.CanGuiAddress getMode() {
        return service.getCanGuiAddress();
    }

    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PutMapping(value = "/mode", consumes = MediaType.APPLICATION_JSON_VALUE)
    public void setMode(@RequestBody AddressService.CanGuiAddress mode) {
        service.setCanGuiAddress(mode);
    }

    @Autowired
    public void setService(SessionService service) {
        this.service = service;
    }

}
