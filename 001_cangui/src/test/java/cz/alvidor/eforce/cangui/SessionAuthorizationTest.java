/*
 * Checks the privilege rules without a Spring context by wiring one SessionService into both
 * SessionAuthorization and SessionController, so both see the same stored sessions. The controller
 * reads the caller from SecurityContextHolder, which privilegeOf fills before each call and
 * clearContext empties afterwards.
 */
package cz.alvidor.eforce.cangui;

import static org.assertj.core.api.Assertions.assertThat;

import cz.alvidor.eforce.cangui.controller.SessionController;
import cz.alvidor.eforce.cangui.model.OcarinaSession;
import cz.alvidor.eforce.cangui.model.OcarinaSession.Privilege;
import cz.alvidor.eforce.cangui.model.User;
import cz.alvidor.eforce.cangui.service.SessionService;
import cz.alvidor.eforce.cangui.util.SessionAuthorization;

import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The privilege rules of SessionAuthorization and of SessionController.getSessionPrivilege for
 * owner, permitted READ and READ_WRITE users, the public and nobody.
 */
class SessionAuthorizationTest {
    /**
     * JUnit creates a new instance per test method, so each test starts with an empty service.
     */
    final SessionService service = new SessionService();
    final SessionAuthorization authorization = new SessionAuthorization();
    final SessionController controller = new SessionController();
    final User owner = user("owner@example.com");
    final User reader = user("reader@example.com");
    final User writer = user("writer@example.com");
    final User stranger = user("stranger@example.com");

    SessionAuthorizationTest() {
        authorization.setService(service);
        controller.setService(service);
    }

    @AfterEach
    void clearContext() {
        // The holder is thread-local by default, so a principal left here would leak into the next
        // test on the same thread.
        SecurityContextHolder.clearContext();
    }

    static User user(String email) {
        User user = new User();
        user.setEmail(email);
        return user;
    }

    /**
     * Owner, a READ user and a READ_WRITE user are the same for every session; only the public
     * flag and privilege vary. The id comes from create.
     */
    UUID session(boolean isPublic, Privilege publicPrivilege) {
        OcarinaSession session = new OcarinaSession();
        session.setOwner(owner);
        session.getPermittedUsers().put(reader, Privilege.READ);
        session.getPermittedUsers().put(writer, Privilege.READ_WRITE);
        session.setPublic(isPublic);
        session.setPublicPrivilege(publicPrivilege);
        return service.create(session).getId();
    }

    Privilege privilegeOf(UUID id, User user) {
        // The principal's name is the email, as the application names users.
        SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user.getEmail(), null));
        return controller.getSessionPrivilege(id);
    }

    @Test
    void privateSession() {
        // READ_WRITE as public privilege is ignored here because the session is private.
        UUID id = session(false, Privilege.READ_WRITE);
        assertThat(authorization.canRead(id, reader)).isTrue();
        assertThat(authorization.canWrite(id, reader)).isFalse();
        assertThat(authorization.canWrite(id, writer)).isTrue();
        assertThat(authorization.canRead(id, stranger)).isFalse();

        assertThat(privilegeOf(id, owner)).isEqualTo(Privilege.READ_WRITE);
        assertThat(privilegeOf(id, reader)).isEqualTo(Privilege.READ);
        assertThat(privilegeOf(id, writer)).isEqualTo(Privilege.READ_WRITE);
        // A stranger gets null instead of an exception.
        assertThat(privilegeOf(id, stranger)).isNull();
    }

    @Test
    void publicSessionGivesItsPrivilegeToEveryone() {
        UUID readable = session(true, Privilege.READ);
        assertThat(authorization.canRead(readable, stranger)).isTrue();
        assertThat(authorization.canWrite(readable, stranger)).isFalse();
        assertThat(privilegeOf(readable, stranger)).isEqualTo(Privilege.READ);

        UUID writable = session(true, Privilege.READ_WRITE);
        assertThat(authorization.canWrite(writable, stranger)).isTrue();
        // reader holds only READ, yet the public READ_WRITE wins.
        assertThat(privilegeOf(writable, reader)).isEqualTo(Privilege.READ_WRITE);
    }

    @Test
    void sessionWithoutOwnerIsEveryonesAndUnknownOnesNobodys() {
        UUID id = service.create(new OcarinaSession()).getId();
        // No owner lets any user write.
        assertThat(authorization.canWrite(id, stranger)).isTrue();
        // An unknown id yields false instead of NotFoundException.
        assertThat(authorization.canRead(UUID.randomUUID(), owner)).isFalse();
        // The cast picks the Principal overload; a null principal is answered false.
        assertThat(authorization.isOwner(UUID.randomUUID(), (java.security.Principal) null)).isFalse();
    }
}
