/*
 * Serves the REST API under /api/session, which creates and updates sessions, reports a caller's
 * privilege and refreshes a session, all through SessionService. It also holds the STOMP handlers
 * for joining a session topic and broadcasting CAN messages to it. Writing REST calls are guarded
 * by @PreAuthorize expressions that call the SessionAuthorization bean's isOwner check. getSession
 * is the shared lookup that turns a missing session into NotFoundException. STOMP frames reach
 * these handlers only after SessionAuthorizationInterceptor has allowed them.
 */
package cz.alvidor.eforce.cangui.controller;

import cz.alvidor.eforce.cangui.exception.MismatchException;
import cz.alvidor.eforce.cangui.exception.NotFoundException;
import cz.alvidor.eforce.cangui.model.CanMessage;
import cz.alvidor.eforce.cangui.model.OcarinaSession;
import cz.alvidor.eforce.cangui.model.User;
import cz.alvidor.eforce.cangui.security.SecurityUtils;
import cz.alvidor.eforce.cangui.service.SessionService;

import java.security.Principal;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.SendTo;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/session")
public class SessionController {
    private static final Logger logger = LoggerFactory.getLogger(SessionController.class);
    private SessionService service;

    /**
     * Only logs; returning void sends nothing back to the subscriber. The principal is null on an
     * anonymous connection.
     */
    @SubscribeMapping("/session/{id}")
    public void joinSession(@DestinationVariable UUID id, Principal principal) {
        logger.info("{} subscribed to {}", principal != null ? SecurityUtils.getUser(principal) : "Somebody", id);
    }

    /**
     * The server time overwrites any client timestamp, and the message goes to every subscriber of
     * /session/{id}.
     */
    @MessageMapping("/{id}")
    @SendTo("/session/{id}")
    public CanMessage sendMessage(CanMessage message) {
        message.setTimeStamp(new Date());
        return message;
    }

    /**
     * isOwner receives the posted body itself, so ownership is judged on the session as submitted.
     * Success answers 201.
     */
    @PreAuthorize("@SessionAuthorization.isOwner(#session, #principal)")
    @ResponseStatus(HttpStatus.CREATED)
    @PostMapping(consumes = "application/json", produces = "application/json")
    public OcarinaSession createSession(@RequestBody OcarinaSession session, Principal principal) {
        return service.create(session);
    }

    @GetMapping(value = "/{id}", produces = "application/json")
    public OcarinaSession.Privilege getSessionPrivilege(@PathVariable UUID id) {
        User currentUser = SecurityUtils.getCurrentUser();

        OcarinaSession session = getSession(id);

        // A session with no owner gives everyone full access.
        if (session.getOwner() == null || session.getOwner().equals(currentUser)) {
            return OcarinaSession.Privilege.READ_WRITE;
        }

        OcarinaSession.Privilege privilege = session.getPermittedUsers().get(currentUser);
        // The public privilege replaces a missing or READ entry, whichever level it is.
        if (session.isPublic() && (privilege == null || privilege == OcarinaSession.Privilege.READ)) {
            privilege = session.getPublicPrivilege();
        }

        return privilege;
    }

    @PreAuthorize("@SessionAuthorization.isOwner(#id, #principal)")
    @PutMapping(value = "/{id}", consumes = "application/json", produces = "application/json")
    public OcarinaSession updateSession(@PathVariable UUID id, @RequestBody OcarinaSession session, Principal principal) {
        // Missing ids fail here with NotFoundException before any comparison.
        OcarinaSession oldSession = getSession(id);

        // Stops a body for another session being saved under this path.
        if (!oldSession.getId().equals(session.getId())) throw MismatchException.create("UUID", id, session.getId());
        // Objects.equals counts two null owners as equal, so ownership can't be changed through an
        // update.
        if (!Objects.equals(oldSession.getOwner(), session.getOwner())) throw  MismatchException.create("Owner", oldSession.getOwner(), session.getOwner());

        return service.update(session);
    }

    @PreAuthorize("@SessionAuthorization.isOwner(#id, #principal)")
    @PutMapping(value = "/{id}/refresh", produces = "application/json")
    public OcarinaSession refreshSession(@PathVariable UUID id, Principal principal) {
        // The service returns null for an unknown id, which is reported as not found.
        OcarinaSession session = service.refresh(id);
        if (session == null) throw NotFoundException.create("Ocarina Session", id);

        return session;
    }

    /**
     * Has no mapping, so it is only a helper for the handlers above.
     */
    public OcarinaSession getSession(UUID id) {
        OcarinaSession session = service.get(id);
        if (session == null) throw NotFoundException.create("Ocarina Session", id);

        return session;
    }

    @Autowired
    public void setService(SessionService sessionService) {
        this.service = sessionService;
    }
}
