package cz.alvidor.eforce.cangui.service;

import cz.alvidor.eforce.cangui.model.OcarinaSession;
import cz.alvidor.eforce.cangui.util.SessionAuthorization;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Class keeps track of all OcarinaSession instances currently in memory.
 * Sessions are valid only for application runtime and they are deleted after a period of inactivity.
 */
@Service
public class SessionService {
    private static final Logger logger = LoggerFactory.getLogger(SessionService.class);
    @Value("${ocarina.session.timeout}")
    private int sessionTimeout;

    private Map<UUID, OcarinaSession> sessions = new ConcurrentHashMap<>();
    private SessionAuthorization authorization;

    /**
     * Creates new session, assigned unique id and put in to session storage.
     *
     * @param session OcarinaSession to save
     * @return created OcarinaSession with assigned id
     */
    public OcarinaSession create(OcarinaSession session) {
        UUID id = UUID.randomUUID();
        session.setId(id);
        session.setExpiration(new Date(System.currentTimeMillis() + sessionTimeout));
        sessions.put(id, session);
        logger.info("Successfully created new session - {}", id);
        return session;
    }

    /**
     * Performs session expiration prolongation and adds session to session storage.
     *
     * @param session OcarinaSession to update
     * @return updated OcarinaSession
     */
    public OcarinaSession update(OcarinaSession session) {
        session.setExpiration(new Date(System.currentTimeMillis() + sessionTimeout));
        sessions.put(session.getId(), session);
        return session;
    }

    /**
     * @param id session id
     * @return session instance
     */
    public OcarinaSession get(UUID id) {
        return sessions.get(id);
    }

    public Map<UUID, OcarinaSession> getSessions() {
        return sessions;
    }

    public boolean exists(UUID id) {
        return sessions.containsKey(id);
    }

    /**
     * Performs session expiration prolongation.
     *
     * @param id session id
     * @return OcarinaSession session with prolonged expiration
     */
    public OcarinaSession refresh(UUID id) {
        OcarinaSession session = get(id);
        if (session != null) {
            session.setExpiration(new Date(System.currentTimeMillis() + sessionTimeout));
            logger.info("Refreshed session - {}", id);
        }

        return session;
    }

    /**
     * Checks session storage on a regular basis searching for expired sessions and deleting them.
     */
    @Scheduled(fixedRateString = "${ocarina.session.timeout}")
    private void checkSessions() {
        Date now = new Date();
        sessions.values().removeIf((s) -> {
            boolean shouldGetDeleted = s.getExpiration().before(now);
            if (shouldGetDeleted) {
                logger.info("Deleting old session - {}", s.getId());
            }

            return shouldGetDeleted;
        });

    }

    @Autowired
    public void setAuthorization(SessionAuthorization authorization) {
        this.authorization = authorization;
    }

}
