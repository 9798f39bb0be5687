/*
 * Models a shared CAN traffic session as it is exchanged as JSON: an id, an optional owner, an
 * expiry time, users with their own privilege, and an optional privilege for everyone. The tests
 * show the server fills id and expiration on create.
 */
package cz.alvidor.eforce.cangui.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import cz.alvidor.eforce.cangui.util.UserKeyDeserializer;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A shared session of CAN traffic. A session without an owner belongs to everyone.
 */
public class OcarinaSession {
    /**
     * Chosen by the server on create; an update whose body id differs from the path id is refused
     * with 409.
     */
    private UUID id;
    private User owner;
    private Date expiration;
    @JsonDeserialize(keyUsing = UserKeyDeserializer.class)
    private Map<User, Privilege> permittedUsers = new HashMap<>();
    /**
     * Exposed to JSON as "public" through isPublic and setPublic.
     */
    private boolean isPublic;
    /**
     * Counts only while isPublic is true: a private session with READ_WRITE here still gives a
     * stranger no privilege. When public, the higher of this and a user's own entry is answered.
     */
    private Privilege publicPrivilege;

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public Map<User, Privilege> getPermittedUsers() {
        return permittedUsers;
    }

    /**
     * A missing map is kept as an empty one, so it is never null.
     */
    public void setPermittedUsers(Map<User, Privilege> permittedUsers) {
        this.permittedUsers = permittedUsers != null ? permittedUsers : new HashMap<>();
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public Privilege getPublicPrivilege() {
        return publicPrivilege;
    }

    public void setPublicPrivilege(Privilege publicPrivilege) {
        this.publicPrivilege = publicPrivilege;
    }

    /**
     * READ_WRITE covers reading as well, so a user with it passes both the read and the write
     * check.
     */
    public enum Privilege {
        READ,
        READ_WRITE
    }
}
