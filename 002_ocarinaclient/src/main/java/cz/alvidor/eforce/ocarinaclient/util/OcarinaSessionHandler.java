/*
 * Bridges a STOMP session to the serial side: once connected it subscribes to the destination
 * named after the session UUID, has each frame converted into a CanMessage and hands the outgoing
 * ones to the session service for sending.
 */
package cz.alvidor.eforce.ocarinaclient.util;

import cz.alvidor.eforce.ocarinaclient.exception.InvalidDataException;
import cz.alvidor.eforce.ocarinaclient.model.CanMessage;
import cz.alvidor.eforce.ocarinaclient.service.SessionService;

import java.lang.reflect.Type;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

public class OcarinaSessionHandler extends StompSessionHandlerAdapter {
    private final static Logger logger = LoggerFactory.getLogger(OcarinaSessionHandler.class);
    private UUID sessionId;
    private SessionService service;

    public OcarinaSessionHandler(UUID sessionId, SessionService service) {
        this.sessionId = sessionId;
        this.service = service;
    }

    @Override
    public void afterConnected(StompSession stompSession, StompHeaders stompHeaders) {
        stompSession.subscribe("/session/" + sessionId, new StompFrameHandler() {
            @Override
            public void handleFrame(StompHeaders stompHeaders, Object o) {
                if (o instanceof CanMessage) {
                    CanMessage message = (CanMessage) o;
                    // Messages marked incoming are ignored here; only OUTGOING ones reach
                    // service.send.
                    if (message.getDirection() == CanMessage.Direction.OUTGOING) {
                        try {
                            service.send(message);
                        } catch (InvalidDataException e) {
                            logger.warn(e.getMessage());
                        }
                    }
                } else {
                    logger.error("Received message of unsupported type - {}", o.getClass().getName());
                }
            }

            @Override
            public Type getPayloadType(StompHeaders stompHeaders) {
                // Tells the message converter to build a CanMessage from every frame payload.
                return CanMessage.class;
            }
        });
    }
}
