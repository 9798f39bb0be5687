/*
 * Checks each inbound STOMP SUBSCRIBE and SEND frame before it reaches the broker or the message
 * handlers. The session UUID is taken from the frame's destination. The session must exist in
 * SessionService, and SessionAuthorization must grant read for subscribing or write for sending.
 * Every other command, CONNECT included, passes through untouched. A refusal is thrown as
 * NotFoundException or AccessDeniedException, which stops the frame. The error handler in
 * WebSocketSecurityConfig then puts the reason into the ERROR frame. Prototype scope gives each
 * injection point its own instance.
 */
package cz.alvidor.eforce.cangui.security;

import cz.alvidor.eforce.cangui.exception.NotFoundException;
import cz.alvidor.eforce.cangui.service.SessionService;
import cz.alvidor.eforce.cangui.util.SessionAuthorization;

import java.security.Principal;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SessionAuthorizationInterceptor implements ChannelInterceptor {
    private static final Logger logger = LoggerFactory.getLogger(SessionAuthorizationInterceptor.class);

    private SessionService service;
    private SessionAuthorization authorization;

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        StompHeaderAccessor headerAccessor = StompHeaderAccessor.wrap(message);
        StompCommand command = headerAccessor.getCommand();
        // Returning early also keeps a frame without a command away from the switch below.
        if (!isDesiredCommand(command)) return message;

        // Null for an anonymous connection; it is passed to the checks unchanged.
        Principal principal = headerAccessor.getUser();
        UUID id = idFromHeader(headerAccessor);

        switch (command) {
            case SUBSCRIBE:
                // Existence is checked first, so an unknown id is reported as not found rather
                // than as access denied.
                if (!service.exists(id)) {
                    logger.warn("{} tried to join non-existent session {}", principal, id);
                    throw NotFoundException.create("Ocarina Session", id);
                }

                if (!authorization.canRead(id, principal)) {
                    // The message names the user, or "Somebody" when there is no principal, and
                    // becomes the client's error text.
                    throw new AccessDeniedException((principal != null ? SecurityUtils.getUser(principal) : "Somebody") + " is unauthorized to join session " + id);
                }
                break;
            case SEND:
                if (!service.exists(id)) {
                    logger.warn("{} tried to write to non-existent session {}", principal, id);
                    throw NotFoundException.create("Ocarina Session", id);
                }

                // SEND needs write access, while SUBSCRIBE above only needs read access.
                if (!authorization.canWrite(id, principal)) {
                    throw new AccessDeniedException((principal != null ? SecurityUtils.getUser(principal) : "Somebody") + " is unauthorized to write to session " + id);
                }
                break;
        }

        return message;
    }

    private boolean isDesiredCommand(StompCommand command) {
        return command == StompCommand.SEND || command == StompCommand.SUBSCRIBE;
    }

    /**
     * Removes every "/" and every "session" from the destination. Both "/session/<uuid>" for
     * subscriptions and "/<uuid>" for sends reduce to the bare UUID. Any other leftover makes
     * UUID.fromString throw IllegalArgumentException, which also stops the frame.
     */
    private UUID idFromHeader(StompHeaderAccessor header) {
        return UUID.fromString(header.getDestination().replaceAll("(session)|/", ""));
    }

    @Autowired
    public void setAuthorization(SessionAuthorization authorization) {
        this.authorization = authorization;
    }

    @Autowired
    public void setService(SessionService service) {
        this.service = service;
    }
}
