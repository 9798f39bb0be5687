package cz.alvidor.eforce.cangui.util;

import cz.alvidor.eforce.cangui.model.OcarinaSession;
import cz.alvidor.eforce.cangui.model.User;
import cz.alvidor.eforce.cangui.security.SecurityUtils;
import cz.alvidor.eforce.cangui.service.SessionService;

import java.security.Principal;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SessionAuthorization")
public class SessionAuthorization {

    private SessionService service;

    /**
     * Checks whether user that corresponding to principal is owner of session.
     * @param sessionId session id to check
     * @param principal principal to check
     * @return session owner check result
     */
    public boolean isOwner(UUID sessionId, Principal principal){
        OcarinaSession session = service.get(sessionId);
        if(session == null)
            return false;

        return isOwner(session, principal);
    }

    /**
     * Checks whether user is owner of session.
     * @param session session to check
     * @param user user to check
     * @return session owner check result
     */
    public boolean isOwner(OcarinaSession session, User user){
        return session.getOwner() == null || session.getOwner().equals(user);
    }

    /**
     * Checks whether user that corresponding to principal is owner of session.
     * @param session session to check
     * @param principal principal to check
     * @return session owner check result
     */
    public boolean isOwner(OcarinaSession session, Principal principal) {
        return isOwner(session, SecurityUtils.getUser(principal));
    }

    /**
     * Checks whether user can read session.
     * @param sessionId session id to check
     * @param user user to check
     * @return session read check result
     */
    public boolean canRead(UUID sessionId, User user){
        OcarinaSession session = service.get(sessionId);
        if(session == null)
            return false;

        //session set to public
        if(session.isPublic())
            return true;

        return isOwner(session, user) || session.getPermittedUsers().containsKey(user);
    }

    /**
     * Checks whether user that corresponding to principal can read session.
     * @param sessionId session id to check
     * @param principal principal to check
     * @return session read check result
     */
    public boolean canRead(UUID sessionId, Principal principal){
        return canRead(sessionId, SecurityUtils.getUser(principal));
    }

    /**
     * Checks whether user can write session.
     *
     * @param sessionId session id to check
     * @param user user to check
     * @return session write check result
     */
    public boolean canWrite(UUID sessionId, User user){
        OcarinaSession session = service.get(sessionId);
        if(session == null)
            return false;

        if(isOwner(session, user))
            return true;

        OcarinaSession.Privilege privilege = session.getPermittedUsers().get(user);
        if(privilege == OcarinaSession.Privilege.READ_WRITE)
            return true;

        //if sharing setting is public session has privilege
        return session.isPublic() && session.getPublicPrivilege() == OcarinaSession.Privilege.READ_WRITE;
    }

    /**
     * Checks whether user that corresponding to principal can write session.
     * @param sessionId session id to check
     * @param principal principal to check
     * @return session write check result
     */
    public boolean canWrite(UUID sessionId, Principal principal){
        return canWrite(sessionId, SecurityUtils.getUser(principal));
    }

    @Autowired
    public void setService(SessionService service) {
        this.service = service;
    }
}
